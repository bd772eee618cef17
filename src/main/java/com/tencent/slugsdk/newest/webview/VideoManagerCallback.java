/*
 * Adapts the player callback interface to VideoManager, forwarding mode switches and view
 * completion to the owner's package-private handlers.
 */
package com.tencent.slugsdk.newest.webview;

class VideoManagerCallback implements VideoPlayerView.VideoPlayerCallback {

    final VideoManager owner;

    VideoManagerCallback(VideoManager manager) {
        owner = manager;
    }

    public void onSwitchMode(boolean fullScreen) {
        owner.onSwitchModeCallback(fullScreen);
    }

    public void onViewFinish() {
        owner.onViewFinishCallback();
    }
}
