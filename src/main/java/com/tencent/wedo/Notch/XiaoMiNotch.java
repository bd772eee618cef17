package com.tencent.wedo.Notch;

import android.app.Activity;
import android.util.Log;
import android.view.Window;

import com.tencent.wedo.BangUtils;

/**
 * Xiaomi below Android P: the property ro.miui.notch is 1 on a notched screen, the framework
 * dimens notch_width and notch_height give its size, and the window's MIUI extra flags let
 * content into the notch area in portrait and landscape.
 */
public class XiaoMiNotch extends AbstractNotch {
    private static final int FLAG_NOTCH_IMMERSIVE = 0x00000100 | 0x00000200 | 0x00000400;

    private void setExtraFlags(Activity activity, String name) {
        try {
            Window.class.getMethod(name, int.class).invoke(activity.getWindow(), FLAG_NOTCH_IMMERSIVE);
        } catch (Exception e) {
            Log.i(TAG, "xiaomi " + name + " unavailable: " + e);
        }
    }

    @Override
    protected void applyNotch_O(Activity activity) {
        setExtraFlags(activity, "addExtraFlags");
    }

    @Override
    protected void disApplyNotch_O(Activity activity) {
        setExtraFlags(activity, "clearExtraFlags");
    }

    @Override
    protected boolean isNotchEnable_O(Activity activity) {
        return BangUtils.getInt(activity, "ro.miui.notch", 0) == 1;
    }

    @Override
    protected int[] getNotchSize_O(Activity activity) {
        int width = activity.getResources().getIdentifier("notch_width", "dimen", "android");
        int height = activity.getResources().getIdentifier("notch_height", "dimen", "android");
        if (width <= 0 || height <= 0) {
            return null;
        }
        return new int[]{activity.getResources().getDimensionPixelSize(width),
                activity.getResources().getDimensionPixelSize(height)};
    }
}
