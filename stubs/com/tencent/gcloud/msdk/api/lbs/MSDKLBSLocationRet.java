// Stand-in for the sign-in SDK's location result.
package com.tencent.gcloud.msdk.api.lbs;

import com.tencent.gcloud.msdk.api.MSDKRet;

public class MSDKLBSLocationRet extends MSDKRet {
    public double latitude;
    public double longitude;

    public MSDKLBSLocationRet(int retCode) {
        super(retCode);
    }

    public MSDKLBSLocationRet(int methodNameID, int retCode) {
        super(methodNameID, retCode);
    }
}
