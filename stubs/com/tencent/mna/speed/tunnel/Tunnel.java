// Stand-in for the network-acceleration SDK's tunnel interface (plain).
package com.tencent.mna.speed.tunnel;

import android.content.Context;

public interface Tunnel {
    int prepareMobileDevice(Context context);

    int openMainTunnel(Context context, boolean vpn);

    String getMobileIp();

    int getMobilePort();

    boolean isMainTunnelEnabled(int netType);

    void close(Context context);
}
