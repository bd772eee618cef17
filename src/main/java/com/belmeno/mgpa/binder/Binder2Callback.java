/*
 * Receives system callbacks from the v2.0 vendor stub and passes each to its owning
 * TgpaBinder2Manager.
 */
package com.belmeno.mgpa.binder;

import com.belmeno.mgpa.util.Logger;
import com.belmeno.mgpa.vendorsdk.v2_0.ICallBack;

class Binder2Callback extends ICallBack.Stub {
    final TgpaBinder2Manager owner;

    Binder2Callback(TgpaBinder2Manager owner) {
        this.owner = owner;
    }

    @Override
    public void systemCallBack(String type, String value) {
        try {
            // String.valueOf turns a null value into the text null, and exceptions from the owner
            // are logged rather than rethrown.
            owner.onSystemCallback(type, String.valueOf(value));
        } catch (Exception e) {
            Logger.debug("TGPA", "tgpabinder2: systemCallBack: exception.");
        }
    }
}
