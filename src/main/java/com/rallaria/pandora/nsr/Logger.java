/*
 * Sends log messages to the native logger once its library is loaded, and otherwise to Android's
 * Log under a fixed tag. Only the DEBUG and ERROR levels are printed; any other level is dropped
 * on the Android path.
 */
package com.rallaria.pandora.nsr;

import android.util.Log;

import com.rallaria.pandora.srp.util.NDKHelper;

public class Logger
{
    public static final int DEBUG = 0;
    public static final int ERROR = 1;

    private static native void nativeLog(String info, int level);

    private static void log(String info, int level) {

        if (NDKHelper.checkSOLoaded()) {
            nativeLog(info, level);
        } else {
            if (level == DEBUG) {
                Log.d("GameJoyRecorder", info);
            } else if (level == ERROR) {
                Log.e("GameJoyRecorder", info);
            }
        }
    }

    public static void d(String info) {
        log(info, DEBUG);
    }

    public static void e(String info) {
        log(info, ERROR);
    }
}
