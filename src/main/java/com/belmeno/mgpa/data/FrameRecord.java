/*
 * Accumulates one batch of FPS samples as per-key strings. Each add refreshes the shared
 * DataStore.params with the sample and the current match context, then appends every params entry
 * to this record's values, which the dealers pass to PerformanceLog.report.
 */
package com.belmeno.mgpa.data;

import com.belmeno.mgpa.common.EventType;
import com.belmeno.mgpa.common.ReportKey;

import java.util.HashMap;
import java.util.Map;

class FrameRecord {
    public int index;
    public HashMap<String, String> values;
    /**
     * Samples added so far; also sets how many empty slots a newly seen key needs.
     */
    public int count = 0;

    public FrameRecord(int index) {
        this.index = index;
        this.values = new HashMap<>();
    }

    public int getCount() {
        return count;
    }

    public void add(String fps, String avgFps) {
        this.count++;
        DataStore.params.put(ReportKey.TIME_RELATIVE.getKey(), PerformanceLog.getRelativeTime());
        DataStore.params.put(EventType.FPS.getKey(), fps);
        DataStore.params.put(ReportKey.FPS_AVG.getKey(), avgFps);
        DataStore.params.put(ReportKey.MATCH_MARK.getKey(), String.valueOf(DataStore.getMatchMark()));
        DataStore.params.put(ReportKey.SDK_SCENEID_SUPPORT.getKey(),
                String.valueOf(DataStore.isSceneIdSupported(DataStore.getSceneId())));
        String matchState = DataStore.getMatchState();
        String tempLevel = DataStore.getTempLevel();
        String dynamicSetting = DataStore.getDynamicSetting();
        // A null getter result skips the put, so params keeps whatever value it already held for
        // that key.
        if (matchState != null) DataStore.params.put(ReportKey.MATCH_STATE.getKey(), matchState);
        if (tempLevel != null) DataStore.params.put(ReportKey.TEMP_LEVEL.getKey(), tempLevel);
        if (dynamicSetting != null)
            DataStore.params.put(ReportKey.DYNAMIC_SETTING.getKey(), dynamicSetting);

        // Each key holds a "|"-separated series; a key first seen later is padded with empty slots
        for (Map.Entry<String, String> entry : DataStore.params.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            StringBuilder buffer = new StringBuilder();
            String current = this.values.get(key);
            // Example: a key first appearing on the third sample is stored as "||v", taking slot
            // three, while an existing "a|b" becomes "a|b|c"; a key missing from params on a
            // sample gets no slot for it.
            if (current == null) {
                for (int i = 0; i < this.count - 1; i++) {
                    buffer.append("|");
                }
                this.values.put(key, buffer.append(value).toString());
            } else {
                buffer.append(current).append("|").append(value);
                this.values.put(key, buffer.toString());
            }
            DataStore.markKey(key);
        }
    }
}
