/*
 * Pings one address repeatedly for a limited time and reports each result twice: raw to the
 * caller's callback, and with location, cell, Wi-Fi, QoS and network-change details as a
 * "qosEffectMonitor" event through ReportBase. startMonitor checks that the SDK has a context and
 * the address is not empty, loads ICMP settings from the control config, registers base-station
 * and network-change listeners and starts one worker thread. stopMonitor clears runningFlag,
 * interrupts the worker and unregisters those listeners. A start while the worker is alive leaves
 * it running and returns success.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.cpp.NativeManager;
import com.belmeno.tgpatask.transceivertool.json.IcmpConfig;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.BaseStationManager;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.LocationUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.NetworkChangeMonitor;
import com.belmeno.tgpatask.transceivertool.util.WifiUtil;

import java.util.HashMap;

public class PingMonitor {
    private static final String TAG = "ENQSDK";
    private Thread pingWorkerThread = null; //工作线程
    private volatile boolean runningFlag = false;
    /**
     * Defaults used only when the control config has no IcmpConfig; each start overwrites them
     * otherwise, and the worker reads them on every ping.
     */
    private int soTimeout = 500;
    private int sendCount = 1;
    private int sendInterval = 50;
    /**
     * One map reused for every report; it is cleared and refilled each cycle.
     */
    HashMap<String, String> msg = new HashMap<>();
    /**
     * Regenerated on each startMonitor call; the worker reads the field each cycle, so a later
     * start also changes the id in the running worker's reports.
     */
    private String monitorEventId = "";

    public int startMonitor(final String ip, final String extendData,
                            final VmpCallback vmpCallback, int duration, final int freq) {
        int ret = ErrorCode.SUCCESS.getKey();

        if (TransceiverManager.getInstance().getAppContext() == null) {
            LogUtil.e(TAG, "please init sdk");
            ret = ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
            return ret;
        }

        if (ip.length() < 1) {
            LogUtil.e(TAG, "param is invalid");
            ret = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            return ret;
        }

        if (pingWorkerThread != null) {
            LogUtil.e(TAG, "pingWorkerThread is not null; pingWorkerThread.isAlive:" + pingWorkerThread.isAlive());
        } else {
            LogUtil.e(TAG, "pingWorkerThread is null");
        }

        IcmpConfig icmpConfig = TransceiverManager.getInstance().getControlConfig().getIcmpConfig();
        if (icmpConfig != null) {
            soTimeout = icmpConfig.getSoTimeout();
            sendCount = icmpConfig.getSendCount();
            sendInterval = icmpConfig.getSendInterval();
        }

        // duration 按秒计算
        final long endTime = System.currentTimeMillis()/1000 + duration;
        monitorEventId = CosSigUtil.getUUID();
        try {
            if (pingWorkerThread == null || !pingWorkerThread.isAlive()) {
                runningFlag = true;
                pingWorkerThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The end check is in whole seconds: duration 30 started at second 1000
                        // gives endTime 1030, and cycles start while the clock is at or below
                        // second 1030.
                        while (runningFlag && endTime >= System.currentTimeMillis()/1000) {
                            long startTime = System.currentTimeMillis();
                            String costTime = NativeManager.getInstance().ping(ip,
                                    "123456".getBytes(), sendCount, sendInterval, soTimeout);
                            // Results lacking ";" or "." become one marker per packet: with
                            // sendCount 3, "-10;-10;-10;" if the raw text contains "-10",
                            // otherwise "-1;-1;-1;".
                            if (costTime == null || !costTime.contains(";") || !costTime.contains(".")) {
                                StringBuilder tempCostTime = new StringBuilder();
                                if (costTime != null && costTime.contains("-10")) {
                                    for (int index = 0; index < sendCount; index++) {
                                        tempCostTime.append("-10;");
                                    }
                                } else {
                                    for (int index = 0; index < sendCount; index++) {
                                        tempCostTime.append("-1;");
                                    }
                                }
                                costTime = tempCostTime.toString();
                            }
                            if (vmpCallback != null) {
                                vmpCallback.notifySystemInfo(costTime);
                            }

                            msg.clear();
                            msg.put("ip", ip);
                            msg.put("rtt", costTime);
                            msg.put("lbs", LocationUtil.getLocation(TransceiverManager.getInstance().getAppContext()).toString());
                            msg.put("hasIpQos", String.valueOf(QosService.getInstance().isQosByIp(ip)));
                            msg.put("hasDeviceQos", String.valueOf(QosService.getInstance().isQosByDevice()));
                            // Network changes are taken from one second before this ping started
                            // up to now.
                            msg.put("netChange", NetworkChangeMonitor.getInstance().getNetworkChangeInfo(startTime - 1000, System.currentTimeMillis()));
                            msg.put("cid", BaseStationManager.getInstance().getBaseStation().get("cid"));
                            msg.put("dbm", BaseStationManager.getInstance().getBaseStation().get("dbm"));
                            msg.put("wifi", WifiUtil.getWifiInfo(TransceiverManager.getInstance().getAppContext()).get("strength"));
                            msg.put("monitorUuid", monitorEventId);
                            msg.put("qosEventId", QosService.getInstance().getQosEventId());
                            msg.put("qosTag", QosService.getInstance().getQosEventTag());
                            msg.put("extendData", extendData);
                            msg.put("netprottype",TransceiverManager.getInstance().netprottype);
                            msg.put("netaccesstype",TransceiverManager.getInstance().netaccesstype);
                            ReportBase.getInstance().report2Tdm("qosEffectMonitor", msg);

                            // freq is in milliseconds and includes the ping and the report: freq
                            // 1000 with a 300 ms cycle sleeps 700 ms.
                            long sleepTime = freq - (System.currentTimeMillis() - startTime);
                            if (sleepTime > 1) {
                                try {
                                    Thread.sleep(sleepTime);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }, "tranceiverPingMonitor");

                // Location is refreshed and the listeners registered before the worker starts, so
                // its first report can use them.
                LocationUtil.refreshLocation(TransceiverManager.getInstance().getAppContext());
                BaseStationManager.getInstance().register();
                NetworkChangeMonitor.getInstance().register();
                pingWorkerThread.start();
                LogUtil.e(TAG, "PingMonitor任务线程已经被开启");
            } else {
                LogUtil.e(TAG, "PingMonitor任务线程正在运行");
            }
        } catch (Exception ex) {
            // Any failure while setting up clears the flag and returns the unknown-failure code.
            runningFlag = false;
            ret = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.e(TAG, String.format("PingMonitor任务线程开启出现异常%s", ex.toString()));
            return ret;
        }

        return ret;
    }

    public int stopMonitor() {
        int ret = ErrorCode.SUCCESS.getKey();
        // When no worker is alive nothing changes and success is returned.
        if (pingWorkerThread != null && pingWorkerThread.isAlive()) {
            runningFlag = false;
            try {
                // Interrupting cuts a pending sleep short instead of waiting out the interval.
                pingWorkerThread.interrupt();
                BaseStationManager.getInstance().unregister();
                NetworkChangeMonitor.getInstance().unregister();
            } catch (Exception e) {
                e.printStackTrace();
                ret = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
                LogUtil.i(TAG, String.format("PingMonitor关闭出现异常"));
                return ret;
            }
            LogUtil.i(TAG, "PingMonitor关闭成功");
        } else {
            LogUtil.i(TAG, "PingMonitor线程并没有被开启或者已经退出");
        }

        return ret;
    }
}
