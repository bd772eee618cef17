// Stand-in for the WeChat OpenSDK's shared image: a file path or content uri.
package com.tencent.mm.opensdk.modelmsg;

public class WXImageObject {
    public String imagePath;

    public void setImagePath(String path) {
        imagePath = path;
    }
}
