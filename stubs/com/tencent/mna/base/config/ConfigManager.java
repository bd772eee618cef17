// Stand-in for the network-acceleration SDK's proxy configuration (plain): there is no config
// server; the configuration is read from system properties, the main proxy mna.proxy.ip and
// mna.proxy.port, the mobile proxy mna.proxy.mobile.ip and mna.proxy.mobile.port, the VPN
// mna.vpn.ip and mna.vpn.port, and the set id mna.setid. Unset, a value is empty (no proxy, port
// 0, set 0); refresh answers 0 once mna.proxy.ip is set, else NO_SERVER.
package com.tencent.mna.base.config;

import com.tencent.mna.base.config.bind.BindInfo;
import com.tencent.mna.common.SdkState;

public class ConfigManager {
    /** refresh's answer: no config server could be asked. */
    public static final int NO_SERVER = 1;

    public static int refresh(SdkState.RequestInfo requestInfo, BindInfo bindInfo) {
        return System.getProperty("mna.proxy.ip") != null ? 0 : NO_SERVER;
    }

    public static int getSetId() {
        return Integer.getInteger("mna.setid", 0);
    }

    public static String getProxy1MainIp() {
        return System.getProperty("mna.proxy.ip", "");
    }

    public static int getProxy1MainPort() {
        return Integer.getInteger("mna.proxy.port", 0);
    }

    public static String getProxy1MobileIp() {
        return System.getProperty("mna.proxy.mobile.ip", "");
    }

    public static int getProxy1MobilePort() {
        return Integer.getInteger("mna.proxy.mobile.port", 0);
    }

    public static String getVpnIp() {
        return System.getProperty("mna.vpn.ip", "");
    }

    public static int getVpnPort() {
        return Integer.getInteger("mna.vpn.port", 0);
    }

    public static int getDevStrType() {
        return 0;
    }
}
