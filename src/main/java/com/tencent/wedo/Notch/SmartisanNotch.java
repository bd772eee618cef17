package com.tencent.wedo.Notch;

import android.app.Activity;

import java.lang.reflect.Method;

/**
 * Smartisan below Android P: DisplayUtilsSmt.isFeatureSupport(0x1) marks a notched screen, whose
 * size is 82dp by 27dp. False when the vendor class is absent; no switch, so apply and disApply
 * are NormalNotch's, which do nothing.
 */
public class SmartisanNotch extends NormalNotch {
    @Override
    protected boolean isNotchEnable_O(Activity activity) {
        try {
            Class<?> util = activity.getClassLoader().loadClass("smartisanos.api.DisplayUtilsSmt");
            Method method = util.getMethod("isFeatureSupport", int.class);
            return (boolean) method.invoke(util, 0x1);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected int[] getNotchSize_O(Activity activity) {
        return new int[]{dp2px(activity, 82), dp2px(activity, 27)};
    }
}
