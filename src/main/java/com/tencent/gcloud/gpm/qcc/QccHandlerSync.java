package com.tencent.gcloud.gpm.qcc;

import android.content.Context;

import com.tencent.gcloud.gpm.utils.DeviceInfoHelper;

/**
 * Finds this device's class in the QCC rules, for callers that wait for the answer: the rules and
 * their format are QccHandler's.
 */
public class QccHandlerSync {
    private final Context mContext;
    private final String mAppId;
    private final DeviceInfoHelper mDeviceInfoHelper;

    public QccHandlerSync(Context context, String appId, DeviceInfoHelper helper) {
        mContext = context;
        mAppId = appId;
        mDeviceInfoHelper = helper;
    }

    public int checkDCLSByQccSync(String configName, String vendor, String renderer) {
        return QccHandler.findClass(mContext, mAppId, mDeviceInfoHelper, configName, vendor, renderer);
    }
}
