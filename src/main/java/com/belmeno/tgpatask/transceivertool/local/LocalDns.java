/*
 * Runs a local-DNS probe in the background. It resolves a domain built from the task uuid through
 * the device's resolver, then asks the configured server about that domain. checkParam only
 * requires the app context. AsyncTask does the lookup, waits, sends the HTTPS request and stores
 * the raw response. As in the other local tasks, the result always goes to the optional callback
 * and to ReportBase.
 */
package com.belmeno.tgpatask.transceivertool.local;

import android.util.Base64;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.ThreadPoolManager;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class LocalDns implements ILocalTask {

    /**
     * Returns the check's code right away; the probe result is delivered asynchronously through
     * the callback.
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
        if (TransceiverManager.getInstance().getAppContext() == null) {
            LogUtil.e("ENQSDK", "please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }
        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * Static, so it depends only on the values passed to its constructor and on
     * TransceiverManager.
     */
    private static class AsyncTask implements Runnable {
        private LocalTaskParam rawData;
        private String uuid;
        private VmpCallback customPipeCallback;
        private int resCode = ErrorCode.SUCCESS.getKey();

        AsyncTask(LocalTaskParam rawData, String uuid, VmpCallback callback) {
            this.rawData = rawData;
            this.uuid = uuid;
            this.customPipeCallback = callback;
        }

        @Override
        public void run() {
            String resMsg = "";
            JSONObject jsonData = new JSONObject();
            JSONObject detailData = new JSONObject();
            JSONObject callbackData = new JSONObject();
            long startTime = System.currentTimeMillis();
            try {
                // The uuid is formatted into the configured probe-domain template, so each task
                // queries its own name.
                final String randomUrl = String.format(TransceiverManager.getInstance().getBaseConfig().getDnsProbeDomain(), uuid);
                TransceiverManager.getInstance().refreshNetworkInfo();
                // The lookup is made for its effect and the address is discarded; if it fails, the
                // exception skips the HTTP step and yields the unknown-failure code.
                InetAddress.getByName(randomUrl);
                // Fixed 2-second pause between the lookup and the server query.
                Thread.sleep(2000);
                HttpUtil getClient = new HttpUtil();
                getClient.setConnectTimeout(3000);
                getClient.setReadTimeout(3000);
                // NO_WRAP keeps the Base64 domain on one line, with no trailing newline inside the
                // query string.
                String enqDnsUrl = String.format(Locale.getDefault(), "https://%s/%s?domain=%s",
                        TransceiverManager.getInstance().getBaseConfig().getHost(),
                        "enq/probe_redis",
                        Base64.encodeToString(randomUrl.getBytes(),
                                Base64.NO_WRAP));
                String res = getClient.get(enqDnsUrl);
                // A null body is reported with an empty "result" rather than a missing key.
                if (res == null) {
                    LogUtil.e("ENQSDK", "remote server response:null");
                    resCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
                    resMsg = "no response from remote svr";
                    callbackData.put("result", "");
                    return;
                }
                callbackData.put("result", res);
                LogUtil.i("ENQSDK", String.format("remote server response:%s", res));
            } catch (Exception e) {
                resCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
                resMsg = e.toString();
                LogUtil.e("ENQSDK", String.format("Exception:%s", e.toString()));
            } finally {
                try {
                    detailData.put("code", resCode);
                    detailData.put("msg", resMsg);
                    detailData.put("param", LocalTaskParam.generateJsonStr(rawData));
                    detailData.put("data", callbackData);
                    detailData.put("cmd", rawData.cmd);
                    jsonData.put("localTaskApi", detailData);
                    if (customPipeCallback != null) {
                        customPipeCallback.notifySystemInfo(jsonData.toString());
                    }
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
                    LogUtil.e("ENQSDK", String.format("Exception:%s", e.toString()));
                    ThrowableExtension.printStackTrace(e);
                }
            }
        }
    }
}
