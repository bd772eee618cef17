/*
 * Adapts the QQ SDK's Tencent class to the login plugin interfaces. The constructor builds one
 * Tencent instance from the application context of the current activity. login and qrLogin each
 * register an activity-result handler, create a fresh QQLoginListener, clear the SDK's stored
 * openid and token, and then start the SDK login. When the result comes back through
 * QQLifeCycleObserver, the listener stores the new token and openid and forwards them as JSON on
 * observer 109; setup failures go to observer 101. The object also registers itself with
 * MSDKSensitive and applies the current consent flag to the SDK.
 */
package com.tencent.gcloud.msdk.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.tencent.connect.common.Constants;
import com.tencent.gcloud.msdk.QQAgent;
import com.tencent.gcloud.msdk.QQLifeCycleObserver;
import com.tencent.gcloud.msdk.api.MSDKBaseParams;
import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.MSDKRet;
import com.tencent.gcloud.msdk.api.login.MSDKLoginParams;
import com.tencent.gcloud.msdk.api.login.MSDKLoginPluginInfo;
import com.tencent.gcloud.msdk.api.login.MSDKLoginRet;
import com.tencent.gcloud.msdk.api.sensitive.MSDKSensitive;
import com.tencent.gcloud.msdk.api.sensitive.MSDKSensitiveInterface;
import com.tencent.gcloud.msdk.core.interfaces.IActivityEventHandler;
import com.tencent.gcloud.msdk.core.login.LoginInterface;
import com.tencent.gcloud.msdk.core.login.QRCodeLoginInterface;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QQLogin implements LoginInterface, MSDKSensitiveInterface, QRCodeLoginInterface {
    private final String MSDK_QQ_LOGIN_REPORT_TYPE = "QQLogin";
    /**
     * Application context taken at construction. If MSDKPlatform had no activity then, this stays
     * null, mTencent also stays null, and every login attempt reports an initialization error.
     */
    private Context mCurCtx = null;
    private Tencent mTencent = null;
    private List<String> mQQPermissionList = new ArrayList<String>();
    /**
     * Listener for the login in progress. It is replaced on every login or qrLogin call, and the
     * activity-result handler reads this field when the result arrives, so results are reported
     * with the newest request's seqID and methodID.
     */
    private QQLoginListener mQQLoginListener = null;
    public String fileProviderName = ".QQSDKFileProvider";
    public QQLogin(String seqID) {
        MSDKLog.d("[ " + seqID + " ]  QQ Login initialize start ");
        // The current consent flag is applied straight after registering, so the SDK has a consent
        // state before any login starts.
        MSDKSensitive.RegistSensitiveObserver(this);
        boolean couldCollectSensitiveInfo = MSDKSensitive.getCouldCollectSensitiveInfo();
        setCouldCollectSensitiveInfo(couldCollectSensitiveInfo);
        if (MSDKPlatform.getActivity() != null) {
            mCurCtx = MSDKPlatform.getActivity().getApplicationContext();
            if (mTencent == null) {
                // provider authorities
                String qqSdkProviderAuthorities = IT.getAppName(mCurCtx) + ".QQSDKFileprovider";
                MSDKLog.d("qqSdkProviderAuthorities = " + qqSdkProviderAuthorities);
                // The QQ app id comes from QQAgent. If no instance results, login and qrLogin
                // later report error code 13.
                mTencent = Tencent.createInstance(QQAgent.getQQAppId(mCurCtx), mCurCtx, qqSdkProviderAuthorities);
            }
        } else {
            MSDKLog.e("[ " + seqID + "] must execute MSDKPlatform.initialize() first !!!");
        }
        // Plugin identity, reported once each time an instance is built.
        String buildNo = "5.20.003.4922";
        String pluginName = "QQ";
        String pluginVersion = "3.5.7";
        IT.reportPlugin(buildNo, pluginName, pluginVersion, seqID, null);
    }

    @Override
    public void login(MSDKLoginParams loginParams) {
        MSDKLog.d("[ " + loginParams.seqID + " ] methodID : " + loginParams.methodID + ", login with permissions : " + loginParams.permissions + ", extra : " + loginParams.extraJson);
        int errorCode = 0;
        String errorDesc = "";
        // Both guards report on observer 101 with the same 17 as the second argument. Only
        // errorCode and errorDesc tell the cases apart: 13 for no SDK instance, 17 for no current
        // activity.
        if (mTencent == null) {
            errorCode = 13;
            errorDesc = "make sure QQ_APP_ID in 'assets/MSDKConfig.ini'";
            MSDKLog.e("[ " + loginParams.seqID + " ] mTencent is null, initialize failed");
            IT.onPluginRetCallback(101, new MSDKLoginRet(loginParams.methodID, 17, errorCode, errorDesc), loginParams.seqID);
            return;
        }
        Activity curActivity = MSDKPlatform.getActivity();
        if (curActivity == null) {
            errorCode = 17;
            errorDesc = "current activity is null";
            MSDKLog.e("[ " + loginParams.seqID + "] must execute MSDKPlatform.initialize() first !!!");
            IT.onPluginRetCallback(101, new MSDKLoginRet(loginParams.methodID, 17, errorCode, errorDesc), loginParams.seqID);
            return;
        }
        String perm = loginParams.permissions;
        // default scope when the game requests none
        if (IT.isEmpty(perm)) {
            perm = "get_simple_userinfo";
        }
        MSDKLog.d("[ " + loginParams.seqID + " ] QQLogin with QQ permissions : " + perm);
        // The result handler is registered before mTencent.login starts the SDK flow, so the
        // activity result already has a handler waiting when it arrives.
        setQQLoginCallback(loginParams.seqID);
        // Observer 101 becomes the listener's observerID, which doReceiveData uses when reading
        // the result JSON fails.
        mQQLoginListener = new QQLoginListener(1, loginParams.seqID, loginParams.methodID, 101);
        // clean openid first
        mTencent.setOpenId("");
        // clean accessToken first
        mTencent.setAccessToken("", "0");
        MSDKLog.d("[ " + loginParams.seqID + " ] Tencent qq login is start ");
        // qrLogin sets KEY_FORCE_QR_LOGIN on this same activity intent. Removing it here stops a
        // flag left by an earlier qrLogin from carrying over into this login.
        if (null != curActivity.getIntent()) {
            curActivity.getIntent().removeExtra("KEY_FORCE_QR_LOGIN");
        }

        // pass the landscape state on to the login page
        HashMap<String, Object> params = new HashMap<>();
        // Only SENSOR_LANDSCAPE adds the restore flag. A fixed SCREEN_ORIENTATION_LANDSCAPE does
        // not.
        if (curActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
        {
            params.put(Constants.KEY_RESTORE_LANDSCAPE, true);
        }
        params.put(Constants.KEY_SCOPE, perm);
        params.put(Constants.KEY_QRCODE, false);// 关闭登录的二维码页面
        MSDKLog.d("[ " + loginParams.seqID + " ] Tencent qq login params " + params.toString());
        mTencent.login(curActivity, mQQLoginListener, params);

        IT.reportLog(MSDK_QQ_LOGIN_REPORT_TYPE, loginParams.seqID, "{\"method\":\"login\"}");
    }

    @Override
    public void logout(MSDKBaseParams baseParams) {
        // Only the SDK session is cleared, if there is one. The result is always reported as success
        // (117, 0) on observer 108.
        if (mTencent != null) {
            mTencent.logout(mCurCtx);
        }
        MSDKLog.d("[ " + baseParams.seqID + " ] logout success");
        IT.onPluginRetCallback(108, new MSDKRet(117, 0), baseParams.seqID);
        IT.reportLog(MSDK_QQ_LOGIN_REPORT_TYPE, baseParams.seqID, "{\"method\":\"logout\"}");
    }

    /**
     * 通过access token拼装成Json返回给AT层
     */
    private void fillParamsWithAccessToken(int methodID, String seqID, String token, String openID, String payToken) {
        // Channel "QQ" with channelID 2 marks the result's source; WeChatLogin uses "WeChat" and
        // 1.
        MSDKLoginPluginInfo pluginResult = new MSDKLoginPluginInfo(methodID);
        pluginResult.channel = "QQ";
        pluginResult.channelID = 2;
        pluginResult.channelOpenID = openID;
        JSONObject jsonObject = new JSONObject();
        // If any put fails, pluginData stays unset, but the result is still sent on observer 109.
        try {
            jsonObject.put("openid", openID);
            jsonObject.put("access_token", token);
            jsonObject.put("pay_token", payToken);

            pluginResult.pluginData = jsonObject.toString();
        } catch (JSONException e) {
            MSDKLog.e("[ " + seqID + " ] QQ login json op error : " + e.getMessage());
        }

        MSDKLog.d("[ " + seqID + " ] QQ login, methodID : " + methodID);
        IT.onPluginRetCallback(109, pluginResult, seqID);
    }

    /**
     * Receives the SDK's login result JSON for one request. seqID, methodID and observerID are
     * base-class fields filled from the constructor arguments.
     */
    private class QQLoginListener extends QQAgent.QQListener {

        private QQLoginListener(int callType, String seqID, int methodID, int observerID) {
            super(callType, seqID, methodID, observerID);
        }

        @Override
        protected void doReceiveData(JSONObject jsonData) {
            MSDKLog.d("[ " + seqID + " ] doReceiveData");
            try {
                // getString throws if any of the four keys is missing. So a response without
                // pay_token, for example, goes to the catch block and reports an error on
                // observerID instead of a result.
                String expires = jsonData.getString("expires_in");
                String token = jsonData.getString("access_token");
                String openId = jsonData.getString("openid");
                String payToken = jsonData.getString("pay_token");
                // The SDK session is updated only when token, expiry and openid are all non-empty.
                // The result is forwarded either way, so empty values can still reach observer
                // 109.
                if (IT.isNonEmpty(token) && IT.isNonEmpty(expires) && IT.isNonEmpty(openId)) {
                    mTencent.setAccessToken(token, expires);
                    mTencent.setOpenId(openId);
                }
                MSDKLog.d("[ " + seqID + " ] expires : " + expires + ", openid : " + openId);
                fillParamsWithAccessToken(methodID, seqID, token, openId, payToken);
            } catch (Exception e) {
                MSDKLog.e("[ " + seqID + " ] get key from json error, message : " + e.getMessage());
                IT.onPluginRetCallback(observerID, new MSDKLoginRet(methodID, 9999, "QQ login error when get key from doReceiveData jsonData", 11, e.getMessage()), seqID);
            }
        }
    }

    private void setQQLoginCallback(final String seqID) {
        MSDKLog.d("[ " + seqID + " ] setQQLoginCallback is start");
        // Each login call registers a new handler under key 1 in the queue that
        // QQLifeCycleObserver holds.
        QQLifeCycleObserver.mQQMessageQueue.put(1, new IActivityEventHandler() {

            @Override
            public void onActivityResult(int requestCode, int responseCode, Intent data) {
                MSDKLog.d("[ " + seqID + " ] setQQLoginCallback onActivityResult, requestCode : " + requestCode + ", resultCode : " + responseCode);
                // Other request codes are ignored and leave the handler registered. On 11101 the
                // handler removes itself and then passes the data to the SDK together with the
                // current mQQLoginListener.
                if (requestCode == 11101) {
                    QQLifeCycleObserver.mQQMessageQueue.delete(1);
                    Tencent.onActivityResultData(requestCode, responseCode, data, mQQLoginListener);
                }
            }

            @Override
            public void onDestroy() {
                MSDKLog.d("[ " + seqID + " ] setQQLoginCallback onDestroy");
                if (mTencent != null) {
                    if (QQLifeCycleObserver.mQQMessageQueue.get(1) != null) {
                    }
                }
            }
        });
    }

    @Override
    public boolean isQRCodeLoginPluginEnabled(String seqID) {
        MSDKLog.d("[ " + seqID + " ] isQRCodeLoginPluginEnabled");
        // Always true; no configuration is consulted.
        return true;
    }

    /**
     * Same flow and error reporting as login, with two differences: the activity intent gets
     * KEY_FORCE_QR_LOGIN set, and the SDK's four-argument login is called with the scope string
     * and true instead of a params map, so no landscape flag is passed.
     */
    public void qrLogin(MSDKLoginParams loginParams) {
        MSDKLog.d("[ " + loginParams.seqID + " ] methodID : " + loginParams.methodID + ", login with permissions : " + loginParams.permissions + ", extra : " + loginParams.extraJson);
        int errorCode = 0;
        String errorDesc = "";
        if (mTencent == null) {
            errorCode = 13;
            errorDesc = "make sure QQ_APP_ID in 'assets/MSDKConfig.ini'";
            MSDKLog.e("[ " + loginParams.seqID + " ] mTencent is null, initialize failed");
            IT.onPluginRetCallback(101, new MSDKLoginRet(loginParams.methodID, 17, errorCode, errorDesc), loginParams.seqID);
            return;
        }
        Activity curActivity = MSDKPlatform.getActivity();
        if (curActivity == null) {
            errorCode = 17;
            errorDesc = "current activity is null";
            MSDKLog.e("[ " + loginParams.seqID + "] must execute MSDKPlatform.initialize() first !!!");
            IT.onPluginRetCallback(101, new MSDKLoginRet(loginParams.methodID, 17, errorCode, errorDesc), loginParams.seqID);
            return;
        }
        String perm = loginParams.permissions;
        // default scope when the game requests none
        if (IT.isEmpty(perm)) {
            perm = "get_simple_userinfo";
        }
        MSDKLog.d("[ " + loginParams.seqID + " ] QQ qrLogin with QQ permissions : " + perm);
        setQQLoginCallback(loginParams.seqID);
        mQQLoginListener = new QQLoginListener(1, loginParams.seqID, loginParams.methodID, 101);
        // clean openid first
        mTencent.setOpenId("");
        // clean accessToken first
        mTencent.setAccessToken("", "0");
        MSDKLog.d("[ " + loginParams.seqID + " ] Tencent qq qrLogin is start ");
        if (null != curActivity.getIntent()) {
            curActivity.getIntent().putExtra("KEY_FORCE_QR_LOGIN", true);
        }
        mTencent.login(curActivity, perm, mQQLoginListener, true);

        IT.reportLog(MSDK_QQ_LOGIN_REPORT_TYPE, loginParams.seqID, "{\"method\":\"qrLogin\"}");
    }

    @Override
    public void setSensitiveInfo(String type) {
    }

    @Override
    public void setCouldCollectSensitiveInfo(boolean flag) {
        MSDKLog.d("QQLogin setCouldCollectSensitiveInfo:" + flag);
        // The flag is set on the Tencent class, not on mTencent, so it takes effect even when no
        // instance has been created.
        Tencent.setIsPermissionGranted(flag);
    }
}
