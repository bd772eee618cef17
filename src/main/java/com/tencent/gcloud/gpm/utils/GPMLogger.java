/*
 * Routes SDK log messages by level. Info, vital, error and plain warn messages go only to
 * GPMNativeHelper.nativeLogger with a numeric level from 1 to 5, while debug text reaches the
 * Android log only after enableVerboseMode. Two static switches, which this class never turns off,
 * govern what is emitted. A single observer registered with setLogObserver receives dispatch
 * messages when debug mode is on. Every logging entry point ignores a null message.
 */
package com.tencent.gcloud.gpm.utils;

import android.util.Log;

import com.tencent.gcloud.gpm.jni.GPMNativeHelper;
import com.tencent.gcloud.gpm.messageobserver.IMessageObserver;

/**
 * 用于记录GPMSDK内部日志的工具类
 */
public class GPMLogger {
    public final static String LOG_TAG = "GPMSDK";

    /**
     * Gates only the Android Log.d output of both d methods; off by default.
     */
    private static boolean sVerboseMode = false;
    /**
     * Gates dispatch; public and mutable, so it can also be set directly.
     */
    public static boolean sEnableDebugLog = false;

    /**
     * 开启Verbose模式后，将输出DEBUG级别日志
     */
    public static void enableVerboseMode() {
        sVerboseMode = true;
    }

    public static void enableDebugMode() {
        sEnableDebugLog = true;
    }

    public static boolean isDebugMode() {
        return sEnableDebugLog;
    }

    /**
     * Numeric levels handed to the native logger; VERBOSE is used only by d(Exception, String).
     */
    public static final int VERBOSE      = 1;
    public static final int INFO         = 2;
    public static final int WARN         = 3;
    public static final int ERROR        = 4;
    public static final int VITAL        = 5;

    public static void dispatch(int code, String message) {

        // Forwards only when debug mode is on; dispatch(7, "timeout") hands the observer the text
        // "[GPM]7__timeout".
        if (message != null) {
            if (sEnableDebugLog) {
                doObserver(android.util.Log.ERROR, String.format("[GPM]%d__%s", code, message).toString(), null);
            }
        }
    }

    /**
     * 输出GPM DEBUG日志
     * 只有在VERBOSE MODE开启的情况下才会输出
     * @param fmt 日志内容
     */
    public static void d(String fmt) {
        if (fmt != null) {
            if (sVerboseMode) {
                Log.d(LOG_TAG, fmt);
            }
        }
    }

    /**
     * 输出GPM DEBUG日志
     * @param e 异常
     * @param fmt 日志内容
     */
    public static void d(Exception e, String fmt) {
        if (fmt != null) {
            if (sVerboseMode) {
                Log.d(LOG_TAG, fmt);
            }
            // Unlike d(String), this always reaches the native logger, whatever the verbose mode,
            // appending a newline, a space and the exception message.
            GPMNativeHelper.nativeLogger(VERBOSE, fmt + "\n " +e.getMessage());
        }
    }

    /**
     * 输出GPM WARN日志
     * @param fmt 日志内容
     */
    public static void w(String fmt) {
        if (fmt != null) {
            GPMNativeHelper.nativeLogger(WARN, fmt);
        }
    }

    /**
     * 输出GPM WARN日志
     * @param e 异常
     * @param fmt 日志内容
     */
    public static void w(Exception e, String fmt) {
        if (fmt != null) {
            // This is the only non-debug path that also writes to the Android log.
            Log.w(LOG_TAG, fmt);
            GPMNativeHelper.nativeLogger(WARN, fmt + "\n " +e.getMessage());
        }
    }

    /**
     * 输出GPM INFO日志
     * @param fmt 日志内容
     */
    public static void i(String fmt) {
        if (fmt != null) {
            GPMNativeHelper.nativeLogger(INFO, fmt);
        }
    }

    public static void i(Exception e, String fmt) {
        if (fmt != null) {
            GPMNativeHelper.nativeLogger(INFO, fmt + "\n " +e.getMessage());
        }
    }

    /**
     * 输出GPM VITAL日志
     * @param fmt 日志内容
     */
    public static void v(String fmt) {
        if (fmt != null) {
            GPMNativeHelper.nativeLogger(VITAL, fmt);
        }
    }

    /**
     * 输出GPM ERROR日志
     * @param fmt 日志内容
     */
    public static void e(String fmt) {
        if(fmt != null) {
            GPMNativeHelper.nativeLogger(ERROR, fmt);
        }
    }

    /**
     * 输出GPM ERROR日志
     * @param e 异常
     * @param fmt 日志内容
     */
    public static void e(Exception e, String fmt) {
        if(fmt != null) {
            GPMNativeHelper.nativeLogger(ERROR, fmt + "\n " +e.getMessage());
        }
    }


    private static IMessageObserver sLogObserver = null;

    /**
     * The first observer wins: later calls are ignored while one is set, and nothing here clears
     * it.
     */
    public static void setLogObserver(IMessageObserver observer) {
        if (sLogObserver == null) {
            sLogObserver = observer;
        }
    }

    /**
     * Appends the stack trace of a non-null Throwable on a new line, then passes the text to the
     * observer if one is set.
     */
    private static void doObserver(int priority, String msg, Throwable tr) {
        if (tr != null) {
            msg += "\n" + Log.getStackTraceString(tr);
        }

        if (sLogObserver != null) {
            sLogObserver.onMessage(msg);
        }
    }
}
