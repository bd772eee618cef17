/*
 * Binder client interface for a remote service that returns a device identifier string.
 * Stub.asInterface turns an IBinder into an IDeviceIdService, and its Proxy sends getDeviceId as
 * transaction 1 carrying only the interface token, then reads back one string.
 */
package com.belmeno.mgpa.deviceid2;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public interface IDeviceIdService extends IInterface {
    String getDeviceId();

    public static abstract class Stub extends Binder implements IDeviceIdService {

        /**
         * A null binder gives null; an implementation in the same process is returned directly,
         * and anything else is wrapped in a Proxy.
         */
        public static IDeviceIdService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface localInterface = iBinder.queryLocalInterface("com.samsung.android.deviceidservice.IDeviceIdService");
            return (localInterface == null || !(localInterface instanceof IDeviceIdService)) ? new Proxy(iBinder) : (IDeviceIdService) localInterface;
        }

        private static class Proxy implements IDeviceIdService {
            private IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public String getDeviceId() {
                String result;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.samsung.android.deviceidservice.IDeviceIdService");
                    // The token must match the descriptor the remote side checks; readException
                    // rethrows an error sent back by the service, and only RemoteException is
                    // caught here, turning it into an empty string.
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                    result = reply.readString();
                } catch (RemoteException e) {
                    ThrowableExtension.printStackTrace(e);
                    result = "";
                } finally {
                    // Both parcels go back to the pool whether or not the call succeeded.
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
        }
    }
}
