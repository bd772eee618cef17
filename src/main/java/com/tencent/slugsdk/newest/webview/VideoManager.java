/*
 * Ties a video component to one activity's lifecycle. The constructor records the activity, its
 * window root view and its screen density, then registers a local broadcast receiver. Lifecycle
 * broadcasts, such as the "onBackPressed" that SlugWebActivityMethod's back button sends with its
 * activity, are matched to this activity and routed to reStart, stop or finish.
 * VideoManagerCallback forwards player events to onSwitchModeCallback and onViewFinishCallback.
 * The receiver stays registered until an "onDestroy" broadcast for the same activity arrives.
 */
package com.tencent.slugsdk.newest.webview;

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
    private Activity ctx = null;
    private SlugLayout viewGroup = null;
    private int margin = 0;
    private int requestedOrientation = 0;
    private LocalBroadcastManager localBroadcastManager;
    private LocalReceiver localReceiver;
    private ViewGroup decorView = null;
    private boolean curfullScreen;
    private boolean initFullScreen = false;
    private float scale;
    private FrameLayout.LayoutParams fullLayoutParams;
    private FrameLayout.LayoutParams layoutParams;

    private VideoPlayerView nativeVideoView = null;
    /**
     * Self-reference through which the inner LocalReceiver dispatches lifecycle events to this
     * instance.
     */
    private VideoManager videoManager = this;

    public VideoManager(Activity ctx, SlugLayout viewGroup, int margin) {
        try {
            SlugLog.i(TAG, "init VideoManager margin:" + margin);
            this.ctx = ctx;
            this.viewGroup = viewGroup;
            // 忽略传入的margin
            this.margin = 0;
            // If any step in this block throws, the remaining steps are skipped and the error is
            // logged; attachBroadCastReceiver runs last, so an earlier failure leaves no receiver
            // registered.
            decorView = (ViewGroup) ctx.getWindow().getDecorView();
            // Density is the dp-to-pixel factor, so 3.0 means 100 dp spans 300 px.
            scale = ctx.getResources().getDisplayMetrics().density;
            attachBroadCastReceiver();
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    /**
     * Builds a new instance on each call, and each instance registers its own receiver, so two
     * calls for one activity both react to the same broadcasts.
     */
    public static VideoManager getVideManager(Activity ctx, SlugLayout viewGroup, int margin) {
        return new VideoManager(ctx, viewGroup, margin);
    }


    public boolean play(String vid, String title, int left, int top, int width, int height, boolean fullScreen) {
        return false;
    }

    public boolean resize(int left, int top, int width, int height) {
        return false;
    }

    /**
     * @param orien 屏幕方向
     */
    public void orienChanged(int orien) {
    }

    public boolean isSupport() {
        return false;
    }

    public void reStart(){
    }

    public void stop(){

    }

    public void finish(){

    }
    /**
     * VideoPlayerCallback切换模式回调
     * @param fullScreen 是否全屏
     */
    final void onSwitchModeCallback(boolean fullScreen) {

    }

    /**
     * VideoPlayerCallback完成回调
     */
    final void onViewFinishCallback() {

    }


    /**
     * 绑定广播接收器
     */
    private void attachBroadCastReceiver() {
        try {
            SlugLog.i(TAG, "start attachBroadCastReceiver");
            localBroadcastManager = LocalBroadcastManager.getInstance(ctx);
            localReceiver = new LocalReceiver();
            // The filter and the check in onReceive use the same action string, so a broadcast
            // sent under any other action never reaches the receiver.
            IntentFilter intentFilter = new IntentFilter("broadcast.local.action");
            localBroadcastManager.registerReceiver(localReceiver, intentFilter);
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    /**
     * 本地广播接收器
     */
    private class LocalReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {


            try {
                SlugLog.i(TAG, "start LocalReceiver onReceive");
                // A missing action, curActivityName or lifecycle extra throws a
                // NullPointerException here or below, and the catch logs it, so such broadcasts
                // are ignored.
                if (intent.getAction().equals("broadcast.local.action")) {
                    String curActivityName = intent.getStringExtra("curActivityName");
                    SlugLog.i(TAG, "LocalReceiver curactivity:" + ctx.toString() + ";intent activity:" + curActivityName);

                    // Every registered manager receives each broadcast, so only broadcasts whose
                    // curActivityName equals this activity's toString() are handled; a broadcast
                    // from another activity instance carries a different string and is skipped.
                    if (curActivityName.equals(ctx.toString())) {
                        String lifecycle = intent.getStringExtra("lifecycle");
                        SlugLog.i(TAG, "LocalReceiver lifecycle:" + lifecycle);

                        // Lifecycle values other than these four cases pass through the switch
                        // with no effect.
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
                            case "onBackPressed":
                                if (videoManager != null) {
                                    videoManager.finish();
                                }
                                break;
                            // finish runs while the receiver is still registered, and
                            // unregistering afterwards stops further broadcasts from reaching this
                            // destroyed activity's manager.
                            case "onDestroy":
                                if (videoManager != null) {
                                    videoManager.finish();
                                }
                                localBroadcastManager.unregisterReceiver(localReceiver);
                                break;
                        }
                    }
                }
            } catch (Exception e) {
                SlugLog.e(TAG, e);
            }
        }

    }
}
