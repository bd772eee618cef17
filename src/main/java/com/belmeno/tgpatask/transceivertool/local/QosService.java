/*
 * Keeps a per-device record of QoS acceleration requested from a remote service, keyed by IP
 * address, and starts, queries and cancels it over HTTPS. startQosApp and stopQosApp check a task,
 * return a code at once and do the network work on a new thread. Starting may tear down an
 * existing acceleration for the same IP, pings the target, posts to enq/startQos, stores the
 * returned instance ids through addQosInfo and may launch a PingMonitor; stopping calls
 * cancelQosAll. Every change to the in-memory IP map is mirrored to a JSON file by rsyncQosRecord,
 * and clearHistoryQos reads that file back to cancel records still unexpired. The two maps are
 * guarded by the singleton's own lock, while the token, nonce, timestamp and event id/tag fields
 * are read and written without it, and outcomes go out through ReportBase and, when set, the
 * manager's signalPipeCallback.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.cpp.NativeManager;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.json.QosStrategyReq;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.BaseStationManager;
import com.belmeno.tgpatask.transceivertool.util.DateUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.NetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton whose ipQoSInfoMap maps each accelerated IP to a JSON object holding correlationId,
 * qosType and endTimeStamp in epoch seconds; the synchronized methods and the synchronized blocks
 * inside startQosApp all lock this one instance, so changes to both maps happen one thread at a
 * time.
 */
public class QosService {
    //下发token
    private String securityToken = "";
    //nonce
    private String nonce;
    //mdatetime
    private String mdatetime;
    //映射关系：ip-info（json）
    private HashMap<String, JSONObject> ipQoSInfoMap = new HashMap<>();

    /**
     * Holds the PingMonitor started for each IP by startQosApp; a new start for the same IP stops
     * the old monitor before replacing it, and cancelQosAll stops and drops all of them.
     */
    private HashMap<String, PingMonitor> ipPingMonitorInfoMap = new HashMap<>();

    /**
     * Uuid and tag from the last enq/startQos reply that parsed; both are reset to empty by
     * cancelQosAll and after clearHistoryQos rewrites the record file.
     */
    private String qosEventId="";
    private String qosEventTag="";

    public String getQosEventId() {
       return qosEventId;
    }

    public String getQosEventTag() {
        return qosEventTag;
    }

    public void setQosEventId(String id){
        qosEventId = id;
    }
    public void setQosEventTag(String tag){
        qosEventTag = tag;
    }

    private static class QosServiceInstance {
        /**
         * The holder class is initialised by the JVM on the first getInstance call, which creates
         * one instance without explicit locking.
         */
        private static final QosService INSTANCE = new QosService();
    }

    public String getSecurityToken() {
        // Empty until refreshSecurityToken reads a result field; a later failed refresh keeps the
        // last token.
        return securityToken;
    }

    //单例
    public static QosService getInstance() {
        return QosServiceInstance.INSTANCE;
    }

