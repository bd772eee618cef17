// Stand-in for the sign-in SDK's login result: the user's open id and channel on top of MSDKRet.
package com.tencent.gcloud.msdk.api.login;

import com.tencent.gcloud.msdk.api.MSDKRet;

public class MSDKLoginRet extends MSDKRet {
    public String openID = "";
    public String channel = "";

    public MSDKLoginRet(int methodNameID, int retCode) {
        super(methodNameID, retCode);
    }

    public MSDKLoginRet(int methodNameID, int retCode, int thirdCode, String thirdMsg) {
        super(methodNameID, retCode, thirdCode, thirdMsg);
    }

    public MSDKLoginRet(int methodNameID, int retCode, String retMsg, int thirdCode, String thirdMsg) {
        super(methodNameID, retCode, retMsg, thirdCode, thirdMsg);
    }
}
