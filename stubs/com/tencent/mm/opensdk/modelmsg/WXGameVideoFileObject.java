// Stand-in for the WeChat OpenSDK's shared game video: a url or a file.
package com.tencent.mm.opensdk.modelmsg;

public class WXGameVideoFileObject {
    public String videoUrl;
    public String filePath;
}
