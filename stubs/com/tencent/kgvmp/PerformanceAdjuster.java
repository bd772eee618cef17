// Stand-in for the TGPA SDK's main entry, which GPM's TGPAHelper finds by reflection: it answers
// the XID through the project's own device-id provider (com.belmeno.mgpa); no other data here.
package com.tencent.kgvmp;

import com.belmeno.mgpa.deviceid.DeviceIdProvider;

public class PerformanceAdjuster {
    public String getDataFromTGPA(String key, String value) {
        return "XID".equals(key) ? DeviceIdProvider.getXid() : null;
    }
}
