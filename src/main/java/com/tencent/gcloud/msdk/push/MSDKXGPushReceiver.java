/*
 * Receives XG push broadcasts and turns them into MSDK result callbacks. Unregister, set-tag and
 * delete-tag results go through handleBaseRet, which looks up the sequence ID that XGPush stored
 * under the same method ID in the shared static mSeqIDSparseArray and replies on observer 501.
 * Text messages and shown or clicked notifications go through handleNotificationRet, which makes a
 * fresh sequence ID and replies on observer 502. Register, account, attribute and tag-query
 * broadcasts are only logged here. Register and account calls in XGPush report through their own
 * operate callbacks instead.
 */
package com.tencent.gcloud.msdk.push;

import android.content.Context;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;
import com.tencent.gcloud.msdk.api.MSDKRet;
import com.tencent.gcloud.msdk.api.push.MSDKPushRet;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;
import com.tencent.gcloud.msdk.tools.NDKHelper;

import org.json.JSONObject;

public class MSDKXGPushReceiver extends XGPushBaseReceiver{
    
    static {
        // Runs once, when the class is first loaded, so the native library is loaded before any of
        // the broadcast handlers below can run.
        NDKHelper.loadSO();
    }
    

    /**
     * handle basic ret
     * @param errorCode
     * @param errMsg
     * @param extra
     * @param methodID
     */
    private void handleBaseRet(int errorCode, String errMsg, String extra, int methodID) {

        // XGPush stores the caller's sequence ID here just before starting the operation, and each
        // method ID has only one slot. So if setTag is called twice before the first result
        // arrives, the second ID replaces the first, and both results reply under the second ID.
        String vSeqID = XGPush.mSeqIDSparseArray.get(methodID);

        // If nothing was stored for this method ID, the result is only logged and no callback is
        // sent.
        if (vSeqID != null) {

            int vResultCode;
            MSDKRet vRet;

            // Any nonzero XG error code maps to result code 9999, and the raw code is kept next to
            // it; errorCode 0 maps to 0. For example, onSetTagResult with errorCode 2 builds
            // MSDKRet(513, 9999, 2, tagName).
            if (errorCode == 0) {
                vResultCode = 0;
                vRet = new MSDKRet(methodID, vResultCode, errorCode, errMsg);
            } else {
                vResultCode = 9999;
                vRet = new MSDKRet(methodID, vResultCode, errorCode, errMsg);
            }
            // An empty extra is skipped, so extraJson is not overwritten with an empty string.
            if (!IT.isEmpty(extra)) {
                vRet.extraJson = extra;
            }
            int pushObserverID = 501;

            MSDKLog.d(" [ " + vSeqID + " ] callback to user");
            vRet.methodNameID = methodID;
            // Replies on the same observer, 501, that XGPush uses for its direct failures and
            // operate callbacks, so every base result takes one route to the user.
            IT.onPluginRetCallback(pushObserverID, vRet, vSeqID);

        } else {
            MSDKLog.e("cant find seqID for methodID : " + methodID);
        }
    }

    /**
     * These events are not answers to a stored user request, so no stored sequence ID is looked
     * up. Each one gets a new sequence ID and goes to observer 502 with ret code 0 and type -1.
     * The content becomes the notification field, and the extra, when non-empty, becomes
     * extraJson.
     */
    private void handleNotificationRet(String content, String extra, int methodID){

        MSDKLog.d("handleNotificationRet content : " + content + ", extra : " + extra);

        int pushObserverID = 502;

        MSDKPushRet pushRet = new MSDKPushRet(0);
        pushRet.methodNameID = methodID;
        pushRet.notification = content;
        pushRet.type = -1;
        if(!IT.isEmpty(extra)){
            pushRet.extraJson = extra;
        }
        String vSeqID = IT.createSequenceId();
        IT.onPluginRetCallback(pushObserverID, pushRet, vSeqID);
    }
    
    @Override
    public void onRegisterResult(Context context, int errorCode,XGPushRegisterResult registerResult) {
        // Only logged: the register outcome reaches the user through the MSDKIOperatePushCallback
        // passed to XGPushManager.registerPush.
        MSDKLog.d("errorCode : " + errorCode +", registerResult : " + ((registerResult == null) ? "" : registerResult.toJson().toString()));
    }
    
    @Override
    public void onUnregisterResult(Context context, int errorCode) {
        MSDKLog.d("onUnregisterResult errorCode : " + errorCode);
        // 512 matches the slot that XGPush.unregisterPush fills; the message and extra are both
        // empty.
        handleBaseRet(errorCode, "", "", 512);
    }
    
    @Override
    public void onSetTagResult(Context context, int errorCode, String tagName) {
        MSDKLog.d("onSetTagResult errorCode : " + errorCode + ", tagName : " + tagName);
        // The tag name is passed as the message argument; 513 matches the slot that XGPush.setTag
        // fills.
        handleBaseRet(errorCode, tagName, "", 513);
    }
    
