package com.belmeno.mgpa.vendorsdk.v1_0;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The game's callback in the first vendor SDK version, which the vendor service calls with system
 * events: call 1 carries the interface token, then the event type and its value.
 */
public abstract class IVendorCallback extends Binder {
    public static final String DESCRIPTOR = "com.belmeno.mgpa.vendorsdk.v1_0.IVendorCallback";

    public abstract void systemCallBack(String type, String value);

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
