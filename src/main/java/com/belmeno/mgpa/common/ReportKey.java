package com.belmeno.mgpa.common;

/**
 * Keys of the values that each performance record sample adds beside the game's events.
 */
public enum ReportKey {
    TIME_RELATIVE("time_relative"),
    FPS_AVG("fps_avg"),
    MATCH_MARK("match_mark"),
    SDK_SCENEID_SUPPORT("sceneid_support"),
    MATCH_STATE("match_state"),
    TEMP_LEVEL("temp_level"),
    DYNAMIC_SETTING("dynamic_setting");

    private final String key;

    ReportKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
