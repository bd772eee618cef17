package com.belmeno.tgpatask.transceivertool.cpp;

import com.belmeno.tgpatask.transceivertool.util.LogUtil;

/**
 * The ICMP ping, done in native code: one RTT in ms a packet, "12.345;-1.000;..." with -1.000 for
 * a lost one. The native library that holds it is not part of this project; while it is not
 * loaded, ping gives null, which every caller takes as a failed ping.
 */
public class NativeManager {
    private static final NativeManager INSTANCE = new NativeManager();

    public static NativeManager getInstance() {
        return INSTANCE;
    }

    public String ping(String ip, byte[] payload, int count, int intervalMs, int timeoutMs) {
        try {
            return nativePing(ip, payload, count, intervalMs, timeoutMs);
        } catch (UnsatisfiedLinkError e) {
            LogUtil.e("ENQSDK", "native ping is not loaded");
            return null;
        }
    }

    private native String nativePing(String ip, byte[] payload, int count, int intervalMs, int timeoutMs);
}
