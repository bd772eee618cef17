// Stand-in for the WeChat OpenSDK's request to share a video to WeChat channels.
package com.tencent.mm.opensdk.modelbiz;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public final class WXChannelShareVideo {
    public static class Req extends BaseReq {
        public String videoPath;

        @Override
        public int getType() {
            return 28;
        }
    }
}
