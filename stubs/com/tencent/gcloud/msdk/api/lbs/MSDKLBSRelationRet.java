// Stand-in for the sign-in SDK's location-relation (nearby players) result.
package com.tencent.gcloud.msdk.api.lbs;

import com.tencent.gcloud.msdk.api.MSDKRet;

public class MSDKLBSRelationRet extends MSDKRet {
    public MSDKLBSRelationRet(int retCode) {
        super(retCode);
    }

    public MSDKLBSRelationRet(int methodNameID, int retCode) {
        super(methodNameID, retCode);
    }
}
