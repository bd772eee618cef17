package com.tencent.wedo;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Battery temperature in tenths of a degree Celsius (for example 312 is 31.2 °C), read from the
 * sticky battery broadcast. Returns 0 when there is no context or no broadcast.
 */
public class TemperatureUtils {
    public static int GetTemperature() {
        Context context = NativeBridge.getContext();
        if (context == null) {
            return 0;
        }
        try {
            Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            return battery == null ? 0 : battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
        } catch (Exception e) {
            XDLog.e("TemperatureUtils", e.toString());
            return 0;
        }
    }
}
