// Stand-in for the video player SDK's factory (com.tencent.superplayer.api.SuperPlayerFactory):
// plain. There is no video engine: the view stays black, and opening a video reports an error
// to the error listener.
package com.tencent.superplayer.api;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.tencent.superplayer.view.ISPlayerVideoView;

public class SuperPlayerFactory {
    public static ISPlayerVideoView createPlayerVideoView(Context context) {
        class PlainVideoView extends View implements ISPlayerVideoView {
            PlainVideoView() {
                super(context);
                setBackgroundColor(Color.BLACK);
            }
        }
        return new PlainVideoView();
    }

    public static SuperPlayerVideoInfo createVideoInfoForTVideo(int platform, String vid) {
        return new SuperPlayerVideoInfo(platform, vid);
    }

    public static ISuperPlayer createMediaPlayer(Context context, int sceneId, ISPlayerVideoView videoView) {
        return new ISuperPlayer() {
            private OnErrorListener errorListener;

            // Unlike the SDK's player, nothing opens: only error -1 reaches an error listener set
            // beforehand; other listeners are dropped.
            public void openMediaPlayer(Context context, SuperPlayerVideoInfo videoInfo, long startPositionMs) {
                if (errorListener != null) {
                    errorListener.onError(this, 0, 0, -1, "no video engine for vid " + videoInfo.vid);
                }
            }

            public void start() { }
            public void pause() { }
            public void stop() { }
            public void reset() { }
            public void release() { }
            public void seekTo(int positionMs) { }
            public void setOutputMute(boolean mute) { }
            public void setLoopback(boolean loopback) { }
            public void switchDefinition(String definition) { }
            // Always 0, unlike the SDK's player, which reports the open video's values.
            public long getDurationMs() { return 0; }
            public long getCurrentPositionMs() { return 0; }
            public void setOnVideoPreparedListener(OnVideoPreparedListener listener) { }
            public void setOnInfoListener(OnInfoListener listener) { }
            public void setOnTVideoNetInfoUpdateListener(OnTVideoNetInfoListener listener) { }
            public void setOnErrorListener(OnErrorListener listener) { errorListener = listener; }
        };
    }
}
