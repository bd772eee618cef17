// Stand-in for the WeChat OpenSDK's shared mini-program card.
package com.tencent.mm.opensdk.modelmsg;

public class WXMiniProgramObject {
    public String webpageUrl;
    public String userName;
    public String path;
    public boolean withShareTicket;
    public int miniprogramType;
}
