/*
 * Holds the server's feature switches and its QoS and ping settings, filled from a control answer
 * by parseJson and read through the getters. Every field is volatile and parseJson assigns each
 * one a new value, so a reader on another thread sees either the old or the new value of a field,
 * though reads of several fields may mix two answers unless sdkAvailable is read first.
 */
package com.belmeno.tgpatask.transceivertool.json;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The cloud control: the server's feature switches, all off until an answer turns them on.
 * <pre>
 * {"sdkAvailable":true, "taskAvailable":true,
 *  "localTaskAvailable":true, "localTaskFuncList":["ping","udp","dns","qos","log","customepipe"],
 *  "localMonitorAvailable":true, "localMonitorFuncList":["icmp","ping"],
 *  "qosAvailable":true, "stationAvailable":false, "wifiAvailable":false,
 *  "qosConfig":{...}, "icmpConfig":{...}}
 * </pre>
 */
public class ControlConfig {
    private volatile boolean sdkAvailable;
    private volatile boolean taskAvailable;
    private volatile boolean localTaskAvailable;
    private volatile boolean localMonitorAvailable;
    private volatile boolean qosAvailable;
    private volatile boolean stationAvailable;
    private volatile boolean wifiAvailable;
    /**
     * Start empty, not null, so a lookup before any answer finds no function.
     */
    private volatile List<String> localTaskFuncList = new ArrayList<>();
    private volatile List<String> localMonitorFuncList = new ArrayList<>();
    /**
     * Null until an answer carries the object, and set back to null when a later answer leaves it
     * out.
     */
    private volatile QosConfig qosConfig;
    private volatile IcmpConfig icmpConfig;

    /**
     * Returns false, and changes nothing, when the answer has no "sdkAvailable".
     */
    public boolean parseJson(JSONObject obj) {
        if (!obj.has("sdkAvailable")) {
            return false;
        }
        // Every field is replaced: a switch missing from the answer becomes false and a missing
        // list becomes empty, so nothing of the previous answer is kept.
        localTaskFuncList = toList(obj.optJSONArray("localTaskFuncList"));
        localMonitorFuncList = toList(obj.optJSONArray("localMonitorFuncList"));
        JSONObject qos = obj.optJSONObject("qosConfig");
        qosConfig = qos == null ? null : new QosConfig(qos);
        JSONObject icmp = obj.optJSONObject("icmpConfig");
        icmpConfig = icmp == null ? null : new IcmpConfig(icmp);
        taskAvailable = obj.optBoolean("taskAvailable");
        localTaskAvailable = obj.optBoolean("localTaskAvailable");
        localMonitorAvailable = obj.optBoolean("localMonitorAvailable");
        qosAvailable = obj.optBoolean("qosAvailable");
        stationAvailable = obj.optBoolean("stationAvailable");
        wifiAvailable = obj.optBoolean("wifiAvailable");
        // Written last, so by the volatile rules a thread that reads the new sdkAvailable also
        // sees the other fields of this answer.
        sdkAvailable = obj.optBoolean("sdkAvailable");
        return true;
    }

    private static List<String> toList(JSONArray array) {
        List<String> list = new ArrayList<>();
        // A missing array gives an empty list, and a non-string entry is stored as its text, e.g.
        // 5 as "5".
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    public boolean getSDKAvailable() {
        return sdkAvailable;
    }

    public boolean getTaskAvailable() {
        return taskAvailable;
    }

    public boolean getLocalTaskAvailable() {
        return localTaskAvailable;
    }

    public boolean getLocalMonitorAvailable() {
        return localMonitorAvailable;
    }

    public boolean getQosAvailable() {
        return qosAvailable;
    }

    public boolean getStationAvailable() {
        return stationAvailable;
    }

    public boolean getWifiAvailable() {
        return wifiAvailable;
    }

    public List<String> getLocalTaskFuncList() {
        // Returns the stored list itself, so a change the caller makes shows in later reads until
        // the next answer.
        return localTaskFuncList;
    }

    public List<String> getLocalMonitorFuncList() {
        return localMonitorFuncList;
    }

    public QosConfig getQosConfig() {
        return qosConfig;
    }

    public IcmpConfig getIcmpConfig() {
        return icmpConfig;
    }
}
