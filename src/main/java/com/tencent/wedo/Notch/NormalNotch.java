package com.tencent.wedo.Notch;

import android.app.Activity;

/**
 * Any other vendor: below Android P there is no notch API, so no notch is reported. From P on,
 * AbstractNotch's display-cutout code answers for every vendor.
 */
public class NormalNotch extends AbstractNotch {
    @Override
    protected void applyNotch_O(Activity activity) {
    }

    @Override
    protected void disApplyNotch_O(Activity activity) {
    }

    @Override
    protected boolean isNotchEnable_O(Activity activity) {
        return false;
    }

    @Override
    protected int[] getNotchSize_O(Activity activity) {
        return null;
    }
}
