package com.belmeno.tgpatask.transceivertool.util;

import android.util.Log;

import java.io.File;

/**
 * The SDK's log: lines below the level are dropped. The level is INFO until init finds the debug
 * file ENQSDK/enq.log and sets VERBOSE.
 */
public class LogUtil {
    private static volatile int level = Log.INFO;

    public static void setLevel(int newLevel) {
        level = newLevel;
    }

    public static void d(String tag, String msg) {
        if (level <= Log.DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (level <= Log.INFO) {
            Log.i(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (level <= Log.ERROR) {
            Log.e(tag, msg);
        }
    }

    public static boolean checkDebugLogFile(String path) {
        return new File(path).exists();
    }
}
