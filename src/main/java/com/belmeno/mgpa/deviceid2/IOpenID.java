/*
 * Binder client interface for a remote identifier service that takes a package name, key and
 * signature and returns an ID string. Stub.asInterface picks a local implementation or a Proxy,
 * and the Proxy sends all three strings in transaction 1 and reads one string reply.
 */
package com.belmeno.mgpa.deviceid2;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public interface IOpenID extends IInterface {
    String getOpenId(String pkgName, String key, String sign);

    public static abstract class Stub extends Binder implements IOpenID {
        /**
         * Null binder gives null. A same-process IOpenID is used directly, anything else is
         * wrapped in Proxy.
         */
        public static IOpenID asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.heytap.openid.IOpenID");
            if (iin == null || !(iin instanceof IOpenID)) {
                return new Proxy(obj);
            }
            return (IOpenID) iin;
        }

        public static class Proxy implements IOpenID {

            /**
             * Public, so callers can reach the wrapped binder directly as well as through
             * asBinder.
             */
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public String getOpenId(String pkgName, String key, String sign) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                // On failure null is returned
                String result = "com.heytap.openid.IOpenID";
                try {
                    data.writeInterfaceToken(result);
                    // Parcel values are read back in the order written, so these three writes must
                    // stay in the order the service expects.
                    data.writeString(pkgName);
                    data.writeString(key);
                    data.writeString(sign);
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                    result = reply.readString();
                } catch (Throwable th) {
                    ThrowableExtension.printStackTrace(th);
                    result = null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }
        }
    }
}
