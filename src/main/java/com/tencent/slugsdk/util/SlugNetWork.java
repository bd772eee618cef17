/*
 * Turns the device's active connection into a label: "NO NETWORK", "WIFI", "4G", "3G", "2G" or
 * "UNKNOWN NETWORK". Mobile connections are graded by telephony subtype and the roaming flag. Any
 * exception is logged and yields "UNKNOWN NETWORK".
 */
package com.tencent.slugsdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class SlugNetWork {
    private static final String TAG = "SlugNetWork";

    public static String getNetworkType(Context context) {
        try {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo nwInfo = connMgr.getActiveNetworkInfo();
            // A null active network means no connection is up, so the type checks are skipped.
            if (nwInfo == null) {
                return "NO NETWORK";
            }
            int nType = nwInfo.getType();
            if (nType == ConnectivityManager.TYPE_WIFI) {
                return "WIFI";
            }

            if (nType == ConnectivityManager.TYPE_MOBILE) {
                int nSubType = nwInfo.getSubtype();
                TelephonyManager mTelephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                boolean isRoaming = mTelephony.isNetworkRoaming();

                // LTE counts as "4G" only when not roaming. LTE while roaming fails every test
                // below and lands in the final else as "2G", as does any unlisted subtype.
                if (nSubType == TelephonyManager.NETWORK_TYPE_LTE && !isRoaming) {
                    return "4G";
                } else if (nSubType == TelephonyManager.NETWORK_TYPE_UMTS || nSubType == TelephonyManager.NETWORK_TYPE_HSDPA
                        || (nSubType == TelephonyManager.NETWORK_TYPE_EVDO_0 && !isRoaming)) {
                    return "3G";
                } else if (nSubType == TelephonyManager.NETWORK_TYPE_GPRS || nSubType == TelephonyManager.NETWORK_TYPE_EDGE
                        || (nSubType == TelephonyManager.NETWORK_TYPE_CDMA && !isRoaming)) {
                    return "2G";
                } else {
                    return "2G";
                }
            }
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }

        // Reached for connection types other than WiFi and mobile, and after a caught exception.
        return "UNKNOWN NETWORK";
    }
}
