// Stand-in for the sign-in SDK's login API: the current login, as the core keeps it (null before
// the first login and after logout).
package com.tencent.gcloud.msdk.api.login;

import com.tencent.gcloud.msdk.core.MSDKCore;

public class MSDKLogin {
    public static MSDKLoginRet getLoginRet() {
        return MSDKCore.getLoginRet();
    }
}
