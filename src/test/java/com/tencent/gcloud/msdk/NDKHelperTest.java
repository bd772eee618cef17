/*
 * Checks the device and app values that NDKHelper reports, after the game has started and its
 * native library has been loaded, against the Robolectric app's package, version fields and
 * environment.
 */
package com.tencent.gcloud.msdk;

import static com.tencent.gcloud.msdk.MSDKTestSupport.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tencent.gcloud.msdk.tools.NDKHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NDKHelperTest {
    @Test
    public void deviceValuesAsTheCoreAsksForThem() {
        startGame();
        NDKHelper.loadSO();
        NDKHelper helper = new NDKHelper();
        assertEquals("com.tencent.xfight", helper.getPackageName());
        assertEquals("1.0.0", helper.getAppVersion());
        assertEquals("1", helper.getGameVersionCode());
        assertEquals("1.0.0", helper.getGameVersionName());
        // The resolution is passed as the failure message so a mismatch shows the actual value.
        assertTrue(helper.getScreenResolution(), helper.getScreenResolution().matches("\\d+x\\d+"));
        assertTrue(helper.getScreenDPI() > 0);
        assertTrue(helper.getRAMInfo().matches("\\d+"));
        assertTrue(helper.getROMInfo().matches("\\d+"));
        assertTrue(helper.isAppInstalled("com.tencent.xfight"));
        assertFalse(helper.isAppInstalled("com.example.absent"));
        assertTrue(helper.isMainThread());
        // 36 is the length of a UUID in its usual hyphenated text form.
        assertEquals(36, helper.getUUID().length());
    }
}
