package com.rallaria.pandora.srp.util;

import android.app.Activity;

import com.rallaria.pandora.srp.util.log.LogUtil;

/**
 * Loads the native screen recorder library (nsr) once; nsr's Logger and ScreenRecordMgr ask
 * checkSOLoaded before calling into it.
 */
public class NDKHelper {
    private static boolean sLoaded;

    static {
        try {
            System.loadLibrary("nsr");
            sLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            LogUtil.e("PSR NDKHelper", "native recorder not loaded: " + e.getMessage());
        }
    }

    public NDKHelper(Activity activity) {
    }

    public static boolean checkSOLoaded() {
        return sLoaded;
    }

    /**
     * Tells the native recorder the app's internal and external files folders.
     */
    public native void nativeSetSystemPath(Activity activity, String filesDir, String extFilesDir);
}
