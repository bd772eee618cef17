// Stand-in for the GCloud plug-in host's library loader: loads a native library and logs,
// without failing, one that is absent here.
package com.tencent.gcloud.plugin;

import android.util.Log;

public class PluginUtils {
    public static boolean loadLibrary(String name) {
        try {
            System.loadLibrary(name);
            return true;
        } catch (Throwable e) {
            Log.w("PluginUtils", "library " + name + " not loaded: " + e);
            return false;
        }
    }
}
