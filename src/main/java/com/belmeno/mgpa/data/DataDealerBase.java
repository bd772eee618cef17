/*
 * Shared helpers for the data dealers: averaging an FPS array and tracking scene start times. The
 * two handlers throw a NullPointerException, so subclasses must override them.
 */
package com.belmeno.mgpa.data;

public class DataDealerBase {

    protected float averageFps(float[] value) {
        float sum = 0;
        for (float v : value) {
            sum += v;
        }
        // An empty array gives 0/0, which is NaN for floats.
        return sum / value.length;
    }

    protected void recordScene(String data) {
        long timestamp = System.currentTimeMillis();
        // Scene "-1" only starts the clock, a different scene logs the change and restarts it, and
        // the same scene does nothing.
        if (DataStore.currentScene.compareTo("-1") == 0) {
            DataStore.setSceneStartTime(timestamp);
        } else if (DataStore.currentScene.compareTo(data) != 0) {
            PerformanceLog.logSceneChange(data, DataStore.currentScene);
            DataStore.setSceneStartTime(timestamp);
        }
    }

    public void handleEvent(int event, String data) {
        throw null;
    }

    public void handleFps(int event, float[] data){
        throw null;
    }
}
