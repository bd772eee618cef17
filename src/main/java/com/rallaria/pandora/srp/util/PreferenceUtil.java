package com.rallaria.pandora.srp.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtil {
    private static final String GLOBAL_CACHE = "psr_global_cache";

    /**
     * The plug-in's private preferences, e.g. the floating button's last position.
     */
    public static SharedPreferences getGlobalCachePreference(Context context) {
        return context.getSharedPreferences(GLOBAL_CACHE, Context.MODE_PRIVATE);
    }
}
