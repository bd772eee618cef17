/*
 * Event names for DataReporter.reportWithParams; PerformanceLog, Reporter and
 * BgDownloadModuleAdapter each pick one to name the parameter map they send.
 */
package com.belmeno.mgpa.data;

/**
 * Names of the module's parameterised reports.
 */
public enum ReportItem {
    PERFORMANCE("TGPA_Performance"),
    SCENE_CHANGE("TGPA_SceneChange"),
    VENDOR_INFO("TGPA_VendorInfo"),
    BG_PREDOWNLOAD("TGPA_BgPreDownload");

    private final String name;

    ReportItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
