// Stand-in for the network-acceleration SDK's JNI bridge (plain). The SDK's native library is not
// here: each socket hook entry is a fixed non-zero token (1 to 8) that hooks nothing, no tunnel
// carries traffic and no server answers (response time 0, nothing sent). start, update and stop
// keep only whether a tunnel was started; update before start answers NOT_STARTED.
package com.tencent.mna.base.jni;

import com.tencent.mna.base.utils.LogUtil;

public class JniBridge {
    /** Answer of update before start, and of the socket calls, which have no tunnel to use. */
    public static final int NOT_STARTED = -1;
    private static boolean started;

    public static void setVpnTunnel(String ip, int port, boolean enable) {
        LogUtil.debug("setVpnTunnel " + ip + ":" + port);
    }

    public static synchronized int start(String remoteIp, int remotePort, String mobileIp, int mobilePort, int setId,
                                         int devSeed, String vpnIp, int vpnPort, boolean vpn) {
        LogUtil.debug("start " + remoteIp + ":" + remotePort + " mobile " + mobileIp + ":" + mobilePort + " set " + setId);
        started = true;
        return 0;
    }

    public static void setMainTunnelEnable(boolean enable) {
        LogUtil.debug("setMainTunnelEnable " + enable);
    }

    public static void setVpnIp(String ip) {
        LogUtil.debug("setVpnIp " + ip);
    }

    public static synchronized int update(String mainIp, int mainPort, String mobileIp, int mobilePort, int setId) {
        return started ? 0 : NOT_STARTED;
    }

    public static synchronized int stop() {
        started = false;
        return 0;
    }

    public static long getSendEntry() {
        return 1;
    }

    public static long getRecvEntry() {
        return 2;
    }

    public static long getSendToEntry() {
        return 3;
    }

    public static long getRecvFromEntry() {
        return 4;
    }

    public static long getConnectEntry() {
        return 5;
    }

    public static long getCloseEntry() {
        return 6;
    }

    public static long getSelectEntry() {
        return 7;
    }

    public static long getHookEntry() {
        return 8;
    }

    public static long getServerResponseTime() {
        return 0;
    }

    public static int send(int sIP, int sPort, int cIP, int cPort, int sendLen) {
        return NOT_STARTED;
    }

    public static int sendTo(int pkgLen, int sIP, int sPort, int cIP, int cPort, String addr) {
        return NOT_STARTED;
    }

    public static int bindPort(int sIP, int sPort, int cPort) {
        return NOT_STARTED;
    }
}
