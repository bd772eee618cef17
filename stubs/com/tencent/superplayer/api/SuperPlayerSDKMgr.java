// Stand-in for the video player SDK's set-up (com.tencent.superplayer.api.SuperPlayerSDKMgr): plain,
// the calls are logged.
package com.tencent.superplayer.api;

import android.content.Context;
import android.util.Log;

public class SuperPlayerSDKMgr {
    public static void initSDK(Context context, int platform, Object config) {
        Log.i("SuperPlayer", "initSDK platform " + platform);
    }

    public static void registerTVideoPlatformInfo(TVideoPlatformInfo info) {
        Log.i("SuperPlayer", "registerTVideoPlatformInfo " + info.pkgName + " platform " + info.platform);
    }
}
