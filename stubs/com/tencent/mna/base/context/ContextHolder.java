// Stand-in for the network-acceleration SDK's context holder (plain): the app context the SDK is
// given at its init.
package com.tencent.mna.base.context;

import android.content.Context;

public class ContextHolder {
    private static volatile Context context;

    public static void setContext(Context appContext) {
        context = appContext;
    }

    public static Context getContext() {
        return context;
    }
}
