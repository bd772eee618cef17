// Stand-in for the WeChat OpenSDK's request from WeChat to show a shared message in the game.
package com.tencent.mm.opensdk.modelmsg;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public final class ShowMessageFromWX {
    public static class Req extends BaseReq {
        @Override
        public int getType() {
            return 4;
        }
    }
}
