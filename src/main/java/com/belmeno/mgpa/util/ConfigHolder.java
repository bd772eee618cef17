package com.belmeno.mgpa.util;

import android.content.Context;

/**
 * The context of the module, handed in by the game before it uses the module (README); null until
 * then, which the id getters answer with "-10".
 */
public class ConfigHolder {
    private static volatile Context context;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        ConfigHolder.context = context == null ? null : context.getApplicationContext();
    }
}
