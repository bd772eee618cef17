/*
 * Runs a "custom pipe" local task: it checks that the SDK has an app context and that the task
 * parameters carry a usable cmdId, then posts the parameters to the enquiry server's
 * enq/custompipe endpoint on a cached-pool thread. The background worker builds the request body,
 * sends it, and on every path wraps the outcome (code, message, original parameters, response)
 * into a localTaskApi JSON object. That object goes to the caller's callback, and a flat copy with
 * timing goes to ReportBase. The caller's return value reflects only validation; network results
 * arrive later through the callback.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.CustomPipeReq;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.ThreadPoolManager;

import java.util.HashMap;

import org.json.JSONObject;

public class CustomPipe implements ILocalTask {
    @Override
    public int exceuteLocalTask(LocalTaskParam extraData, String uuid , VmpCallback customPipeCallback) {
        // Validation runs first; any code other than SUCCESS is returned as is and no request is
        // started.
        int paramCode = checkParam(extraData.param);

        if (paramCode == ErrorCode.SUCCESS.getKey()) {
            //send to enquiry server
            String hostPath = String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getHost(), "enq/custompipe");
            Runnable asyncTask = new AsyncTask(hostPath, extraData, uuid, customPipeCallback);
            // Returns at once while the request runs on another thread, so SUCCESS here means only
            // that the task was queued.
            ThreadPoolManager.getInstance().executeTaskByCachedExecutor(asyncTask);
            paramCode = ErrorCode.SUCCESS.getKey();
        }

        return paramCode;
    }

    @Override
    public int checkParam(HashMap<String, String> extraData) {
        int errorCode;

        // The app-context check comes before the parameter checks, so an uninitialised SDK reports
        // ERROR_DATA_INIT_INVALID even when cmdId is also bad.
        if (TransceiverManager.getInstance().getAppContext() == null) {
            LogUtil.e("ENQSDK", "please init first");
            errorCode = ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        } else if (extraData.get("cmdId") == null || !extraData.containsKey("cmdId") || extraData.get("cmdId").length() < 2) {
            LogUtil.e("ENQSDK", "no cmdId");
            errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        } else {
            errorCode = ErrorCode.SUCCESS.getKey();
        }

        return errorCode;
    }

    /**
     * Being static, it holds no reference to the CustomPipe instance; its fields are set once in
     * the constructor and only read in run.
     */
    private static class AsyncTask implements Runnable {
        String urlPath;
        LocalTaskParam rawData;
        String uuid;
        VmpCallback customPipeCallback;

        AsyncTask(String urlPath, LocalTaskParam rawData, String uuid, VmpCallback callback) {
            this.urlPath = urlPath;
            this.rawData = rawData;
            this.uuid = uuid;
            this.customPipeCallback = callback;
        }

        @Override
        public void run() {
            JSONObject jsonData = new JSONObject();
            JSONObject detailData = new JSONObject();
            JSONObject callbackData = new JSONObject();

            // These stay at SUCCESS and an empty message unless a failure path overwrites them.
            String resMsg = "";
            int resCode = ErrorCode.SUCCESS.getKey();
            // executeTime is measured from here, so it covers building the request as well as the
            // HTTP round trip.
            long startTime = System.currentTimeMillis();

            try {
                // generate enquiry data
                TransceiverManager.getInstance().refreshNetworkInfo();
                CustomPipeReq customPipeReq = new CustomPipeReq(rawData.param);
                String requestData = customPipeReq.generatePostParam();
                if (requestData == null) {
                    LogUtil.e("ENQSDK", "generate requestData failed");
                    resCode = ErrorCode.ERROR_PARAM_REQ_INVALID.getKey();
                    resMsg = "generate requestData failed";
                    // The return still runs the finally block, so the callback and the report
                    // still get ERROR_PARAM_REQ_INVALID with empty data.
                    return;
                }

                HttpUtil postClient = new HttpUtil();
                // Short connect (1000) and read (3000) timeouts keep a slow server from holding
                // the pooled thread for long.
                postClient.setConnectTimeout(1000);
                postClient.setReadTimeout(3000);
                String res = postClient.post(urlPath, requestData);

                if (res == null) {
                    resCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
                    resMsg = "no response from remote svr";
                    LogUtil.i("ENQSDK", "response:null");
                    // A null response still sets "result" to an empty string, so the callback data
                    // has that key on this path.
                    callbackData.put("result", "");
                    return;
                } else {
                    callbackData.put("result", res);
                }

                LogUtil.i("ENQSDK", String.format("response:%s", res));
            } catch (Exception e) {
                // Any exception becomes ERROR_TASK_FAIL_UNKNOWN with the exception text as msg; in
                // that case "result" may be missing from data.
                resCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
                resMsg = e.toString();
                LogUtil.e("ENQSDK", String.format("Exception:%s", e.toString()));
            } finally {
                // The inner try keeps JSON or reporting failures from escaping the worker thread.
                try {
                    detailData.put("code", resCode);
                    detailData.put("msg", resMsg);
                    detailData.put("param", LocalTaskParam.generateJsonStr(rawData));
                    detailData.put("data", callbackData);
                    detailData.put("cmd", rawData.cmd);
                    // The callback receives {"localTaskApi":{"code","msg","param","data","cmd"}},
                    // with data holding "result".
                    jsonData.put("localTaskApi", detailData);

                    // The callback is optional; reporting happens even when it is null.
                    if (customPipeCallback != null) {
                        customPipeCallback.notifySystemInfo(jsonData.toString());
                    }

                    long executeTime = System.currentTimeMillis() - startTime;

                    HashMap<String, String> msg = new HashMap<>();
                    msg.put("type", rawData.type);
                    msg.put("cmd", rawData.cmd);
                    msg.put("name", rawData.name);
                    msg.put("param", LocalTaskParam.generateJsonStr(rawData));
                    msg.put("taskUuid", uuid);
                    msg.put("invokeCode", "");
                    // executeCode carries resCode as text, and invokeCode is always empty for this
                    // task.
                    msg.put("executeCode", String.valueOf(resCode));
                    msg.put("executeTime", String.valueOf(executeTime));
                    msg.put("executeResult", callbackData.toString());
                    ReportBase.getInstance().report2Tdm("localTaskApi", msg);
                } catch (Exception e) {
                    LogUtil.e("ENQSDK", String.format("Exception:%s", e.toString()));
                    e.printStackTrace();
                }
            }

        }
    }
}