    public void clearHistoryQos(){
        // Reads the record file written by rsyncQosRecord and, for each record whose endTimeStamp
        // is still ahead of now and that has non-empty correlationId and qosType, asks the server
        // to stop it; expired records are skipped, and the in-memory map is neither consulted nor
        // changed.
        String localFile = String.format("%s/%s", FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext()), ConfigConsts.QOSLOCALFILE);
        if(FileUtil.checkFileExsits(localFile)){
            LogUtil.i("ENQSDK", "try to init qos record by file");
            try {
                String localRes = FileUtil.getStringFromFile(localFile);
                JSONObject jsonObject = new JSONObject(localRes);
                JSONObject qosObj = jsonObject.getJSONObject("qos");
                JSONArray qosRecords = qosObj.getJSONArray("record");
                // Compared in seconds: a record ending at 5000 with now at 4990 is cancelled,
                // while one ending at 4990 with now at 5000 is left alone.
                long currentTime = System.currentTimeMillis()/1000;
                for(int i=0;i<qosRecords.length();i++){
                    // Read outside the inner try, so a record without endTimeStamp throws to the
                    // outer catch and the remaining records are not visited.
                    long endTimeStamp = qosRecords.getJSONObject(i).getLong("endTimeStamp");
                    try {
                        String correlationId = qosRecords.getJSONObject(i).getString("correlationId");
                        String qosType = qosRecords.getJSONObject(i).getString("qosType");
                        if (endTimeStamp > currentTime && !correlationId.equals("") && !qosType.equals("")) {
                            // The cancel call runs as an argument of the log line, so the logged
                            // text carries the server code or -2.
                            LogUtil.i("ENQSDK", String.format("[qos delete]%s %s %s", "ip:" + qosRecords.getJSONObject(i).getString("ip"), correlationId, cancelQosByCorrelationId(correlationId, qosType)));
                        }
                    }catch (Exception e){
                        LogUtil.e("ENQSDK", "ip:" + qosRecords.getJSONObject(i).getString("ip") + ",error:" + e.toString());
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e("ENQSDK", e.toString());
            } finally {
                // Runs after both success and parse failure, so the file is reset to an empty
                // object either way; if saving throws, the event id and tag keep their values.
                try {
                    FileUtil.saveFile(localFile, "{}");
                    qosEventId = "";
                    qosEventTag = "";
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.e("ENQSDK", e.toString());
                }
            }
        }
    }

    //当前ip是否有加速
    public synchronized boolean isQosByIp(String ip) {
        // endTimeStamp is stored in seconds and scaled to milliseconds before comparing, so an
        // entry ending at 2000 s counts until the clock passes 2,000,000 ms. An expired entry
        // stays in the map and simply reports false; a malformed entry is logged and also gives
        // false.
        if (ipQoSInfoMap.containsKey(ip)) {
            try {
                JSONObject ipQoSInfo = ipQoSInfoMap.get(ip);
                long end = ipQoSInfo.getLong("endTimeStamp") * 1000;
                long current = System.currentTimeMillis();
                if (current < end) {
                    return true;
                }
            } catch (Exception e) {
                LogUtil.e("ENQSDK", e.toString());
            }
        }
        return false;
    }

    //总结构是否有ip加速
    public synchronized boolean isQosByDevice() {
        // Returns true on the first unexpired entry; a JSON error on any entry visited ends the
        // scan with false, even if a later entry would still be active, and HashMap order decides
        // which entries are visited first.
        for (String item : ipQoSInfoMap.keySet()) {
            try {
                JSONObject ipQoSInfo = ipQoSInfoMap.get(item);
                long end = ipQoSInfo.getLong("endTimeStamp") * 1000;
                long current = System.currentTimeMillis();
                if (current < end) {
                    return true;
                }
            } catch (Exception e) {
                LogUtil.e("ENQSDK", e.toString());
                return false;
            }
        }
        return false;
    }

    //刷新电信securityToken
    public boolean refreshSecurityToken() {
        // Fetches the token with a GET to the configured security-token URL using connect and read
        // timeouts of 3000, timing the call for a qosApiMonitor report that is sent whether or not
        // a body came back.
        boolean success = false;
        //上报数据
        HashMap<String, String> msg = new HashMap<String, String>();
        // function and method label this call in the qosApiMonitor report; costTime is the elapsed
        // wall-clock milliseconds around the GET.
        msg.put("function", "qos189gettoken");
        msg.put("method", "GET");
        long beforeTime = System.currentTimeMillis();
        String url = TransceiverManager.getInstance().getControlConfig().getQosConfig().getSecurityTokenUrl();
        HttpUtil getClient = new HttpUtil();
        getClient.setConnectTimeout(3000);
        getClient.setReadTimeout(3000);
        String result = getClient.get(url);
        long afterTime = System.currentTimeMillis();
        msg.put("costTime", String.valueOf(afterTime - beforeTime));
        // A null body is reported with empty respCode and respMsg and leaves token, nonce and
        // mdatetime unchanged.
        if (result == null) {
            LogUtil.e("ENQSDK", "response is null");
            msg.put("respMsg", "");
            msg.put("respCode", "");
            //调用Report接口
            ReportBase.getInstance().report2Tdm("qosApiMonitor", msg);
        } else {
            LogUtil.i("ENQSDK", "response received");

            //上报数据
            msg.put("respCode", "200");
            msg.put("respMsg", result);
            //调用Report接口
            ReportBase.getInstance().report2Tdm("qosApiMonitor", msg);
            try {
                //解析出result，如果有返回结果则保存在securityToken
                JSONObject ret = new JSONObject(result);
                // Only a body with a result key counts as success; a body that is not JSON or
                // lacks the key still returns false after having been reported.
                if (ret.has("result")) {
                    securityToken = ret.getString("result");
                    // Each successful refresh also makes a fresh nonce, a random UUID with its
                    // four dashes removed and upper-cased to 32 characters, and stamps mdatetime
                    // with the current time in the given pattern.
                    nonce = UUID.randomUUID().toString().replace("-", "").toUpperCase();
                    //当前时间
                    mdatetime = DateUtil.getCurrentTime("yyyy-MM-dd'T'HH:mm:ss'Z'");
                    success = true;
                }
            } catch (Exception e) {
                LogUtil.e("ENQSDK", e.toString());
            }
        }
        return success;
    }

    //根据correlationId查询加速是否存在
    private boolean queryQosByCorrelationId(String correlationId,String qosType) {
        // Posts {"instanceId": [correlationId], "qosType": qosType} to enq/queryQos on the base
        // host and returns true only when the reply has code 0 and its data object maps this
        // correlationId to the string success; a null reply, any other code or status, or any
        // parse error gives false.
        ArrayList<String> correlationIdList = new ArrayList<>();
        correlationIdList.add(correlationId);
        String urlPath = String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getHost(), "enq/queryQos");
        HttpUtil postClient = new HttpUtil();
        postClient.setConnectTimeout(10 * 1000);
        postClient.setReadTimeout(10 * 1000);
        JSONObject jsonData = new JSONObject();
        try {
            JSONArray arr = new JSONArray();
            for (String item : correlationIdList) {
                arr.put(item);
            }
            jsonData.put("instanceId", arr);
            jsonData.put("qosType", qosType);
            String result = postClient.post(urlPath, jsonData.toString());
            if(result==null){
                return false;
            }else{
                JSONObject obj = new JSONObject(result);
                int code = obj.getInt("code");
                if(code==0){
                    JSONObject data = obj.getJSONObject("data");
                    String status = data.getString(correlationId);
                    if(status.equals("success")){
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            String msg = String.format("correlationId=[%s]拆除异常, message=[%s]", correlationIdList.toString(), e.toString());
            LogUtil.e("ENQSDK", msg);
        }
        return false;
    }

    //停止所有的加速
    public synchronized void cancelQosAll() {
        // Event id and tag are cleared first, even when there is nothing to cancel.
        qosEventTag="";
        qosEventId="";
        // The instance lock is held across one stop request per entry, each with its own connect
        // and read timeouts, so other synchronized callers wait until all of them finish.
        if(ipQoSInfoMap.size()>0 || ipPingMonitorInfoMap.size()>0) {
            JSONObject cancelQoSResultObj = new JSONObject();
            for (Map.Entry<String, JSONObject> entry : ipQoSInfoMap.entrySet()) {
                JSONObject qosInfo = entry.getValue();
                try {
                    // The result per IP is the server code as text or -2 from
                    // cancelQosByCorrelationId; an entry missing correlationId or qosType gets -3
                    // instead and no request is sent for it.
                    String resultCode = cancelQosByCorrelationId(qosInfo.getString("correlationId"), qosInfo.getString("qosType"));
                    cancelQoSResultObj.put(entry.getKey(), resultCode);
                } catch (JSONException e) {
                    e.printStackTrace();
                    try {
                        cancelQoSResultObj.put(entry.getKey(), "-3");
                    } catch (JSONException ee) {
                        ee.printStackTrace();
                        LogUtil.e("ENQSDK", e.toString());
                    }
                }
            }

            // Monitors are stopped only after all cancel requests have returned; null values are
            // skipped.
            for(String key : ipPingMonitorInfoMap.keySet()){
                if(ipPingMonitorInfoMap.get(key)!=null){
                    ipPingMonitorInfoMap.get(key).stopMonitor();
                }
            }

            LogUtil.i("ENQSDK", "cancelQoSResult:" + cancelQoSResultObj.toString());
            // Both maps are emptied whatever the per-IP results, so a failed stop request is not
            // retried from memory.
            ipQoSInfoMap.clear();
            ipPingMonitorInfoMap.clear();
            rsyncQosRecord();
        }else{
            // With both maps empty this still rewrites the record file, leaving it with an empty
            // record array.
            rsyncQosRecord();
        }
    }

    /**
     * Wraps one correlationId in a single-element list for the batch form.
     */
    private String cancelQosByCorrelationId(String correlationId,String qosType){
        ArrayList<String> correlationIds = new ArrayList<>();
        correlationIds.add(correlationId);
        return cancelQosByCorrelationId(correlationIds,qosType);
    }

    //拆除一批correlationId对应的加速，返回操作结果
    private String cancelQosByCorrelationId(ArrayList<String> correlationIdList, String qosType) {
        // -2 is the result for a null reply or any exception, including a reply without code;
        // otherwise the reply's top-level code is returned as text, so a reply {"code":0} gives 0.
        // The request body has the same shape as the query request but goes to enq/stopQos.
        String resString = "-2";
        String urlPath = String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getHost(), "enq/stopQos");
        HttpUtil postClient = new HttpUtil();
        postClient.setConnectTimeout(10 * 1000);
        postClient.setReadTimeout(10 * 1000);
        JSONObject jsonData = new JSONObject();
        try {
            JSONArray arr = new JSONArray();
            for (String item : correlationIdList) {
                arr.put(item);
            }
            jsonData.put("instanceId", arr);
            jsonData.put("qosType", qosType);
            String result = postClient.post(urlPath, jsonData.toString());
            if (result == null) {
                resString = "-2";
            } else {
                //解析一层
                JSONObject obj = new JSONObject(result);
                int code = obj.getInt("code");
                resString = String.valueOf(code);
            }
        } catch (Exception e) {
            resString = "-2";
            String msg = String.format("correlationId=[%s]拆除异常, message=[%s]", correlationIdList.toString(), e.toString());
            LogUtil.e("ENQSDK", msg);
        }
        return resString;
    }

    public String getNonce() {
        // Null until the first successful refreshSecurityToken, then replaced on each later
        // success.
        return nonce;
    }

    public String getMdatetime() {
        // Set alongside the nonce, so it tells when the current token was fetched, in the pattern
        // used by refreshSecurityToken.
        return mdatetime;
    }

    private synchronized void rsyncQosRecord() {
        // Rewrites the whole record file from ipQoSInfoMap in the shape clearHistoryQos reads,
        // {"qos":{"record":[{ip, correlationId, qosType, endTimeStamp}]}}; entries are copied in
        // HashMap order, and a JSON error on any entry skips the save for the whole map.
        String localFile = String.format("%s/%s", FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext()), ConfigConsts.QOSLOCALFILE);
        FileUtil.createFile(localFile);
        if (!FileUtil.checkFileExsits(localFile)) {
            FileUtil.createFile(localFile);
        }
        try {
            LogUtil.i("ENQSDK", "try to init qos record by file");
            JSONObject res2Write = new JSONObject();
            JSONObject qosCfg = new JSONObject();
            JSONArray qosRecordArray = new JSONArray();
            for (String key : ipQoSInfoMap.keySet()) {
                JSONObject qosRecord = new JSONObject();
                qosRecord.put("ip", key);
                qosRecord.put("correlationId", ipQoSInfoMap.get(key).getString("correlationId"));
                qosRecord.put("qosType", ipQoSInfoMap.get(key).getString("qosType"));
                qosRecord.put("endTimeStamp", ipQoSInfoMap.get(key).getString("endTimeStamp"));
                qosRecordArray.put(qosRecord);
            }
            qosCfg.put("record",qosRecordArray);
            res2Write.put("qos",qosCfg);
            FileUtil.saveFile(localFile, res2Write.toString());
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e("ENQSDK", e.toString());
        }
    }

    //添加ip的加速信息
    public synchronized ArrayList<String> addQosInfo(HashMap<String, String> ipInstanceIdMap, int duration) {
        ArrayList<String> accRes;
        // Rejects a null or empty map and a duration outside 1 to 3600 by returning null without
        // touching state; valid input returns the IPs stored, which is empty only if every entry
        // failed to build.
        if (ipInstanceIdMap != null && ipInstanceIdMap.size() >= 1 && duration >= 1 && duration <= 3600) {
            accRes = new ArrayList<>();
            for (String key : ipInstanceIdMap.keySet()) {
                //设置过期时间，比控制面提前半分钟过期
                long endTimeStamp = (System.currentTimeMillis() / 1000) + duration - 30;
                JSONObject qosInfo = new JSONObject();
                try {
                    qosInfo.put("correlationId", ipInstanceIdMap.get(key));
                    // qosType comes from the current control config, not from the caller.
                    qosInfo.put("qosType", TransceiverManager.getInstance().getControlConfig().getQosConfig().getQosType());
                    qosInfo.put("endTimeStamp", endTimeStamp);
                    // An earlier entry for the same IP is overwritten here without a stop request
                    // for its old correlationId.
                    ipQoSInfoMap.put(key, qosInfo);
                    accRes.add(key);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Persisted once after the loop, so the file reflects every IP added in this call.
            rsyncQosRecord();
        } else {
            LogUtil.e("ENQSDK", "check param failed");
            accRes = null;
        }
        return accRes;
    }

    public int stopQosApp(LocalTaskParam task) {
        int errorCode = ErrorCode.SUCCESS.getKey();
        // The ip parameter is only checked here, for presence and at least 4 characters; the stop
        // that follows covers every accelerated IP, not just this one.
        if (task.param.get("ip") == null || task.param.get("ip").length()<4) {
            //参数错误
            LogUtil.e("ENQSDK", "invalid host");
            errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        } else {
            // With QoS switched off by control config the call returns ERROR_CONFIG_FUNC_CLOSE and
            // nothing is cancelled.
            if (!TransceiverManager.getInstance().getControlConfig().getQosAvailable()) {
                LogUtil.i("ENQSDK", "qosService功能无法开启，qos云控未开启");
                errorCode = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
            } else {
                // Cancelling runs on a new thread, so SUCCESS is returned before any stop request
                // is sent and says nothing about its outcome.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                            QosService.getInstance().cancelQosAll();
                            if (TransceiverManager.getInstance().signalPipeCallback != null) {
                                JSONObject jsonData = new JSONObject();
                                JSONObject detailData = new JSONObject();
                                try {
                                    // qosState is read right after cancelQosAll emptied the map,
                                    // and start time, duration, tag and uuid are sent as zero or
                                    // empty to describe the stopped state.
                                    detailData.put("qosState", QosService.getInstance().isQosByDevice());
                                    detailData.put("qosStartUnixTimestamp", 0);
                                    detailData.put("qosDuration", 0);
                                    detailData.put("qosTag", "");
                                    detailData.put("qosUuid", "");
                                    jsonData.put("qosInfo", detailData);
                                    TransceiverManager.getInstance().signalPipeCallback.notifySystemInfo(jsonData.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    LogUtil.i("ENQSDK",e.toString());
                                }
                            }
                    }
                }).start();
                errorCode = ErrorCode.SUCCESS.getKey();
            }
        }
        return errorCode;
    }

    public int startQosApp(LocalTaskParam task) {
        // Checks run in order: ip present and at least 4 characters, QoS enabled in control
        // config, QoS config present, qosType non-empty; each failure returns its own error code
        // without starting a thread.
        int errorCode = ErrorCode.SUCCESS.getKey();
        if (task.param.get("ip") == null || task.param.get("ip").length()<4) {
            //参数错误
            LogUtil.e("ENQSDK", "invalid host");
            errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        } else {

            //从任务中获取ip
            String ip = task.param.get("ip");

            if (!TransceiverManager.getInstance().getControlConfig().getQosAvailable()) {
                LogUtil.i("ENQSDK", "qosService功能无法开启，qos云控未开启");
                errorCode = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
            } else {
                if(TransceiverManager.getInstance().getControlConfig().getQosConfig()==null){
                    LogUtil.i("ENQSDK", "qosService功能无法开启，qos配置获取失败");
                    errorCode = ErrorCode.ERROR_CONFIG_PARAM_INVALID.getKey();
                }else if(TransceiverManager.getInstance().getControlConfig().getQosConfig().getQosType().equals("")){
                    LogUtil.i("ENQSDK", "qosService功能无法开启，qosType为空");
                    errorCode = ErrorCode.ERROR_CONFIG_PARAM_INVALID.getKey();
                }else{
                    // Everything below runs on a new thread; SUCCESS only means the thread was
                    // started, and results reach callers only through reports and
                    // signalPipeCallback.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            //判断是否当前设备有使用4G或5G网络
                            TransceiverManager.getInstance().refreshNetworkInfo();
                            // Network info is refreshed just before this check; only 4G or 5G
                            // continues, anything else just logs and ends.
                            if (TransceiverManager.getInstance().netaccesstype.equals("4G")||TransceiverManager.getInstance().netaccesstype.equals("5G")) {
                                String qosType = TransceiverManager.getInstance().getControlConfig().getQosConfig().getQosType();
                                // qCloud refreshes the token but goes on whatever the result;
                                // cmcc4G needs no token; ctcc4G ends the task if the refresh
                                // fails; any other type ends it. These early exits send no qosInfo
                                // report.
                                switch (qosType){
                                    //腾讯云连接enq前，需要获取securityToken
                                    case "qCloud":
                                        QosService.getInstance().refreshSecurityToken();
                                        break;
                                    case "cmcc4G":
                                        LogUtil.i("ENQSDK", "qosService功能开启，qosType:[" + qosType + "]");
                                        break;
                                    case "ctcc4G":
                                        //电信需要成功获取securityToken才能继续
                                        boolean isRefresh = QosService.getInstance().refreshSecurityToken();
                                        if(!isRefresh){
                                            LogUtil.i("ENQSDK", "qosService功能无法开启，当前没有使用电信4G网络");
                                            return;
                                        }else{
                                            LogUtil.i("ENQSDK", "qosService功能开启，qosType:[" + qosType + "], 当前正在使用电信4G网络");
                                        }
                                        break;
                                    default:
                                        LogUtil.i("ENQSDK", "qosService功能无法开启，qosType:[" + qosType + "] is incorrect");
                                        return;
                                }

                                // Under the lock, an existing entry for this IP is first queried
                                // on the server and stopped only if the query reports success,
                                // then removed from the map and the file regardless, so the new
                                // request starts with no local entry for the IP.
                                synchronized (QosService.this) {
                                if (QosService.this.ipQoSInfoMap.containsKey(ip)) {
                                    //根据correlationId强制取消加速
                                    try {
                                        boolean isQuerySuccess = QosService.this.queryQosByCorrelationId(QosService.this.ipQoSInfoMap.get(ip).getString("correlationId"),QosService.this.ipQoSInfoMap.get(ip).getString("qosType"));
                                        if (isQuerySuccess) {
                                            //拆除
                                            QosService.this.cancelQosByCorrelationId(QosService.this.ipQoSInfoMap.get(ip).getString("correlationId"),QosService.this.ipQoSInfoMap.get(ip).getString("qosType"));
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        LogUtil.e("ENQSDK", String.format("clear ip history error:%s", e.toString()));
                                    }

                                    QosService.this.ipQoSInfoMap.remove(ip);
                                    QosService.this.rsyncQosRecord();
                                }
                                }
                                ArrayList<String> netData = new ArrayList<>();
                                //上报数据
                                HashMap<String, String> msg = new HashMap<String, String>();
                                // Probing runs only when detection is on and both frequency and
                                // duration are positive; the ping count is duration divided by
                                // frequency, e.g. 10000 / 1000 gives 10, while a duration shorter
                                // than the frequency gives 0 and no ping.
                                if (TransceiverManager.getInstance().getControlConfig().getQosConfig().isDetect() && TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectFreq() > 0 && TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectDuration() > 0) {

                                    try {
                                        int detectCount = TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectDuration() / TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectFreq();
                                        if(detectCount>0) {
                                            // The native ping sends a fixed payload to the target
                                            // IP; its result string is the only item of netData
                                            // and goes into both the request and the report.
                                            String res = NativeManager.getInstance().ping(ip, "123456789012345678".getBytes(),
                                                    detectCount, TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectFreq(), TransceiverManager.getInstance().getControlConfig().getQosConfig().getDetectTimeout());
                                            netData.add(res);
                                        }
                                    }catch (Exception e){
                                        e.printStackTrace();
                                        LogUtil.e("ENQSDK", String.format("prepare netData error:%s", e.toString()));
                                    }
                                }

                                // enq请求
                                ArrayList<String> ips = new ArrayList<>();
                                ips.add(ip);

                                // Report fields get empty defaults first, so every qosInfo report
                                // carries netaccesstype, dbm and cid keys even when no value is
                                // known.
                                msg.put("netaccesstype","");
                                if(TransceiverManager.getInstance().netaccesstype!=null){
                                    msg.put("netaccesstype",TransceiverManager.getInstance().netaccesstype);
                                }
                                msg.put("ip",ips.toString());
                                msg.put("netData",netData.toString());
                                msg.put("dbm","");
                                msg.put("cid","");
                                if(BaseStationManager.getInstance().getBaseStation().get("dbm")!=null){
                                    msg.put("dbm",BaseStationManager.getInstance().getBaseStation().get("dbm"));
                                }

                                if(BaseStationManager.getInstance().getBaseStation().get("cid")!=null){
                                    msg.put("cid",BaseStationManager.getInstance().getBaseStation().get("cid"));
                                }

                                // The request carries the single target IP and the probe results;
                                // the third argument is left null.
                                QosStrategyReq qosEnqReq = new QosStrategyReq(ips, netData,null);
                                HttpUtil qosEnqClient = new HttpUtil();
                                qosEnqClient.setConnectTimeout(10 * 1000);
                                qosEnqClient.setReadTimeout(10 * 1000);
                                String urlPath = String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getHost(), "enq/startQos");

                                String qosEnqResp = qosEnqClient.post(urlPath, qosEnqReq.generatePostParam());
                                // A null reply is reported as ERROR_HTTP_RESP_NULL and ends the
                                // task with no new entry stored.
                                if (qosEnqResp == null) {
                                    msg.put("eventcode", ErrorCode.ERROR_HTTP_RESP_NULL.getKeyStr());
                                    ReportBase.getInstance().report2Tdm("qosInfo", msg);
                                    LogUtil.e("ENQSDK", "enq qos server response is null");
                                } else {
                                    LogUtil.i("ENQSDK", "enq qos server response is " + qosEnqResp);
                                    int qosDuration = 0;
                                    String uuid = "";
                                    int monitorFreq = 0;
                                    int monitorDuration = 0;
                                    boolean isOpenPingMonitor = false;
                                    String qosTag = "";
                                    ArrayList<String> referList = new ArrayList<>();
                                    HashMap<String, String> qosIpInstanceIdMap = new HashMap<>();
                                    try {
                                        JSONObject respObj = new JSONObject(qosEnqResp);
                                        // If code is missing or non-zero, or data is absent, the
                                        // task is reported with ERROR_HTTP_RESP_INVALID and ends
                                        // without touching event id, tag or local records.
                                        if (respObj.has("code") && respObj.getInt("code") == 0 && respObj.has("data")) {
                                            // Every field read here is required: a missing uuid,
                                            // tag, duration, frequency, monitor flag, referIp or
                                            // qosIpInstanceIdMap throws to the catch below, which
                                            // reports ERROR_HTTP_RESP_INVALID.
                                            uuid = respObj.getJSONObject("data").getString("uuid");
                                            qosTag = respObj.getJSONObject("data").getString("tag");
                                            monitorDuration = respObj.getJSONObject("data").getInt("monitorDuration");
                                            qosDuration = respObj.getJSONObject("data").getInt("qosDuration");
                                            monitorFreq = respObj.getJSONObject("data").getInt("monitorFreq");
                                            isOpenPingMonitor = respObj.getJSONObject("data").getBoolean("isOpenPingMonitor");
                                            // Out-of-range values are replaced, not clamped to the
                                            // nearest bound: a qosDuration of 0 or 7200 both
                                            // become 3600, and the same holds for monitorDuration
                                            // outside 1 to 3600.
                                            if (qosDuration > 3600 || qosDuration < 1) {
                                                qosDuration = 3600;
                                            }

                                            if (monitorDuration > 3600 || monitorDuration < 1) {
                                                monitorDuration = 3600;
                                            }

                                            // monitorFreq outside 5 to 2000 falls back to 1000, so
                                            // 3 and 2500 both become 1000 while 5 and 2000 are
                                            // kept.
                                            if (monitorFreq > 2000 || monitorFreq < 5) {
                                                monitorFreq = 1000;
                                            }

                                            // Only IPv4 entries of referIp are kept; they are
                                            // reported but neither accelerated nor monitored.
                                            JSONArray referIp = respObj.getJSONObject("data").getJSONArray("referIp");
                                            for(int i=0;i<referIp.length();i++){
                                                String ipItem = referIp.getString(i);
                                                if(NetUtil.isIPv4(ipItem)){
                                                    referList.add(ipItem);
                                                }
                                            }
                                            // Each key of qosIpInstanceIdMap is an IP and its
                                            // value the instance id later stored as correlationId;
                                            // a value that cannot be read as a string is logged
                                            // and skipped while the rest are kept.
                                            JSONObject qosIpInstance = respObj.getJSONObject("data").getJSONObject("qosIpInstanceIdMap");
                                            Iterator<String> iterator = qosIpInstance.keys();
                                            while (iterator.hasNext()) {
                                                String key = iterator.next();
                                                try {
                                                    String instanceId = qosIpInstance.getString(key);
                                                    qosIpInstanceIdMap.put(key, instanceId);
                                                } catch (JSONException e) {
                                                    LogUtil.e("ENQSDK", String.format("parse qosIpInstanceMap failed:%s", e.toString()));
                                                }
                                            }
                                        } else {
                                            msg.put("eventcode", ErrorCode.ERROR_HTTP_RESP_INVALID.getKeyStr());
                                            ReportBase.getInstance().report2Tdm("qosInfo", msg);
                                            return;
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        LogUtil.i("ENQSDK", String.format("parse qos server response failed:%s", e.toString()));
                                        msg.put("eventcode", ErrorCode.ERROR_HTTP_RESP_INVALID.getKeyStr());
                                        ReportBase.getInstance().report2Tdm("qosInfo", msg);
                                        return;
                                    }
                                    msg.put("qosUuid", uuid);
                                    // Event id and tag are set as soon as the reply parses, even
                                    // if no IP is then stored.
                                    QosService.getInstance().setQosEventId(uuid);
                                    QosService.getInstance().setQosEventTag(qosTag);

                                    // qosIp lists the IPs the server returned instance ids for,
                                    // which can differ from the single requested IP.
                                    msg.put("qosIp", qosIpInstanceIdMap.keySet().toString());
                                    msg.put("qosDuration", String.valueOf(qosDuration));
                                    msg.put("qosReferIp", referList.toString());
                                    msg.put("qosTag",qosTag);

                                    JSONObject jsonData = new JSONObject();
                                    // The notification starts with the device state from before
                                    // this reply's IPs are added and an empty qosDuration; it is
                                    // updated only when at least one IP is stored.
                                    JSONObject detailData = new JSONObject();
                                    try {
                                        detailData.put("qosState", QosService.getInstance().isQosByDevice());
                                        detailData.put("qosStartUnixTimestamp", 0);
                                        detailData.put("qosDuration", "");
                                        detailData.put("qosTag", qosTag);
                                        detailData.put("qosUuid", uuid);
                                        jsonData.put("qosInfo", detailData);

                                        // After the replacement above qosDuration is at least 1,
                                        // so the map size decides here; addQosInfo also re-checks
                                        // the 1 to 3600 range.
                                        if (qosIpInstanceIdMap.size() > 0 && qosDuration > 0) {
                                            ArrayList<String> addRes = QosService.getInstance().addQosInfo(qosIpInstanceIdMap, qosDuration);
                                            if(addRes!=null){
                                                msg.put("qosRes", addRes.toString());
                                            }
                                            if (addRes == null || addRes.size() < 1) {
                                                //全部ip加速失败
                                                LogUtil.i("ENQSDK", "none ip has been qos");
                                            } else {
                                                //至少一个ip加速成功
                                                detailData.put("qosState", QosService.getInstance().isQosByDevice());
                                                // Start time is sent in epoch seconds, the same unit
                                                // as the stored endTimeStamp.
                                                detailData.put("qosStartUnixTimestamp", System.currentTimeMillis() / 1000);
                                                detailData.put("qosDuration", qosDuration);
                                                jsonData.put("qosInfo", detailData);

                                                // This branch only logs the case where the single
                                                // stored IP is the requested one, compared ignoring
                                                // case.
                                                if (addRes.size() == 1 && addRes.get(0).compareToIgnoreCase(ip) == 0) {
                                                    LogUtil.i("ENQSDK", "qosed ip has been monitored");
                                                }
                                            }
                                        }
                                        // The monitor is started on yet another thread and targets
                                        // the requested IP, not the IPs in the reply; this thread
                                        // does not wait for it.
                                        if(isOpenPingMonitor) {
                                            int finalMonitorDuration = monitorDuration;
                                            int finalMonitorFreq = monitorFreq;
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        // Stopping the old monitor and storing the new one
                                                        // happen under one lock, so concurrent starts for
                                                        // the same IP are applied one after the other.
                                                        synchronized (QosService.this) {
                                                        //判断是否已经创建了monitor
                                                        if (ipPingMonitorInfoMap.containsKey(ip) && ipPingMonitorInfoMap.get(ip)!=null) {
                                                            //停掉原来的监测
                                                            ipPingMonitorInfoMap.get(ip).stopMonitor();
                                                            LogUtil.i("ENQSDK", "ip:" + ip + ",stop old pingMonitor");
                                                        }

                                                        PingMonitor pingMonitor = new PingMonitor();
                                                        // Monitor duration and frequency are the values from
                                                        // the reply after the range replacement above.
                                                        pingMonitor.startMonitor(ip, "", null, finalMonitorDuration, finalMonitorFreq);
                                                        ipPingMonitorInfoMap.put(ip,pingMonitor);
                                                        }
                                                        LogUtil.i("ENQSDK", "ip:" + ip + ",create new pingMonitor");
                                                    } catch (Exception e) {
                                                        LogUtil.e("ENQSDK", "ip:" + ip + ",start local pingMonitor error: " + e.toString());
                                                    }
                                                }
                                            }).start();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        LogUtil.i("ENQSDK", e.toString());
                                    }
                                    // The notification is sent even when building its JSON failed
                                    // part-way, in which case it carries whatever fields had been
                                    // set, or is an empty object.
                                    if (TransceiverManager.getInstance().signalPipeCallback != null) {
                                        TransceiverManager.getInstance().signalPipeCallback.notifySystemInfo(jsonData.toString());
                                    }
                                    // Reaching here is reported as SUCCESS even when no IP was
                                    // stored; qosRes shows what was stored, or is absent when
                                    // addQosInfo was not called or rejected its input.
                                    msg.put("eventcode", ErrorCode.SUCCESS.getKeyStr());
                                    ReportBase.getInstance().report2Tdm("qosInfo", msg);
                                }
                            }else{
                                LogUtil.i("ENQSDK", "qosService功能无法开启，当前没有使用4G或者5G网络");
                            }
                        }
                    }).start();

                    errorCode = ErrorCode.SUCCESS.getKey();
                }
            }
        }
        return errorCode;
    }
}
