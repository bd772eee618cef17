/*
 * Holds an activity, its SlugLayout and the screen density, and listens on the app-local broadcast
 * bus for lifecycle events that name this activity. The constructor stores the context and
 * registers a LocalReceiver. Each matching broadcast carries a "lifecycle" extra that the receiver
 * maps onto reStart, stop or finish. The receiver stays registered until an "onDestroy" event for
 * the same activity arrives, so a manager should receive that event before it is dropped.
 */
package com.tencent.slugsdk.stable.webview;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tencent.slugsdk.util.SlugLog;

public class VideoManager {
    private final static String TAG = "VideoManager";
    private SlugLayout viewGroup;
    private int margin;
    private VideoPlayerView nativeVideoView = null;
    private Activity ctx;
    private ViewGroup decorView;
    private FrameLayout.LayoutParams layoutParams;
    private float scale;
    private FrameLayout.LayoutParams fullLayoutParams;
    private VideoManager videoManager = this;
    private boolean initFullScreen;
    private boolean curfullScreen;
    private LocalBroadcastManager localBroadcastManager;
    private LocalReceiver localReceiver;
    private int requestedOrientation;

    /**
     * The steps run in order, and any exception is only logged. A failure therefore still yields
     * an object, but fields after the failing step stay unset and no receiver may be registered.
     */
    public VideoManager(Activity ctx, SlugLayout viewGroup, int margin) {

        try {
            SlugLog.i(TAG, "init VideoManager margin:" + margin);
            this.ctx = ctx;
            this.viewGroup = viewGroup;
            this.margin = 0;
            this.decorView = (ViewGroup) ctx.getWindow().getDecorView();
            // Display density is the pixels-per-dp factor, so on a density of 2.0 a 10 dp length
            // is 20 px.
            this.scale = ctx.getResources().getDisplayMetrics().density;
            // Registration comes last because the receiver reads ctx, which must already be set
            // when the first broadcast is delivered.
            attachBroadCastReceiver();
        }
        catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }

    /**
     * Each call builds a new instance, and each instance registers its own receiver.
     */
    public static VideoManager getVideManager(
            Activity ctx, SlugLayout viewGroup, int margin) {

        return new VideoManager(ctx, viewGroup, margin);

    }

    public boolean play(String vid,  String
            title, int left, int top, int width, int height, boolean fullScreen) {
        return false;
    }

    public boolean resize(int x, int y, int width, int height) {
        return false;

    }

    final void onViewFinishCallback() {

    }

    final void onSwitchModeCallback(boolean fullscreen) {

    }

    public void orienChanged(int orien) {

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

    /**
     * If registration fails, the exception is logged and this manager never sees lifecycle events.
     */
    private void attachBroadCastReceiver () {
        try {
            SlugLog.i(TAG, "start attachBroadCastReceiver");
            localBroadcastManager = LocalBroadcastManager.getInstance(ctx);
            localReceiver = new LocalReceiver();
            // Senders must use this exact action string, and onReceive checks it again.
            IntentFilter intentFilter = new IntentFilter("broadcast.local.action");
            localBroadcastManager.registerReceiver(localReceiver, intentFilter);
        }
        catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    private class LocalReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                SlugLog.i(TAG, "start LocalReceiver onReceive");
                // A null action, a missing extra or a null lifecycle value throws inside this try
                // and is only logged.
                if (intent.getAction().equals("broadcast.local.action")) {
                    String curActivityName = intent.getStringExtra("curActivityName");
                    SlugLog.i(TAG, "LocalReceiver curactivity:" + ctx.toString() + ";intent activity:" + curActivityName);
                    // Only broadcasts whose "curActivityName" equals this activity's toString()
                    // value are handled, so managers bound to other activities ignore the event.
                    if (curActivityName.equals(ctx.toString())) {
                        String lifecycle = intent.getStringExtra("lifecycle");
                        SlugLog.i(TAG, "LocalReceiver lifecycle:" + lifecycle);
                        // Lifecycle values other than the four cases fall through and do nothing.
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
                            // Back press finishes the manager but keeps the receiver registered,
                            // so later events for the same activity still arrive.
                            case "onBackPressed":
                                if (videoManager != null) {
                                    videoManager.finish();
                                }
                                break;
                            case "onDestroy":
                                if (videoManager != null) {
                                    videoManager.finish();
                                }
                                // The receiver is unregistered only here, after finish() has run.
                                localBroadcastManager.unregisterReceiver(localReceiver);
                                break;

                        }
                    }

                }

            }
            catch (Exception e) {
                SlugLog.e(TAG, e);
            }

        }

    }
}
