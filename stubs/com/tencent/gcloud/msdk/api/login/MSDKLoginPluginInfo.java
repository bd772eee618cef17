// Stand-in for what a login plug-in hands the sign-in SDK's core: the channel, its open id and
// its own data (an auth code or tokens) for the core to turn into a login.
package com.tencent.gcloud.msdk.api.login;

public class MSDKLoginPluginInfo {
    public int methodNameID;
    public String seqID = "";
    public String channel = "";
    public int channelID;
    public String channelOpenID = "";
    public String pluginData = "";
    public String extraJson = "";

    public MSDKLoginPluginInfo() {
    }

    public MSDKLoginPluginInfo(int methodNameID) {
        this.methodNameID = methodNameID;
    }
}
