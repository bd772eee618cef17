/*
 * Bridges a Unity game to a Midas goods payment: launchPay fills a goods request from its string
 * arguments, starts the payment on the given Activity, and reports the outcome to a named Unity
 * GameObject method. Each outcome is a JSON text whose "context" object repeats the request fields
 * and whose "result" is success, cancel, fail or expire. All four message texts are built before
 * the payment starts and are captured by the callback, so the callback only picks one and sends
 * it. APMidasPayAPI.init and setEnv run before launchPay.
 */
package com.tencent.pandora;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.tencent.midas.api.APMidasPayAPI;
import com.tencent.midas.api.APMidasResponse;
import com.tencent.midas.api.IAPMidasPayCallBack;
import com.tencent.midas.api.request.APMidasGoodsRequest;
import com.unity3d.player.UnityPlayer;

public class MidasWrap {

    public static void launchPay(
        Context context,
        String env,
        String offerId,
        String openId,
        String openKey,
        String sessionId,
        String sessionType,
        String zoneId,
        String pf,
        String pfKey,
        String goodsTokenUrl,
        String callbackGameObject,
        String callbackMethod
    ) {
        Log.d("Unity MidasWrap", "MidasWrap");
        APMidasPayAPI.init((Activity) context);
        APMidasPayAPI.setEnv(env);

        APMidasGoodsRequest notParamsActivity = new APMidasGoodsRequest();
        notParamsActivity.offerId = offerId;
        notParamsActivity.openId = openId;
        notParamsActivity.openKey = openKey;
        notParamsActivity.sessionId = sessionId;
        notParamsActivity.sessionType = sessionType;
        notParamsActivity.zoneId = zoneId;
        notParamsActivity.pf = pf;
        notParamsActivity.pfKey = pfKey;
        notParamsActivity.goodsTokenUrl = goodsTokenUrl;

        // tokenType is fixed at 1, and the JSON below repeats it as the quoted string "1" rather
        // than a number.
        notParamsActivity.tokenType = 1;

        String paramsString = "\"offerId\":\"" + escapeJson(offerId) + "\"," +
            "\"openId\":\"" + escapeJson(openId) + "\"," +
            "\"openKey\":\"" + escapeJson(openKey) + "\"," +
            "\"sessionId\":\"" + escapeJson(sessionId) + "\"," +
            "\"sessionType\":\"" + escapeJson(sessionType) + "\"," +
            "\"zoneId\":\"" + escapeJson(zoneId) + "\"," +
            "\"pf\":\"" + escapeJson(pf) + "\"," +
            "\"pfKey\":\"" + escapeJson(pfKey) + "\"," +
            "\"goodsTokenUrl\":\"" + escapeJson(goodsTokenUrl) + "\"," +
            "\"tokenType\":\"" + Integer.toString(1) + "\"";

        String successString = "{\"context\":{" + paramsString + "},\"result\":\"success\"}";
        String cancelString = "{\"context\":{" + paramsString + "},\"result\":\"cancel\"}";
        String expireString = "{\"context\":{" + paramsString + "},\"result\":\"expire\"}";
        String failString = "{\"context\":{" + paramsString + "},\"result\":\"fail\"}";

        APMidasPayAPI.launchPay
            (
                (Activity) context,
                notParamsActivity,
                new IAPMidasPayCallBack() {
                    @Override
                    public void MidasPayCallBack(APMidasResponse paramAPMidasResponse) {
                        try {
                            // resultCode 0 sends success and 2 sends cancel. Every other code,
                            // such as 1 or -1, falls to default and sends fail. The expire message
                            // is sent only from MidasPayNeedLogin.
                            switch (paramAPMidasResponse.resultCode) {
                                case 0:
                                    Log.d("Unity MidasWrap", "MidasPayCallBack PAYRESULT_SUCC");
                                    UnityPlayer.UnitySendMessage(
                                        callbackGameObject,
                                        callbackMethod,
                                        successString
                                    );
                                    break;

                                case 2:
                                    Log.d("Unity MidasWrap", "MidasPayCallBack PAYRESULT_CANCEL");
                                    UnityPlayer.UnitySendMessage(
                                        callbackGameObject,
                                        callbackMethod,
                                        cancelString
                                    );
                                    break;

                                default:
                                    Log.d("Unity MidasWrap", "MidasPayCallBack default");
                                    // XXX active check for timeout and expire
                                    UnityPlayer.UnitySendMessage(
                                        callbackGameObject,
                                        callbackMethod,
                                        failString
                                    );
                                break;
                            }
                        } catch (Exception e) {
                            Log.e("Unity MidasWrap", Log.getStackTraceString(e));
                        }
                    }

                    @Override
                    public void MidasPayNeedLogin() {
                        Log.d("Unity MidasWrap", "MidasPayNeedLogin");
                        // A login request from the payment library is reported to Unity with the
                        // "expire" result. Unlike the result callback, this send is not wrapped in
                        // a try block.
                        UnityPlayer.UnitySendMessage(
                            callbackGameObject,
                            callbackMethod,
                            expireString
                        );
                    }
                }
            );
    }

    // Escapes backslashes and quotes so a value cannot break out of its JSON string.
    private static String escapeJson(String value) {
        // Backslashes are doubled before quotes are escaped. In the reverse order, the backslash
        // added before each quote would be doubled too, so " would become \\" and close the JSON
        // string early. A null value becomes the text null through String.valueOf.
        return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
