package com.belmeno.tgpatask.transceivertool.json;

import org.json.JSONObject;

/**
 * The ping settings of the QoS effect monitor, from the cloud control's "icmpConfig".
 */
public class IcmpConfig {
    private final int soTimeout;
    private final int sendCount;
    private final int sendInterval;

    IcmpConfig(JSONObject obj) {
        soTimeout = obj.optInt("soTimeout", 500);
        sendCount = obj.optInt("sendCount", 1);
        sendInterval = obj.optInt("sendInterval", 50);
    }

    public int getSoTimeout() {
        return soTimeout;
    }

    public int getSendCount() {
        return sendCount;
    }

    public int getSendInterval() {
        return sendInterval;
    }
}
