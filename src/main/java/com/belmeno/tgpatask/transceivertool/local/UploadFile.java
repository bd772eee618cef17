/*
 * Runs the "log" local task in two stages. On the caller's thread, exceuteLocalTask runs
 * checkParam and, only on success, queues an AsyncTask on the cached executor. The returned code
 * reflects only those checks. On the worker thread, the upload's outcome is sent to the optional
 * callback and reported to TDM as a "localTaskApi" message. checkParam and the worker share the
 * same param map, so a default written during the check is what the upload later reads.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.ThreadPoolManager;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The "log" command: uploads a file through ReportBase.upload2Tdm on a pooled thread. Params:
 * filePath and dstName, uploadMethod "tdm-binary" (the default) or "cos-put", and for cos-put the
 * host and sig. The file is gone once it is sent.
 */
public class UploadFile implements ILocalTask {

    @Override
    public int exceuteLocalTask(LocalTaskParam extraData, String uuid, VmpCallback customPipeCallback) {
        // A failed check queues nothing, so the callback never fires and the caller gets only the
        // error key.
        int paramCode = checkParam(extraData.param);
        if (paramCode == ErrorCode.SUCCESS.getKey()) {
            ThreadPoolManager.getInstance().executeTaskByCachedExecutor(new AsyncTask(extraData, uuid, customPipeCallback));
        }
        return paramCode;
    }

    @Override
    public int checkParam(HashMap<String, String> extraData) {
        // Checks run in order and the first failure wins; a bad path and an empty dstName both
        // give the same key, and only the log line tells them apart.
        if (TransceiverManager.getInstance().getAppContext() == null) {
            LogUtil.e("ENQSDK", "please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }
        // A null path or a directory fails here, since a regular file is required.
        if (!FileUtil.checkFileExsits(extraData.get("filePath"))) {
            LogUtil.e("ENQSDK", "invalid filePath");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        if (extraData.get("dstName") == null || extraData.get("dstName").length() < 1) {
            LogUtil.e("ENQSDK", "invalid dstName");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        // The default is written into the caller's map, the same object the worker reads. A key
        // that is present with a null value is left as it is.
        if (!extraData.containsKey("uploadMethod")) {
            extraData.put("uploadMethod", "tdm-binary");
        }
        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * Holds the caller's LocalTaskParam object itself, not a copy, so later edits to it are seen
     * when the task runs.
     */
    private static class AsyncTask implements Runnable {
        private final LocalTaskParam rawData;
        private final String uuid;
        private final VmpCallback customPipeCallback;

        AsyncTask(LocalTaskParam rawData, String uuid, VmpCallback callback) {
            this.rawData = rawData;
            this.uuid = uuid;
            this.customPipeCallback = callback;
        }

        @Override
        public void run() {
            // Timed from here, so executeTime covers the upload plus building the callback JSON.
            long startTime = System.currentTimeMillis();
            HashMap<String, String> param = rawData.param;
            // host and sig are passed as read; they are null when the caller left them out.
            int resCode = ReportBase.getInstance().upload2Tdm(param.get("filePath"), param.get("dstName"),
                    param.get("host"), param.get("sig"), param.get("uploadMethod"));
            try {
                JSONObject callbackData = new JSONObject();
                callbackData.put("dstName", param.get("dstName"));
                JSONObject detailData = new JSONObject();
                detailData.put("code", resCode);
                // Every non-success code shares one message, and the code field carries the
                // detail.
                detailData.put("msg", resCode == ErrorCode.SUCCESS.getKey() ? "" : "upload failed");
                detailData.put("param", LocalTaskParam.generateJsonStr(rawData));
                detailData.put("data", callbackData);
                detailData.put("cmd", rawData.cmd);
                JSONObject jsonData = new JSONObject();
                jsonData.put("localTaskApi", detailData);
                // The callback is optional; the report below is sent either way.
                if (customPipeCallback != null) {
                    customPipeCallback.notifySystemInfo(jsonData.toString());
                }
                HashMap<String, String> msg = new HashMap<>();
                msg.put("type", rawData.type);
                msg.put("cmd", rawData.cmd);
                msg.put("name", rawData.name);
                msg.put("param", LocalTaskParam.generateJsonStr(rawData));
                msg.put("taskUuid", uuid);
                // invokeCode stays empty; executeCode carries the upload result as text.
                msg.put("invokeCode", "");
                msg.put("executeCode", String.valueOf(resCode));
                msg.put("executeTime", String.valueOf(System.currentTimeMillis() - startTime));
                msg.put("executeResult", callbackData.toString());
                ReportBase.getInstance().report2Tdm("localTaskApi", msg);
            } catch (Exception e) {
                LogUtil.e("ENQSDK", String.format("Exception:%s", e.toString()));
            }
        }
    }
}
