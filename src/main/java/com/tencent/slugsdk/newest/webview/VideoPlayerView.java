package com.tencent.slugsdk.newest.webview;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * The inline video player that VideoManager holds: the mini programs' one. Video is off
 * (SlugConfig.USE_VIDEO_SDK), so VideoManager never builds it.
 */
public class VideoPlayerView extends com.tencent.slugsdk.minprogram.VideoPlayerView {
    public VideoPlayerView(WeakReference<Activity> activity, String vid, String title, boolean fullscreen,
                           VideoPlayerCallback callback) {
        super(activity, vid, title, fullscreen, callback);
    }
}
