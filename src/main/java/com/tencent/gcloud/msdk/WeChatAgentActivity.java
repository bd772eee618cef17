/*
 * Bridges the WeChat Open SDK into the app. onCreate and onNewIntent hand each incoming intent to
 * the shared static IWXAPI, which calls back onReq or onResp on this activity. Both callbacks pass
 * the event to every handler in mWeChatMessagesQueue and may also put wake-up extras (platform,
 * openid, message ext, THIRD_REQ_RESULT) on this activity's own intent before forwarding it.
 * mWXApi is built once by initialWXEnv and shared by all instances. pluginDataCache carries a
 * login code to WeChatLifeCycleObserver, which reads and clears it. Intents whose transaction has
 * a set prefix go to another package after a signing-certificate check.
 */
package com.tencent.gcloud.msdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.SparseArray;

import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;
import com.tencent.gcloud.msdk.tools.NDKHelper;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.LaunchFromWX;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatAgentActivity extends Activity implements IWXAPIEventHandler{

	/**
	 * Keys passed to IT.getConfig in onCreate and initialWXEnv; the launch mode is used only when
	 * it is greater than 0.
	 */
	static public final String WECHAT_APP_ID       = "WECHAT_APP_ID";
	static public final String WECHAT_LAUNCH_MODE  = "WECHAT_LAUNCH_MODE";

	static public final int WECHAT_GROUP_CALLBACK  = 1;
	static public final int WECHAT_FRIEND_CALLBACK = 2;
	static public final int WECHAT_LOGIN_CALLBACK  = 3;

	// 存储 WeChat Open SDK 回调消息列表
	static public SparseArray<IWXAPIEventHandler> mWeChatMessagesQueue = new SparseArray<IWXAPIEventHandler>();

	// wx sdk wrapper api
	static public IWXAPI mWXApi;

	/**
	 * 缓存插件数据
	 */
	static public String pluginDataCache = "";

	@Override
	public void onReq(BaseReq req) {
		MSDKLog.d("onReq mWeChatMessagesQueue.size : " + mWeChatMessagesQueue.size());

		// Iterates a clone so a handler that adds or removes entries in the shared queue during
		// its callback does not disturb the loop.
		SparseArray<IWXAPIEventHandler> clone = mWeChatMessagesQueue.clone();
		for (int i = 0; i < clone.size(); i++) {
			IWXAPIEventHandler weChatHander = clone.valueAt(i);
			if (weChatHander != null) {
				weChatHander.onReq(req);
			}
		}

		// Built after the handlers run, from this activity's own intent, so the extras set there
		// stay on getIntent().
		Intent intent = getWakeupIntent(req);

		IT.goBackToMainActivity(WeChatAgentActivity.this,intent);
	}


	/**
	 * 接收 WeChat Open SDK 响应消息
	 */
	@Override
	public void onResp(BaseResp resp) {
		MSDKLog.d("onResp mWeChatMessagesQueue.size : " + mWeChatMessagesQueue.size());

		// 19: launch mini program response
		if (resp.getType() == 19) {
			// Mini-program responses always carry THIRD_REQ_RESULT 0 and the response's extMsg;
			// this branch is tested first, so such a response never reaches the login branch
			// below.
			Intent intent = getWakeupIntent(resp);
			IT.goBackToMainActivity(WeChatAgentActivity.this,intent);
		} else if(mWeChatMessagesQueue.size() == 0 && resp instanceof SendAuth.Resp){
			// Reached only when the queue is empty and the response is a SendAuth reply, so the
			// code has no registered handler to go to and is kept in pluginDataCache instead.
			MSDKLog.d("launch from WeChat, wake up with login info");
			Intent intent = this.getIntent();
			intent.putExtra(WeChatLifeCycleObserver.MSDK_WAKEUP_PLATFORM, "WeChat");
			JSONObject jsRet = new JSONObject();
			try {
				jsRet.put("code", ((SendAuth.Resp) resp).code);
			} catch (JSONException e) {
				MSDKLog.e(e.getMessage());
			}
			// Example: code "abc" is stored as {"code":"abc"};
			// WeChatLifeCycleObserver.notifyReceiveIntent moves it into pluginData and resets the
			// cache to "".
			pluginDataCache = jsRet.toString();
			// A null openId becomes "", so the extra is always a String.
			intent.putExtra(WeChatLifeCycleObserver.MSDK_WAKEUP_OPENID, resp.openId == null ? "" : resp.openId);

			IT.goBackToMainActivity(WeChatAgentActivity.this,intent);
		}

		// Clears the current activity before dispatch; onDestroy clears it again.
		MSDKPlatform.setActivityCur(null);

		// Same clone-then-dispatch as onReq; on the login branch above the queue is empty, so this
		// loop does nothing there.
		SparseArray<IWXAPIEventHandler> clone = mWeChatMessagesQueue.clone();
		for (int i = 0; i < clone.size(); i++) {
			IWXAPIEventHandler weChatHander = clone.valueAt(i);
			if (weChatHander != null) {
				weChatHander.onResp(resp);
			}
		}
		// Each response ends this activity; the check skips finish when onCreate already called
		// it.
		if(!isFinishing()) {
			this.finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MSDKLog.d("onCreate start");

		super.onCreate(savedInstanceState);

		// Registers this activity as current before any other work; onResp and onDestroy reset it
		// to null.
		MSDKPlatform.setActivityCur(this);

		NDKHelper.loadSO();

		// A matched transaction has already started the other package and finished this activity,
		// so WeChat setup is skipped.
		if(handleGameStickIntent(this.getIntent())) {
			return;
		}

		initialWXEnv(this);

		// If initialWXEnv built no API (empty app id or no activity), there is nothing to dispatch
		// to, so the activity closes.
		if(mWXApi == null) {
			if(!isFinishing()) {
				this.finish();
			}
			return;
		}

		String wechatAppId   = IT.getConfig(WECHAT_APP_ID,"");

		// 注册到微信应用程序.
		if(!mWXApi.registerApp(wechatAppId) && !isFinishing()){
			// A registration failure finishes the activity, but execution still goes on to
			// handleIntent below.
			MSDKLog.e("register WeChat error , current app id is " + wechatAppId);
			this.finish();
		}

		// When handleIntent does not accept the intent, it is forwarded with stale wake-up extras
		// stripped so it is not read as a wake-up.
		if(!mWXApi.handleIntent(this.getIntent(), this)) {
			IT.goBackToMainActivity(WeChatAgentActivity.this, withoutWakeupExtras(this.getIntent()));
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		MSDKLog.d("onNewIntent start");

		super.onNewIntent(intent);
		// setIntent makes getIntent() return the new intent, which handleGameStickIntent and both
		// getWakeupIntent helpers read.
		setIntent(intent);

		if(handleGameStickIntent(this.getIntent())) {
			return;
		}

		if(!mWXApi.handleIntent(intent, this)) {
			IT.goBackToMainActivity(WeChatAgentActivity.this, withoutWakeupExtras(intent));
		}
	}

	/**
	 * Removes the three wake-up extras in place and returns the same object; null passes through
	 * unchanged.
	 */
	private Intent withoutWakeupExtras(Intent intent) {
		if (intent != null) {
			intent.removeExtra(WeChatLifeCycleObserver.MSDK_WAKEUP_PLATFORM);
			intent.removeExtra(WeChatLifeCycleObserver.MSDK_WAKEUP_OPENID);
			intent.removeExtra(WeChatLifeCycleObserver.MSDK_WECHAT_OBJECT_MSG_EXT);
		}
		return intent;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		MSDKLog.d("onConfigurationChanged");
	}

	/**
	 * Builds mWXApi once from the application context and uses MSDKPlatform.getActivity() when
	 * activity is null; later calls keep an existing instance. With an empty app id mWXApi stays
	 * null, yet the reporting call after it still runs.
	 */
	static public void initialWXEnv(Activity activity) {
		MSDKLog.d("initialWXEnv start");

		Activity act = activity;

		if(act == null) { act = MSDKPlatform.getActivity(); }

		if(act != null){

			if(mWXApi == null) {

				Context mCtx = act.getApplicationContext();

				String wechatAppId = IT.getConfig(WECHAT_APP_ID, "");
				int wechatLaunchMode = IT.getConfig(WECHAT_LAUNCH_MODE, 0);

				if (IT.isNonEmpty(wechatAppId)) {
					// 通过WXAPIFactory工厂，获取IWXAPI的实例
					if(wechatLaunchMode > 0) {
						// A positive launch mode selects the four-argument factory with signature
						// checking on; 0 or a negative value uses the default factory.
						MSDKLog.d("WeChat initial with launch mode : " + wechatLaunchMode);
						mWXApi = WXAPIFactory.createWXAPI(mCtx, wechatAppId, true, wechatLaunchMode);
					}else{
						MSDKLog.d("WeChat initial with default mode");
						mWXApi = WXAPIFactory.createWXAPI(mCtx, wechatAppId);
					}

					MSDKLog.d("WeChat initialize success with sdk version : android 6.8.0");

				}else{
					MSDKLog.e("make sure 'WECHAT_APP_ID' have included in assets/MSDKConfig.ini");
				}

				IT.reportPlugin("5.20.001.4863", "WeChat", "android 6.8.0", null, null);
				
			}
		}else{
			MSDKLog.e("Must execute MSDKPlatform.initialize() first !!!");
		}
	}
	
	/**
	 * Sets wake-up extras only when a ShowMessageFromWX or LaunchFromWX request has a non-empty
	 * openid; otherwise THIRD_REQ_RESULT is -1 and no platform is added. Example: a
	 * LaunchFromWX.Req with openid "x" yields platform WeChat, openid x, result 0.
	 */
	private Intent getWakeupIntent(BaseReq baseReq){
		MSDKLog.d("getWakeupIntent start");
		Intent intent = this.getIntent();
		String extraOpenId = "";
		if(baseReq instanceof ShowMessageFromWX.Req) {
			ShowMessageFromWX.Req showMessageReq = (ShowMessageFromWX.Req) baseReq;
			extraOpenId = showMessageReq.openId;
		}else if(baseReq instanceof LaunchFromWX.Req) {
			LaunchFromWX.Req lunchFromReq = (LaunchFromWX.Req) baseReq;
			extraOpenId = lunchFromReq.openId;
		}

		int thirdReqResult = -1;
		if(IT.isNonEmpty(extraOpenId)) {
			thirdReqResult = 0;
			intent.putExtra(WeChatLifeCycleObserver.MSDK_WAKEUP_OPENID, baseReq.openId);
			intent.putExtra(WeChatLifeCycleObserver.MSDK_WAKEUP_PLATFORM, "WeChat");
		}
		intent.putExtra("THIRD_REQ_RESULT", thirdReqResult);
		return intent;
	}

	/**
	 * Always marks the intent as a WeChat wake-up with result 0; the message ext is extMsg for
	 * mini-program responses and "" for any other type.
	 */
	private Intent getWakeupIntent(BaseResp baseResp){
		MSDKLog.d("getWakeupIntent start");
		Intent intent = this.getIntent();
		String extraContent = "";
		if(baseResp instanceof WXLaunchMiniProgram.Resp) {
			WXLaunchMiniProgram.Resp launchMiniProResp = (WXLaunchMiniProgram.Resp) baseResp;
			extraContent = launchMiniProResp.extMsg;
		}
		int thirdReqResult = 0;
		intent.putExtra(WeChatLifeCycleObserver.MSDK_WAKEUP_PLATFORM, "WeChat");
		intent.putExtra(WeChatLifeCycleObserver.MSDK_WECHAT_OBJECT_MSG_EXT, extraContent);
		intent.putExtra("THIRD_REQ_RESULT", thirdReqResult);
		return intent;
	}
	
	@Override
	protected void onDestroy() {

		MSDKLog.d("onDestroy start");

		super.onDestroy();

		MSDKPlatform.setActivityCur(null);
	}

	/**
	 * Returns true only when the transaction extra has the prefix and the installed package's
	 * first signing certificate matches one of two hashes. Every other path returns false,
	 * including any exception such as the package not being installed.
	 */
	private boolean handleGameStickIntent(Intent intent) {
		try{
			MSDKLog.d("handleGameStickIntent start");
			if(intent != null && intent.getExtras() != null) {

				String transaction = intent.getStringExtra("_wxapi_baseresp_transaction");
				MSDKLog.d("WXEntryActivity _wxapi_baseresp_transaction:" + transaction);

				if (transaction == null || !transaction.startsWith("gamestick_launch")) {

					MSDKLog.d("transaction error");

				}else{
					// GET_SIGNATURES fills packageInfo.signatures, which is read below.
					int flags = PackageManager.GET_PERMISSIONS | PackageManager.GET_SIGNATURES;
					PackageInfo packageInfo = getPackageManager().getPackageInfo("com.tencent.gamestick", flags);
					if (packageInfo != null && packageInfo.signatures.length > 0) {
						StringBuilder md5StrBuff = new StringBuilder();

						MessageDigest messageDigest = MessageDigest.getInstance("MD5");
						messageDigest.reset();
						messageDigest.update(packageInfo.signatures[0].toByteArray());

						byte[] byteArray = messageDigest.digest();
						// Each digest byte becomes two lowercase hex digits: 0x0A gives "a",
						// padded to "0a", and -1 masked with 0xFF is 255, giving "ff", for a
						// 32-character string.
						for (byte aByteArray : byteArray) {
							if (Integer.toHexString(0xFF & aByteArray).length() == 1) {
								md5StrBuff.append("0").append(Integer.toHexString(0xFF & aByteArray));
							} else {
								md5StrBuff.append(Integer.toHexString(0xFF & aByteArray));
							}
						}

						String certMd5 = md5StrBuff.toString();
						MSDKLog.d("certMd5 : " + certMd5);

						// equalsIgnoreCase is needed because the built string is lowercase.
						if (("7CC749CFC0FB5677E6ABA342EDBDBA5A".equalsIgnoreCase(certMd5)) || ("00B1208638DE0FCD3E920886D658DAF6".equalsIgnoreCase(certMd5))) {
							MSDKLog.d("certMd5 is match");

							Intent gameStickIntent = new Intent();
							// The action plus an explicit package reach that app without naming a
							// component; this app's package name is sent as AuthPackageName.
							gameStickIntent.setComponent(null);
							gameStickIntent.setAction("com.tencent.gamestick.wxtransactionac");
							gameStickIntent.putExtra("AuthPackageName", getPackageName());

							gameStickIntent.setPackage("com.tencent.gamestick");

							startActivityForResult(gameStickIntent, 1);
							// The activity finishes right after starting the other app, and true
							// tells both callers to skip WeChat handling.
							finish();
							return true;
						}
					}
				}
			}else{
				MSDKLog.d("intent is null");
			}
		}catch (Exception e){
			MSDKLog.e(e.getMessage());
		}
		return false;
	}
}
