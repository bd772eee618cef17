package com.tencent.wedo.Notch;

import android.app.Activity;
import android.util.Log;

import com.tencent.wedo.BangUtils;

import java.lang.reflect.Method;

/**
 * Huawei below Android P: HwNotchSizeUtil reports the notch and its size, and LayoutParamsEx's
 * FLAG_NOTCH_SUPPORT lets content into the notch area (see BangUtils).
 */
public class HuaWeiNotch extends AbstractNotch {
    private Object callNotchUtil(Activity activity, String name) {
        try {
            Class<?> util = activity.getClassLoader().loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method method = util.getMethod(name);
            return method.invoke(util);
        } catch (Exception e) {
            Log.i(TAG, "huawei " + name + " unavailable: " + e);
            return null;
        }
    }

    @Override
    protected void applyNotch_O(Activity activity) {
        BangUtils.SetFullScreenWindowLayoutInDisplayCutout(activity.getWindow());
    }

    @Override
    protected void disApplyNotch_O(Activity activity) {
        BangUtils.SetNotFullScreenWindowLayoutInDisplayCutout(activity.getWindow());
    }

    @Override
    protected boolean isNotchEnable_O(Activity activity) {
        return Boolean.TRUE.equals(callNotchUtil(activity, "hasNotchInScreen"));
    }

    @Override
    protected int[] getNotchSize_O(Activity activity) {
        Object size = callNotchUtil(activity, "getNotchSize");
        return size instanceof int[] ? (int[]) size : null;
    }
}
