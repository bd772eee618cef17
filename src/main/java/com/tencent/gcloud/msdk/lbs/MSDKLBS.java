/*
 * Entry point for location requests: logs the seqID and methodID, then hands off to
 * LBSRefactor.getLocationInfo.
 */
package com.tencent.gcloud.msdk.lbs;

import com.tencent.gcloud.msdk.api.MSDKBaseParams;
import com.tencent.gcloud.msdk.tools.MSDKLog;

public class MSDKLBS
{
    public static void getLocationInfo(MSDKBaseParams baseParams)
    {
        MSDKLog.d("[ " + baseParams.seqID + "] methodId : " + baseParams.methodID);
        LBSRefactor.getLocationInfo(baseParams);
    }
}
