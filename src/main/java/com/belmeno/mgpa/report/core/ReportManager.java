/*
 * A singleton that passes events to TDataMaster.reportEvent; reportValue wraps one value as
 * {"value": value} under id 2007 and the given name.
 */
package com.belmeno.mgpa.report.core;

import com.tencent.tdm.TDataMaster;

import java.util.HashMap;

/**
 * Sends the module's events through TDM.
 */
public class ReportManager {
    private static final ReportManager instance = new ReportManager();

    public static ReportManager getInstance() {
        return instance;
    }

    public void report(int id, String name, HashMap<String, String> params) {
        TDataMaster.getInstance().reportEvent(id, name, params);
    }

    public void reportValue(String eventId, String value) {
        HashMap<String, String> params = new HashMap<>();
        params.put("value", value);
        // Every reportValue shares id 2007, so only the name tells them apart.
        report(2007, eventId, params);
    }
}
