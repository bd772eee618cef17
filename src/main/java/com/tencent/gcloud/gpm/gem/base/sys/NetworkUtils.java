package com.tencent.gcloud.gpm.gem.base.sys;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;

import java.net.InetAddress;

/**
 * The DNS servers of the active network.
 */
public final class NetworkUtils {

    /**
     * Their addresses joined with ",", or "" when there is no network or they cannot be read.
     */
    public static String getLocalDnsServers(Context context) {
        StringBuilder servers = new StringBuilder();
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            LinkProperties properties = cm.getLinkProperties(cm.getActiveNetwork());
            for (InetAddress server : properties.getDnsServers()) {
                servers.append(servers.length() == 0 ? "" : ",").append(server.getHostAddress());
            }
        } catch (Exception e) {
            return "";
        }
        return servers.toString();
    }
}
