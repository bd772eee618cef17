package com.belmeno.mgpa;

import android.content.Context;

/**
 * The module's native library, libtgpa (absent from this build). Its id getters are called only
 * once tryLoadLibrary has loaded it.
 */
public class TGPANative {
    private static Boolean loaded;

    /** Loads the library on the first call; later calls give the same answer. */
    public static synchronized boolean tryLoadLibrary() {
        if (loaded == null) {
            try {
                System.loadLibrary("tgpa");
                loaded = true;
            } catch (Throwable e) {
                loaded = false;
            }
        }
        return loaded;
    }

    public static native String zkf(Context context);

    public static native String yje(Context context);

    public static native String goa(Context context, int index);

    public static native String dbg();
}
