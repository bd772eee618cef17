/*
 * Collects the current Wi-Fi connection's signal strength, network name, frequency and description
 * into a string map for the caller. The map always holds all four keys; any value that cannot be
 * read keeps its default.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.belmeno.tgpatask.TransceiverManager;

import java.util.HashMap;

public class WifiUtil {
    private static final String TAG = "ENQSDK";

    public static HashMap<String, String> getWifiInfo(Context context) {
        HashMap<String, String> ret = new HashMap<>();
        // These defaults are returned when collection is disabled, context is null, no access
        // point is connected or a lookup throws; frequency assumes the 2.4 GHz band in MHz.
        ret.put("strength", "");
        ret.put("name", "");
        ret.put("frequency", "2400");
        ret.put("detail", "");

        if (!TransceiverManager.getInstance().getControlConfig().getWifiAvailable()) {
            LogUtil.e(TAG, "WIFI信息采集模块关闭");
        } else {
            if (context != null) {
                try {
                    WifiManager wm = (WifiManager) (context.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
                    if(wm != null) {
                        WifiInfo wifiInfo = wm.getConnectionInfo();
                        // A null BSSID means no associated access point, so the defaults are kept.
                        if ((wifiInfo != null) && (wifiInfo.getBSSID() != null)) {
                            ret.put("strength", String.valueOf(wifiInfo.getRssi()));
                            ret.put("name", wifiInfo.getSSID());
                            // Frequency and the toString detail are read only on API 21 and later.
                            if (android.os.Build.VERSION.SDK_INT >= 21) {
                                ret.put("frequency", String.valueOf(wifiInfo.getFrequency()));
                                ret.put("detail", wifiInfo.toString());
                            }
                        }
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, e.toString());
                }
            }
        }
        return ret;
    }
}
