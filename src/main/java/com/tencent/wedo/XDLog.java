package com.tencent.wedo;

import android.util.Log;

/**
 * Log helper of the wedo package; writes to logcat.
 */
public class XDLog {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