    @Override
    public void onQueryTagsResult(Context context, int errorCode, String data, String operateName) {
        // Tag queries are only logged; no user callback is sent.
        MSDKLog.d("onQueryTagsResult errorCode : " + errorCode +", operateName : " + operateName + ", data : "+  data);
    }
    
    @Override
    public void onDeleteTagResult(Context context, int errorCode, String tagName) {
        MSDKLog.d("onDeleteTagResult errorCode : " + errorCode + ", tagName : " + tagName);
        // 514 matches the slot that XGPush.deleteTag fills.
        handleBaseRet(errorCode, tagName, "", 514);
    }
    
    @Override
    public void onSetAccountResult(Context context, int errorCode, String account) {
        // Bind and delete-account outcomes reach the user through the operate callbacks XGPush
        // passes with method IDs 520 and 521, so these broadcasts are only logged.
        MSDKLog.d("onSetAccountResult errorCode : " + errorCode + ", account: " + account);
    }
    
    @Override
    public void onDeleteAccountResult(Context context, int errorCode, String account) {
        MSDKLog.d("onDeleteAccountResult errorCode : " + errorCode + ", account: " + account);
    }
    
    @Override
    public void onSetAttributeResult(Context context, int code, String message) {
        MSDKLog.d("onSetAttributeResult errorCode : " + code + ", attribute: " + message);
    }
    
    @Override
    public void onDeleteAttributeResult(Context context, int code, String message) {
        MSDKLog.d("onDeleteAttributeResult errorCode : " + code + ", attribute: " + message);
    }
    
    
    
    @Override
    public void onTextMessage(Context context, XGPushTextMessage xgPushTextMessage) {
        // A null message gives empty custom content and an empty JSON string, so the callback
        // still goes out, just with no extraJson.
        String vCustomContent = (xgPushTextMessage != null) ? xgPushTextMessage.getCustomContent() : "";

        MSDKLog.d("xgPushTextMessage : " + ((xgPushTextMessage != null) ? xgPushTextMessage.toString() : "NULL"));

        String vJsonString = "";
        // Builds {content, customContent} as the extra JSON. If a put throws, the failure is
        // logged and the extra stays empty, because the string is assigned only after both puts
        // succeed.
        try {
            JSONObject jo = new JSONObject();
            if (xgPushTextMessage != null) {
                jo.put("content", xgPushTextMessage.getContent());
                jo.put("customContent", xgPushTextMessage.getCustomContent());
                vJsonString = jo.toString();
            }
        } catch (Exception e) {
            MSDKLog.d("json exception, message : " + e.getMessage());
        }
        // Text messages report under 517, kept apart from 518 for shown notifications and 519 for
        // clicked ones.
        handleNotificationRet(vCustomContent, vJsonString, 517);
    }

    @Override
    public void onNotificationClickedResult(Context context, XGPushClickedResult xgPushClickedResult) {
        String vCustomContent = (xgPushClickedResult != null) ? xgPushClickedResult.getCustomContent() : "";

        MSDKLog.d("xgPushClickedResult : " + (xgPushClickedResult != null ? xgPushClickedResult.toString() : "NULL"));

        String vJsonString = "";
        try {
            JSONObject jo = new JSONObject();
            if (xgPushClickedResult != null) {
                jo.put("content", xgPushClickedResult.getContent());
                jo.put("customContent", xgPushClickedResult.getCustomContent());
                vJsonString = jo.toString();
            }
        } catch (Exception e) {
            MSDKLog.d("json exception, message : " + e.getMessage());
        }
        handleNotificationRet(vCustomContent, vJsonString, 519);

        
        // Defaults to false. Unless this key is set to true, every notification is cleared from
        // the center once one is clicked, and the clearing happens after the click has been
        // reported.
        boolean keepAllNotifications = IT.getConfig("XG_KEEP_NOTIFICATIONS_IN_CENTER_ANDROID", false);
        
        if(!keepAllNotifications){
            // cancel all notifications after clicked one of them
            XGPushUtils.cancelAllNotifaction(context);
        }
        
    }
    
    @Override
    public void onNotificationShowedResult(Context context, XGPushShowedResult xgPushShowedResult) {
        
        // Unlike the text and click handlers, the notification field here carries the visible
        // content rather than the custom content, and the extra JSON also includes the title.
        String vContent = (xgPushShowedResult != null) ? xgPushShowedResult.getContent() : "";

        MSDKLog.d("xgPushShowedResult : " + (xgPushShowedResult != null ? xgPushShowedResult.toString() : "NULL"));
        String vJsonString = "";
        try {
            JSONObject jo = new JSONObject();
            if (xgPushShowedResult != null) {
                jo.put("title", xgPushShowedResult.getTitle());
                jo.put("content", xgPushShowedResult.getContent());
                jo.put("customContent", xgPushShowedResult.getCustomContent());
                vJsonString = jo.toString();

            }
        } catch (Exception e) {
            MSDKLog.d("json exception, message : " + e.getMessage());
        }
        handleNotificationRet(vContent, vJsonString, 518);

    }
    

}
