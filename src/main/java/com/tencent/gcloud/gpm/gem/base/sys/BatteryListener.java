/*
 * Holds one static receiver whose start and stop run under the class lock. The receiver writes
 * into volatile fields that the getters read from any thread without locking. Registering for the
 * sticky battery broadcast returns its last intent, so a reading is taken at once instead of
 * waiting for the next change. Stopping keeps the last values; it does not reset them to -1.
 */
package com.tencent.gcloud.gpm.gem.base.sys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.tencent.gcloud.gpm.utils.GPMLogger;

/**
 * Follows the battery broadcast and keeps its last level (percent) and temperature (tenths of a
 * degree Celsius), both -1 until the first broadcast. Starting twice or stopping twice changes
 * nothing.
 */
public final class BatteryListener {
    private static volatile int sLevel = -1;
    private static volatile int sTemperature = -1;
    /**
     * The application context is kept, so the receiver holds no activity, and unregistering uses
     * the same context that registered it.
     */
    private static Context sContext = null;
    private static BroadcastReceiver sReceiver = null;

    public static synchronized void startBatteryListener(Context context) {
        if (sReceiver != null || context == null) {
            return;
        }
        sContext = context.getApplicationContext();
        sReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                update(intent);
            }
        };
        try {
            update(sContext.registerReceiver(sReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
        } catch (Exception e) {
            GPMLogger.e("battery listener failed: " + e.getMessage());
            // The receiver is cleared on failure, so a later start is not blocked by the guard and
            // can try again.
            sReceiver = null;
        }
    }

    public static synchronized void stopBatteryListener() {
        if (sReceiver == null) {
            return;
        }
        try {
            sContext.unregisterReceiver(sReceiver);
        } catch (Exception e) {
            GPMLogger.e("battery listener stop failed: " + e.getMessage());
        }
        // The receiver is cleared even when unregistering throws, so the next start registers a
        // fresh receiver.
        sReceiver = null;
    }

    public static int getLevel() {
        return sLevel;
    }

    public static int getTemperature() {
        return sTemperature;
    }

    private static void update(Intent intent) {
        if (intent == null) {
            return;
        }
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Scales the level to percent with integer division: level 45 with scale 50 gives 90. A
        // missing level or a scale of zero gives -1, which also avoids dividing by zero.
        sLevel = level < 0 || scale <= 0 ? -1 : level * 100 / scale;
        sTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
    }
}
