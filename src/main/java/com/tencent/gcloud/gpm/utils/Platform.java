package com.tencent.gcloud.gpm.utils;

import android.app.Activity;

/**
 * The host engine the SDK runs in. The current activity is the one the Unity player keeps
 * (UnityPlayer.currentActivity), looked up by name so that the SDK needs no engine at build time.
 */
public class Platform {
    private static final String UNITY_PLAYER = "com.unity3d.player.UnityPlayer";
    private static final Platform sPlatform = new Platform();

    public static Platform get() {
        return sPlatform;
    }

    /**
     * Null when the engine is absent or has no activity yet.
     */
    public Activity getActivity() {
        try {
            return (Activity) RefInvoke.getStaticFieldObject(UNITY_PLAYER, "currentActivity");
        } catch (Exception e) {
            GPMLogger.e("no engine activity: " + e);
            return null;
        }
    }
}
