/*
 * Wraps the "native_dumper" library, which is loaded when the class initializes. Init runs
 * initNative once, BindThread records the calling thread's native id, and Backtrace dumps that
 * thread; until BindThread runs, the id is 0.
 */
package com.tencent.monitor;

public class NativeThreadDumper {

    private static long mNativeThreadId = 0;
    private static boolean mNativeInited = false;

    static {
        System.loadLibrary("native_dumper");
    }

    public static void Init() {
        if (!mNativeInited) {
            mNativeInited = true;
            initNative();
        }
    }

    public static void BindThread() {
        // Captures the id of whichever thread calls this, so it must run on the thread to be
        // dumped.
        mNativeThreadId = getNativeThreadId();
        XDLog.i("NativeThreadDumper", "native thread id " + mNativeThreadId);
    }

    public static String Backtrace() {
        return dumpThreadBacktrace(mNativeThreadId);
    }

    public static native void initNative();

    public static native long getNativeThreadId();

    public static native boolean supportThreadBacktrace();

    public static native String dumpThreadBacktrace(long threadID);

    public static native String getThreadBacktrace(long mainThreadId);

}
