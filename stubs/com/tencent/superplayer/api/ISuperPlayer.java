// Stand-in for the video player SDK's player (com.tencent.superplayer.api.ISuperPlayer).
package com.tencent.superplayer.api;

import android.content.Context;

/**
 * Opens a video at a start position, controls playback and registers listeners for readiness,
 * info, stream details and errors.
 */
public interface ISuperPlayer {
    void openMediaPlayer(Context context, SuperPlayerVideoInfo videoInfo, long startPositionMs);

    void start();

    void pause();

    void stop();

    void reset();

    void release();

    void seekTo(int positionMs);

    void setOutputMute(boolean mute);

    void setLoopback(boolean loopback);

    void switchDefinition(String definition);

    long getDurationMs();

    long getCurrentPositionMs();

    void setOnVideoPreparedListener(OnVideoPreparedListener listener);

    void setOnInfoListener(OnInfoListener listener);

    void setOnTVideoNetInfoUpdateListener(OnTVideoNetInfoListener listener);

    void setOnErrorListener(OnErrorListener listener);

    interface OnVideoPreparedListener {
        void onVideoPrepared(ISuperPlayer player);
    }

    interface OnInfoListener {
        boolean onInfo(ISuperPlayer player, int what, long arg1, long arg2, Object extra);
    }

    interface OnTVideoNetInfoListener {
        void onTVideoNetInfoUpdate(ISuperPlayer player, TVideoNetInfo netInfo);
    }

    interface OnErrorListener {
        boolean onError(ISuperPlayer player, int module, int errorType, int errorCode, String extraInfo);
    }
}
