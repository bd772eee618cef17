/*
 * Reports FPS samples without batching: each FrameRecord goes to PerformanceLog.report as soon as
 * it holds Config.samplesPerRecord samples, and a new one with index 0 replaces it. Scene events
 * only update scene timing and DataStore, with no flush step. Other events are stored as they
 * arrive.
 */
package com.belmeno.mgpa.data;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.belmeno.mgpa.common.Config;
import com.belmeno.mgpa.common.EventType;
import com.belmeno.mgpa.util.StringUtils;

import java.util.Locale;

public class SimpleDataDealer extends DataDealerBase {

    private FrameRecord currentRecord = null;

    @Override
    public void handleEvent(int event, String data) {

        EventType type = EventType.fromId(event);

        switch (type) {
            case SCENE:
                // recordScene runs before updateScene so it compares the incoming scene with the
                // previous one.
                recordScene(data);
                DataStore.updateScene(data);
                DataStore.putEvent(event, data);
                break;
            case CPU_LEVEL:
            case GPU_LEVEL:
                DataStore.putEvent(EventType.COMMOND_ID.getId(), String.valueOf(Helper.getLevel()));
                DataStore.putEvent(event, data);
                break;
            default:
                DataStore.putEvent(event, data);
                break;
        }
    }

    @Override
    public void handleFps(int event, float[] data) {

        try {
            if (event == EventType.FPS.getId()) {

                if (this.currentRecord == null) {
                    this.currentRecord = new FrameRecord(0);
                }
                // With samplesPerRecord 2, the second sample fills the record, which is reported
                // at once and replaced; the catch block only logs, so an exception in add or
                // report leaves currentRecord as it was.
                if (this.currentRecord.getCount() < Config.samplesPerRecord)
                    this.currentRecord.add(StringUtils.join(data, "_"), String.format(Locale.CHINA, "%.2f", averageFps(data)));

                if (this.currentRecord.getCount() >= Config.samplesPerRecord) {
                    PerformanceLog.report(this.currentRecord.values);
                    this.currentRecord = new FrameRecord(0);
                }
            }


        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            com.belmeno.mgpa.util.Logger.log("TGPA", "DataDealer:dealData: exception2.");
        }
    }
}
