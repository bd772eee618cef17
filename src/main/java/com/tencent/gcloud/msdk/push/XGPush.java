/*
 * Implements PushInterface on top of XGPushManager. The constructor reads MSDK config and manifest
 * meta-data to set debug mode, pull-up, FCM, the other push channels and the access ID and key.
 * Each later call first checks mCurContext, which stays null when no activity existed at
 * construction. Register, bind and delete-account pass an MSDKIOperatePushCallback carrying the
 * method and sequence IDs. Unregister, setTag and deleteTag store the sequence ID in the static
 * mSeqIDSparseArray for MSDKXGPushReceiver to find. Registering with an account chains a bind
 * through mAccount before the user is answered.
 */
package com.tencent.gcloud.msdk.push;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.SparseArray;

import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGLocalMessage;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.MSDKRet;
import com.tencent.gcloud.msdk.api.push.MSDKLocalNotification;
import com.tencent.gcloud.msdk.core.push.PushInterface;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;

import java.io.InputStream;
import java.lang.reflect.Method;

import org.json.JSONObject;

public class XGPush implements PushInterface{
	
	private Context mCurContext = null;
	/**
	 * Report type used for the one-time plugin report and for each per-call log.
	 */
	private final String MSDK_XG_PUSH_REPORT_TYPE = "XGPush";
	/**
	 * These class names are resolved by reflection, so the SDK they belong to is needed only at
	 * runtime. If it is absent, the lookup throws, and the constructor logs the error and carries
	 * on.
	 */
	private final String HUAWEI_AGCONNECT_CONFIG_CLASS = "com.huawei.agconnect.config.AGConnectServicesConfig";
	private final String HUAWEI_AGCONNECT_LAZYINPUTSTREAM_CLASS = "com.huawei.agconnect.config.LazyInputStream";

	/**
	 * Static and package-visible so MSDKXGPushReceiver can read it. It maps a method ID (512
	 * unregister, 513 setTag, 514 deleteTag) to the sequence ID of the latest such call. Entries
	 * are never removed, so a later result for the same method reuses the last stored ID.
	 */
	static final SparseArray<String> mSeqIDSparseArray = new SparseArray<String>();	
	
	/**
	 * When the app wants to bind an account, we need to call two api registerPush/bindAccount
	 * Store the account for {@link MSDKIOperatePushCallback} will use.
     * The account we should set
     */
    private String mAccount;
    
