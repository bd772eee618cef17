// Stand-in for the network-acceleration SDK's socket bridge interface (plain).
package com.tencent.mna.speed.api;

public interface SocketBridge {
    int send(int sIP, int sPort, int cIP, int cPort, int sendLen);

    int sendTo(int pkgLen, int sIP, int sPort, int cIP, int cPort, String addr);

    int bindPort(int sIP, int sPort, int cPort);

    String getVpnIp();
}
