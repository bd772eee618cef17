/*
 * Passes v1.0 vendor callbacks to the owning VendorBinder's onSystemCallback, logging and
 * swallowing any exception it throws.
 */
package com.belmeno.mgpa.binder;

import com.belmeno.mgpa.util.Logger;
import com.belmeno.mgpa.vendorsdk.v1_0.IVendorCallback;

class BinderCallback extends IVendorCallback {
    final VendorBinder owner;

    BinderCallback(VendorBinder owner) {
        this.owner = owner;
    }

    @Override
    public void systemCallBack(String type, String value) {
        try {
            // A null value reaches the owner as the string null.
            owner.onSystemCallback(type,String.valueOf(value));
        } catch (Exception e) {
            Logger.debug("TGPA","tgpabinder: systemCallBack: exception.");
        }
    }
}
