/*
 * Reads the TDM channel string from the app's manifest meta-data, returning an empty string when
 * it is missing or the lookup fails.
 */
package com.tencent.gcloud.gpm.gem.base.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.tencent.gcloud.gpm.utils.GPMLogger;

public class AppInfoHelper {

    /**
     * 获取 TDM 渠道号
     */
    public static String getTdmChannelId(Context context) {
        String channelId = "";
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // If the package has no meta-data at all, metaData is null; the resulting exception is
            // caught and the result stays "".
            channelId = info.metaData.getString("GCloud.TDM.AppChannel", "");
        } catch (Exception e) {
            GPMLogger.e("getTdmChannelId exception:" + e);
        }
        return channelId;
    }
}
