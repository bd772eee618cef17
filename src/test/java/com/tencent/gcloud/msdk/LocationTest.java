/*
 * Checks MSDKCore.getLocationInfo across permission and provider states, with Robolectric shadows
 * standing in for LocationManager, WifiManager and permission grants. fix delivers a simulated
 * network fix and checks the callback JSON: coordinates, the single scanned access point, and an
 * attribute object. When the fine-location permission is missing, the SDK starts
 * PermissionActivity and carries on or fails once that screen reports its result. Failures come
 * back on observer 1201 and successes on 1205.
 */
package com.tencent.gcloud.msdk;

import static com.tencent.gcloud.msdk.MSDKTestSupport.app;
import static com.tencent.gcloud.msdk.MSDKTestSupport.nextStarted;
import static com.tencent.gcloud.msdk.MSDKTestSupport.result;
import static com.tencent.gcloud.msdk.MSDKTestSupport.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;

import com.tencent.gcloud.msdk.core.MSDKCore;
import com.tencent.gcloud.msdk.lbs.PermissionActivity;
import com.tencent.wedo.WeDoActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;

    /** The network provider is on and gives the fix; one access point is seen. */
    private static void fix(WeDoActivity game, String seqID) throws Exception {
        // simulateLocation reaches only listeners already registered, so fix must run after
        // getLocationInfo has been called.
        LocationManager manager = (LocationManager) game.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(22.5);
        location.setLongitude(114.25);
        shadowOf(manager).simulateLocation(location);
        JSONObject ret = result(seqID);
        assertEquals(1205, ret.getInt("observerID"));
        assertEquals(MSDKCore.LOCATION, ret.getInt("methodNameID"));
        assertEquals(22.5, ret.getDouble("latitude"), 0);
        assertEquals(114.25, ret.getDouble("longitude"), 0);
        // wifis and attribute arrive as JSON strings inside the result and are parsed again here.
        JSONObject wifi = new JSONArray(ret.getString("wifis")).getJSONObject(0);
        assertEquals("aa:bb:cc:dd:ee:ff", wifi.getString("mac"));
        assertEquals(-50, wifi.getInt("rssi"));
        assertEquals(10000, new JSONObject(ret.getString("attribute")).getInt("qq"));
    }

    private static WeDoActivity gameWithNetworkLocation() {
        // startGame returns the activity controller, and get yields the running game activity.
        WeDoActivity game = startGame().get();
        shadowOf((LocationManager) game.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // One access point at -50 dBm on 2412 MHz; its BSSID is what fix expects as mac.
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("ap", "aa:bb:cc:dd:ee:ff", "", -50, 2412)));
        return game;
    }

    @Test
    public void locationWithPermissionReportsTheFixAndAccessPoints() throws Exception {
        WeDoActivity game = gameWithNetworkLocation();
        // Granting before the call skips the permission screen and goes straight to the fix.
        shadowOf(app()).grantPermissions(FINE);
        fix(game, MSDKCore.getLocationInfo());
    }

    @Test
    public void noProviderOrNoFixInTimeIsReported() throws Exception {
        WeDoActivity game = startGame().get();
        shadowOf(app()).grantPermissions(FINE);
        ShadowLocationManager manager = shadowOf((LocationManager) game.getSystemService(Context.LOCATION_SERVICE));
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With both providers off the call fails at once with retCode 12.
        assertEquals(12, result(MSDKCore.getLocationInfo()).getInt("retCode"));

        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        String seqID = MSDKCore.getLocationInfo();
        // With GPS on but no fix, advancing the main looper 31 seconds runs past the SDK's wait,
        // and the call is answered with 6.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        JSONObject ret = result(seqID);
        assertEquals(1201, ret.getInt("observerID"));
        assertEquals(6, ret.getInt("retCode"));
    }

    @Test
    public void permissionIsAskedForAndTheCallGoesOnOnceGranted() throws Exception {
        WeDoActivity game = gameWithNetworkLocation();
        String seqID = MSDKCore.getLocationInfo();
        // Without the permission the SDK's next launch is PermissionActivity instead of a location
        // request.
        Intent ask = nextStarted();
        assertEquals(PermissionActivity.class.getName(), ask.getComponent().getClassName());
        PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class, ask).setup().get();
        assertEquals(FINE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app()).grantPermissions(FINE);
        // Grant first, then the result callback, so the resumed call finds the permission already
        // held.
        screen.onRequestPermissionsResult(10101000, new String[]{FINE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The screen finishes after the result, and the original seqID then receives the fix.
        assertTrue(screen.isFinishing());
        fix(game, seqID);
    }

    @Test
    public void deniedPermissionIsReportedAndAnEmptyAskCloses() throws Exception {
        startGame();
        String seqID = MSDKCore.getLocationInfo();
        PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class, nextStarted()).setup().get();
        screen.onRequestPermissionsResult(10101000, new String[]{FINE}, new int[]{PackageManager.PERMISSION_DENIED});
        JSONObject ret = result(seqID);
        assertEquals(1201, ret.getInt("observerID"));
        assertEquals(12, ret.getInt("retCode"));
        // A denial is reported with retCode 12, the same as no provider, plus thirdCode -1.
        assertEquals(-1, ret.getInt("thirdCode"));

        // An empty permission extra gives the screen nothing to ask, so it finishes during setup.
        Intent empty = new Intent(app(), PermissionActivity.class).putExtra("permission", "");
        assertTrue(Robolectric.buildActivity(PermissionActivity.class, empty).setup().get().isFinishing());
    }
}
