/*
 * Adapts VideoPlayerView callbacks to a VideoManager by forwarding mode switches and finish
 * notifications to its package-private methods.
 */
package com.tencent.slugsdk.stable.webview;

class VideoManagerCallback implements VideoPlayerView.VideoPlayerCallback {
    final VideoManager outer;
    VideoManagerCallback(VideoManager outer) {
        this.outer = outer;
    }

    @Override
    public void onSwitchMode(boolean fullscreen) {
        outer.onSwitchModeCallback(fullscreen);
    }

    @Override
    public void onViewFinish() {
        outer.onViewFinishCallback();
    }
}
