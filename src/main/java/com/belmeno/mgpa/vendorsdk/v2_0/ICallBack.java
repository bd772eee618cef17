package com.belmeno.mgpa.vendorsdk.v2_0;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The game's callback that the vendor's TGPA service calls with system events: call 1 carries the
 * interface token, then the event type and its value.
 */
public interface ICallBack extends IInterface {
    void systemCallBack(String type, String value);

    abstract class Stub extends Binder implements ICallBack {
        public static final String DESCRIPTOR = "com.belmeno.mgpa.vendorsdk.v2_0.ICallBack";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != FIRST_CALL_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            systemCallBack(data.readString(), data.readString());
            if (reply != null) {
                reply.writeNoException();
            }
            return true;
        }
    }
}
