// Stand-in for the sign-in SDK's login record (com.tencent.gcloud.msdk.api.login.MSDKLoginRet).
package com.tencent.gcloud.msdk.api.login;

public class MSDKLoginRet {
    public String openID;
    public String channel;
}