    /**
     * If MSDKPlatform has no activity yet, only an error is logged and mCurContext stays null.
     * Every later call then takes its error branch, since nothing in this class sets the context
     * afterward.
     */
    public XGPush(){
        
        if(MSDKPlatform.getActivity() == null){
            MSDKLog.e("must execute MSDKPlatform.initialize() first !!!");
        }else{
            
            // Keeps the application context rather than the activity, so the stored context
            // outlives the activity.
            mCurContext = MSDKPlatform.getActivity().getApplicationContext();

            boolean enableDebug = IT.getDebugConfig("XG", false);
            
            XGPushConfig.enableDebug(mCurContext, enableDebug);
            MSDKLog.d("enableDebug : " + enableDebug);
            
            boolean pullUpEnable = IT.getConfig("XG_PULL_UP_OTHER_APP_ENABLE", false);
            XGPushConfig.enablePullUpOtherApp(mCurContext,pullUpEnable);  

            // Pull-up defaults to off, but FCM and each of the other channels below default to on,
            // so those channels need only their IDs to be configured.
            boolean fcmEnable = IT.getConfig("XG_FCM_ENABLE", true);
            XGPushConfig.enableFcmPush(mCurContext, fcmEnable);
            MSDKLog.d("enableFcmPush : " + fcmEnable);

            // Set to true by any channel block below whose switch is on and whose IDs are present.
            // It only serves as the default for XG_OTHER_ENABLE further down.
            boolean otherPushEnable = false;
            
            // huawei push config
            boolean huaweiPushEnable = IT.getConfig("XG_HUAWEI_ENABLE", true);
            String huaweiPushAppId = IT.Meta.readFromAppLN(mCurContext, "com.huawei.hms.client.appid", "");

            // Needs both the switch and a non-empty app ID from manifest meta-data. The app ID
            // alone marks other push as enabled, even if the reflective setup below fails.
            if(huaweiPushEnable && (!IT.isEmpty(huaweiPushAppId))){
                // now we use reflection, there is no need to import those HMS Core SDK
                otherPushEnable = true;

                // Reflectively runs
                // fromContext(context).overlayWith(assets/agconnect-services.json). The
                // LazyInputStream lookup only checks that the class can be loaded, and throws if
                // it cannot. Any failure, including a missing asset, is logged and the constructor
                // continues.
                try {
                    // AGConnectServicesConfig.fromContext(context)
                    Class<?> configClass = Class.forName(HUAWEI_AGCONNECT_CONFIG_CLASS);
                    Method fromContextMethod = configClass.getDeclaredMethod("fromContext", new Class[]{Context.class});
                    Object vConfig = fromContextMethod.invoke(configClass, mCurContext);


                    Class.forName(HUAWEI_AGCONNECT_LAZYINPUTSTREAM_CLASS);
                    Method overlayWithMethod = configClass.getMethod("overlayWith", new Class[]{InputStream.class});
                    AssetManager as = mCurContext.getAssets();
                    InputStream vInputStream = as.open("agconnect-services.json");
                    overlayWithMethod.invoke(vConfig, vInputStream);

                    MSDKLog.d("huawei push app id : " + huaweiPushAppId + "config: ");
                } catch (Exception e) {
                    MSDKLog.e("Huawei class not found, " + e.getMessage());
                }

                // This channel's debug flag follows the XG debug switch read above.
                if(enableDebug){
                    XGPushConfig.setHuaweiDebug(true);
                }
                


            }
            
            // xiaomi push config
            boolean xiaomiPushEnable = IT.getConfig("XG_XIAOMI_ENABLE", true);
            String xiaomiPushAppId = IT.getConfig("XG_XIAOMI_APP_ID", "");
            String xiaomiPushAppKey = IT.getConfig("XG_XIAOMI_APP_KEY", "");
            // The app ID and key must both be non-empty. If either is missing, the channel is
            // skipped and the flag is left as it was; the next block follows the same rule.
            if(xiaomiPushEnable && (!IT.isEmpty(xiaomiPushAppId)) && (!IT.isEmpty(xiaomiPushAppKey))){
                otherPushEnable = true ;
                XGPushConfig.setMiPushAppId(mCurContext, xiaomiPushAppId);
                XGPushConfig.setMiPushAppKey(mCurContext, xiaomiPushAppKey);
                MSDKLog.d("xiaomi push enabled : " + xiaomiPushAppId + ",***");
            }
            
            // meizu(flyme) push config
            boolean flymePushEnable = IT.getConfig("XG_FLYME_ENABLE", true);
            String flymePushAppId = IT.getConfig("XG_FLYME_APP_ID", "");
            String flymePushAppKey = IT.getConfig("XG_FLYME_APP_KEY", "");
            if(flymePushEnable && (!IT.isEmpty(flymePushAppId)) && (!IT.isEmpty(flymePushAppKey))){
                XGPushConfig.setMzPushAppId(mCurContext, flymePushAppId);
                XGPushConfig.setMzPushAppKey(mCurContext, flymePushAppKey);
                otherPushEnable = true;
                MSDKLog.d("meizu flyme push enabled : " + flymePushAppId + ",***");
            }

            // vivo push config
            boolean vivoPushEnable = IT.getConfig("XG_VIVO_ENABLE", true);
            String vivoPushAppId = IT.Meta.readFromAppLN(mCurContext, "com.vivo.push.app_id", "");
            String vivoPushAppKey = IT.Meta.readFromAppLN(mCurContext, "com.vivo.push.api_key", "");
            // Both values are only checked here and are not passed to XGPushConfig. This block
            // just sets the flag when both meta-data entries exist.
            if(vivoPushEnable && (!IT.isEmpty(vivoPushAppId)) && (!IT.isEmpty(vivoPushAppKey))){
                otherPushEnable = true ;
                // vivo push app id and api key are read from the AndroidManifest meta-data
                MSDKLog.d("Vivo push enabled : " + vivoPushAppId + ",***");


            }
            
            // oppo push config
            boolean oppoPushEnable = IT.getConfig("XG_OPPO_ENABLE", true);
            String oppoPushAppId = IT.getConfig("XG_OPPO_APP_ID", "");
            String oppoPushAppKey = IT.getConfig("XG_OPPO_APP_KEY", "");
            // Same rule as the other keyed channels: both the ID and the key must be non-empty
            // before anything is set.
            if(oppoPushEnable && (!IT.isEmpty(oppoPushAppId)) && (!IT.isEmpty(oppoPushAppKey))){
                otherPushEnable = true ;
                XGPushConfig.setOppoPushAppId(mCurContext, oppoPushAppId);
                XGPushConfig.setOppoPushAppKey(mCurContext, oppoPushAppKey);
                MSDKLog.d("Oppo push enabled : " + oppoPushAppId + ",***");

            }
            
            // now we enable all the push if we set it
            boolean otherPushEnabled = IT.getConfig("XG_OTHER_ENABLE", otherPushEnable);
            // A configured XG_OTHER_ENABLE overrides the flag computed above. For example, with
            // one channel fully configured but XG_OTHER_ENABLE set to false, other push is still
            // turned off.
            XGPushConfig.enableOtherPush(mCurContext, otherPushEnabled);
            MSDKLog.d("enableOtherPush : " + otherPushEnabled);
            
            // access id and access key
            long accessId = IT.getConfig("XG_ACCESS_ID_ANDROID", (long)0);
            String accessKey = IT.getConfig("XG_ACCESS_KEY_ANDROID", "");
            
            // With nothing configured, the ID defaults to 0 and the key to empty, and both are set
            // either way.
            XGPushConfig.setAccessId(mCurContext, accessId);
            XGPushConfig.setAccessKey(mCurContext, accessKey);
            
            MSDKLog.d("Access ID : " + accessId + ", access key : ***" +" XG SDK version " + "1.2.7.1");
            // Reported once per construction, using the fixed version strings shown in the log
            // line above.
            IT.reportPlugin("5.20.001.4863", MSDK_XG_PUSH_REPORT_TYPE, "1.2.7.1", null, null);

        }
    }
    
