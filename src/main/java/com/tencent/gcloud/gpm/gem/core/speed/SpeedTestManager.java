/*
 * init stores the report helper and freshly built server lists under the class lock. testTcpSpeed
 * copies both references under that lock, then probes outside it, so a concurrent init replaces
 * the lists without touching a test in progress. For each server, it resolves the host, runs
 * PROBES blocking probes that feed a SpeedTestStatHelper through the delay listener, and reports
 * from that stat. The test runs on the caller's thread and can block for up to PROBES × TIMEOUT_MS
 * per server, plus DNS time.
 */
package com.tencent.gcloud.gpm.gem.core.speed;

import android.content.Context;

import com.tencent.gcloud.gpm.gem.base.report.GemReportHelper;
import com.tencent.gcloud.gpm.gem.base.utils.CollectionCompat;
import com.tencent.gcloud.gpm.utils.GPMLogger;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Probes the delay to the cloud-controlled servers ("host:port" items joined with ",") and
 * reports each server as one "gsdk_report_speed" event. Only TCP is probed: there is no UDP
 * tester. Each probe waits at most TIMEOUT_MS; TcpSpeedTester reports a failed probe as -1, which
 * SpeedTestStatHelper counts as a timeout.
 */
public final class SpeedTestManager {
    private static final int TIMEOUT_MS = 1000;
    private static final int PROBES = 3;

    private static GemReportHelper sGemReportHelper = null;
    /**
     * Empty until init; init replaces the lists rather than changing them, which keeps the copied
     * references stable.
     */
    private static List<String> sTcpServers = new ArrayList<String>();
    private static List<String> sUdpServers = new ArrayList<String>();

    public static synchronized void init(Context context, GemReportHelper gemReportHelper, String tcpServers, String udpServers) {
        sGemReportHelper = gemReportHelper;
        sTcpServers = split(tcpServers);
        sUdpServers = split(udpServers);
    }

    /**
     * channel "tcp" probes the TCP servers, "udp" the UDP ones; any other ("down") none.
     */
    public static void startTest(String channel) {
        if ("tcp".equals(channel)) {
            testTcpSpeed();
        } else if ("udp".equals(channel) && !sUdpServers.isEmpty()) {
            GPMLogger.w("[SpeedTestManager] no UDP tester, " + sUdpServers.size() + " servers not probed");
        }
    }

    public static void testTcpSpeed() {
        List<String> servers;
        GemReportHelper reportHelper;
        synchronized (SpeedTestManager.class) {
            servers = sTcpServers;
            reportHelper = sGemReportHelper;
        }
        for (String server : servers) {
            int colon = server.lastIndexOf(':');
            SpeedTestStatHelper stat = new SpeedTestStatHelper(TIMEOUT_MS);
            // Stays "-1" when the port or host fails to parse or resolve; the server is still
            // reported, with every probe lost.
            String ip = "-1";
            try {
                int port = Integer.parseInt(server.substring(colon + 1));
                InetAddress address = InetAddress.getByName(server.substring(0, colon));
                ip = address.getHostAddress();
                TcpSpeedTester tester = new TcpSpeedTester();
                tester.setOnDelayListener(stat);
                // The probes run one after another, and each waits at most TIMEOUT_MS.
                for (int i = 0; i < PROBES; i++) {
                    tester.getDelay(address, port, TIMEOUT_MS);
                }
            } catch (Exception e) {
                GPMLogger.w("[SpeedTestManager] " + server + ": " + e.getMessage());
            }
            if (reportHelper != null) {
                reportHelper.reportEvent("gsdk_report_speed", result(server, ip, stat));
            }
        }
    }

    private static Map<String, String> result(String server, String ip, SpeedTestStatHelper stat) {
        Map<String, String> infos = CollectionCompat.createMap(6);
        // The stat's read lock is held so that the count and the sum are read together; "lost" is
        // the number of probes that left no entry in the delay list.
        stat.mReadLock.lock();
        try {
            int answered = stat.mDelayList.size();
            infos.put("protocol", "tcp");
            infos.put("server", server);
            infos.put("ip", ip);
            infos.put("probes", String.valueOf(PROBES));
            infos.put("lost", String.valueOf(PROBES - answered));
            // The delay is the sum divided by the number of answers: 90 over 3 answers gives 30.
            // With no answers it is -1.
            infos.put("delay", String.valueOf(answered == 0 ? -1 : stat.mDelaySum / answered));
        } finally {
            stat.mReadLock.unlock();
        }
        return infos;
    }

    /**
     * Trims each item and keeps it only if a colon comes after its first character: " a.com:80,
     * b.com ,:90" gives ["a.com:80"]. A null input gives an empty list.
     */
    private static List<String> split(String servers) {
        List<String> list = new ArrayList<String>();
        if (servers != null) {
            for (String server : servers.split(",")) {
                if (server.trim().indexOf(':') > 0) {
                    list.add(server.trim());
                }
            }
        }
        return list;
    }
}
