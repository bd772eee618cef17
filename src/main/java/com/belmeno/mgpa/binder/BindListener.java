/*
 * On a bound TGPA service, registers for its callbacks and records the channel as in use; either
 * outcome ends the check that InitRunnable waits on.
 */
package com.belmeno.mgpa.binder;

import com.belmeno.mgpa.data.DataStore;
import com.belmeno.mgpa.util.Logger;

/**
 * Once the vendor's TGPA service is bound, registers for its system callbacks.
 */
class BindListener implements SocketListener {
    final TgpaBinder2Manager owner;

    BindListener(TgpaBinder2Manager owner) {
        this.owner = owner;
    }

    @Override
    public void onAvailable() {
        Logger.debug("TGPA", "tgpabinder2 is available. sdk_type: " + owner.getBinderType().getValue());
        owner.registerCallback();
        SdkState.binderType = owner.getBinderType();
        DataStore.setSocketAvailable(true);
        // Called last, so a waiter resumes only once the type and flag are set.
        owner.finishCheck();
    }

    @Override
    public void onUnavailable() {
        owner.finishCheck();
    }
}
