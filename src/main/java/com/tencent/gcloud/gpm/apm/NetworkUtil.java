/*
 * Turns the active network into one of the NETWORK_ codes that native code expects, using the
 * older NetworkInfo API. A connection that is absent or not connected gives NONE, Wi-Fi gives
 * WIFI, and mobile is graded by its subtype. Any other transport gives UNKNOWN, and so does any
 * exception.
 */
package com.tencent.gcloud.gpm.apm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * The network the app is on, as native code takes it: -1 unknown, 0 none, 1 Wi-Fi, 2 to 5
 * for mobile 2G to 5G.
 */
public class NetworkUtil {
    public static final int NETWORK_UNKNOWN = -1;
    public static final int NETWORK_NONE = 0;
    public static final int NETWORK_WIFI = 1;
    public static final int NETWORK_2G = 2;
    public static final int NETWORK_3G = 3;
    public static final int NETWORK_4G = 4;
    public static final int NETWORK_5G = 5;

    public static int getNetworkState(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            // The connected check comes first, so a Wi-Fi network that is still connecting is
            // reported as NONE, not WIFI.
            if (info == null || !info.isConnected()) {
                return NETWORK_NONE;
            }
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return NETWORK_WIFI;
            }
            // Transports such as Ethernet or Bluetooth tethering end up here, not in the subtype
            // table.
            if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
                return NETWORK_UNKNOWN;
            }
            return mobileGeneration(info.getSubtype());
        } catch (Exception e) {
            return NETWORK_UNKNOWN;
        }
    }

    /**
     * Maps a TelephonyManager subtype to a generation; for example NETWORK_TYPE_HSPAP gives 3 and
     * NETWORK_TYPE_NR gives 5. IWLAN is counted as 4G, and subtypes missing from this table,
     * including NETWORK_TYPE_UNKNOWN, give -1.
     */
    private static int mobileGeneration(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return NETWORK_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return NETWORK_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return NETWORK_4G;
            case TelephonyManager.NETWORK_TYPE_NR:
                return NETWORK_5G;
            default:
                return NETWORK_UNKNOWN;
        }
    }
}
