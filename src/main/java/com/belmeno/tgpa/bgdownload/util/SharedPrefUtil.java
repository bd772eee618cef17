/*
 * Reads and writes strings in the private "tgpa" SharedPreferences file, using the context held by
 * AppContext.
 */
package com.belmeno.tgpa.bgdownload.util;

import android.content.Context;

public class SharedPrefUtil {

    public static String getString(String name, String defaultVal) {
        // With no context or a null key, the default is returned without touching storage.
        if (AppContext.getContext() != null && name != null) {
            return AppContext.getContext()
                    .getSharedPreferences("tgpa", Context.MODE_PRIVATE)
                    .getString(name, defaultVal);
        }
        return defaultVal;
    }

    /**
     * apply() queues the write to disk and returns at once.
     */
    public static void putStringAsync(String name, String val) {
        if (AppContext.getContext() != null && name != null) {
            AppContext.getContext()
                    .getSharedPreferences("tgpa", Context.MODE_PRIVATE)
                    .edit()
                    .putString(name, val)
                    .apply();
        }
    }

    /**
     * commit() writes on the calling thread and blocks until it finishes.
     */
    public static void putStringSync(String name, String val) {
        if (AppContext.getContext() != null && name != null) {
            AppContext.getContext()
                    .getSharedPreferences("tgpa", Context.MODE_PRIVATE)
                    .edit()
                    .putString(name, val)
                    .commit();
        }
    }

}
