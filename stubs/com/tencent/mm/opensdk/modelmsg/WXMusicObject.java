// Stand-in for the WeChat OpenSDK's shared music: its page and its data url.
package com.tencent.mm.opensdk.modelmsg;

public class WXMusicObject {
    public String musicUrl;
    public String musicDataUrl;
}
