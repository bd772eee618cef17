package com.belmeno.mgpa.binder;

import com.belmeno.mgpa.data.ResultCode;
import com.belmeno.mgpa.util.Logger;

/**
 * Waits for the binding of the vendor's TGPA service, then asks whether it supports the game.
 */
class InitRunnable implements Runnable {
    final TgpaBinder2Manager owner;

    InitRunnable(TgpaBinder2Manager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            if (!owner.waitCheck(5000)) {
                Logger.debug("TGPA", "tgpabinder2: bind timed out.");
            }
            ResultCode result = owner.checkSupport();
            Logger.debug("TGPA", "tgpabinder2: init result: " + result);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
