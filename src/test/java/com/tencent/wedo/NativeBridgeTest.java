/*
 * Tests the bridge that sends game events to the engine. Each test starts a game activity and
 * names the game object "AndroidBridge", then clears the log so only its own messages count. The
 * tests cover event and deep-link messages, and callbacks that echo a callback id with notch, band
 * and status-bar data. They also cover device information from Build and telephony, an error reply
 * for a missing image, and exiting the game.
 */
package com.tencent.wedo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeBridgeTest {
    private WeDoActivity activity;

    /** What the engine received, as the Unity stand-in logs it: "object.method: message". */
    static List<String> unityMessages() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith("UnitySendMessage ")) {
                out.add(item.msg.substring("UnitySendMessage ".length()));
            }
        }
        return out;
    }

    static String lastUnityMessage() {
        List<String> messages = unityMessages();
        // Returns null when nothing was logged.
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    @Before
    public void startActivityAndBridge() {
        activity = Robolectric.buildActivity(WeDoActivity.class).setup().get();
        NativeBridge.initBridge("{\"GameObjectName\":\"AndroidBridge\"}");
        // Cleared after setup so that messages from starting the activity and bridge don't count.
        ShadowLog.clear();
    }

    @Test
    public void gameEventsAndDeepLinksReachTheGameObject() {
        // The messages below still go to AndroidBridge, so an unparsable config leaves the name
        // from setup in place.
        NativeBridge.initBridge("{not json");
        NativeBridge.SendKeyboardHeight(840);
        NativeBridge.SendEditTextFocusChange(true);
        NativeBridge.SendScreenShot();
        NativeBridge.backPressed();
        NativeBridge.handleIntentData(Uri.parse("xfight://game/openShop?id=3&tab=gift"));
        // A null URI and a non-matching scheme send nothing: the seven calls here yield five
        // messages.
        NativeBridge.handleIntentData(null);
        NativeBridge.handleIntentData(Uri.parse("mailto:a"));
        List<String> expected = new ArrayList<>();
        expected.add("AndroidBridge.OnKeyboardHeight: {\"keyboardHeight\":840}");
        // true is sent as the number 1, not as a boolean.
        expected.add("AndroidBridge.OnEditTextFocusChange: {\"hasFocus\":1}");
        expected.add("AndroidBridge.OnScreenShot: {}");
        expected.add("AndroidBridge.OnBackPressed: ");
        // Query parameters become string-valued param entries in their order, with the path
        // segment as cmd.
        expected.add("AndroidBridge.OnURLSchemeRequest: {\"cmd\":\"openShop\",\"param\":{\"id\":\"3\",\"tab\":\"gift\"}}");
        assertEquals(expected, unityMessages());
        assertEquals("{\"cmd\":\"openShop\",\"param\":{\"id\":\"3\",\"tab\":\"gift\"}}", NativeBridge.GetURLScheme());
    }

    @Test
    public void notchSafeAreaAndStatusBarQueries() {
        NativeBridge.GetNotchInfo(12);
        // The notch reply is expected only after the main looper runs, unlike the band and
        // status-bar replies, which are checked right after their calls.
        ShadowLooper.idleMainLooper();
        String notch = lastUnityMessage();
        // The callback id passed in comes back as callbackId, which ties each reply to its
        // request.
        assertTrue(notch, notch.startsWith("AndroidBridge.TriggerCallback: {\"callbackId\":12,\"callbackData\":{\"manufacturer\":\"" + Build.MANUFACTURER + "\",\"notchEnable\":\"false\""));
        NativeBridge.GetIsBand(13);
        assertEquals("AndroidBridge.TriggerCallback: {\"callbackId\":13,\"callbackData\":{\"isband\":\"0\",\"isround\":\"0\",\"strmodel\":\"" + Build.MODEL + "\"}}", lastUnityMessage());
        NativeBridge.GetStatusBarPixelHeight(14);
        int statusBar = activity.getResources().getDimensionPixelSize(
                activity.getResources().getIdentifier("status_bar_height", "dimen", "android"));
        assertEquals("AndroidBridge.TriggerCallback: {\"callbackId\":14,\"callbackData\":{\"height\":\"" + statusBar + "\"}}", lastUnityMessage());
        assertFalse(NativeBridge.HasNotch());
        assertFalse(NativeBridge.HasRoundScreen());
        assertEquals(0, NativeBridge.GetAndroidPSafeInset(0));
        // This device has no notch, so the safe inset is 0 for each index tried.
        assertEquals(0, NativeBridge.GetAndroidPSafeInset(7));

        assertTrue(NativeBridge.SetAndroidPNotchFlag(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER));
        // The cutout mode reaches the window only after the main looper runs, even though the call
        // returns true at once.
        ShadowLooper.idleMainLooper();
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        assertTrue(NativeBridge.GetKeyboardHeight() >= 0);
    }

    @Test
    public void deviceInformation() {
        // Build is shadowed before the calls, so the getters are shown to read it at call time.
        ShadowBuild.setBrand("HONOR");
        ShadowBuild.setModel("ELZ-AN00");
        assertEquals("HONOR", NativeBridge.GetStrBRAND());
        assertEquals("ELZ-AN00", NativeBridge.GetStrMODEL());
        assertEquals(Build.VERSION.SDK_INT, NativeBridge.GetAndroidOSVersion());
        assertFalse(DeviceUtils.getCPUName().isEmpty());
        assertTrue(DeviceUtils.getClientVersion().matches("AND_[^_]{1,10}_[^_]{1,10}_" + Build.VERSION.SDK_INT + "_1\\.0\\.0\\.1"));

        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // A null device id from telephony comes back as an empty string.
        shadowOf(telephony).setDeviceId(null);
        assertEquals("", DeviceUtils.GetDeviceId(activity));
        shadowOf(telephony).setDeviceId("861234567890123");
        assertEquals("861234567890123", DeviceUtils.GetDeviceId(activity));
    }

    @Test
    public void saveImageToGalleryRepliesWithTheError() {
        // The file doesn't exist, so the reply carries the exception text instead of a success.
        NativeBridge.SaveImageToGallary(new File(activity.getCacheDir(), "missing.png").getAbsolutePath());
        assertTrue(lastUnityMessage(), lastUnityMessage().startsWith("AndroidBridge.SavePictureToGallaryBack: java.io.FileNotFoundException"));
    }

    @Test
    @SuppressWarnings("removal")
    public void exitGameKillsTheProcess() {
        SecurityManager previous = System.getSecurityManager();
        // Allows every permission but turns System.exit into a SecurityException, so the test JVM
        // keeps running and the exit status can be read.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }

            @Override public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // Since exit throws and ends the call, the kill checked below must happen before exit
            // is reached.
            NativeBridge.ExitGame();
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Restored in finally so the replacement manager never outlives this test.
            System.setSecurityManager(previous);
        }
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
