package com.tencent.gcloud.gpm.qcc;

import com.tencent.gcloud.gpm.utils.GPMLogger;

/**
 * Records a QCC failure event (1000: no handler, 1001: bad parameters) in the SDK's log.
 */
public class EventDispatcher {
    public static void dispatchEvent(int code, String msg) {
        GPMLogger.e("QCC event " + code + ": " + msg);
    }
}
