/*
 * Turns a wake-up intent into a login-plugin result. notifyReceiveIntent converts the intent's
 * extras to JSON. When the platform extra is "WeChat", it builds an MSDKLoginPluginInfo from the
 * openid, the message ext and the auth code that WeChatAgentActivity left in its static
 * pluginDataCache, then passes it to callback 107. The ILifeCycle methods are all empty.
 */
package com.tencent.gcloud.msdk;

import android.content.Intent;
import android.os.Bundle;

import com.tencent.gcloud.msdk.api.login.MSDKLoginPluginInfo;
import com.tencent.gcloud.msdk.core.interfaces.ILifeCycle;
import com.tencent.gcloud.msdk.core.interfaces.IWakeup;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatLifeCycleObserver implements ILifeCycle, IWakeup {

    /**
     * Extra keys shared with WeChatAgentActivity, which writes the platform, openid and
     * message-ext extras read here.
     */
    public static final String PARAMS = "params";
    public static final String MSDK_WECHAT_OBJECT_MSG_EXT = "_wxobject_message_ext";
    public static final String MSDK_WAKEUP_PLATFORM = "platform";
    public static final String MSDK_WAKEUP_OPENID = "openid";
    public static final String MSDK_WAKEUP_PLUGIN_DATA = "pluginData";
    public static final String MSDK_WAKEUP_GAME_DATA = "game_data";


    @Override
    public void notifyReceiveIntent(Intent intent) {
        MSDKLog.d("wechat LifeCycle notifyReceiveIntent start");
        try{
            String wakeupJSON = IT.bundleToJson(intent.getExtras());
            JSONObject wakeupRet = new JSONObject(wakeupJSON);
            MSDKLog.d("wechat LifeCycle notifyReceiveIntent start:" + wakeupRet.toString());
            // get throws JSONException when the platform key is absent, so such intents end in the
            // catch and are only logged.
            if(wakeupRet.get(MSDK_WAKEUP_PLATFORM).equals("WeChat")) {
                MSDKLoginPluginInfo loginWakeupRet = new MSDKLoginPluginInfo();
                loginWakeupRet.seqID = IT.createSequenceId();
                loginWakeupRet.channel = "WeChat";
                loginWakeupRet.channelID = 1;
                // The cache is read and cleared together so a later wake-up cannot reuse the same
                // auth code.
                loginWakeupRet.pluginData = WeChatAgentActivity.pluginDataCache;
                WeChatAgentActivity.pluginDataCache = "";
                // optString yields "" when the openid extra is absent.
                loginWakeupRet.channelOpenID = wakeupRet.optString(MSDK_WAKEUP_OPENID);
                JSONObject loginJsonRet = new JSONObject();
                // The whole extras JSON is nested as a string under params; game_data holds the
                // message ext or "". Example: {"params":"{...}","game_data":""}.
                loginJsonRet.put(PARAMS,wakeupJSON);
                if(wakeupRet.has(MSDK_WECHAT_OBJECT_MSG_EXT)){
                    loginJsonRet.put(MSDK_WAKEUP_GAME_DATA,wakeupRet.get(MSDK_WECHAT_OBJECT_MSG_EXT));
                }else{
                    loginJsonRet.put(MSDK_WAKEUP_GAME_DATA,"");
                }
                loginWakeupRet.extraJson = loginJsonRet.toString();
                // 107: wake up callback
                IT.onPluginRetCallback(107, loginWakeupRet, loginWakeupRet.seqID);
            }
        }catch (JSONException e){
            MSDKLog.e(e.getMessage());
        }
    }

    /**
     * This and the lifecycle callbacks below do nothing; the observer acts only through
     * notifyReceiveIntent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }
}
