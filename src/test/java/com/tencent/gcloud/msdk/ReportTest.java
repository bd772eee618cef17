/*
 * Checks reporting through MSDKCore.reportEvent for the Beacon and TDM channels, and how privacy
 * consent reaches Beacon and QQ, by reading the lines those plug-ins write under their log tags.
 */
package com.tencent.gcloud.msdk;

import static com.tencent.gcloud.msdk.MSDKTestSupport.app;
import static com.tencent.gcloud.msdk.MSDKTestSupport.log;
import static com.tencent.gcloud.msdk.MSDKTestSupport.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tencent.gcloud.msdk.api.sensitive.MSDKSensitive;
import com.tencent.gcloud.msdk.core.MSDKCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    /**
     * The report API takes a HashMap, so each test passes a one-entry map.
     */
    private static HashMap<String, String> params(String key, String value) {
        HashMap<String, String> params = new HashMap<>();
        params.put(key, value);
        return params;
    }

    @Test
    public void beaconReportsNamedEventsWithTheConfiguredKey() {
        startGame();
        MSDKCore.reportEvent("Beacon", "login_ok", params("k", "v"), true, "");
        // Passing true for the realtime flag is logged as REALTIME.
        assertTrue(log("Beacon"), log("Beacon").contains("report login_ok REALTIME {k=v} appKey=0000000000000000"));
        MSDKCore.reportEvent("Beacon", "", params("k", "v"), false, "");
        // Two spaces after "report" would mean an empty event name, so this checks that an event
        // with no name is not reported.
        assertFalse(log("Beacon").contains("report  "));
    }

    @Test
    public void tdmReportsEventsBinariesAndFilesUnderTheSourceId() throws Exception {
        startGame();
        MSDKCore.reportEvent("TDM", "evt", params("a", "1"), true, "");
        assertTrue(log("TDM").contains("reportEvent 1000 evt {a=1}"));
        // The MSDKReportBinary key turns the event into a binary report; the value "abcd" counts
        // as 4 bytes.
        MSDKCore.reportEvent("TDM", "bin", params("MSDKReportBinary", "abcd"), true, "");
        assertTrue(log("TDM").contains("reportBinary 1000 bin 4 bytes"));

        File file = new File(app().getFilesDir(), "report.bin");
        // The file does not exist yet, so nothing is reported for it.
        MSDKCore.reportEvent("TDM", "file", params("MSDKReportFile", file.getPath()), true, "");
        assertFalse(log("TDM").contains(" file "));
        // Once the 10-byte file exists, the same call reports it as 10 bytes.
        Files.write(file.toPath(), new byte[10]);
        MSDKCore.reportEvent("TDM", "file", params("MSDKReportFile", file.getPath()), true, "");
        assertTrue(log("TDM").contains("reportBinary 1000 file 10 bytes"));
    }

    @Test
    public void privacyConsentReachesBeaconAndQq() {
        startGame();
        MSDKCore.reportEvent("Beacon", "first", params("k", "v"), false, "");
        // The QQ login here makes the QQ plug-in log its permission state, which is false before
        // consent is given.
        MSDKCore.login("QQ", "", "", "");
        assertTrue(log("QQSDK").contains("permission granted: false"));

        MSDKSensitive.setCouldCollectSensitiveInfo(true);
        MSDKSensitive.setSensitiveInfo("{\"AndroidID\":\"a1\",\"Imei\":\"\"}");
        // The malformed JSON must not wipe the values set just before it, since the next report
        // still shows androidID=a1.
        MSDKSensitive.setSensitiveInfo("{bad json");
        MSDKCore.reportEvent("Beacon", "second", params("k", "v"), false, "");
        // Searching only from "report second" onward keeps the first report's line from matching.
        String second = log("Beacon").substring(log("Beacon").indexOf("report second"));
        assertTrue(second, second.contains("androidID=a1 mac= imei= processInfo=true"));
        assertTrue(log("QQSDK").contains("permission granted: true"));
        // Consent is switched off again so later tests do not start with it on.
        MSDKSensitive.setCouldCollectSensitiveInfo(false);
    }
}
