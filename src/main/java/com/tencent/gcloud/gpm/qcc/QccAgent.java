/*
 * Runs a device-class check after validating its inputs, and keeps a fallback QCC config file in
 * app-private storage in step with the asset bundled for this app id. The synchronized
 * checkDCLSByQcc creates one QccHandler on first use and reuses it. It recopies the asset into the
 * fallback and pre-download files when VersionUpdateChecker reports a version change or when the
 * fallback file is missing. In the missing-file case it also clears the SharedPreferences file
 * that QccCache uses. checkDCLSByQccSync does no file work and builds a fresh QccHandlerSync on
 * each call.
 */
package com.tencent.gcloud.gpm.qcc;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.gcloud.gpm.apm.Constant;
import com.tencent.gcloud.gpm.apm.VersionUpdateChecker;
import com.tencent.gcloud.gpm.utils.DeviceInfoHelper;
import com.tencent.gcloud.gpm.utils.FileUtil;
import com.tencent.gcloud.gpm.utils.GPMLogger;

import java.io.File;

public class QccAgent {

	private Context mContext;
	private String mAppId;
	private DeviceInfoHelper mDeviceInfoHelper;
	private QccHandler mQccHandler;

	public QccAgent(Context ctx, String appId, DeviceInfoHelper helper) {
		this.mContext = ctx;
		this.mAppId = appId;
		this.mDeviceInfoHelper = helper;
	}

	/**
	 * Returns -1001 when the context or app id is missing, -1002 when any of the three parameters
	 * is null, and otherwise the handler's result. The file refresh runs before the parameter
	 * check, so a call with null parameters still syncs the fallback files.
	 */
	public synchronized int checkDCLSByQcc(String configName,
			String vendor, String renderer) {
		
		int retValue = 0;

		// APM SUCCESS 为0
		if (mContext == null || mAppId == null) {
			GPMLogger.e("QccHandler is null");
			// Dispatch Event
			EventDispatcher.dispatchEvent(1000,
					"handler");

			if (GPMLogger.isDebugMode()) {
				GPMLogger.dispatch(-1, "QccHandler is null");
			}

			retValue = -1001;
			return retValue;
		}

		// 如果QccHandler还没有创建，先创建QccHandler
		if (mQccHandler == null) {
			// Built only once and then kept, so later calls share this handler; the synchronized
			// method stops two threads from both creating it.
			mQccHandler = new QccHandler(mContext, mAppId, mDeviceInfoHelper);
		}

		VersionUpdateChecker versionUpdateChecker = new VersionUpdateChecker(mContext, mDeviceInfoHelper);

		// 检测到APP的版本信息发生了变化，此时，需要从Asset目录中重新读取QCC配置的兜底文件，并刷新内存中的缓存
		if (versionUpdateChecker.isVersionUpdated()) {

			if (mAppId != null) {

				GPMLogger.v("Version changed, needs to flush cached info and cp files");

				// 这里清空兜底文档需要比较、谨慎
				FileUtil.cpAssetFile(mContext, Constant.QUALITY_CONTROL_PREFIX
						+ mAppId, Constant.APM_QCC_FINAL_FALLBACK);

				// 更新preonce文档：先删除该文件，再拷贝
				FileUtil.deleteFile(mContext, Constant.APM_QCC_FILENAME_PRE_DOWNLOAD);
				// The pre-download file is copied from the fallback, so the asset copy must come
				// first or the old content would be copied.
				FileUtil.cpFileWithCtx(mContext, Constant.APM_QCC_FINAL_FALLBACK, Constant.APM_QCC_FILENAME_PRE_DOWNLOAD);

			}

		}
		
		// 第一次执行QccFallbackFile未拷贝的情况；或者文件被删除的情况
		File file = mContext.getFileStreamPath(Constant.APM_QCC_FINAL_FALLBACK);
	    // Also reached right after the version-change branch, so a copy that left no file there is
	    // tried again here.
	    if (!file.exists()) {

			if (mAppId != null) {

				GPMLogger.v("can not find fallback file, cp qcc from asset");

				// 拷贝资源目录下的QCC预置文件到指定目录
				FileUtil.cpAssetFile(mContext, 
						Constant.QUALITY_CONTROL_PREFIX + mAppId,
						Constant.APM_QCC_FINAL_FALLBACK);

				// 更新preonce文档
				FileUtil.cpFileWithCtx(mContext, 
						Constant.APM_QCC_FINAL_FALLBACK,
						Constant.APM_QCC_FILENAME_PRE_DOWNLOAD);
				
				GPMLogger.d("end cp asset file");

				// QCC重新拷贝asset目录下文件，需要重新清空SharedPreference
				SharedPreferences settings;
				// Cleared only in the missing-file case. clear() drops every key, including the
				// version that QccCache stores, and commit() writes synchronously.
				settings = mContext.getSharedPreferences(Constant.QCC_CACHE_FILE_SP,
						Context.MODE_PRIVATE);

				if (settings != null) {
					SharedPreferences.Editor edit = settings.edit();
					edit.clear();
					edit.commit();
				}

			}

		}

		if (configName == null || vendor == null || renderer == null) {
			GPMLogger.e("Param is null");
			// Dispatch Event
			EventDispatcher.dispatchEvent(
					1001, "Qcc");

			if (GPMLogger.isDebugMode()) {
				GPMLogger.dispatch(-1, "Param is null");
			}

			retValue = -1002;
			return retValue;
		}

		retValue = mQccHandler.checkDCLSByQcc(configName, vendor,
				renderer);

		if (GPMLogger.isDebugMode()) {
			GPMLogger.dispatch(0, "judge device class: "
					+ retValue);
		}
		
		return retValue;
	}

	/**
	 * Checks run in order: context (-1006), then app id (-1005), then configName (-7). vendor and
	 * renderer may be null and go through unchecked, and no fallback file is copied here.
	 */
	public synchronized int checkDCLSByQccSync(String configName,
			String vendor, String renderer) {

		int retValue = 0;

		if (mContext == null) {
			GPMLogger.e("DCLS SYNC, context is null, return");
			return -1006;
		}

		if (mAppId == null) {
			GPMLogger.e("DCLS SYNC, appid is null, return");
			return -1005;
		}

		if (configName == null) {
			GPMLogger.e("DCLS SYNC, configName is null, return");
			return -7;
		}
		
		QccHandlerSync qccHandler = new QccHandlerSync(
				mContext, mAppId, mDeviceInfoHelper);
		
		retValue = qccHandler.checkDCLSByQccSync(configName, vendor,
				renderer);
		
		return retValue;
	}

}
