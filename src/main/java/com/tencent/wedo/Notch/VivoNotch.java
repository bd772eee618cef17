package com.tencent.wedo.Notch;

import android.app.Activity;

import java.lang.reflect.Method;

/**
 * Vivo below Android P: FtFeature.isFeatureSupport(0x20) marks a notched screen (as in BangUtils),
 * whose size vivo gives as 100dp by 27dp.
 * Vivo offers no switch, so apply and disApply are NormalNotch's, which do nothing.
 */
public class VivoNotch extends NormalNotch {
    @Override
    protected boolean isNotchEnable_O(Activity activity) {
        try {
            Class<?> ftFeature = activity.getClassLoader().loadClass("android.util.FtFeature");
            Method method = ftFeature.getMethod("isFeatureSupport", int.class);
            return (boolean) method.invoke(ftFeature, 0x00000020);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected int[] getNotchSize_O(Activity activity) {
        return new int[]{dp2px(activity, 100), dp2px(activity, 27)};
    }
}
