/*
 * Tests the memory and device sampler. One test feeds in a battery temperature and a wired headset
 * through shadows and polls until a background reading shows them. It then pauses sampling and
 * checks that a later temperature goes unseen. The other test plants graphics memory figures into
 * the sampler's private static fields by reflection and calls its private estimate directly.
 */
package com.tencent.wedo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Debug;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MemoryUtilsTest {
    private static void sendBatteryTemperature(Context context, int tenths) {
        // Sent sticky so that a receiver registered later still gets the last value; the extra is
        // in tenths of a degree, as BatteryManager defines it.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, tenths));
    }

    private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Polls every 50 ms and fails with "timed out" once ten seconds have passed; an exception
        // from the condition ends the wait at once.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    @Test
    public void samplingThreadReportsTemperatureAndHeadsetAndStopsWhilePaused() throws Exception {
        WeDoActivity activity = Robolectric.buildActivity(WeDoActivity.class).setup().get();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).setInputDevices(Collections.singletonList(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()));
        sendBatteryTemperature(activity, 312);

        assertEquals(false, NativeBridge.IsAudioConnect());
        // The result of this first call isn't checked; the values arrive from a background
        // reading, so the wait below polls for them.
        MemoryUtils.GetTemperature();
        waitFor(() -> MemoryUtils.GetTemperature() == 312 && NativeBridge.IsAudioConnect());
        assertTrue(MemoryUtils.GetPss() >= 0);

        MemoryUtils.Pause(true);
        // The 2.5 s sleeps before and after the new broadcast give a running sampler time to pick
        // up 450; the reading staying at 312 shows that none did while paused.
        Thread.sleep(2500);
        sendBatteryTemperature(activity, 450);
        Thread.sleep(2500);
        assertEquals(312, MemoryUtils.GetTemperature());
        // Resumed so sampling isn't left paused after the test.
        MemoryUtils.Pause(false);
    }

    private static Debug.MemoryInfo withGraphics(int kb) throws Exception {
        Debug.MemoryInfo info = new Debug.MemoryInfo();
        Field stats = Debug.MemoryInfo.class.getDeclaredField("otherStats");
        stats.setAccessible(true);
        // The written slot is the private-dirty value of the GL device category; the array holds
        // NUM_CATEGORIES values per category, hence the index glDev * categories + privateDirty.
        int glDev = Debug.MemoryInfo.class.getField("OTHER_GL_DEV").getInt(null);
        int categories = Debug.MemoryInfo.class.getField("NUM_CATEGORIES").getInt(null);
        int privateDirty = Debug.MemoryInfo.class.getField("OFFSET_PRIVATE_DIRTY").getInt(null);
        ((int[]) stats.get(info))[glDev * categories + privateDirty] = kb;
        return info;
    }

    private static void setStatic(String name, Object value) throws Exception {
        Field field = MemoryUtils.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Between two full reads, the graphics total is the last one scaled by the change that Debug sees. */
    @Test
    public void graphicsEstimateBetweenFullReadsKeepsTheMemtrackShare() throws Exception {
        setStatic("mActMemoryInfo", withGraphics(300));
        setStatic("mMirrorMemoryInfo", withGraphics(200));
        setStatic("mMemoryInfo", withGraphics(250));
        // Stamping the last full read as now places the call in the window between full reads that
        // this test targets.
        setStatic("mLastGetMemoryInfoTime", System.currentTimeMillis());
        Method estimate = MemoryUtils.class.getDeclaredMethod("GetMemoryInfoFromAndroidQ");
        estimate.setAccessible(true);
        estimate.invoke(null);
        // Expected to be 300 scaled by the change from the mirror reading to the current Debug
        // reading, 250 / 200: 300 × 1.25 = 375.
        assertEquals(375, MemoryUtils.GetGfxMemory());
    }
}
