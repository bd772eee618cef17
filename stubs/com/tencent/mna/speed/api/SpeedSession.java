// Stand-in for the network-acceleration SDK's speed session (plain): a session begins for a game
// server address once the native hook entry point exists, and only one at a time.
package com.tencent.mna.speed.api;

import com.tencent.mna.base.utils.LogUtil;

public class SpeedSession {
    private static String serverAddr;

    public static synchronized boolean begin(String addr, long hookEntry) {
        if (hookEntry == 0 || addr == null || addr.isEmpty() || serverAddr != null) {
            return false;
        }
        serverAddr = addr;
        LogUtil.info("speed session begins for " + addr);
        return true;
    }

    public static synchronized void end() {
        serverAddr = null;
    }
}
