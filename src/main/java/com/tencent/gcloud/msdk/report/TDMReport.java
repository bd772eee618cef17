/*
 * Sends MSDK report events to the TDataMaster singleton under a source ID read from config. init
 * must run first, initializing TDataMaster with the current activity and setting its log level.
 * reportEvent picks one of three paths from reserved keys in paramMap: the string under
 * "MSDKReportBinary" sent as bytes, the contents of the file named by "MSDKReportFile" sent as
 * binary, or the whole map sent as a plain event.
 */
package com.tencent.gcloud.msdk.report;

import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.core.Report.ReportInterface;
import com.tencent.gcloud.msdk.tools.FileUtils;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;
import com.tencent.tdm.TDataMaster;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

public class TDMReport implements ReportInterface {
	
	/**
	 * Config key for the numeric source ID; 0 means it is unset.
	 */
	private final String REPORT_TDM_SRC_ID = "TDM_SRC_ID";
	private final String MSDK_TDM_DEBUG = "TDM";
	private final String MSDK_TDM_CHANNEL = "TDM";
	
	@Override
	public void setPushToken(String seqId, String token) {
		MSDKLog.d("[ " + seqId + " ] TDMReport push token, not need");
	}
	
	@Override
	public void init() {
		MSDKLog.d("TDM init start");
		TDataMaster.getInstance().initialize(MSDKPlatform.getActivity());
		boolean isDebug = IT.getDebugConfig(MSDK_TDM_DEBUG, false);
		// Debug config on gives level 1, otherwise 3.
		TDataMaster.getInstance().setLogLevel(isDebug ? 1 : 3);
		//report plugin info
		IT.reportPlugin(
				 "5.20.000.4804",
				 MSDK_TDM_CHANNEL,
				 TDataMaster.getInstance().getTDMSDKVersion(),
				 null,
				 null
			);
	}

	@Override
	public void reportEvent(String seqId, String eventName, HashMap<String, String> paramMap, boolean isRealtime, String extraJson) {
		MSDKLog.d("[" + seqId + "] reportEvent eventName : " + eventName + ", isRealTime : " + isRealtime + ", params : " 
				+ (paramMap != null ? paramMap.toString() : "NULL") + " extraJson : " + extraJson);
		if(IT.isEmpty(eventName)) {
			MSDKLog.e("eventName is empty, return");
		}
		else {
			// Read again for every event so config changes apply; a 0 is logged but the event is
			// still sent with it.
			int srcId = getSrcId();
			// "MSDKReportBinary" is checked first, so when both reserved keys are present the file
			// key is ignored; in both binary paths the rest of the map is not sent.
			if (paramMap.containsKey("MSDKReportBinary")) {
				String value = paramMap.get("MSDKReportBinary");
				// getBytes uses the platform default charset.
				byte[] bytes = value.getBytes();
				reportBinary(eventName, srcId, bytes);
			}
			else if (paramMap.containsKey("MSDKReportFile")) {
				String filePath = paramMap.get("MSDKReportFile");
				reportFile(eventName, srcId, filePath);
			}
			else {
				TDataMaster.getInstance().reportEvent(srcId, eventName, paramMap);
			}
		}
	}
	
	private void reportFile(String eventName, int srcId, String filePath) {
		// A missing file or a failed read drops the event after logging; nothing is sent.
		if (!FileUtils.isFileExist(filePath)) 
		{
			MSDKLog.e("file is not exists, return");
		}
		else 
		{
			byte[] bytes = readFile(filePath);
			if (bytes == null)
			{
				MSDKLog.e("read from file error");
				return;
			}
			reportBinary(eventName, srcId, bytes);
		}
	}
	
	private void reportBinary(String eventName, int srcId, byte[] bytes) {
		// The whole array is sent, its length passed alongside.
		TDataMaster.getInstance().reportBinary(srcId, eventName, bytes, bytes.length);
	}
	
	private int getSrcId() {
		int ret = IT.getConfig(REPORT_TDM_SRC_ID, 0);
		if(ret == 0) {
			MSDKLog.e("TDM SRC_ID is null");
		}
		return ret;
	}
	
	private byte[] readFile(String path) {
		byte[] data = null;
		File f = new File(path);
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(f);
			// The buffer is sized from available() and filled by one read; if opening fails, data
			// stays null and reportFile drops the event.
			data = new byte[fis.available()];
			int count = fis.read(data);
			if(count == -1){
				MSDKLog.e("read from file error");
			}
		} catch (FileNotFoundException e) {
			MSDKLog.e(e.getMessage());
		} catch (IOException e) {
			MSDKLog.e("error occur while file read, message : " + e.getMessage());
		} finally {
			// The stream is closed in finally whether the read worked or not; a close error is
			// only logged.
			if(fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					MSDKLog.e("error occur while close file, message : " + e.getMessage());
				}
			}
		}
		return data;
	}
}
