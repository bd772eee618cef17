package com.belmeno.mgpa.binder;

import android.os.Parcel;

import com.belmeno.mgpa.data.DataStore;
import com.belmeno.mgpa.util.Logger;

/**
 * The vendor channel of the first SDK version. Once bound, it registers its callback with the
 * service; the service's system callbacks then go the way of the second version's.
 */
public class VendorBinder extends BinderBase implements SocketListener {
    private final BinderCallback callback = new BinderCallback(this);

    @Override
    public void init() {
        probe(this);
    }

    @Override
    public BinderType getBinderType() {
        return BinderType.VENDOR;
    }

    @Override
    public void onAvailable() {
        Logger.debug("TGPA", "vendor binder is available. sdk_type: " + getBinderType().getValue());
        Parcel reply = call(service, getBinderType().getAction(), CALL_REGISTER_CALLBACK, null, callback);
        if (reply != null) {
            reply.recycle();
        }
        SdkState.binderType = getBinderType();
        DataStore.setSocketAvailable(true);
        finishCheck();
    }

    @Override
    public void onUnavailable() {
        finishCheck();
    }

    public void onSystemCallback(String type, String value) {
        TgpaBinder2Manager.getInstance().onSystemCallback(type, value);
    }
}
