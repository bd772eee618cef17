/*
 * When the strategy's "domain" flag is true, probes six host/port pairs read from the strategy and
 * reports all results in one event keyed d1 to d6. Each probe resolves the host, times that lookup
 * and tries a TCP connect with a 3-second timeout, all on the calling thread, so a call can block
 * for several seconds per pair. Every probe yields one underscore-joined string and never throws.
 */
package com.tencent.gcloud.gpm.gem.core.connect;

import com.tencent.gcloud.gpm.gem.base.report.GemReportHelper;
import com.tencent.gcloud.gpm.gem.base.utils.CollectionCompat;
import com.tencent.gcloud.gpm.template.CCStrategyTemplate;
import com.tencent.gcloud.gpm.utils.GPMLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;

public final class ConnectivityTester {

    private final GemReportHelper mGemReportHelper;
    private final CCStrategyTemplate mCCStrategyTemplate;

    public ConnectivityTester(CCStrategyTemplate strategy, GemReportHelper gemReportHelper) {
        mCCStrategyTemplate = strategy;
        mGemReportHelper = gemReportHelper;
    }

    public void testConnectivity() {
        // A missing dependency logs a warning and skips the whole test.
        if (null == mCCStrategyTemplate || null == mGemReportHelper) {
            GPMLogger.w("[ConnectivityTester] testConnectivity: null == mCCStrategyTemplate || null == mGemReportHelper");
            return;
        }

        boolean domainSwitch = mCCStrategyTemplate.getBool("domain", false);
        if (domainSwitch) {
            // Capacity 6 matches the six keys put below.
            Map<String, String> eventInfos = CollectionCompat.createMap(6);

            eventInfos.put("d1", getSocketConnectivity("domain1", "port1"));
            eventInfos.put("d2", getSocketConnectivity("domain2", "port2"));
            eventInfos.put("d3", getSocketConnectivity("domain3", "port3"));
            eventInfos.put("d4", getSocketConnectivity("domain4", "port4"));
            eventInfos.put("d5", getSocketConnectivity("domain5", "port5"));
            eventInfos.put("d6", getSocketConnectivity("domain6", "port6"));

            mGemReportHelper.reportEvent("gsdk_report_con", eventInfos);
        }
    }

    private String getSocketConnectivity(String domainName, String portName) {
        String domain = mCCStrategyTemplate.getString(domainName, "0.0.0.0", "0.0.0.0");
        int port = mCCStrategyTemplate.getInt(portName, 0);
        return getSocketConnectivity(domain, port);
    }

    private static String getSocketConnectivity(String domain, int port) {
        String s;
        String lip = "-1";
        long dnsTime = -1L;
        boolean status = false;

        // Empty host yields -1 for every field but the port, and port 0 is also shown as -1,
        // giving "-1_-1_-1_-1_-1_-1".
        if (domain == null || domain.length() == 0) {
            if (port == 0) {
                port = -1;
            }

            s = "-1_-1_-1_-1_" + port + "_-1";
        } else {
            String hips = getHttpDns(domain);
            Socket socket = new Socket();
            try {
                long begin = System.currentTimeMillis();
                // dnsTime covers only this lookup; if it throws, dnsTime and lip keep -1 and
                // status stays false.
                InetAddress addr = InetAddress.getByName(domain);
                lip = addr.getHostAddress();
                dnsTime = System.currentTimeMillis() - begin;
                // The name is resolved again for the connect; a port outside 0 to 65535 makes
                // InetSocketAddress throw, which is caught below and leaves status false.
                socket.connect(new InetSocketAddress(domain, port), 3000);
                if (!socket.isClosed() && socket.isConnected()) {
                    status = true;
                }
            } catch (Exception e) {
                GPMLogger.w("getSocketConnectivity error:" + e.getMessage());
            } finally {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        GPMLogger.w("getSocketConnectivity close socket error:" + e.getMessage());
                    }
                }
            }

            s = domain + "_" + dnsTime + "_" + lip + "_" + hips + "_" + port + "_" + status;
        }

        return s;
    }

    private static String getHttpDns(String domain) {
        // Returns "-1" for every domain, so the fourth field is constant.
        return "-1";
    }
}
