package com.tencent.gcloud.gpm.gem.base.sys;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.tencent.gcloud.gpm.apm.NetworkUtil;
import com.tencent.gcloud.gpm.utils.GPMLogger;

/**
 * The device's network: its kind, the Wi-Fi link, and the mobile signal level (0 to 4, -1 until
 * the first reading), which a listener started once keeps up to date.
 */
public final class DevicesInfo {
    private static volatile int sSignalLevel = -1;
    private static PhoneStateListener sSignalListener = null;

    public static synchronized void startMobileSignalListener(Context context) {
        if (sSignalListener != null || context == null) {
            return;
        }
        final TelephonyManager tm = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return;
        }
        // readings arrive on the main thread
        sSignalListener = new PhoneStateListener(new Handler(Looper.getMainLooper())::post) {
            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                sSignalLevel = signalStrength.getLevel();
            }
        };
        try {
            tm.listen(sSignalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        } catch (Exception e) {
            GPMLogger.e("signal listener failed: " + e.getMessage());
        }
    }

    public static int getSignalLevel() {
        return sSignalLevel;
    }

    /**
     * "wifi", "2G" to "5G", "none" or "unknown".
     */
    public static String getNetworkName(Context context) {
        switch (NetworkUtil.getNetworkState(context)) {
            case NetworkUtil.NETWORK_NONE:
                return "none";
            case NetworkUtil.NETWORK_WIFI:
                return "wifi";
            case NetworkUtil.NETWORK_2G:
                return "2G";
            case NetworkUtil.NETWORK_3G:
                return "3G";
            case NetworkUtil.NETWORK_4G:
                return "4G";
            case NetworkUtil.NETWORK_5G:
                return "5G";
            default:
                return "unknown";
        }
    }

    /**
     * dBm of the Wi-Fi link, -1 when it cannot be read.
     */
    public static int getWifiRssi(Context context) {
        WifiInfo info = wifiInfo(context);
        return info == null ? -1 : info.getRssi();
    }

    /**
     * Mbps of the Wi-Fi link, -1 when it cannot be read.
     */
    public static int getWifiLinkSpeed(Context context) {
        WifiInfo info = wifiInfo(context);
        return info == null ? -1 : info.getLinkSpeed();
    }

    private static WifiInfo wifiInfo(Context context) {
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wm == null ? null : wm.getConnectionInfo();
        } catch (Exception e) {
            return null;
        }
    }
}
