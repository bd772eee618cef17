// Stand-in for the network-acceleration SDK's log (plain): logcat under the tag "MNA".
package com.tencent.mna.base.utils;

import android.util.Log;

public class LogUtil {
    public static void debug(String msg) {
        Log.d("MNA", msg);
    }

    public static void info(String msg) {
        Log.i("MNA", msg);
    }
}
