// Stand-in for the WeChat OpenSDK's request to open one of WeChat's business views.
package com.tencent.mm.opensdk.modelbiz;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public final class WXOpenBusinessView {
    public static class Req extends BaseReq {
        public String businessType;
        public String query;
        public String extInfo;

        @Override
        public int getType() {
            return 26;
        }
    }
}
