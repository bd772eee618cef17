// Stand-in for the video player SDK's video view (com.tencent.superplayer.view.ISPlayerVideoView):
// what SuperPlayerFactory creates is an android.view.View.
package com.tencent.superplayer.view;

public interface ISPlayerVideoView {
}
