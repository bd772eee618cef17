package com.belmeno.mgpa.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The module's own values, kept in the private preferences "mgpa". Without a context, writes do
 * nothing and reads give the default.
 */
public class KeyValueStore {

    private static SharedPreferences prefs() {
        Context context = ConfigHolder.getContext();
        return context == null ? null : context.getSharedPreferences("mgpa", Context.MODE_PRIVATE);
    }

    public static void putString(String key, String value) {
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().putString(key, value).apply();
        }
    }

    public static String getString(String key, String defaultValue) {
        SharedPreferences prefs = prefs();
        return prefs == null ? defaultValue : prefs.getString(key, defaultValue);
    }
}
