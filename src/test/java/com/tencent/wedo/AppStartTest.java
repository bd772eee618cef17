/*
 * Drives the app's start path under Robolectric and checks what each stage leaves behind. The
 * first test launches the gate activity with a deep link and follows the intent it starts into the
 * game activity. It then checks the shared static state the game reads: the application context,
 * the current activity held in three places, the parsed URL scheme, and lifecycle observers
 * registered by class name. The second test checks that the manifest routes a browsable link to
 * the gate, and that the gate forwards it to the game object as an engine message.
 */
package com.tencent.wedo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import com.tencent.gcloud.plugin.GCloudAppLifecycle;
import com.tencent.tdm.TDataMaster;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /** An observer as the GCloud host creates it by name: it records what reaches it. */
    public static class RecordingObserver {
        /**
         * Static because the lifecycle host builds its own instance from the class name, so the
         * test can only read the calls through the class.
         */
        static final List<String> calls = new ArrayList<>();

        public void onCreate(Activity activity, Bundle bundle) { calls.add("onCreate"); }

        public void onResume() { calls.add("onResume"); }

        public void onNewIntent(Intent intent) { calls.add("onNewIntent " + intent.getData()); }
    }

    @Test
    public void launcherHandsOnToMainActivityWhichStartsAndRequestsPermissions() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof WedoApplication);
        assertSame(RuntimeEnvironment.getApplication(), WedoApplication.getContext());

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("xfight://game/openShop?id=3"));
        Activity policy = Robolectric.buildActivity(WeDoPolicyActivity.class, link).setup().get();
        // The gate is expected to start the game activity with the same link data and then finish;
        // the query "id=3" appears in the stored scheme as a string-valued param.
        Intent next = shadowOf(policy).getNextStartedActivity();
        assertEquals(WeDoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(link.getData(), next.getData());
        assertTrue(policy.isFinishing());
        assertEquals("{\"cmd\":\"openShop\",\"param\":{\"id\":\"3\"}}", NativeBridge.GetURLScheme());

        // Cleared first so that entries left in the static list by any earlier use don't count.
        RecordingObserver.calls.clear();
        GCloudAppLifecycle.Instance.addObserverByName(RecordingObserver.class.getName());
        // A name with no class behind it is registered too; the exact list asserted below shows
        // that startup carries on and that this name adds no calls.
        GCloudAppLifecycle.Instance.addObserverByName("com.example.AbsentObserver");
        ActivityController<WeDoActivity> controller = Robolectric.buildActivity(WeDoActivity.class, next).setup();
        WeDoActivity activity = controller.get();
        assertSame(activity, NativeBridge.getActivity());
        assertSame(activity, WeDoActivity.GameContext);
        assertSame(activity, UnityPlayer.currentActivity);
        assertNotNull(activity.getUnityPlayer());
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.RECORD_AUDIO));
        // 100 is the request code the game activity is expected to use for its startup permission
        // request.
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);

        // This link has no query, so the stored scheme is expected with an empty param object.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("xfight://game/openBag")));
        assertEquals(Arrays.asList("onCreate", "onResume", "onNewIntent xfight://game/openBag"), RecordingObserver.calls);
        assertEquals("{\"cmd\":\"openBag\",\"param\":{}}", NativeBridge.GetURLScheme());
        assertTrue(DeviceUtils.getClientVersion().startsWith("AND_"));
        assertFalse(TDataMaster.getInstance().getTDMUID().isEmpty());
    }

    @Test
    public void aLinkResolvesToTheLauncherGateWhichHandsItToTheGame() {
        // The game activity and bridge are set up first, so the link the gate forwards has a named
        // game object to reach.
        Robolectric.buildActivity(WeDoActivity.class).setup();
        NativeBridge.initBridge("{\"GameObjectName\":\"AndroidBridge\"}");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("xfight://game/openBag?slot=7"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(WeDoPolicyActivity.class.getName(), target.activityInfo.name);
        // The log is cleared after setup, so the only engine message left is the one the gate's
        // launch produces.
        ShadowLog.clear();
        Robolectric.buildActivity(WeDoPolicyActivity.class, link).setup();
        assertEquals(Arrays.asList("AndroidBridge.OnURLSchemeRequest: {\"cmd\":\"openBag\",\"param\":{\"slot\":\"7\"}}"),
                NativeBridgeTest.unityMessages());
    }
}
