package com.tencent.wedo.Notch;

import android.app.Activity;

import com.tencent.wedo.SystemProperties;

/**
 * Oppo below Android P: the system feature com.oppo.feature.screen.heteromorphism marks a notched
 * screen and the property ro.oppo.screen.heteromorphism holds its corners as "left,top:right,bottom".
 * Oppo offers no switch, so apply and disApply are NormalNotch's, which do nothing.
 */
public class OppoNotch extends NormalNotch {
    @Override
    protected boolean isNotchEnable_O(Activity activity) {
        try {
            return activity.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected int[] getNotchSize_O(Activity activity) {
        try {
            String[] corners = SystemProperties.get("ro.oppo.screen.heteromorphism").split(":");
            String[] topLeft = corners[0].split(",");
            String[] bottomRight = corners[1].split(",");
            return new int[]{Integer.parseInt(bottomRight[0].trim()) - Integer.parseInt(topLeft[0].trim()),
                    Integer.parseInt(bottomRight[1].trim()) - Integer.parseInt(topLeft[1].trim())};
        } catch (Exception e) {
            return null;
        }
    }
}
