// Stand-in for the sign-in SDK's platform entry: plain. It keeps the game's main activity, which
// the core's lifecycle observer hands it on create, and the activity in front while another app
// answers (the WeChat callback activity), falling back to the main one.
package com.tencent.gcloud.msdk.api;

import android.app.Activity;

public class MSDKPlatform {
    private static Activity activity;
    private static Activity activityCur;

    public static void initialize(Activity mainActivity) {
        activity = mainActivity;
    }

    public static Activity getActivity() {
        return activity;
    }

    public static Activity getActivityCur() {
        return activityCur != null ? activityCur : activity;
    }

    public static void setActivityCur(Activity current) {
        activityCur = current;
    }
}
