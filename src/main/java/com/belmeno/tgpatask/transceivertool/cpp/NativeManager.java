package com.belmeno.tgpatask.transceivertool.cpp;

import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Locale;

/**
 * The ping, in Java: each packet is timed with InetAddress.isReachable(timeoutMs) (an ICMP echo
 * where the process may send one, else a TCP connect to the echo port), packets intervalMs apart,
 * and the answer is one RTT in ms a packet, "12.345;-1.000;..." with -1.000 for a packet with no
 * answer within the timeout. The payload is not sent. A host that does not resolve gives null,
 * which every caller takes as a failed ping.
 */
public class NativeManager {
    private static final NativeManager INSTANCE = new NativeManager();

    public static NativeManager getInstance() {
        return INSTANCE;
    }

    public String ping(String ip, byte[] payload, int count, int intervalMs, int timeoutMs) {
        InetAddress target;
        try {
            target = InetAddress.getByName(ip);
        } catch (IOException e) {
            LogUtil.e("ENQSDK", "ping: unknown host " + ip);
            return null;
        }
        StringBuilder rtts = new StringBuilder();
        for (int i = 0; i < count; i++) {
            long start = System.nanoTime();
            boolean answered;
            try {
                answered = target.isReachable(timeoutMs);
            } catch (IOException e) {
                answered = false;
            }
            long took = System.nanoTime() - start;
            rtts.append(answered ? String.format(Locale.US, "%.3f;", took / 1e6) : "-1.000;");
            long wait = intervalMs - took / 1000000;
            if (i < count - 1 && wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        return rtts.toString();
    }
}
