// Stand-in for the sign-in SDK core's event-report plug-in interface.
package com.tencent.gcloud.msdk.core.Report;

import java.util.HashMap;

public interface ReportInterface {
    void setPushToken(String seqID, String token);

    void init();

    void reportEvent(String seqID, String eventName, HashMap<String, String> params, boolean isRealtime,
                     String extraJson);
}
