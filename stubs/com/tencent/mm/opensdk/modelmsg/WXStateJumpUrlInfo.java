// Stand-in for the WeChat OpenSDK's shared where a WeChat status leads.
package com.tencent.mm.opensdk.modelmsg;

public class WXStateJumpUrlInfo {
    public String jumpUrl;
}
