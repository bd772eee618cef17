package com.rallaria.pandora.srp.util;

import android.content.Context;

/**
 * Process-wide holder of the game activity that SRCommon was given.
 */
public class ComponentContext {
    private static Context sContext;

    public static void setContext(Context context) {
        sContext = context;
    }
}
