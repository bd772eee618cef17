// Stand-in for the WeChat OpenSDK's shared a text.
package com.tencent.mm.opensdk.modelmsg;

public class WXTextObject {
    public String text;
}
