/*
 * Reports the outcome of a VivoBinder socket probe: on success it records the binder type in
 * SdkState and marks the socket available in DataStore, and in both cases it ends the owner's
 * check.
 */
package com.belmeno.mgpa.binder;

import com.belmeno.mgpa.data.DataStore;
import com.belmeno.mgpa.util.Logger;

class VivoSocketListener implements SocketListener {
    final VivoBinder owner;

    VivoSocketListener(VivoBinder owner) {
        this.owner = owner;
    }

    @Override
    public void onAvailable() {
        Logger.debug("TGPA", " vivo2 socket is available. sdk_type: "+owner.getBinderType().getValue());
        SdkState.binderType = owner.getBinderType();
        DataStore.setSocketAvailable(true);
        owner.finishCheck();
    }

    @Override
    public void onUnavailable() {
        owner.finishCheck();
    }
}
