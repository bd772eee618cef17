package com.tencent.monitor;

import android.util.Log;

/**
 * Log helper of the monitor package; writes to logcat.
 */
public class XDLog {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