    /**
     * The account is stashed in mAccount before registering, so the 511 callback can bind it once
     * the token arrives. An empty account means a plain register, whose success returns the token
     * directly.
     */
    @Override
    public void registerPush(String account, String seqID) {
        
        MSDKLog.d(" [ " + seqID + " ] register with " + account);
        if(mCurContext != null){
            mAccount = account;
            XGPushManager.registerPush(mCurContext, new MSDKIOperatePushCallback(511, seqID));
            // Logged as soon as the asynchronous register is started, not when it completes.
            IT.reportLog(MSDK_XG_PUSH_REPORT_TYPE, seqID, "{\"method\":\"registerPush\"}");
        }else{
            MSDKLog.e("must execute MSDKPlatform.initialize() first !!!");
            // Status 17 goes out on the same observer and method ID that a normal result would
            // use, so the caller handles both in one place.
            int errorStatusID = 17;
            IT.onPluginRetCallback(501, new MSDKRet(511, errorStatusID), seqID);
        }

    }
    
    @Override
    public void unregisterPush(String seqID) {
        
        MSDKLog.d(" [ " + seqID + " ] unregister push");
        if(mCurContext != null){
            // Stored before calling XG, so the receiver's onUnregisterResult can find this ID
            // under 512.
            mSeqIDSparseArray.put(512, seqID);
            XGPushManager.unregisterPush(mCurContext);
            IT.reportLog(MSDK_XG_PUSH_REPORT_TYPE, seqID, "{\"method\":\"unregisterPush\"}");
        }else{
            MSDKLog.e("must execute MSDKPlatform.initialize() first !!!");
            int errorStatusID = 17;
            IT.onPluginRetCallback(501, new MSDKRet(512, errorStatusID), seqID);
        }

        
    }
    
    
    @Override
    public void setAccount(String account, String seqID) {
        
        MSDKLog.d(" [ " + seqID + " ] setAccount with " + account);
        if(mCurContext != null){

            // The result comes to the callback and is reported under method 520.
            XGPushManager.bindAccount(mCurContext, account, new MSDKIOperatePushCallback(520, seqID));
        }else{
            MSDKLog.e("must execute MSDKPlatform.initialize() first !!!");
            int errorStatusID = 17;
            IT.onPluginRetCallback(501, new MSDKRet(520, errorStatusID), seqID);
        }

    }
    
