/*
 * Network probes: the connection type from ConnectivityManager, the IP families on the device's
 * interfaces, hex and IPv4 parsing, and a UDP round-trip timer. The probing methods catch errors
 * from the system calls and return fallback values such as "NONE", null or "-1" entries.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class NetUtil {

    /**
     * "WIFI", "2G", "3G", "4G", "5G" or "MOBILE" (another cellular kind), "OTHER", or "NONE" when
     * nothing is connected.
     */
    public static String getNetworkState(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // No ConnectivityManager or no active network both read as "NONE".
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return "NONE";
            }
            // Only Wi-Fi and mobile get a specific name; Ethernet, VPN and other types give
            // "OTHER".
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return "WIFI";
            }
            if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
                return "OTHER";
            }
            // The subtype maps to a generation; e.g. HSPAP gives "3G" and LTE gives "4G", and
            // IWLAN is grouped with 4G.
            switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_GSM:
                    return "2G";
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
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                    return "4G";
                case TelephonyManager.NETWORK_TYPE_NR:
                    return "5G";
                // Unknown or newer subtypes give "MOBILE" instead of a generation.
                default:
                    return "MOBILE";
            }
        } catch (Exception e) {
            LogUtil.e("ENQSDK", "get network state failed:" + e);
            return "NONE";
        }
    }

    /**
     * "ipv4", "ipv6" or "dual" after the device's own addresses, "" when it has none.
     */
    public static String getNetworkProtocol() {
        boolean v4 = getLocalIp(false) != null;
        boolean v6 = getLocalIp(true) != null;
        return v4 && v6 ? "dual" : v4 ? "ipv4" : v6 ? "ipv6" : "";
    }

    /**
     * The first address of the device that is neither loopback nor link-local, or null.
     */
    public static String getLocalIp(boolean ipv6) {
        try {
            // Interface state is not checked; only the kind of address decides.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && !address.isLinkLocalAddress()
                            && (address instanceof Inet4Address) != ipv6) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e("ENQSDK", "list addresses failed:" + e);
        }
        return null;
    }

    /**
     * Hex text to bytes, e.g. "0aff" to {0x0a, 0xff}; an empty array when it is not hex.
     */
    public static byte[] generateBytesFromString(String hex) {
        // Null, odd length or a non-hex character gives an empty array; e.g. "abc" fails on
        // length. "" also yields an empty array.
        if (hex == null || hex.length() % 2 != 0 || !hex.matches("[0-9a-fA-F]*")) {
            return new byte[0];
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // The cast keeps the low 8 bits, so "ff" becomes -1 as a signed byte.
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static boolean isIPv4(String ip) {
        if (ip == null || !ip.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            return false;
        }
        for (String part : ip.split("\\.")) {
            if (Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sends count datagrams of content to ip:port, each waiting timeoutMs for its answer. Gives one
     * entry a packet: the round trip in ms ("0.412"), or "-1" when no answer came.
     */
    public static ArrayList<String> sendUDPClient(String ip, int port, int count, String content, int timeoutMs) {
        ArrayList<String> res = new ArrayList<>();
        // A null content throws here, before the socket opens; the same bytes go in every packet.
        byte[] data = content.getBytes(StandardCharsets.UTF_8);
        // The receive buffer holds at least 1500 bytes; a longer reply is cut to the buffer size.
        byte[] buf = new byte[Math.max(data.length, 1500)];
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(timeoutMs);
            // Connecting makes the socket accept replies only from ip:port.
            socket.connect(new InetSocketAddress(ip, port));
            for (int i = 0; i < count; i++) {
                // Timing starts before send, so each value includes the send call; e.g. 412000 ns
                // prints as "0.412".
                long start = System.nanoTime();
                try {
                    socket.send(new DatagramPacket(data, data.length));
                    socket.receive(new DatagramPacket(buf, buf.length));
                    res.add(String.format(Locale.US, "%.3f", (System.nanoTime() - start) / 1e6));
                } catch (Exception e) {
                    res.add("-1");
                }
            }
        } catch (Exception e) {
            LogUtil.e("ENQSDK", "udp socket failed:" + e);
            // When the socket itself fails, the list is padded with "-1" up to count entries.
            while (res.size() < count) {
                res.add("-1");
            }
        }
        return res;
    }
}
