/*
 * Sends the vendor's information map to DataReporter as the VENDOR_INFO report.
 */
package com.belmeno.mgpa.data;

import java.util.HashMap;

public class Reporter {

    public static void reportVendorInfo(HashMap<String, String> info) {
        DataReporter.getInstance().reportWithParams(ReportItem.VENDOR_INFO, info);
    }
}
