/*
 * Lazily created singleton that forwards report events to ReportManager, logging the parameters of
 * named events first.
 */
package com.belmeno.mgpa.data;

import com.belmeno.mgpa.report.core.ReportManager;
import com.belmeno.mgpa.util.Logger;

import java.util.HashMap;

public class DataReporter {

    private static volatile DataReporter instance = null;

    private DataReporter() {

    }

    /**
     * Double-checked locking: the volatile field lets the unlocked first check see a fully built
     * instance, and the second check inside the lock stops two threads from each creating one.
     */
    public static DataReporter getInstance() {

        if (instance == null) {
            synchronized (DataReporter.class) {
                if (instance == null) {
                    instance = new DataReporter();
                }
            }

        }
        return instance;
    }


    public void reportWithParams(ReportItem reportEvent, HashMap<String, String> params) {
        Logger.logParams(reportEvent.getName(), params);
        ReportManager.getInstance().report(2007,
                reportEvent.getName(), params);
    }


    public void reportSimple(String eventId, String value) {
        ReportManager.getInstance().reportValue(eventId, value);
    }
}
