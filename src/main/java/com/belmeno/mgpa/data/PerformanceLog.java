package com.belmeno.mgpa.data;

import java.util.HashMap;

/**
 * Sends the performance records and the scene changes, and gives each sample its time in the
 * scene.
 */
public class PerformanceLog {

    public static void report(HashMap<String, String> record) {
        DataReporter.getInstance().reportWithParams(ReportItem.PERFORMANCE, record);
    }

    /** Reports the scene left, the scene entered and the milliseconds spent in the old one. */
    public static void logSceneChange(String newScene, String oldScene) {
        HashMap<String, String> params = new HashMap<>();
        params.put("new_scene", newScene);
        params.put("old_scene", oldScene);
        params.put("duration", getRelativeTime());
        DataReporter.getInstance().reportWithParams(ReportItem.SCENE_CHANGE, params);
    }

    /** Milliseconds since the current scene started. */
    public static String getRelativeTime() {
        return String.valueOf(System.currentTimeMillis() - DataStore.getSceneStartTime());
    }
}
