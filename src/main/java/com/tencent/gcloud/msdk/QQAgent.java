package com.tencent.gcloud.msdk;

import android.content.Context;

import com.tencent.gcloud.msdk.api.login.MSDKLoginRet;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

/**
 * The QQ SDK's side of the QQ plug-ins: the app id and the listener that turns the SDK's answer
 * into a plug-in result.
 */
public class QQAgent {
    public static String getQQAppId(Context context) {
        return IT.getConfig("QQ_APP_ID", "");
    }

    /**
     * Hands a JSON answer to doReceiveData; a cancel is reported as code 2 and an SDK error as 9999
     * with the SDK's code and message, on observerID under seqID and methodID.
     */
    public abstract static class QQListener implements IUiListener {
        protected final int callType;
        protected final String seqID;
        protected final int methodID;
        protected final int observerID;

        public QQListener(int callType, String seqID, int methodID, int observerID) {
            this.callType = callType;
            this.seqID = seqID;
            this.methodID = methodID;
            this.observerID = observerID;
        }

        protected abstract void doReceiveData(JSONObject jsonData);

        @Override
        public void onComplete(Object response) {
            MSDKLog.d("[ " + seqID + " ] QQ onComplete, callType : " + callType);
            if (response instanceof JSONObject) {
                doReceiveData((JSONObject) response);
            } else {
                IT.onPluginRetCallback(observerID, new MSDKLoginRet(methodID, 9999, -1, "QQ response is not JSON"), seqID);
            }
        }

        @Override
        public void onError(UiError error) {
            MSDKLog.e("[ " + seqID + " ] QQ onError : " + error.errorCode + ", " + error.errorMessage);
            IT.onPluginRetCallback(observerID, new MSDKLoginRet(methodID, 9999, error.errorCode, error.errorMessage), seqID);
        }

        @Override
        public void onCancel() {
            MSDKLog.d("[ " + seqID + " ] QQ onCancel");
            IT.onPluginRetCallback(observerID, new MSDKLoginRet(methodID, 2), seqID);
        }
    }
}
