// Stand-in for the WeChat OpenSDK's WeChat-status data sent along with an image.
package com.tencent.mm.opensdk.modelmsg;

public class WXStateSceneDataObject {
    public String stateTitle;
    public String stateId;
    public String token;
    public WXStateJumpUrlInfo stateJumpInfo;
}
