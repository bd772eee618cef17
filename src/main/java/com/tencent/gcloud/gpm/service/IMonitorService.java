package com.tencent.gcloud.gpm.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The binder interface of DaemonService, written as aidl would generate it.
 */
public interface IMonitorService extends IInterface {
    int getInteger() throws RemoteException;

    void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString)
            throws RemoteException;

    abstract class Stub extends Binder implements IMonitorService {
        static final String DESCRIPTOR = "com.tencent.gcloud.gpm.service.IMonitorService";
        static final int TRANSACTION_getInteger = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_basicTypes = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getInteger:
                    data.enforceInterface(DESCRIPTOR);
                    int result = getInteger();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                case TRANSACTION_basicTypes:
                    data.enforceInterface(DESCRIPTOR);
                    basicTypes(data.readInt(), data.readLong(), data.readInt() != 0, data.readFloat(),
                            data.readDouble(), data.readString());
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
