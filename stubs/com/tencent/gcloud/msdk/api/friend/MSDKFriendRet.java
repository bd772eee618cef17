// Stand-in for the sign-in SDK's friend-list result, read from the JSON the backend answers.
package com.tencent.gcloud.msdk.api.friend;

import com.tencent.gcloud.msdk.api.MSDKRet;

import org.json.JSONException;
import org.json.JSONObject;

public class MSDKFriendRet extends MSDKRet {
    public MSDKFriendRet(JSONObject json) throws JSONException {
        if (json.has("methodNameID")) methodNameID = json.getInt("methodNameID");
        if (json.has("retCode")) retCode = json.getInt("retCode");
        if (json.has("retMsg")) retMsg = json.getString("retMsg");
    }
}
