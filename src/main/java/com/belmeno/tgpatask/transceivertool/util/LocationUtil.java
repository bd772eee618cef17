/*
 * Keeps the newest last-known location from the enabled providers in one static field.
 * refreshLocation updates that field, and getLocation only reads it, so callers get {} until a
 * refresh with permission has found a fix. The context passed to getLocation is not used.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONObject;

/**
 * The device's last known location, read only when the app holds a location permission.
 */
public class LocationUtil {
    /**
     * volatile, so a fix stored on one thread is seen by readers on others; it is replaced but
     * never cleared.
     */
    private static volatile Location lastLocation;

    public static void refreshLocation(Context context) {
        // Either fine or coarse permission is enough; with neither, or with no context, the stored
        // fix stays as it was.
        if (context == null
                || (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            return;
        }
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // getProviders(true) lists only enabled providers.
            for (String provider : lm.getProviders(true)) {
                Location location = lm.getLastKnownLocation(provider);
                // The fix with the latest timestamp wins; e.g. a GPS fix at t=500 is not replaced
                // by a network fix at t=300 read after it.
                if (location != null && (lastLocation == null || location.getTime() > lastLocation.getTime())) {
                    lastLocation = location;
                }
            }
        } catch (Exception e) {
            LogUtil.e("ENQSDK", "refresh location failed:" + e);
        }
    }

    /**
     * {"lat":..,"lng":..} of the last refreshed location, {} when there is none.
     */
    public static Object getLocation(Context context) {
        JSONObject obj = new JSONObject();
        // Read once into a local, so both coordinates come from the same fix even if a refresh
        // runs meanwhile.
        Location location = lastLocation;
        if (location != null) {
            try {
                obj.put("lat", location.getLatitude());
                obj.put("lng", location.getLongitude());
            } catch (Exception e) {
                LogUtil.e("ENQSDK", "location to json failed:" + e);
            }
        }
        return obj;
    }
}
