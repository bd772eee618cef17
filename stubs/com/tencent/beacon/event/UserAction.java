// Stand-in for the Beacon event-report SDK's UserAction: plain. Events are logged under the tag
// "Beacon", not sent; the device id (QIMEI) is a random id made once a process.
package com.tencent.beacon.event;

import android.util.Log;

import java.util.Map;
import java.util.UUID;

public class UserAction {
    private static final String QIMEI = UUID.randomUUID().toString().replace("-", "");

    public static String getQIMEI() {
        return QIMEI;
    }

    public static boolean onUserAction(String eventName, boolean isSucceed, long elapse, long size,
                                       Map<String, String> params, boolean isRealTime, boolean isImmediatelyUpload) {
        Log.i("Beacon", "onUserAction " + eventName + " " + isSucceed + " " + params);
        return true;
    }
}
