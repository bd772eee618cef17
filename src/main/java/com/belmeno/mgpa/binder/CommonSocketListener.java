/*
 * Reports the outcome of a CommonBinder socket probe: on success it records the binder type in
 * SdkState and marks the socket available in DataStore, and in both cases it ends the owner's
 * check.
 */
package com.belmeno.mgpa.binder;

import com.belmeno.mgpa.data.DataStore;
import com.belmeno.mgpa.util.Logger;

class CommonSocketListener implements SocketListener {
    final CommonBinder owner;

    CommonSocketListener(CommonBinder owner) {
        this.owner = owner;
    }

    @Override
    public void onAvailable() {
        Logger.debug("TGPA", "common socket is available. sdk_type: "+owner.getBinderType().getValue());
        SdkState.binderType = owner.getBinderType();
        DataStore.setSocketAvailable(true);
        owner.finishCheck();
    }

    @Override
    public void onUnavailable() {
        owner.finishCheck();
    }
}
