package com.belmeno.tgpatask.transceivertool.constant;

public class ConfigConsts {
    /**
     * The QoS record file, relative to the app's external files dir, beside ENQSDK/enq.log.
     */
    public static final String QOSLOCALFILE = "ENQSDK/qos.json";
}
