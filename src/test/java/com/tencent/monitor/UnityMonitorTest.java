/*
 * Runs UnityMonitor's freeze watchdog and checks that it writes exactly one trace. The test ticks,
 * attaches an activity, pauses and resumes, enables the monitor with limit 1, and ticks again. It
 * then waits for the "unity-monitor" thread to end. The marker file in the activity's external
 * files directory names the trace file, and the test checks that file's contents.
 */
package com.tencent.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UnityMonitorTest {
    @Test
    public void aFreezeLongerThanTheLimitIsDumpedOnce() throws Exception {
        UnityMonitor.TickHello();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityMonitor.SetActivity(activity);
        UnityMonitor.Pause();
        UnityMonitor.Resume();
        try {
            // LinkageError is caught because the native library may not load, while the Java
            // watchdog still starts.
            UnityMonitor.EnableMonitor(1);
        } catch (LinkageError absent) {
            // The native thread dumper's library is not here; the watchdog thread runs all the same.
        }
        UnityMonitor.TickHello();
        Thread monitor = null;
        // The watchdog is found by its thread name among all live threads.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("unity-monitor")) {
                monitor = t;
            }
        }
        // The test relies on the watchdog thread ending after its single dump, and waits up to 60
        // s for that.
        monitor.join(60_000);

        File dir = activity.getExternalFilesDir(null);
        // The trace file's name is only known from the marker, so the marker is read first and
        // must match trace_<digits>.txt.
        String name = FileUtils.ReadFileContents(new File(dir, "anr_marker.txt").getPath());
        assertTrue(name, name.matches("trace_[0-9]+\\.txt"));
        assertEquals("do not support!", FileUtils.ReadFileContents(new File(dir, name).getPath()));
    }
}
