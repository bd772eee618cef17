/*
 * Adapter handed to VideoPlayerView that forwards its mode-switch and view-finish callbacks to the
 * package-private hooks of the VideoManager given at construction.
 */
package com.tencent.slugsdk.minprogram;

class VideoManagerCallback implements VideoPlayerView.VideoPlayerCallback {

    final VideoManager videoManager;

    VideoManagerCallback(VideoManager videoManager) {
        this.videoManager = videoManager;
    }

    @Override
    public void onSwitchMode(boolean isFull) {
        videoManager.onSwitchModeCallback(isFull);
    }

    @Override
    public void onViewFinish() {
        videoManager.onViewFinishCallback();
    }
}
