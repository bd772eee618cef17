/*
 * Checks device helpers against Robolectric's shadowed platform. The crash-log test writes twelve
 * logs through the crash logger's handler, waiting for each write. It then checks the folder
 * layout, the file names, the header, and that only the ten newest messages remain. The other
 * tests compare device spec values with Build, exercise clipboard, vibration and immersive flags
 * on a live game activity, and read system properties and storage paths as the mounted state
 * changes.
 */
package com.tencent.wedo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.view.View;

import com.tencent.wedo.m3e.m3eUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DeviceToolsTest {
    @Test
    public void crashLogsAreWrittenToADatedFolderAndOnlyTheNewestTenKept() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The context is set first; the log paths below are checked against this application's
        // external files folder.
        CrashLogger.setContext(app);
        assertTrue(CrashLogger.getAllLogFile().isEmpty());
        for (int i = 0; i < 12; i++) {
            CrashLogger.logToFile("java.lang.NullPointerException: at Game.update " + i);
            CountDownLatch written = new CountDownLatch(1);
            // If the write goes through this same handler, the countdown runs only after it, since
            // a handler runs its posts in order; the await caps the wait at five seconds.
            CrashLogger.logHandler.post(written::countDown);
            assertTrue(written.await(5, TimeUnit.SECONDS));
            // File names go down to milliseconds, so this pause keeps two logs from landing on the
            // same name.
            Thread.sleep(2);
        }

        List<File> logs = CrashLogger.getAllLogFile();
        assertEquals(10, logs.size());
        Set<String> kept = new TreeSet<>();
        for (File log : logs) {
            // Each log sits two levels below the external files folder: first "crash", then a
            // folder named by date.
            assertEquals(new File(app.getExternalFilesDir(null), "crash"), log.getParentFile().getParentFile());
            assertTrue(log.getParentFile().getName().matches("\\d{4}-\\d{2}-\\d{2}"));
            assertTrue(log.getName().matches("crash_\\d{2}-\\d{2}_\\d{2}_\\d{2}_\\d{2}_\\d{3}\\.log"));
            String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
            assertTrue(text, text.startsWith("----------  Crash Happens!!!  ------------\n\n\nprocessId = "));
            // Takes the last line that starts with the logged message, from just after its newline
            // to the end, so the set can be compared with what was logged.
            kept.add(text.substring(text.lastIndexOf("\njava.lang.NullPointerException: at Game.update ") + 1));
        }
        Set<String> newest = new TreeSet<>();
        // With twelve writes, messages 0 and 1 are the two oldest and must be the ones pruned.
        for (int i = 2; i < 12; i++) {
            newest.add("java.lang.NullPointerException: at Game.update " + i);
        }
        assertEquals(newest, kept);
    }

    @Test
    public void deviceSpecValues() {
        // The short spec is model, release and SDK level joined with no separator; for example,
        // model "X", release "13" and SDK 33 give "X1333".
        assertEquals(Build.MODEL + Build.VERSION.RELEASE + Build.VERSION.SDK_INT, new m3eUtil().getDeviceSpecShort());
        assertEquals(Build.MODEL, m3eUtil.getDeviceModel());
        assertEquals(Build.VERSION.RELEASE, m3eUtil.getDeviceVersionRelease());
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), m3eUtil.getDeviceVersionSDKInt());
        assertEquals(Build.VERSION.SDK_INT, m3eUtil.getAPILevel());
        // no /system/bin/cat on this host: the code's default frequency
        assertEquals(800000, m3eUtil.getMaxCpuFreq());
        assertTrue(m3eUtil.getTotalMemoryKB() > 0);
        assertTrue(m3eUtil.getCoresNum() >= 1);
        assertEquals(java.util.Locale.getDefault().getLanguage(), m3eUtil.getLanguage());
    }

    @Test
    public void activityToolsCopyVibrateAndHideTheNavigationBar() {
        WeDoActivity activity = Robolectric.buildActivity(WeDoActivity.class).setup().get();
        m3eUtil util = new m3eUtil();
        m3eUtil.copyTextToClipboard("10023456");
        // The clipboard is checked only after the main looper runs its queued work, so the copy is
        // expected to be posted there rather than done inline.
        ShadowLooper.idleMainLooper();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("playerId", clipboard.getPrimaryClip().getDescription().getLabel());
        assertEquals("10023456", clipboard.getPrimaryClip().getItemAt(0).getText());

        assertTrue(util.doVibrate());
        assertEquals(500, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        util.hideBottomUIMenu();
        int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // Only the three wanted flags are compared, because the decor view may carry other
        // visibility bits.
        assertEquals(flags, activity.getWindow().getDecorView().getSystemUiVisibility() & flags);
        assertEquals(activity.getApplicationInfo().sourceDir, util.getApkSourceDir());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(util.isSDCardAvailable());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        // A read-only mount counts as not available; only fully mounted storage passes.
        assertEquals(false, util.isSDCardAvailable());
    }

    @Test
    public void systemPropertiesAndStorageFolders() {
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), SystemProperties.get("ro.build.version.sdk"));
        assertEquals(Build.VERSION.SDK_INT, (int) SystemProperties.getInt("ro.build.version.sdk", 0));
        // An unknown key returns the supplied default, here 7.
        assertEquals(7, (int) SystemProperties.getInt("ro.no.such.property", 7));

        Application app = RuntimeEnvironment.getApplication();
        assertEquals(app.getExternalFilesDir(null).getAbsolutePath(), EnvironmentUtil.getUserDirectoryExternal(app));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The parent path is "WeDo" under external storage when it is mounted, and under the data
        // folder otherwise, as the removed case below shows.
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WeDo", EnvironmentUtil.getApolloParentPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals(Environment.getDataDirectory().getAbsolutePath() + "/WeDo", EnvironmentUtil.getApolloParentPath());
    }
}
