/*
 * Validates a UDP probe request, then runs it on a pooled thread. The thread resolves the host,
 * sends a series of UDP packets through NetUtil and turns the per-packet round-trip strings into
 * min, max, average and loss figures. It delivers the JSON result through the callback and reports
 * it. checkParam must succeed first, because it fills the instance fields host, port, count,
 * timeout and content that the task reads later when it runs. Those fields live on the UdpDetect
 * object, so a second request on the same object can change them before an earlier task reads
 * them.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.NetUtil;
import com.belmeno.tgpatask.transceivertool.util.ThreadPoolManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class UdpDetect implements ILocalTask {
    String host;
    /**
     * Defaults: port and content are always replaced by a successful checkParam, and count is too,
     * since a missing count is filled in as "1"; timeout keeps 200 when the supplied value is
     * missing or out of range.
     */
    int port = 80;
    int count = 3;
    int timeout = 200;
    String content = "123";
    @Override
    public int exceuteLocalTask(LocalTaskParam extraData, String uuid, VmpCallback customPipeCallback) {
        // Validation also stores the parsed values in the fields; on any error code the task is
        // not started and that code is returned as is.
        int res = checkParam(extraData.param);
        if (res == ErrorCode.SUCCESS.getKey()) {
            AsyncTask asyncTask = new AsyncTask(extraData, uuid, customPipeCallback);
            ThreadPoolManager.getInstance().executeTaskByCachedExecutor(asyncTask);
            res = ErrorCode.SUCCESS.getKey();
        }
        return res;
    }

    @Override
    public int checkParam(HashMap<String, String> extraData) {
        int res = ErrorCode.SUCCESS.getKey();
        if (TransceiverManager.getInstance().getAppContext() == null) {
            LogUtil.e("ENQSDK", "please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }
        // The host only needs to be non-null and at least 4 characters long here; whether it
        // resolves is found out later on the task thread.
        if (extraData.get("host") == null || extraData.get("host").length() < 4) {
            LogUtil.e("ENQSDK", "invalid host");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        host = extraData.get("host");
        try {
            // A missing port makes parseInt throw, which the catch below turns into the same
            // invalid-parameter code as an out-of-range port.
            int portTmp = Integer.parseInt(extraData.get("port"));
            if (portTmp > 65535 || portTmp < 1) {
                LogUtil.e("ENQSDK", "invalid port");
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }
            port = portTmp;
        } catch (Exception e) {
            LogUtil.e("ENQSDK", "invalid port");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        try {
            // This writes the default into the caller's map, so the param JSON reported later
            // shows count 1 as well.
            if (!extraData.containsKey("count")) {
                extraData.put("count", "1");
            }
            int countTmp = Integer.parseInt(extraData.get("count"));
            if (countTmp > 200 || countTmp < 1) {
                LogUtil.e("ENQSDK", "invalid count");
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }
            count = countTmp;
        } catch (Exception e) {
            LogUtil.e("ENQSDK", "invalid count");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        try {
            int timeOutTmp = Integer.parseInt(extraData.get("timeout"));
            // Only values strictly between 1 and 1500 are taken; for example 1500 or a non-number
            // silently leaves the earlier timeout in place instead of failing validation.
            if (timeOutTmp < 1500 && timeOutTmp > 1) {
                timeout = timeOutTmp;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Content must be 2 to 60000 characters; it is the payload sent in each packet.
        if (extraData.get("content") == null || extraData.get("content").length() < 2 || extraData.get("content").length() > 60000) {
            LogUtil.e("ENQSDK", "invalid content");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        content = extraData.get("content");
        return res;
    }

    /**
     * Reads the outer fields when it runs, not when it is created; resCode stays SUCCESS unless a
     * failure path sets it.
     */
    private class AsyncTask implements Runnable {
        private InetAddress targetIp;
        private int resCode = ErrorCode.SUCCESS.getKey();
        private LocalTaskParam rawData ;
        private String uuid;
        private VmpCallback customCallback;

        AsyncTask(LocalTaskParam rawData, String uuid, VmpCallback callback) {
            this.rawData = rawData;
            this.uuid = uuid;
            this.customCallback = callback;
        }

        @Override
        public void run() {
            JSONObject jsonData = new JSONObject();
            JSONObject detailData = new JSONObject();
            JSONObject callbackData = new JSONObject();
            String resMsg = "";
            long startTime = System.currentTimeMillis();
            try {
                // refresh network info
                TransceiverManager.getInstance().refreshNetworkInfo();
                // Resolution runs on its own thread so the wait for it can be capped, since
                // getByName can block for a long time.
                Thread domain2ip = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // resolve the host off the task thread
                        try {
                            targetIp = InetAddress.getByName(host);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                domain2ip.start();
                // The task always waits the full 2 seconds, even when resolution finishes sooner;
                // a lookup still running after that counts as failed.
                Thread.sleep(2000);
                // host not resolved within the wait
                if(domain2ip.isAlive() || targetIp == null) {
                    LogUtil.e("ENQSDK", "parse host timeout or failed");
                    resCode = ErrorCode.ERROR_DATA_DNS_PARSE.getKey();
                    resMsg = "detect failed response:null";
                    // Returning inside the try still runs the finally block, so the callback and
                    // report go out with the DNS error code and empty data.
                    return;
                }
                ArrayList<String> res = NetUtil.sendUDPClient(targetIp.getHostAddress(), port, count, content, timeout);
                float min = 0;
                float max = 0;
                float avg = 0;
                float total = 0;
                int icount = 0;
                int loss = 0;
                String rawInfo = "";
                for (String rawItem : res) {
                    // Empty or "-1" entries are lost packets; they go into rawInfo unformatted and
                    // are left out of every statistic.
                    if (rawItem.length() <1 || rawItem.compareToIgnoreCase("-1") == 0) {
                        rawInfo = String.format("%s%s ", rawInfo, rawItem);
                        continue;
                    }
                    float itemFloat = Float.parseFloat(rawItem);
                    rawInfo = String.format("%s%.3f ", rawInfo, itemFloat);
                    icount++;
                    // Zero marks min as unset, so the first valid reading always becomes the
                    // minimum.
                    if (min > itemFloat || min == 0) {
                        min = itemFloat;
                    }
                    if (max < itemFloat) {
                        max = itemFloat;
                    }
                    total += itemFloat;
                }
                if (icount != 0) {
                    avg =  total / icount;
                }
                if (count != 0) {
                    // Integer percentage: with count 3 and 2 replies, (3 - 2) * 100 / 3 gives 33.
                    // count is at least 1 after checkParam.
                    loss = (count - icount) * 100 / count;
                }
                // Pads lost entries to the three-decimal form of the others, e.g. "12.345 -1"
                // becomes "12.345 -1.000".
                rawInfo = rawInfo.trim().replaceAll("-1", "-1.000");
                callbackData.put("ip", targetIp.getHostAddress());
                callbackData.put("raw_info", rawInfo);
                callbackData.put("min_rtt", String.valueOf(min));
                callbackData.put("max_rtt", String.valueOf(max));
                callbackData.put("avg_rtt", String.valueOf(avg));
                callbackData.put("pkg_loss_rate", String.valueOf(loss));
                callbackData.put("send_pkg", String.valueOf(count));
                callbackData.put("rece_pkg", String.valueOf(icount));
                LogUtil.i("ENQSDK", String.format("remote server response:%s", res));
            } catch (Exception e) {
                // deal some unknown error
                resCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
                resMsg = e.toString();
                LogUtil.e("ENQSDK", String.format("Exception:%s", e.toString()));
            } finally {
                // Runs on every path (success, DNS failure or exception), so the caller always
                // receives exactly one result and one report for the task.
                try {
                    detailData.put("code", resCode);
                    detailData.put("msg", resMsg);
                    detailData.put("param", LocalTaskParam.generateJsonStr(rawData));
                    detailData.put("data", callbackData);
                    detailData.put("cmd", rawData.cmd);
                    jsonData.put("localTaskApi", detailData);
                    // The callback is optional; the report below is sent either way.
                    if (customCallback != null) {
                        customCallback.notifySystemInfo(jsonData.toString());
                    }
                    long costTime = System.currentTimeMillis() - startTime;
                    HashMap<String, String> mObjectreportMap = new HashMap<>();
                    mObjectreportMap.put("type", rawData.type);
                    mObjectreportMap.put("cmd", rawData.cmd);
                    mObjectreportMap.put("name", rawData.name);
                    mObjectreportMap.put("param", LocalTaskParam.generateJsonStr(rawData));
                    mObjectreportMap.put("taskUuid", uuid);
                    mObjectreportMap.put("invokeCode", "");
                    // executeCode carries the task result, while invokeCode stays empty.
                    mObjectreportMap.put("executeCode", String.valueOf(resCode));
                    mObjectreportMap.put("executeTime", String.valueOf(costTime));
                    mObjectreportMap.put("executeResult", callbackData.toString());
                    ReportBase.getInstance().report2Tdm("localTaskApi", mObjectreportMap);
                } catch (Exception e) {
                    LogUtil.e("ENQSDK", String.format("Exception:%s", e.toString()));
                    e.printStackTrace();
                }
            }
        }
    }
}
