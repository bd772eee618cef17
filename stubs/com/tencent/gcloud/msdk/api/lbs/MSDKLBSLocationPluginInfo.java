// Stand-in for what the location plug-in hands the sign-in SDK's core: the fix, the cells and
// Wi-Fi access points seen, and the user attributes, as JSON strings.
package com.tencent.gcloud.msdk.api.lbs;

import com.tencent.gcloud.msdk.api.MSDKRet;

public class MSDKLBSLocationPluginInfo extends MSDKRet {
    public String seqID = "";
    public double latitude;
    public double longitude;
    public String attribute = "";
    public String cells = "";
    public String wifis = "";

    public MSDKLBSLocationPluginInfo(int retCode) {
        super(retCode);
    }
}
