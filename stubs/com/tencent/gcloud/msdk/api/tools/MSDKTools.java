// Stand-in for the sign-in SDK's tools API: the open id of the current login's channel.
package com.tencent.gcloud.msdk.api.tools;

import com.tencent.gcloud.msdk.api.login.MSDKLoginRet;
import com.tencent.gcloud.msdk.core.MSDKCore;

public class MSDKTools {
    /** The channel's open id when the current login is through that channel, else "". */
    public static String getLoginChannelOpenID(String channel) {
        MSDKLoginRet ret = MSDKCore.getLoginRet();
        return ret != null && ret.channel.equals(channel) ? ret.openID : "";
    }
}
