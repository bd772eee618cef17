/*
 * Buffers per-frame FPS samples into FrameRecords and hands finished records to
 * PerformanceLog.report in batches, while routing other events into DataStore. handleFps fills
 * currentRecord and moves it into records once it holds Config.samplesPerRecord samples. The whole
 * list is flushed once frameCount reaches Config.maxFrameCount, and handleEvent also flushes on
 * certain scene events. Both paths share the buffered state and empty it only through
 * flushRecords.
 */
package com.belmeno.mgpa.data;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.belmeno.mgpa.common.Config;
import com.belmeno.mgpa.common.EventType;
import com.belmeno.mgpa.common.State;
import com.belmeno.mgpa.util.Logger;
import com.belmeno.mgpa.util.StringUtils;

import java.util.ArrayList;
import java.util.Locale;

public class BufferedDataDealer extends DataDealerBase {

    /**
     * Number of FPS samples accepted since the last flush, also used as the index of each new
     * FrameRecord.
     */
    private int frameCount = 0;
    private ArrayList<FrameRecord> records = new ArrayList<FrameRecord>();
    private FrameRecord currentRecord = null;

    /**
     * Reports each buffered record in insertion order, then clears the list and the counter;
     * currentRecord is left alone, so a partly filled record carries over into the next batch.
     */
    private void flushRecords() {
        for (FrameRecord r : this.records) {
            PerformanceLog.report(r.values);
        }
        this.records.clear();
        this.frameCount = 0;
    }

    @Override
    public void handleEvent(int event, String data){

        EventType type = EventType.fromId(event);

        switch (type) {
            case SCENE:

                // The flush check runs before updateScene, so the State.PLAYING comparison uses
                // the scene active before this event: "5" always flushes, "4" only when the
                // current scene is the playing one.
                boolean bFlush = false;
                try {
                    switch (data) {
                        case "4":
                            if (DataStore.currentScene.compareTo(State.PLAYING.getValue()) == 0) bFlush = true;
                            break;
                        case "5":
                            bFlush = true;
                            break;
                    }

                    if (bFlush) {
                        flushRecords();
                    }
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                    Logger.log("TGPA", "DataDealer:dealData: exception.");
                }
                // recordScene must see the old DataStore.currentScene to detect a change, so it
                // runs before updateScene.
                recordScene(data);
                DataStore.updateScene(data);
                DataStore.putEvent(event, data);
                break;
            case CPU_LEVEL:
            case GPU_LEVEL:
                // A CPU or GPU level event also stores Helper.getLevel() under COMMOND_ID before
                // the event itself.
                DataStore.putEvent(EventType.COMMOND_ID.getId(), String.valueOf(Helper.getLevel()));
                DataStore.putEvent(event, data);
                break;
            default:
                DataStore.putEvent(event, data);
                break;
        }

    }


    @Override
    public void handleFps(int event, float[] data){

        try {
            if (event ==  EventType.FPS.getId()) {

                // At the cap the batch is flushed and counting restarts at 1; while the current
                // scene is "7" the sample is dropped instead and the full batch is kept.
                if (this.frameCount >= Config.maxFrameCount) {
                    switch (DataStore.currentScene) {
                        case "7":
                            return;
                    }
                    flushRecords();
                }
                this.frameCount++;

                if (this.currentRecord == null) {
                    this.currentRecord = new FrameRecord(this.frameCount);
                }
                // Example with samplesPerRecord 3: samples 1 to 3 go into the record created at
                // frame 1; after the third, count reaches 3, that record joins records and a new
                // one is created with index 3.
                if (this.currentRecord.getCount() < Config.samplesPerRecord ) {
                    this.currentRecord.add(StringUtils.join(data, "_"), String.format(Locale.CHINA, "%.2f", averageFps(data)));
                }

                if (this.currentRecord.getCount() >= Config.samplesPerRecord){
                    records.add(this.currentRecord);
                    this.currentRecord = new FrameRecord(this.frameCount);
                }
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            Logger.log("TGPA", "DataDealer:dealData: exception2.");
        }
    }


}
