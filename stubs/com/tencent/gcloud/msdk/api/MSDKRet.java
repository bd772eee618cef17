// Stand-in for the sign-in SDK's result: method id, MSDK code and text, the third party's (WeChat,
// QQ, XG) code and text, and extra JSON. The constructors take their arguments in that order.
package com.tencent.gcloud.msdk.api;

public class MSDKRet {
    public int methodNameID;
    public int retCode;
    public String retMsg = "";
    public int thirdCode;
    public String thirdMsg = "";
    public String extraJson = "{}";

    public MSDKRet() {
    }

    public MSDKRet(int retCode) {
        this.retCode = retCode;
    }

    public MSDKRet(int methodNameID, int retCode) {
        this.methodNameID = methodNameID;
        this.retCode = retCode;
    }

    public MSDKRet(int methodNameID, int retCode, String retMsg) {
        this(methodNameID, retCode);
        this.retMsg = retMsg;
    }

    public MSDKRet(int methodNameID, int retCode, int thirdCode, String thirdMsg) {
        this(methodNameID, retCode);
        this.thirdCode = thirdCode;
        this.thirdMsg = thirdMsg;
    }

    public MSDKRet(int methodNameID, int retCode, String retMsg, int thirdCode, String thirdMsg) {
        this(methodNameID, retCode, thirdCode, thirdMsg);
        this.retMsg = retMsg;
    }
}
