/*
 * Binds video playback control to one activity and keeps it in step with that activity's lifecycle
 * through in-process broadcasts. The constructor stores the activity, its decor view, the
 * RelativeLayout with id 2 inside it and the display density, and then registers a LocalReceiver.
 * The receiver acts only on intents whose curActivityName extra equals the bound activity's
 * toString(). It maps the lifecycle extra to reStart, stop or finish, and on onDestroy it also
 * unregisters itself. getVideManager builds a new instance on every call, so each call registers
 * another receiver.
 */
package com.tencent.slugsdk.minprogram;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.tencent.slugsdk.util.SlugLog;

public class VideoManager {

    private static final String TAG = "VideoManager";

    private VideoPlayerView nativeVideoView = null;

    private RelativeLayout viewGroup;

    private int margin;

    private Activity ctx;

    private boolean initFullScreen;

    private boolean curfullScreen;

    private int requestedOrientation;

    /**
     * Self-reference that the inner LocalReceiver uses to dispatch lifecycle calls back to this
     * manager.
     */
    private VideoManager videoManager = this;

    private LocalBroadcastManager localBroadcastManager;

    private LocalReceiver localReceiver;

    private ViewGroup decorView;

    private FrameLayout.LayoutParams layoutParams;

    private FrameLayout.LayoutParams fullLayoutParams;

    private float scale;

    public VideoManager(Activity act) {
        try {
            SlugLog.i(TAG, "init VideoManager margin:" + margin);
            this.ctx = act;
            // If the view with id 2 is missing, or is not a RelativeLayout, the exception is
            // caught below. The remaining fields stay unset and no receiver is registered.
            this.viewGroup = (RelativeLayout) act.getWindow().getDecorView().findViewById(2);
            this.margin = 0;
            this.decorView = (ViewGroup)act.getWindow().getDecorView();
            this.scale = act.getResources().getDisplayMetrics().density;
            // Registration comes last, so it happens only when every earlier lookup succeeded.
            attachBroadCastReceiver();
        }catch(Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    public static VideoManager getVideManager(Activity act) {
        return new VideoManager(act);
    }

    public boolean play(String vid, String title, int x, int y, int width, int height, boolean enableFullScreen) {
        return false;
    }

    public boolean resize(int x, int y, int width, int height) {
        return false;
    }

    public void orienChanged(int isLandscape) {

    }

    public boolean isSupport() {
        return false;
    }

    public void reStart() {

    }

    public void stop() {

    }

    public void finish() {

    }

    final void onSwitchModeCallback(boolean isFullScreen) {

    }

    final void onViewFinishCallback() {

    }

    /**
     * The receiver is registered through LocalBroadcastManager, so only broadcasts sent inside
     * this process with action "broadcast.local.action" reach it. Any failure is logged and leaves
     * localReceiver unregistered.
     */
    private void attachBroadCastReceiver() {
        try {
            SlugLog.i(TAG, "start attachBroadCastReceiver");
            localBroadcastManager = LocalBroadcastManager.getInstance(ctx);
            localReceiver = new LocalReceiver();
            IntentFilter intentFilter = new IntentFilter("broadcast.local.action");
            localBroadcastManager.registerReceiver(localReceiver, intentFilter);
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }

    private class LocalReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                SlugLog.i(TAG, "start LocalReceiver onReceive");
                // A null action, a missing curActivityName extra or a missing lifecycle extra all
                // throw NullPointerException here or in the switch. That exception is caught at
                // the end, so the intent is ignored.
                if (intent.getAction().equals("broadcast.local.action")) {
                    String activityName = intent.getStringExtra("curActivityName");
                    SlugLog.i(TAG, "LocalReceiver curactivity:" + ctx.toString() + ";intent activity:" + activityName);
                    // Comparing against ctx.toString() limits the reaction to the activity
                    // instance this manager was built for, so managers of other activities ignore
                    // the broadcast.
                    if (activityName.equals(ctx.toString())) {
                        String lifecycle = intent.getStringExtra("lifecycle");
                        SlugLog.i(TAG, "LocalReceiver lifecycle:" + lifecycle);
                        switch (lifecycle) {
                            case "onRestart":
                                if (videoManager != null) {
                                    videoManager.reStart();
                                }
                                break;
                            case "onStop":
                                if (videoManager != null) {
                                    videoManager.stop();
                                }
                                break;
                            // SlugWebActivityMethod passes "onBackPressed" to
                            // SlugUtil.sendLocalBroadcast before the web view goes back. Back and
                            // destroy both map to finish, but only onDestroy detaches the
                            // receiver.
                            case "onBackPressed":
                                if (videoManager != null) {
                                    videoManager.finish();
                                }
                                break;
                            case "onDestroy":
                                if (videoManager != null) {
                                    videoManager.finish();
                                }
                                // Unregistering here stops further callbacks once the activity is
                                // gone. Lifecycle values not listed in this switch fall through
                                // and are ignored.
                                localBroadcastManager.unregisterReceiver(localReceiver);
                                break;
                        }
                    }
                }
            } catch(Exception ex) {
                SlugLog.e(TAG, ex);
            }
        }
    }
}
