// Stand-in for the network-acceleration SDK's state (plain): the game's open id and bound network
// type as the SDK was given them, and the request a config refresh is made with.
package com.tencent.mna.common;

public class SdkState {
    public static String openId = "";
    public static int bindNetType = 0;

    public static class RequestInfo {
        public final String openId;

        RequestInfo(String openId) {
            this.openId = openId;
        }
    }

    public static RequestInfo getRequestInfo() {
        return new RequestInfo(openId);
    }
}
