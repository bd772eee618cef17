// Stand-in for the network-acceleration SDK's network helpers (plain): the active network's type
// from ConnectivityManager; no VPN address is known (NetInfo.vpnIp "").
package com.tencent.mna.base.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * A null context or no connected network gives NET_NONE, Wi-Fi gives NET_WIFI, and any other
 * connected type gives NET_MOBILE.
 */
public class NetUtil {
    public static final int NET_NONE = 0;
    public static final int NET_WIFI = 1;
    public static final int NET_MOBILE = 2;

    public static class NetInfo {
        public String vpnIp = "";
    }

    public static int getNetType(Context context) {
        ConnectivityManager manager = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NET_NONE;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? NET_WIFI : NET_MOBILE;
    }

    public static NetInfo getNetInfo(Context context) {
        return new NetInfo();
    }

    public static String getNetTypeName(int netType) {
        return netType == NET_WIFI ? "wifi" : netType == NET_MOBILE ? "mobile" : "none";
    }
}
