// Stand-in for the network-acceleration SDK's plug-in interface (plain): what the SDK calls on the
// accelerator it loads.
package com.tencent.mna.speed.api;

import com.tencent.mna.speed.api.report.SpeedReport;

public interface Accelerator {
    int init();

    int start(String serverAddr, String serverPort, int busiType);

    int update();

    int stop();

    HookEntries getHookEntries();

    SocketBridge getSocketBridge();

    String getProxyIp();

    int getProxyPort();

    SpeedReport getReport();

    String getName();
}