    @Override
    public void deleteAccount(String account, String seqID) {
        
        MSDKLog.d(" [ " + seqID + " ] deleteAccount with " + account);
        if(mCurContext != null){
            // 521 likewise takes the direct-report branch of onSuccess.
            XGPushManager.delAccount(mCurContext, account, new MSDKIOperatePushCallback(521, seqID));
        }else{
            MSDKLog.e("must execute MSDKPlatform.initialize() first !!!");
            int errorStatusID = 17;
            IT.onPluginRetCallback(501, new MSDKRet(521, errorStatusID), seqID);
        }

    }
    
    @Override
    public void setTag(String tag, String seqID) {
        
        MSDKLog.d(" [ " + seqID + " ] setTag with " + tag);
        if(mCurContext != null){
            // The setTag result arrives as a broadcast rather than through a callback, which is
            // why the ID is stored first.
            mSeqIDSparseArray.put(513, seqID);
            XGPushManager.setTag(mCurContext, tag);
        }else{
            MSDKLog.e("must execute MSDKPlatform.initialize() first !!!");
            int errorStatusID = 17;
            IT.onPluginRetCallback(501, new MSDKRet(513, errorStatusID), seqID);
        }

    }
    
    @Override
    public void deleteTag(String tag, String seqID) {
        
        MSDKLog.d(" [ " + seqID + " ] delete tag with " + tag);
        if(mCurContext != null){

            mSeqIDSparseArray.put(514, seqID);
            XGPushManager.deleteTag(mCurContext, tag);
        }else{
            MSDKLog.e("must execute MSDKPlatform.initialize() first !!!");
            int errorStatusID = 17;
            IT.onPluginRetCallback(501, new MSDKRet(514, errorStatusID), seqID);
        }

    }
    
    @Override
    public void addLocalNotification(MSDKLocalNotification msdkLocalNotification, String seqID) {
        
        // The notification is read here, before the context check and outside the try, so a null
        // notification throws from this line.
        MSDKLog.d("[ " + seqID + " ] addLocalNotification with localMessage titlem : " + msdkLocalNotification.title);
        if(mCurContext == null){
            MSDKLog.e("must execute MSDKPlatform.initialize() first !!!");
        }else{
            
            // Copies each field one to one. Exceptions from the setters or from scheduling are
            // only logged. No result reaches the caller on any path of this method, including the
            // missing-context one.
            try {
                XGLocalMessage localMessage = new XGLocalMessage();

                localMessage.setType(msdkLocalNotification.type);
                localMessage.setTitle(msdkLocalNotification.title);
                localMessage.setContent(msdkLocalNotification.content);
                localMessage.setDate(msdkLocalNotification.date);
                localMessage.setHour(msdkLocalNotification.hour);
                localMessage.setMin(msdkLocalNotification.min);
                localMessage.setRing(msdkLocalNotification.ring);
                localMessage.setRing_raw(msdkLocalNotification.ringRaw);
                localMessage.setLights(msdkLocalNotification.lights);
                localMessage.setVibrate(msdkLocalNotification.vibrate);
                localMessage.setIcon_res(msdkLocalNotification.iconRes);
                localMessage.setPackageDownloadUrl(msdkLocalNotification.packageDownloadUrl);
                localMessage.setBuilderId(msdkLocalNotification.builderID);
                localMessage.setStyle_id(msdkLocalNotification.styleID);
                // default the action type to 1 when it is unset
                if(msdkLocalNotification.actionType < 0){
                    // This writes into the caller's object, so the caller sees actionType 1
                    // afterward.
                    msdkLocalNotification.actionType = 1;
                }
                
                localMessage.setAction_type(msdkLocalNotification.actionType);
                localMessage.setActivity(msdkLocalNotification.activity);
                localMessage.setUrl(msdkLocalNotification.url);
                localMessage.setIntent(msdkLocalNotification.intent);
                localMessage.setPackageName(msdkLocalNotification.packageName);
                
                MSDKLog.d(" [ " + seqID + " ] message : " + localMessage.toString());
                // The returned ID is only logged; it is not handed back to the caller.
                long vLocalNotificationID = XGPushManager.addLocalNotification(mCurContext, localMessage);
                MSDKLog.d(" [ " + seqID + " ]  local notification ID " + vLocalNotificationID);
                
            }catch (Exception e){
                MSDKLog.d(" [ " + seqID + " ] unknown error occur : " + e.getMessage());
            }
        }

        
    }
    
