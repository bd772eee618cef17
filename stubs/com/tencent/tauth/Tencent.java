// Stand-in for the QQ SDK's entry: plain. No QQ app or QQ login page is here. Login asks the
// system, for result 11101, for QQ's login page (action below, with the app id, scope and the
// other parameters as extras); the page answers RESULT_OK with the SDK's JSON in the extra
// "key_response", or "key_error_code" and "key_error_msg" for an error; anything else is a cancel.
// onActivityResultData turns that answer into the listener's call. Without an app id there is
// no instance. Shares are refused while QQ (com.tencent.mobileqq) is not installed, as here, and
// only logged as accepted when it is; no listener is called back.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class Tencent {
    private static final String TAG = "QQSDK";
    private static final int REQUEST_LOGIN = 11101;
    private final String appId;
    private String openId = "";
    private String accessToken = "";

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context, String authority) {
        return appId == null || appId.isEmpty() ? null : new Tencent(appId);
    }

    public static Tencent createInstance(String appId, Context context) {
        return createInstance(appId, context, null);
    }

    public static void setIsPermissionGranted(boolean granted) {
        Log.i(TAG, "permission granted: " + granted);
    }

    public int login(Activity activity, IUiListener listener, HashMap<String, Object> params) {
        return start(activity, listener, params);
    }

    public int login(Activity activity, String scope, IUiListener listener, boolean qrcode) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("scope", scope);
        params.put("qrcode", qrcode);
        return start(activity, listener, params);
    }

    private int start(Activity activity, IUiListener listener, Map<String, Object> params) {
        Intent intent = new Intent("com.tencent.tauth.action.LOGIN").putExtra("appid", appId);
        for (Map.Entry<String, Object> param : params.entrySet()) {
            intent.putExtra(param.getKey(), String.valueOf(param.getValue()));
        }
        try {
            activity.startActivityForResult(intent, REQUEST_LOGIN);
            return 0;
        } catch (Exception e) {
            listener.onError(new UiError(-1, "no QQ login page", e.toString()));
            return -1;
        }
    }

    public void logout(Context context) {
        openId = "";
        accessToken = "";
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public void setAccessToken(String token, String expiresIn) {
        accessToken = token;
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_LOGIN || listener == null) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onCancel();
        } else if (data.hasExtra("key_error_code")) {
            listener.onError(new UiError(data.getIntExtra("key_error_code", -1), data.getStringExtra("key_error_msg"), ""));
        } else {
            try {
                listener.onComplete(new JSONObject(data.getStringExtra("key_response")));
            } catch (JSONException | NullPointerException e) {
                listener.onError(new UiError(-4, "bad response", String.valueOf(data.getStringExtra("key_response"))));
            }
        }
        return true;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share("shareToQQ", activity, params);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share("shareToQzone", activity, params);
    }

    private void share(String what, Activity activity, Bundle params) {
        boolean installed;
        try {
            activity.getPackageManager().getPackageInfo("com.tencent.mobileqq", 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        Log.i(TAG, what + " " + appId + " " + params.getString("targetUrl")
                + (installed ? " accepted" : " refused: QQ is not installed"));
    }
}
