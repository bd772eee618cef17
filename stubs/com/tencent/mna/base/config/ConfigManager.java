// Stand-in for the network-acceleration SDK's proxy configuration (plain): there is no config
// server, so no configuration arrives. Its values stay empty (no proxy, port 0, set 0) and
// refresh answers NO_SERVER.
package com.tencent.mna.base.config;

import com.tencent.mna.base.config.bind.BindInfo;
import com.tencent.mna.common.SdkState;

public class ConfigManager {
    /** refresh's answer: no config server could be asked. */
    public static final int NO_SERVER = 1;

    public static int refresh(SdkState.RequestInfo requestInfo, BindInfo bindInfo) {
        return NO_SERVER;
    }

    public static int getSetId() {
        return 0;
    }

    public static String getProxy1MainIp() {
        return "";
    }

    public static int getProxy1MainPort() {
        return 0;
    }

    public static String getProxy1MobileIp() {
        return "";
    }

    public static int getProxy1MobilePort() {
        return 0;
    }

    public static String getVpnIp() {
        return "";
    }

    public static int getVpnPort() {
        return 0;
    }

    public static int getDevStrType() {
        return 0;
    }
}
