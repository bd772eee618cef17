// Stand-in for the network-acceleration SDK's tunnel factory (plain): no tunnel is opened. Its
// tunnel has nothing to prepare or open, no mobile endpoint of its own (0.0.0.0:0, the "none"
// value the accelerator starts from), and keeps the main tunnel on while a network is up.
package com.tencent.mna.speed.tunnel;

import android.content.Context;

import com.tencent.mna.base.utils.NetUtil;

public class TunnelFactory {
    public static Tunnel create(int bindNetType) {
        return new Tunnel() {
            @Override
            public int prepareMobileDevice(Context context) {
                return 0;
            }

            @Override
            public int openMainTunnel(Context context, boolean vpn) {
                return 0;
            }

            @Override
            public String getMobileIp() {
                return "0.0.0.0";
            }

            @Override
            public int getMobilePort() {
                return 0;
            }

            @Override
            public boolean isMainTunnelEnabled(int netType) {
                return netType != NetUtil.NET_NONE;
            }

            @Override
            public void close(Context context) {
            }
        };
    }
}
