/*
 * Adapts the WeChat open SDK to the login plugin interfaces. The constructor initializes
 * WeChatAgentActivity's environment and takes its shared IWXAPI. login checks that WeChat is
 * installed, registers a response handler in WeChatAgentActivity's message queue, and sends a
 * SendAuth request whose scope always contains the three snsapi scopes. The handler maps the
 * response code: success sends the auth code as JSON on observer 109, while cancel, denial and
 * other errors go to observer 101. logout only reports success, and qrLogin hands off to QRLogin
 * to show a QR code.
 */
package com.tencent.gcloud.msdk.login;

import com.tencent.gcloud.msdk.WeChatAgentActivity;
import com.tencent.gcloud.msdk.api.MSDKBaseParams;
import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.MSDKRet;
import com.tencent.gcloud.msdk.api.login.MSDKLoginParams;
import com.tencent.gcloud.msdk.api.login.MSDKLoginPluginInfo;
import com.tencent.gcloud.msdk.api.login.MSDKLoginRet;
import com.tencent.gcloud.msdk.core.login.LoginInterface;
import com.tencent.gcloud.msdk.core.login.TokenRefreshInterface;
import com.tencent.gcloud.msdk.qrcode.QRLogin;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatLogin implements LoginInterface, TokenRefreshInterface {
    private List<String> mWXPermissionList = new ArrayList<String>();
    private IWXAPI mIWXApi = null;
    /**
     * methodID of the latest login call, -1 before any call. The response handler reads this field
     * rather than a captured value, so it reports whatever the most recent login set.
     */
    private int mMethodID = -1;
    private static final String WECHAT_AUTO_REFRESH_ENABLE = "WECHAT_AUTO_REFRESH_ENABLE";
    private static final boolean WECHAT_DEFAULT_TOKEN_REFRESH_ENABLE = true;

    public WeChatLogin(String seqID) {
        MSDKLog.d("[ " + seqID + " ] WeChatLogin Login initialize start ");
        if (mIWXApi == null) {
            // initialWXEnv gets whatever MSDKPlatform.getActivity returns. If mWXApi is still null
            // afterwards, login reports error code 13.
            WeChatAgentActivity.initialWXEnv(MSDKPlatform.getActivity());
            mIWXApi = WeChatAgentActivity.mWXApi;
        }
    }

    @Override
    public boolean isTokenAutoRefreshEnabled(String seqID) {
        MSDKLog.d("[ " + seqID + " ] isTokenAutoRefreshEnabled");
        // Read from the WECHAT_AUTO_REFRESH_ENABLE config key, with true as the default.
        return IT.getConfig(WECHAT_AUTO_REFRESH_ENABLE, WECHAT_DEFAULT_TOKEN_REFRESH_ENABLE);
    }

    private void setWXClientCallback(final String seqID) {
        MSDKLog.d("[ " + seqID + " ] setWXClientCallback");
        // The handler is stored under WECHAT_LOGIN_CALLBACK. A request or a non-null response
        // removes it; a null response reports an error but leaves it registered.
        WeChatAgentActivity.mWeChatMessagesQueue.put(WeChatAgentActivity.WECHAT_LOGIN_CALLBACK, new IWXAPIEventHandler() {

            @Override
            public void onReq(BaseReq baseReq) {
                MSDKLog.d("[ " + seqID + " ] IWXAPIEventHandler onReq");
                WeChatAgentActivity.mWeChatMessagesQueue.delete(WeChatAgentActivity.WECHAT_LOGIN_CALLBACK);
            }

            @Override
            public void onResp(BaseResp baseResp) {
                MSDKLog.d("[ " + seqID + " ] IWXAPIEventHandler onResp");
                int loginErrorObserverID = 101;
                if (null == baseResp) {
                    MSDKLog.e("[ " + seqID + "] baseResp is null");
                    IT.onPluginRetCallback(loginErrorObserverID, new MSDKLoginRet(mMethodID, 9999, -1, "baseResp is null"), seqID);
                } else {
                    WeChatAgentActivity.mWeChatMessagesQueue.delete(WeChatAgentActivity.WECHAT_LOGIN_CALLBACK);

                    if (baseResp instanceof SendAuth.Resp) {
                        SendAuth.Resp respAuth = (SendAuth.Resp) baseResp;
                        HashMap<String, String> authInfo = new HashMap<String, String>();
                        // Code -2 reports status 2 with no details. -4 reports 26 with the SDK
                        // code and errStr. 0 builds a success result. Any other code reports 9999
                        // with the same details as -4.
                        switch (baseResp.errCode) {
                        case -2:
                            MSDKLog.d("[ " + seqID + " ] WeChat login cancel!");
                            IT.onPluginRetCallback(loginErrorObserverID, new MSDKLoginRet(mMethodID, 2), seqID);
                            break;
                        case -4:
                            MSDKLog.d("[ " + seqID + " ] WeChat login denied!");
                            IT.onPluginRetCallback(loginErrorObserverID, new MSDKLoginRet(mMethodID, 26, respAuth.errCode, "wechat response error : " + respAuth.errStr), seqID);
                            break;
                        case 0:
                            MSDKLog.d("[ " + seqID + " ] WeChat login success!");
                            // Only the one-time auth code goes into pluginData; the openId is
                            // carried separately in channelOpenID.
                            MSDKLoginPluginInfo pluginResult = new MSDKLoginPluginInfo(mMethodID);
                            pluginResult.channel = "WeChat";
                            pluginResult.channelID = 1;
                            pluginResult.channelOpenID = respAuth.openId;
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("code", respAuth.code);
                                pluginResult.pluginData = jsonObject.toString();
                            } catch (JSONException e) {
                                MSDKLog.e("[ " + seqID + " ] login build request error : " + e.getMessage());
                            }

                            IT.onPluginRetCallback(109, pluginResult, seqID);
                            break;
                        default:
                            MSDKLog.d("[ " + seqID + " ] WeChat login errorcode : " + baseResp.errCode);
                            IT.onPluginRetCallback(loginErrorObserverID, new MSDKLoginRet(mMethodID, 9999, respAuth.errCode, "wechat response error : " + respAuth.errStr), seqID);
                            break;
                        }
                    } else {
                        MSDKLog.e("[ " + seqID + " ] baseResp is not instance of SendAuth.Resp");
                        IT.onPluginRetCallback(loginErrorObserverID, new MSDKLoginRet(mMethodID, 9999, -1, "baseResp is not instance of SendAuth.Resp"), seqID);
                    }
                }
            }

        });
    }

    @Override
    public void login(MSDKLoginParams loginParams) {
        MSDKLog.d("[ " + loginParams.seqID + " ] loginType : " + loginParams.methodID + "subChannel : " + loginParams.subChannel + " login with permissions : " + loginParams.permissions
                + ", extra : " + loginParams.extraJson);
        int errorCode = 0;
        String errorDesc = "";
        // Set before any check, so mMethodID changes even when this call returns early.
        mMethodID = loginParams.methodID;
        if (mIWXApi == null) {
            errorCode = 13;
            errorDesc = "make sure WECHAT_APP_ID in 'assets/MSDKConfig.ini'";
            IT.onPluginRetCallback(101, new MSDKLoginRet(loginParams.methodID, 17, errorCode, errorDesc), loginParams.seqID);
            return;
        }
        // Without the WeChat app installed, status 15 is reported on observer 101 and no handler
        // is registered.
        if (!mIWXApi.isWXAppInstalled()) {
            IT.onPluginRetCallback(101, new MSDKLoginRet(loginParams.methodID, 15), loginParams.seqID);
            return;
        }

        setWXClientCallback(loginParams.seqID);

        // The three snsapi scopes are always added after the caller's scopes, so "a,b" becomes
        // "a,b,snsapi_userinfo,snsapi_friend,snsapi_message". The result is written back into
        // loginParams.permissions.
        if (IT.isNonEmpty(loginParams.permissions)) {
            loginParams.permissions += (",snsapi_userinfo" + "," + "snsapi_friend" + "," + "snsapi_message");
        } else {
            loginParams.permissions = "snsapi_userinfo" + "," + "snsapi_friend" + "," + "snsapi_message";
        }

        MSDKLog.d("[ " + loginParams.seqID + " ] login with permission : " + loginParams.permissions);
        if (mIWXApi != null) {
            SendAuth.Req req = new SendAuth.Req();
            req.scope = loginParams.permissions;
            // The request's state is fixed to "WeChatLogin".
            req.state = "WeChatLogin";
            mIWXApi.sendReq(req);
            String repExtra = null;
            // If building the JSON fails, repExtra stays null and reportLog is still called with
            // it.
            try {
                JSONObject ext = new JSONObject();
                ext.put("method", "sendReq");
                ext.put("methodID", loginParams.methodID);
                repExtra = ext.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            IT.reportLog("WeChatLogin", loginParams.seqID, repExtra);
        } else {
            MSDKLog.e("[ " + loginParams.seqID + " ] mIWXApi is null, please init");
            IT.onPluginRetCallback(101, new MSDKLoginRet(loginParams.methodID, 17, 17, "mIWXApi is null, please init"), loginParams.seqID);
        }
    }

    @Override
    public void logout(MSDKBaseParams baseParams) {
        // Nothing is cleared on the WeChat side. The call only reports success (117, 0) on
        // observer 108 and logs the event.
        MSDKLog.d("[ " + baseParams.seqID + " ] logout success");
        IT.onPluginRetCallback(108, new MSDKRet(117, 0), baseParams.seqID);
        IT.reportLog("WeChatLogin", baseParams.seqID, "{\"method\":\"logout\"}");
    }

    public void qrLogin(String seqID, String sig, String random, long timestamp, String extra, String extraScope) {
        MSDKLog.d("[ " + seqID + " ] qrLogin sig : " + sig + ", random : " + random + ", timestamp : " + timestamp + ", extra : " + extra + ", extraScope : " + extraScope);
        // No installed app or IWXAPI is needed on this path. showQRCode takes random, the
        // timestamp as a string, sig and extraScope, in an order that differs from this method's
        // parameters.
        QRLogin qrLogin = QRLogin.getInstance(seqID);
        qrLogin.showQRCode(random, timestamp + "", sig, extraScope);

        IT.reportLog("WeChatLogin", seqID, "{\"method\":\"qrLogin\"}");
    }

}
