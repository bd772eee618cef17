// Stand-in for the Midas billing SDK's entry (plain): no payment UI and no billing server. Every
// payment is answered as not paid (APMidasResponse.PAYRESULT_ERROR), on the main thread as the SDK
// answers, and never as a success.
package com.tencent.midas.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.midas.api.request.APMidasGoodsRequest;

public class APMidasPayAPI {
    private static final String TAG = "Midas";
    private static String env = "release";

    public static void init(Activity activity) {
        Log.i(TAG, "init " + activity);
    }

    public static void setEnv(String environment) {
        env = environment;
    }

    public static void launchPay(Activity activity, final APMidasGoodsRequest request, final IAPMidasPayCallBack callBack) {
        Log.i(TAG, "launchPay offerId=" + request.offerId + " env=" + env + ": no billing here, not paid");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                APMidasResponse response = new APMidasResponse();
                response.resultCode = APMidasResponse.PAYRESULT_ERROR;
                callBack.MidasPayCallBack(response);
            }
        });
    }
}
