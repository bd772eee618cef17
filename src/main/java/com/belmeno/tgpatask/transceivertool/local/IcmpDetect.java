/*
 * Runs an ICMP ping test against a host in the background and returns the round-trip statistics as
 * JSON. checkParam validates the task map and stores host, count, size, timeout and interval in
 * this object's fields. exceuteLocalTask then submits an AsyncTask, which reads those fields when
 * it runs. The task resolves the host, calls the native ping, derives min/max/average RTT and the
 * loss rate, and in every case sends a result to the callback and a report to ReportBase.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.cpp.NativeManager;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.ThreadPoolManager;

import java.net.InetAddress;
import java.util.HashMap;

import org.json.JSONObject;

public class IcmpDetect implements ILocalTask {
    /**
     * Ping settings shared between checkParam and AsyncTask; the initial values apply only where
     * checkParam leaves a field unset.
     */
    String host = "";
    int count = 3;
    int size = 32;
    int timeout = 1000;
    int interval = 10;


    /**
     * Returns the parameter check's code at once; on success the ping runs on the cached pool, and
     * its outcome arrives only through the callback and the report.
     */
    @Override
    public int exceuteLocalTask(LocalTaskParam extraData, String uuid, VmpCallback customPipeCallback) {
        int paramCode = checkParam(extraData.param);
        if (paramCode == ErrorCode.SUCCESS.getKey()) {
            AsyncTask asyncTask = new AsyncTask(extraData, uuid, customPipeCallback);
            ThreadPoolManager.getInstance().executeTaskByCachedExecutor(asyncTask);
            paramCode = ErrorCode.SUCCESS.getKey();
        }
        return paramCode;
    }

    @Override
    public int checkParam(HashMap<String, String> extraData) {
        // The app context must be set on TransceiverManager before any task can pass.
        if (TransceiverManager.getInstance().getAppContext() == null) {
            LogUtil.e("ENQSDK", "please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }
        if (extraData == null) {
            LogUtil.e("ENQSDK", "extraData is null");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }

        // The host must be present and at least four characters long; shorter strings are rejected
        // without a DNS attempt.
        if (extraData.get("host") == null || extraData.get("host").length() < 4) {
            LogUtil.e("ENQSDK", "invalid host");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        host = extraData.get("host");

        try {
            // A missing count is written back into the caller's map as "1", so after a successful
            // check the field's initial 3 is always replaced.
            if (!extraData.containsKey("count")) {
                extraData.put("count", "1");
            }
            int count = Integer.parseInt(extraData.get("count"));
            // Accepts 1 to 200 packets; a non-numeric string throws and is reported with the same
            // error code as an out-of-range value.
            if (count > 200 || count < 1) {
                LogUtil.e("ENQSDK", "invalid count");
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }
            this.count = count;
        } catch (Exception e) {
            LogUtil.e("ENQSDK", "invalid count");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        try {
            // A missing size defaults to 16, the smallest payload allowed.
            if (!extraData.containsKey("size")) {
                extraData.put("size", String.valueOf(16));
            }
            int size = Integer.parseInt(extraData.get("size"));
            // Payload bytes must lie between 16 and 1472.
            if (size > 1472 || size < 16) {
                LogUtil.e("ENQSDK", "invalid size");
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }
            this.size = size;
        } catch (Exception e) {
            LogUtil.e("ENQSDK", "invalid size");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        try {
            // Timeout is optional: a missing key makes parseInt throw, the exception is swallowed,
            // and the field keeps its previous value; only 2 to 999 is taken.
            int timeout = Integer.parseInt(extraData.get("timeout"));
            if (timeout < 1000 && timeout > 1) {
                this.timeout = timeout;
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        try {
            // Interval follows the same optional pattern; only 2 to 1499 is taken.
            int interval = Integer.parseInt(extraData.get("interval"));
            if (interval < (1500) && interval > 1) {
                this.interval = interval;
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * Non-static so that run can read the outer ping fields; targetIp is written by the resolver
     * thread and read after the wait.
     */
    private class AsyncTask implements Runnable {
        LocalTaskParam rawData;
        String uuid;
        InetAddress targetIp;
        VmpCallback customCallback;
        /**
         * Stays SUCCESS unless an error branch overwrites it before the finally block reports it.
         */
        int resCode = ErrorCode.SUCCESS.getKey();

        AsyncTask(LocalTaskParam rawData, String uuid, VmpCallback callback) {
            this.rawData = rawData;
            this.uuid = uuid;
            this.customCallback = callback;
        }

        @Override
        public void run() {
            String resMsg = "";
            JSONObject jsonData = new JSONObject();
            JSONObject detailData = new JSONObject();
            JSONObject callbackData = new JSONObject();
            long startTime = System.currentTimeMillis();
            try {
                TransceiverManager.getInstance().refreshNetworkInfo();
                // 域名转换的时候可能会耗一两秒 会卡再这里
                Thread domain2ip = new Thread(new Runnable() {
                    public void run() {
                        try {
                            targetIp = InetAddress.getByName(host);
                        } catch (Exception e) {
                            ThrowableExtension.printStackTrace(e);
                        }
                    }
                });

                domain2ip.start();
                // Always waits the full 2 seconds, even when the lookup finishes sooner.
                Thread.sleep(2000);
                // 2秒内没有转换成功则报错
                if (domain2ip.isAlive() || targetIp == null) {
                    LogUtil.e("ENQSDK", "parse host timeout or failed");
                    resCode = ErrorCode.ERROR_DATA_DNS_PARSE.getKey();
                    resMsg = "detect failed response:null";
                    return;
                }

                // The payload is a zero-filled array whose length sets the packet size.
                byte[] data = new byte[IcmpDetect.this.size];
                String res = NativeManager.getInstance().ping(targetIp.getHostAddress(),
                        data, IcmpDetect.this.count, IcmpDetect.this.interval, IcmpDetect.this.timeout);
                // A null result from the native ping is reported as an empty-response error.
                if (res == null) {
                    LogUtil.e("ENQSDK", "detect failed response:null");
                    resCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
                    resMsg = "detect failed response:null";
                    return;
                }

                float min = (float) 0.0;
                float max = (float) 0.0;
                float count = (float) 0.0;
                int sendCount = 0;
                int reCount = 0;
                // Each ";"-separated item is one RTT, and "-1.000" marks a lost reply; with count
                // 3, "12.5;-1.000;10.0;" gives reCount 2, min 10.0, max 12.5 and avg 11.25.
                for (String item : res.split(";")) {
                    if (item.length() < 1 || item.compareToIgnoreCase("-1.000") == 0) {
                        continue;
                    }

                    float itemFloat = Float.parseFloat(item);
                    reCount += 1;
                    // A min of 0 means no reply has been seen yet.
                    if (min > itemFloat || min == 0) {
                        min = itemFloat;
                    }
                    if (max < itemFloat) {
                        max = itemFloat;
                    }
                    count += itemFloat;
                }
                if (reCount != 0) {
                    // With no replies at all, min, max and avg all stay 0.0.
                    count = count / reCount;
                }
                if (IcmpDetect.this.count != 0) {
                    // Loss percent uses integer division: with count 3 and 2 replies, (3-2)*100/3
                    // = 33, reported as "33.0".
                    sendCount = (IcmpDetect.this.count - reCount) * 100 / IcmpDetect.this.count;
                }

                callbackData.put("ip", targetIp.getHostAddress());
                callbackData.put("raw_info", res.replaceAll(";", " ").trim());
                callbackData.put("min_rtt", String.valueOf(min));
                callbackData.put("max_rtt", String.valueOf(max));
                callbackData.put("avg_rtt", String.valueOf(count));
                callbackData.put("pkg_loss_rate", String.valueOf((float) sendCount));
                callbackData.put("send_pkg", String.valueOf(IcmpDetect.this.count));
                callbackData.put("rece_pkg", String.valueOf(reCount));
                LogUtil.i("ENQSDK", String.format("remote server response:%s", res));
            } catch (Exception e) {
                resCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
                resMsg = e.toString();
                LogUtil.e("ENQSDK", String.format("Exceptin:%s\n", e.toString()));
            } finally {
                try {
                    detailData.put("code", resCode);
                    detailData.put("msg", resMsg);
                    detailData.put("param", LocalTaskParam.generateJsonStr(rawData));
                    detailData.put("data", callbackData);
                    detailData.put("cmd", rawData.cmd);
                    jsonData.put("localTaskApi", detailData);
                    if (customCallback != null) {
                        customCallback.notifySystemInfo(jsonData.toString());
                    }
                    // Elapsed time includes the DNS wait and the whole ping.
                    long executeTime = System.currentTimeMillis() - startTime;
                    HashMap<String, String> msg = new HashMap<String, String>();
                    msg.put("type", rawData.type);
                    msg.put("cmd", rawData.cmd);
                    msg.put("name", rawData.name);
                    msg.put("param", LocalTaskParam.generateJsonStr(rawData));
                    msg.put("taskUuid", uuid);
                    msg.put("invokeCode", "");
                    msg.put("executeCode", String.valueOf(resCode));
                    msg.put("executeTime", String.valueOf(executeTime));
                    msg.put("executeResult", callbackData.toString());
                    ReportBase.getInstance().report2Tdm("localTaskApi", msg);
                } catch (Exception e) {
                    LogUtil.e("ENQSDK", String.format("Exceptin:%s", e.toString()));
                    ThrowableExtension.printStackTrace(e);
                }
            }
        }
    }
}
