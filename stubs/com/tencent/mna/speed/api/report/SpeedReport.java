// Stand-in for the network-acceleration SDK's speed report (plain): the values an accelerator
// reports; nothing is sent.
package com.tencent.mna.speed.api.report;

public class SpeedReport {
    public final int type;
    public String ip1;
    public String ip2;
    public String proxyServerIpPort1;
    public String vpnIp;
    public int errCode;
    public String setIdStr;
    public String devKey;
    public long serverResponseTime;

    public SpeedReport(int type) {
        this.type = type;
    }

    public SpeedReport(int type, String ip1, String ip2, String proxyServerIpPort1, String vpnIp, int errCode, String setIdStr) {
        this(type);
        this.ip1 = ip1;
        this.ip2 = ip2;
        this.proxyServerIpPort1 = proxyServerIpPort1;
        this.vpnIp = vpnIp;
        this.errCode = errCode;
        this.setIdStr = setIdStr;
    }
}
