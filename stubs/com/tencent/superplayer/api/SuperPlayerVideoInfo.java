// Stand-in for the video player SDK's video description (com.tencent.superplayer.api.SuperPlayerVideoInfo).
package com.tencent.superplayer.api;

public class SuperPlayerVideoInfo {
    final int platform;
    final String vid;
    String requestDefinition;

    SuperPlayerVideoInfo(int platform, String vid) {
        this.platform = platform;
        this.vid = vid;
    }

    public void setRequestDefinition(String definition) {
        requestDefinition = definition;
    }
}
