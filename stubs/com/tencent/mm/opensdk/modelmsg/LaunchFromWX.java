// Stand-in for the WeChat OpenSDK's request from WeChat that launches the game.
package com.tencent.mm.opensdk.modelmsg;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public final class LaunchFromWX {
    public static class Req extends BaseReq {
        @Override
        public int getType() {
            return 6;
        }
    }
}
