/*
 * Thin static wrappers over Android's Log: debug and log use the caller's tag, while error and
 * logParams always write under the fixed tag TGPA.
 */
package com.belmeno.mgpa.util;

import android.util.Log;

import java.util.HashMap;

public class Logger {

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void error(String format, Object... args) {
        // With no args the format is logged as it is, so a message holding a percent sign is never
        // run through String.format.
        Log.e("TGPA", args.length == 0 ? format : String.format(format, args));
    }

    public static void logParams(String name, HashMap<String, String> params) {
        Log.d("TGPA", name + ": " + params);
    }
}
