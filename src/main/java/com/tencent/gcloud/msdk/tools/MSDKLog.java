package com.tencent.gcloud.msdk.tools;

import android.util.Log;

/**
 * The plug-ins' log, under the tag "MSDK".
 */
public class MSDKLog {
    private static final String TAG = "MSDK";

    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void e(String message) {
        Log.e(TAG, String.valueOf(message));
    }
}
