// Stand-in for the XG push SDK's registration result: the device's push token.
package com.tencent.android.tpush;

import org.json.JSONException;
import org.json.JSONObject;

public class XGPushRegisterResult {
    private final String token;

    public XGPushRegisterResult(String token) {
        this.token = token;
    }

    public JSONObject toJson() {
        try {
            return new JSONObject().put("token", token);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
