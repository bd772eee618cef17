// Stand-in for the WeChat OpenSDK's shared the game's own data.
package com.tencent.mm.opensdk.modelmsg;

public class WXAppExtendObject {
    public String extInfo;
}
