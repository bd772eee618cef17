// Stand-in for the sign-in SDK's login parameters.
package com.tencent.gcloud.msdk.api.login;

import com.tencent.gcloud.msdk.api.MSDKBaseParams;

public class MSDKLoginParams extends MSDKBaseParams {
    public String subChannel = "";
    public String permissions = "";
    public String extraJson = "";
}
