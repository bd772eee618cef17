/*
 * A plain dialog on a floating panel's context that closes on outside touches and uses the
 * system-alert window type.
 */
package com.rallaria.pandora.srp.ui.dialog;

import android.app.Dialog;
import android.view.WindowManager;

import com.rallaria.pandora.srp.ui.component.FloatPanel;

 public class SupportDialog extends Dialog {

    public SupportDialog(FloatPanel floatPanel) {
        
        super(floatPanel.getContext());

        
        setCanceledOnTouchOutside(true);

        
        getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
    }
}
