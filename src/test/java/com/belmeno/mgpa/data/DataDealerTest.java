package com.belmeno.mgpa.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belmeno.mgpa.common.Config;
import com.belmeno.mgpa.common.EventType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataDealerTest {
    private static final int SCENE = EventType.SCENE.getId();
    private static final int FPS = EventType.FPS.getId();

    @Before
    public void setUp() {
        DataStore.params.clear();
        Config.samplesPerRecord = 2;
        Config.maxFrameCount = 600;
    }

    /** The records sent so far, as DataReporter logs them before it sends them. */
    private static List<String> records() {
        List<String> records = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TGPA")) {
            if (item.msg.startsWith(ReportItem.PERFORMANCE.getName() + ": ")) {
                records.add(item.msg);
            }
        }
        return records;
    }

    @Test
    public void simpleDealerReportsEachFullRecord() {
        SimpleDataDealer dealer = new SimpleDataDealer();
        dealer.handleEvent(SCENE, "3");
        dealer.handleFps(FPS, new float[]{30f, 60f});
        assertEquals(0, records().size());
        dealer.handleFps(FPS, null);
        assertTrue(ShadowLog.getLogsForTag("TGPA").stream().anyMatch(i -> i.msg.equals("DataDealer:dealData: exception2.")));
        dealer.handleFps(FPS, new float[]{20f, 40f});
        assertEquals(1, records().size());
        String record = records().get(0);
        assertTrue(record, record.contains("fps=30.0_60.0|20.0_40.0"));
        assertTrue(record, record.contains("fps_avg=45.00|30.00"));
        assertTrue(record, record.contains("scene=3|3"));
        assertTrue(record, record.contains("match_state=1|1"));
    }

    @Test
    public void bufferedDealerHoldsRecordsUntilTheRoundEnds() {
        BufferedDataDealer dealer = new BufferedDataDealer();
        dealer.handleEvent(SCENE, "2");
        for (int i = 0; i < 4; i++) {
            dealer.handleFps(FPS, new float[]{60f});
        }
        // "4" ends a round only after PLAYING
        dealer.handleEvent(SCENE, "4");
        assertEquals(0, records().size());
        dealer.handleEvent(SCENE, "3");
        dealer.handleEvent(SCENE, "4");
        assertEquals(2, records().size());
        assertTrue(ShadowLog.getLogsForTag("TGPA").stream().anyMatch(i -> i.msg.startsWith("TGPA_SceneChange: ")
                && i.msg.contains("old_scene=3") && i.msg.contains("new_scene=4")));
    }
}