    @Override
    public void clearLocalNotifications(String seqID) {
        
        MSDKLog.d(" [ " + seqID + " ] clear local notification ");
        if(mCurContext != null){

            // As with addLocalNotification, no callback is sent on either branch.
            XGPushManager.clearLocalNotifications(mCurContext);
        }else{
            MSDKLog.e("must execute MSDKPlatform.initialize() first !!!");
        }

        
    }



    /**
     * The callback object that XG need
     *
     */
    class MSDKIOperatePushCallback implements XGIOperateCallback{

        /**
         * The method ID decides which branch onSuccess takes: 511 is register, 520 is bind and 521
         * is delete account.
         */
        public int mMethodID;
        public String mSeqID;
        /**
         * Token from a successful register. It is carried into the chained bind's callback so the
         * token can still be reported if the bind returns no data.
         */
        public String mgTpnsToken;

        public MSDKIOperatePushCallback(int methodID, String seqID){
            /**
             * MSDK methodNameID
             * Need to store the sequence ID for asynchronous call
             */
            mMethodID = methodID;
            mSeqID = seqID;
        }

        /**
         * When success as a transaction
         * @param data the result and use it to bind account
         */
        @Override
        public void onSuccess(Object data, int flag) {
            // Other methods, and a registration with no pending account, report the token. With a
            // pending account, registration is followed by a bind, and the user hears back only
            // once the bind finishes.
            if(mMethodID != 511 || IT.isEmpty(mAccount) || mCurContext == null){
               
                // Trace: registerPush("u1", s) sets mAccount. XG's success with token T enters the
                // else branch, which clears mAccount and binds using a new 511 callback holding T.
                // That bind's success finds mAccount null and comes here. It sends T as
                // xgTpnsToken if the bind returned no data, and the bind's data otherwise.
                int pushObserverID = 501;
                MSDKRet vRet = new MSDKRet(0);

                vRet.methodNameID = mMethodID;
                JSONObject jo = new JSONObject();
                try {
                    // xgToken is always sent empty; only xgTpnsToken carries a value.
                    jo.put("xgToken", "");
                    if( (data == null || IT.isEmpty(data.toString())) && !IT.isEmpty(mgTpnsToken)){
                        jo.put("xgTpnsToken", mgTpnsToken);
                    }else{
                        jo.put("xgTpnsToken", (data != null) ? data.toString() : "");
                    }
                } catch (Exception e) {
                    MSDKLog.e(e.getMessage());
                }
                vRet.extraJson = jo.toString();
                IT.onPluginRetCallback(pushObserverID, vRet, mSeqID);

            }else{

                // mAccount is cleared before binding, so when the bind's own 511 callback
                // succeeds, it reports instead of binding again.
                String accountTmp = mAccount;
                mAccount = null;
                MSDKIOperatePushCallback callback = new MSDKIOperatePushCallback(511, mSeqID);
                if(data!=null){
                    // store the tpns token to send server
                    callback.mgTpnsToken = data.toString();
                    MSDKLog.d("regist success and bind with account:" + accountTmp);
                    XGPushManager.bindAccount(mCurContext, accountTmp, callback);
                }else{

                    int pushObserverID = 501;
                    // With no data there is no token, so the account is not bound and the caller
                    // gets 9999 under method 511. mAccount has already been cleared at this point.
                    MSDKRet vRet = new MSDKRet(mMethodID, 9999,"the data object return by xg is empty, cannot get tpns token, will not continue bind", -1, "the data object return by xg is empty, cannot get tpns token");
                    IT.onPluginRetCallback(pushObserverID, vRet, mSeqID);
                }


            }

        }

        /**
         * When a failure occurs
         * @param data
         * @param errCode
         * @param msg
         */
        @Override
        public void onFail(Object data, int errCode, String msg) {

            // Every failure, whether from register, a chained bind or an account call, goes to
            // observer 501 with 9999 and XG's code. When a chained bind fails, the caller sees
            // method 511 and never receives the register token.
            MSDKLog.e("[ " + mSeqID + " ] MSDKIOperatePushCallback fail, error code : " + errCode + " message \uff1a" + msg + ", methodID : " + mMethodID);

            int pushObserverID = 501;
            MSDKRet vRet = new MSDKRet(mMethodID, 9999, errCode, msg);
            vRet.methodNameID = mMethodID;
            IT.onPluginRetCallback(pushObserverID, vRet, mSeqID);

        }

    }
    
    

}
