// Stand-in for the TDM (TDataMaster) event-report SDK: plain. Events are logged under the tag
// "TDM", not sent; device values are not collected here. Shared by every module that reports
// through TDM.
package com.tencent.tdm;

import android.content.Context;
import android.util.Log;

import com.tencent.tdm.device.DeviceInfo;

import java.util.Map;
import java.util.UUID;

public class TDataMaster {
    private static final String TAG = "TDM";
    private static final TDataMaster INSTANCE = new TDataMaster();
    /** Status of a device value that this stand-in does not collect. */
    public static final int STATUS_NOT_COLLECTED = -1;

    private volatile String uid = "";
    private int logLevel = 3;

    public static TDataMaster getInstance() {
        return INSTANCE;
    }

    /** The user id is made here on the first initialize; it is "" before that. */
    public synchronized void initialize(Context context) {
        if (uid.isEmpty()) {
            uid = UUID.randomUUID().toString().replace("-", "");
        }
    }

    public void setLogLevel(int level) {
        logLevel = level;
    }

    public String getTDMSDKVersion() {
        return "0.0.0";
    }

    public String getTDMUID() {
        return uid;
    }

    public void reportEvent(int srcId, String eventName, Map<String, String> params) {
        Log.i(TAG, "reportEvent " + srcId + " " + eventName + " " + params);
    }

    public void reportBinary(int srcId, String eventName, byte[] data, int length) {
        Log.i(TAG, "reportBinary " + srcId + " " + eventName + " " + length + " bytes");
    }

    public DeviceInfo<String> getStringDeviceInfo(String name) {
        return new DeviceInfo<>(STATUS_NOT_COLLECTED, "");
    }

    public DeviceInfo<Long> getLongDeviceInfo(String name) {
        return new DeviceInfo<>(STATUS_NOT_COLLECTED, 0L);
    }
}
