// Stand-in for the sign-in SDK core's login plug-in interface.
package com.tencent.gcloud.msdk.core.login;

import com.tencent.gcloud.msdk.api.MSDKBaseParams;
import com.tencent.gcloud.msdk.api.login.MSDKLoginParams;

public interface LoginInterface {
    void login(MSDKLoginParams loginParams);

    void logout(MSDKBaseParams baseParams);
}
