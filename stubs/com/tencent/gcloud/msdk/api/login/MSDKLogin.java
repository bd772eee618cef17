// Stand-in for the sign-in SDK's login API (com.tencent.gcloud.msdk.api.login.MSDKLogin): plain,
// nobody is signed in.
package com.tencent.gcloud.msdk.api.login;

public class MSDKLogin {
    private static final MSDKLoginRet loginRet = new MSDKLoginRet();

    public static MSDKLoginRet getLoginRet() {
        return loginRet;
    }
}
