/*
 * Checks the agent's device-class lookup against its rule files once initContext has run for this
 * test's Application. A matching vendor and renderer give a class number, a key with no rule gives
 * -1, and a null vendor or a null key each give their own error code. The second test writes a
 * newer rule into apm_qcc_preonce after a first lookup and shows that the Sync lookup answers from
 * it at once.
 */
package com.tencent.gcloud.gpm;

import static com.tencent.gcloud.gpm.GpmTestSupport.APP_ID;
import static com.tencent.gcloud.gpm.GpmTestSupport.CHANNEL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.tencent.gcloud.gpm.portal.GPMAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class GpmQccTest {
    /**
     * Robolectric hands each test a new Application, which is why every test builds its agent
     * through freshAgent.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void deviceClassComesFromTheShippedRules() {
        // freshAgent clears the process-wide agent singletons so that initContext really runs
        // again for this Application instead of keeping an earlier test's one.
        GPMAgent agent = GpmTestSupport.freshAgent();
        agent.initContext(app, APP_ID, CHANNEL, false);

        assertEquals(3, agent.checkDCLSByQcc("DeviceLevel", "Qualcomm", "Adreno (TM) 650"));
        // Vendor and renderer given in lower case still resolve to a class through the Sync
        // variant.
        assertEquals(2, agent.checkDCLSByQccSync("DeviceLevel", "qualcomm", "adreno (tm) 640"));
        assertEquals(1, agent.checkDCLSByQcc("DeviceLevel", "ARM", "Mali-G78"));
        assertEquals(-1, agent.checkDCLSByQcc("TextureLevel", "ARM", "Mali-G78"));
        // The lookups leave both rule files in the app's private files directory, which the second
        // test then overwrites.
        assertTrue(app.getFileStreamPath("apm_qcc_finally").exists());
        assertTrue(app.getFileStreamPath("apm_qcc_preonce").exists());

        // A null vendor (-1002) and a null key (-7) are told apart by their return codes.
        assertEquals(-1002, agent.checkDCLSByQcc("DeviceLevel", null, "Mali-G78"));
        assertEquals(-7, agent.checkDCLSByQccSync(null, "ARM", "Mali-G78"));
    }

    @Test
    public void syncLookupReadsTheNewestRulesEvenBeforeTheyAreCopied() throws Exception {
        GPMAgent agent = GpmTestSupport.freshAgent();
        agent.initContext(app, APP_ID, CHANNEL, false);
        assertEquals(3, agent.checkDCLSByQccSync("DeviceLevel", "Qualcomm", "Adreno (TM) 650"));

        try (OutputStream out = app.openFileOutput("apm_qcc_preonce", Context.MODE_PRIVATE)) {
            // MODE_PRIVATE replaces the file, so it now holds only this single wildcard rule for
            // Qualcomm with class 4.
            out.write("# newer rules\nDeviceLevel|*|*|Qualcomm|*|4\n".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(4, agent.checkDCLSByQccSync("DeviceLevel", "Qualcomm", "Adreno (TM) 650"));
        // With only the Qualcomm rule left, ARM no longer matches anything and falls back to -1.
        assertEquals(-1, agent.checkDCLSByQccSync("DeviceLevel", "ARM", "Mali-G78"));
    }
}
