package com.tencent.gcloud.gpm.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.tencent.gcloud.gpm.apm.Constant;
import com.tencent.gcloud.gpm.jni.GPMNativeHelper;
import com.tencent.gcloud.gpm.utils.GPMLogger;

/**
 * Reads the battery state on demand (the sticky battery broadcast) and posts it to native code
 * with the same extras that ReceiverMgr posts on each broadcast.
 */
public class BatteryMgr {

    public static void postBatteryInfoManual(Context context) {
        if (context == null) {
            return;
        }
        Intent intent;
        try {
            intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        } catch (Exception e) {
            GPMLogger.e("battery state unavailable: " + e.getMessage());
            return;
        }
        if (intent == null) {
            return;
        }
        GPMNativeHelper.postBatteryInfo(Constant.BATTREY_INFO_TYPE_MANUAL,
                intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0),
                intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0),
                intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0),
                intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0),
                intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0),
                intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0),
                intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0));
    }
}
