package com.belmeno.tgpatask.transceivertool.json;

import org.json.JSONObject;

/**
 * The carrier QoS settings, from the cloud control's "qosConfig": the carrier kind ("qCloud",
 * "cmcc4G" or "ctcc4G"), where its security token is fetched, and the optional ping made before a
 * start (every detectFreq ms for detectDuration ms).
 */
public class QosConfig {
    private final String securityTokenUrl;
    private final String qosType;
    private final boolean detect;
    private final int detectFreq;
    private final int detectDuration;
    private final int detectTimeout;

    QosConfig(JSONObject obj) {
        securityTokenUrl = obj.optString("securityTokenUrl", "");
        qosType = obj.optString("qosType", "");
        detect = obj.optBoolean("detect", false);
        detectFreq = obj.optInt("detectFreq", 0);
        detectDuration = obj.optInt("detectDuration", 0);
        detectTimeout = obj.optInt("detectTimeout", 1000);
    }

    public String getSecurityTokenUrl() {
        return securityTokenUrl;
    }

    public String getQosType() {
        return qosType;
    }

    public boolean isDetect() {
        return detect;
    }

    public int getDetectFreq() {
        return detectFreq;
    }

    public int getDetectDuration() {
        return detectDuration;
    }

    public int getDetectTimeout() {
        return detectTimeout;
    }
}
