/*
 * Passes MSDK report events to the Beacon SDK singleton and keeps that singleton's user ID, app
 * key and device identifiers in step with MSDK state. The constructor registers this instance as a
 * sensitive-info observer and pushes the current collect flag and identifier JSON at once. init
 * then configures and starts Beacon with the configured app key and channel and the logged-in
 * openID. Each reportEvent re-syncs the user ID and app key first, so a login or config change
 * made after init reaches the next event. mOpenId and mCurrentAppKey hold the last values sent to
 * Beacon and start empty.
 */
package com.tencent.gcloud.msdk.report;

import com.tencent.beacon.event.open.BeaconConfig;
import com.tencent.beacon.event.open.BeaconEvent;
import com.tencent.beacon.event.open.EventResult;
import com.tencent.beacon.event.open.EventType;
import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.login.MSDKLogin;
import com.tencent.gcloud.msdk.api.login.MSDKLoginRet;
import com.tencent.gcloud.msdk.api.sensitive.MSDKSensitive;
import com.tencent.gcloud.msdk.api.sensitive.MSDKSensitiveInterface;
import com.tencent.gcloud.msdk.core.Report.ReportInterface;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BeaconReport implements ReportInterface, MSDKSensitiveInterface
{
	/**
	 * Config keys read in init for the BeaconConfig switches; when unset, page path and audit
	 * default to off and bid reporting to on.
	 */
	private static final String MSDK_BEACON_CC_ENABLE = "MSDK_BEACON_CC_ENABLE";
	private static final String MSDK_BEACON_PAGE_PATH_ENABLE = "MSDK_BEACON_PAGE_PATH_ENABLE";
	private static final String MSDK_BEACON_SENSOR_ENABLE = "MSDK_BEACON_SENSOR_ENABLE";
	private static final String MSDK_BEACON_IS_COLLECT_MAC = "MSDK_BEACON_IS_COLLECT_MAC";
	private static final String MSDK_BEACON_DEBUG = "Beacon";
	private static final String MSDK_BEACON_CHANNEL = "Beacon";
	
	/**
	 * Keys looked up in the sensitive-info JSON by setSensitiveInfo; MASK_BEACON_KEY is instead
	 * the config key holding the Beacon app key.
	 */
	private static final String MASK_BEACON_ANDROID_ID_KEY = "AndroidID";
	private static final String MASK_BEACON_MAC_ADDRESS_KEY = "WiFiMacAddress";
	private static final String MASK_BEACON_IMEI_KEY = "Imei";
	private static final String MASK_BEACON_KEY = "BEACON_APP_KEY_ANDROID";

	/**
	 * Last openID handed to Beacon's setUserID; resetUserId compares against it so Beacon is
	 * updated only on change, and while nobody is logged in ("" equals "") no update happens.
	 */
	private String mOpenId = "";
	private String mCurrentAppKey = "";

	public BeaconReport()
	{
		MSDKLog.d("Beacon Report init start");
		// Registering before reading the current values means a sensitive-info change arriving
		// after construction still reaches this instance.
		MSDKSensitive.RegistSensitiveObserver(this);
		
		//BeaconReport在注册了回调后，立即罩掉敏感信息
		boolean couldCollect = MSDKSensitive.getCouldCollectSensitiveInfo();
		setCouldCollectSensitiveInfo(couldCollect);
		
		String jsonInfo = MSDKSensitive.getSensitiveInfo();
		setSensitiveInfo(jsonInfo);
	}
	
	@Override
	public void setPushToken(String seqId, String token) {
		MSDKLog.e("[ " + seqId + " ] Beacon push token, not need");
	}

	@Override
	public void init() {
		MSDKLog.d("init start");
		
		// The "Beacon" debug config turns Beacon's own logging on; it is off by default.
		boolean isDebug = IT.getDebugConfig(MSDK_BEACON_DEBUG, false);
		com.tencent.beacon.event.open.BeaconReport beaconReport = com.tencent.beacon.event.open.BeaconReport.getInstance();
		beaconReport.setLogAble(isDebug);
		// Process-info collection is forced off here, replacing the value pushed by the
		// constructor, until the next setCouldCollectSensitiveInfo callback.
		beaconReport.setCollectProcessInfo(false);

		// An unset key yields an empty string, which is still passed to start.
		mCurrentAppKey = IT.getConfig(MASK_BEACON_KEY, "");
		MSDKLog.d("Beacon Config AppKey: " + mCurrentAppKey);
		BeaconConfig config = BeaconConfig.builder()
				//是否开启页面路径收集
				.pagePathEnable(IT.getConfig(MSDK_BEACON_PAGE_PATH_ENABLE, false))
				//是否开启CC审计
				.auditEnable(IT.getConfig(MSDK_BEACON_CC_ENABLE, false))
				//是否开启bid自动上报
				.bidEnable(IT.getConfig(MSDK_BEACON_SENSOR_ENABLE, true))
				.build();
		
		beaconReport.setChannelID(IT.getConfigChannelID(""));
		//设置用户openId
		beaconReport.setUserID(getOpenId());
		//start传入上下文
		beaconReport.start(MSDKPlatform.getActivity().getApplicationContext(), mCurrentAppKey, config);
		
		//report plugin info
		IT.reportPlugin(
			 "5.20.001.4863",
			 MSDK_BEACON_CHANNEL,
			 com.tencent.beacon.event.open.BeaconReport.getInstance().getSDKVersion(),
			 null,
			 null
		);
	}

	@Override
	public void reportEvent(String seqId, String eventName, HashMap<String, String> paramMap, boolean isRealtime, String extraJsonStr) {
		MSDKLog.d("[" + seqId + "] reportEvent eventName : " + eventName + ", isRealTime : " + isRealtime + ", params : " 
				+ (paramMap != null ? paramMap.toString() : "NULL") + " extraJson : " + extraJsonStr);
		// An empty event name is only logged; nothing is sent to Beacon.
		if (IT.isEmpty(eventName)) 
		{
			MSDKLog.e("eventName is empty, return");
		}
		else
		{
			// Example: if the login changed from openID A to B since the last event, setUserID(B)
			// runs before the builder, so this event is attributed to B.
			resetUserId();
			BeaconEvent.Builder builder = BeaconEvent.builder();
			
			//检查appkey是否更新，更新builder内容
			String tmpBeaconAppKey = IT.getConfig(MASK_BEACON_KEY, "");
			// An empty configured key is ignored and the previous key is kept; the current key is
			// attached to every event.
			if (!mCurrentAppKey.equals(tmpBeaconAppKey) && !IT.isEmpty(tmpBeaconAppKey))
			{
				mCurrentAppKey = tmpBeaconAppKey;
			}
			if (!IT.isEmpty(mCurrentAppKey))
			{
				builder.withAppKey(mCurrentAppKey);
			}
			
			// Every event is marked as succeeded; isRealtime picks REALTIME, otherwise NORMAL.
			BeaconEvent event = builder
					.withCode(eventName)
					.withParams(paramMap)
					//true是实时上报
					.withType(isRealtime ? EventType.REALTIME : EventType.NORMAL)
					.withIsSucceed(true)
					.build();
			EventResult ret = com.tencent.beacon.event.open.BeaconReport.getInstance().report(event);
			// A null or failed result is only logged; there is no retry and the caller is not
			// told.
			if (ret != null && ret.isSuccess())
			{
				MSDKLog.d(eventName + " report success");
			}
			else
			{
				MSDKLog.d("beacon event record error, make an attend on beacon log");
			}
		}
	}

	private void resetUserId()
	{
		//使用当前OpenID设置Beacon，相同则返回
		String newOpenId = getOpenId();
		if (!mOpenId.equals(newOpenId))
		{
			MSDKLog.d("setOpenId while not the same : " + mOpenId + " to " + newOpenId);
			mOpenId = newOpenId;
			com.tencent.beacon.event.open.BeaconReport.getInstance().setUserID(mOpenId);
		}
	}

	/**
	 * Returns the logged-in openID, or "" when there is no login result or its openID is empty; it
	 * only logs and never changes mOpenId.
	 */
	private String getOpenId()
	{
		MSDKLog.d("getOpenId start");
		String openId = null;
		MSDKLoginRet ret = MSDKLogin.getLoginRet();
		if (ret != null && IT.isNonEmpty(ret.openID))
		{
			openId = ret.openID;
			if (!mOpenId.equals(openId))
			{
				MSDKLog.d("get new openId : " + openId);
			}
		}
		//获取OpenID若返回空，设置无用户信息
		return openId == null ? "" : openId;
	}

	@Override
	public void setCouldCollectSensitiveInfo(boolean couldCollect) {
		MSDKLog.d("BeaconReport setCouldCollectSensitiveInfo:" + couldCollect);
		com.tencent.beacon.event.open.BeaconReport.getInstance().setCollectProcessInfo(couldCollect);
    }

    @Override
    public void setSensitiveInfo(String sensitiveInfo) {
    	MSDKLog.d("BeaconReport setSensitiveInfo:"+ sensitiveInfo);
    	// Null or empty input changes nothing, and only keys present in the JSON are applied, so
    	// {"Imei":"x"} calls setImei alone and leaves the Android ID and MAC as before. A
    	// JSONException is printed and swallowed; setters already called keep their effect.
    	if(IT.isNonEmpty(sensitiveInfo)) {
    		try {
				JSONObject jsonObject = new JSONObject(sensitiveInfo);
				com.tencent.beacon.event.open.BeaconReport beaconReport = com.tencent.beacon.event.open.BeaconReport.getInstance();
				if(jsonObject.has(MASK_BEACON_ANDROID_ID_KEY)) {
					String value = jsonObject.getString(MASK_BEACON_ANDROID_ID_KEY);
					MSDKLog.d("Set AndroidID to Beacon:" + value);
					beaconReport.setAndroidID(value);
				}
				
				if(jsonObject.has(MASK_BEACON_MAC_ADDRESS_KEY)) {
					String value = jsonObject.getString(MASK_BEACON_MAC_ADDRESS_KEY);
					MSDKLog.d("Set WiFiMacAddress to Beacon:" + value);
					beaconReport.setMac(value);
				}
				
				if(jsonObject.has(MASK_BEACON_IMEI_KEY)) {
					String value = jsonObject.getString(MASK_BEACON_IMEI_KEY);
					MSDKLog.d("Set Imei to Beacon:" + value);
					beaconReport.setImei(value);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    }
}
