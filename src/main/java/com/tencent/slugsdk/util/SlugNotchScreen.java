/*
 * Detects whether the screen has a notch and estimates its height in pixels, using
 * per-manufacturer probes: a system property read through reflection, utility classes loaded by
 * reflection, a package-manager system feature, and a list of model strings. isNotchScreen tries
 * the probes in a fixed order and stops at the first true one. getNotchHeight instead picks one
 * branch by Build.MANUFACTURER, so the two need not agree for a device. Each probe catches and
 * logs its own exceptions and falls back to false or a default height.
 */
package com.tencent.slugsdk.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.lang.reflect.Method;

public class SlugNotchScreen {
    private static final String TAG = "SlugNotchScreen";

    // 小米
    private static final String RO_MIUI_NOTCH = "ro.miui.notch";
    private static final String SYSTEM_PROPERTIES = "android.os.SystemProperties";
    private static final String MANUFACTURER_XIAOMI = "Xiaomi";
    private static final String METHOD_GETINT = "getInt";

    // 华为
    private static final String HW_NOTCHSIZEUTIL = "com.huawei.android.util.HwNotchSizeUtil";
    private static final String MANUFACTURER_HUAWEI = "huawei";
    private static final String METHOD_HASNOTCHINSCREEN = "hasNotchInScreen";
    private static final String METHOD_GETNOTCHSIZE = "getNotchSize";

    // OPPO
    private static final String MANUFACTURER_OPPO = "oppo";
    private static final String OPPO_HETEROMORPHISM = "com.oppo.feature.screen.heteromorphism";

    // VIVO
    private static final String MANUFACTURER_VIVO = "vivo";
    private static final String VIVO_FTFEATURE = "android.util.FtFeature";
    private static final String METHOD_ISFEATURESUPPORT = "isFeatureSupport";
    private static final int VIVO_NOTCH = 0x00000020;

    public static boolean isNotchScreen(Context context) {
        // Probes after the first true result are skipped. Any earlier probe that threw, for
        // example on a missing class, has already logged an error.
        return hasNotchAtXiaomi(context) || hasNotchAtHuawei(context) || hasNotchAtOppo(context)
                || hasNotchAtVivo(context) || hasNotchAtOnePlus(context);
    }

    /**
     * Calls SystemProperties.getInt(key, default) by reflection with default 0, so an unset
     * property gives 0 and no notch. Only the value 1 counts as a notch.
     */
    private static boolean hasNotchAtXiaomi(Context context) {
        int ret = 0;
        try {
            if (MANUFACTURER_XIAOMI.equalsIgnoreCase(Build.MANUFACTURER)) {
                Class SystemProperties = context.getClassLoader().loadClass(SYSTEM_PROPERTIES);
                Class[] paramTypes = {String.class, int.class};
                Method getInt = SystemProperties.getMethod(METHOD_GETINT, paramTypes);
                Object[] params = {RO_MIUI_NOTCH, new Integer(0)};
                ret = (Integer) getInt.invoke(SystemProperties, params);
            }
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }

        return 1 == ret;
    }

    /**
     * There is no manufacturer check here. Where HW_NOTCHSIZEUTIL is absent, loadClass throws, the
     * error is logged and the result stays false.
     */
    private static boolean hasNotchAtHuawei(Context context) {
        boolean ret = false;
        try {
            Class HwNotchSizeUtil = context.getClassLoader().loadClass(HW_NOTCHSIZEUTIL);
            Method get = HwNotchSizeUtil.getMethod(METHOD_HASNOTCHINSCREEN);
            ret = (boolean) get.invoke(HwNotchSizeUtil);
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
        return ret;
    }

    @TargetApi(5)
    private static boolean hasNotchAtOppo(Context context) {
        boolean ret = false;
        try {
            PackageManager pm = context.getPackageManager();
            ret = pm.hasSystemFeature(OPPO_HETEROMORPHISM);
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }

        return ret;
    }

    /**
     * Uses the same reflective pattern as the HW_NOTCHSIZEUTIL probe, passing VIVO_NOTCH to
     * isFeatureSupport. A missing class ends in a logged exception and false.
     */
    private static boolean hasNotchAtVivo(Context context) {
        boolean ret = false;
        try {
            Class FtFeature = context.getClassLoader().loadClass(VIVO_FTFEATURE);
            Method method = FtFeature.getMethod(METHOD_ISFEATURESUPPORT, int.class);
            ret = (boolean) method.invoke(FtFeature, VIVO_NOTCH);
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }

        return ret;
    }

    // 一加

    private static boolean hasNotchAtOnePlus(Context context) {
        boolean ret = false;
        try {
            SlugLog.i(TAG, "start hasNotchAtOnePlus");
            String mode = Build.MODEL;
            // This is a substring match on Build.MODEL, so any model name that contains one of the
            // three strings counts, including names with extra text.
            if (mode.contains("ONEPLUS A6000") || mode.contains("ONEPLUS A6010") || mode.contains("GM1900")) {
                ret = true;
            }
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }

        return ret;
    }

    /**
     * Starts from 90 pixels and keeps that value for devices that match no branch or whose branch
     * fails. Callers therefore get 90 even when isNotchScreen returns false.
     */
    public static int getNotchHeight(Context context) {
        int defaultRetHeight = 90;
        int resId = 0;
        try {
            if (MANUFACTURER_XIAOMI.equalsIgnoreCase(Build.MANUFACTURER)) {
                // getIdentifier returns 0 when the framework has no such dimen, and the resId > 0
                // check then keeps the default.
                resId = context.getResources().getIdentifier("notch_height", "dimen", "android");
                if (resId > 0) {
                    defaultRetHeight = context.getResources().getDimensionPixelSize(resId);
                }
            } else if (MANUFACTURER_HUAWEI.equalsIgnoreCase(Build.MANUFACTURER)) {
                try {
                    Class HwNotchSizeUtil = context.getClassLoader().loadClass(HW_NOTCHSIZEUTIL);
                    Method getNotchSize = HwNotchSizeUtil.getMethod(METHOD_GETNOTCHSIZE);
                    int[] ret = (int[]) getNotchSize.invoke(HwNotchSizeUtil);
                    // Only the second element of the returned array is used. A shorter array or a
                    // non-positive value keeps the default.
                    if (ret.length > 1 && ret[1] > 0) {
                        defaultRetHeight = ret[1];
                    }
                } catch (Exception ex) {
                    SlugLog.e(TAG, ex);
                }
            } else if (MANUFACTURER_OPPO.equalsIgnoreCase(Build.MANUFACTURER)) {
                defaultRetHeight = 80;
            } else if (MANUFACTURER_VIVO.equalsIgnoreCase(Build.MANUFACTURER)) {
                float density = context.getResources().getDisplayMetrics().density;
                // Converts 27 dp to pixels with rounding. At density 3.0, 27 * 3 + 0.5 = 81.5,
                // which casts to 81.
                defaultRetHeight = (int) (27 * density + 0.5f);
            } else if (hasNotchAtOnePlus(context)) {
                // status bar height, or 0 when the resource is missing
                int statusBarHeight = 0;
                resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resId > 0) {
                    statusBarHeight = context.getResources().getDimensionPixelSize(resId);
                }
                // Unlike the other branches, a missing resource here gives 0 rather than 90.
                defaultRetHeight = statusBarHeight;
            }
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }

        return defaultRetHeight;
    }
}
