/*
 * A singleton that gates cell-signal features on the app context and the station flag in the
 * control config. getPhoneStateListener builds a listener that turns each signal-strength callback
 * into a dBm value stored in globalDbm, and getBaseStation returns a station map.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.content.Context;
import android.os.Build;
import android.telephony.CellSignalStrength;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.belmeno.tgpatask.TransceiverManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/***
 * 基站管理类
 */
public class BaseStationManager {

    /**
     * Holds the last accepted signal level in dBm; it starts at -100 until a callback updates it.
     */
    private int globalDbm = -100;
    private PhoneStateListener listener = null;
    private static final String TAG = "ENQSDK";

    private BaseStationManager() {

    }

    /**
     * Holder class: the instance is created on the first getInstance call, and JVM class
     * initialization ensures it is created only once.
     */
    private static class BaseStationManagerInstance{
        private static final BaseStationManager INSTANCE = new BaseStationManager();
    }

    public static BaseStationManager getInstance(){
        return BaseStationManagerInstance.INSTANCE;
    }

    /**
     * Returns early with an error log when TransceiverManager has no app context or the station
     * feature is switched off.
     */
    public void register(){
        Context appContext = TransceiverManager.getInstance().getAppContext();
        if (appContext == null) {
            LogUtil.e(TAG, "还未进行有效初始化");
            return;
        }
        if (!TransceiverManager.getInstance().getControlConfig().getStationAvailable()) {
            LogUtil.e(TAG, "Station func has been closed");
            return;
        }
    }

    public void unregister(){
    }

    private PhoneStateListener getPhoneStateListener() {
        return new PhoneStateListener() {
            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                super.onSignalStrengthsChanged(signalStrength);
                try {
                    List<CellSignalStrength> cellSignalStrengthList = null;
                    // Per-cell strengths are read only on API 29 and up; on older devices the list
                    // stays null and the GSM branch is taken.
                    if (Build.VERSION.SDK_INT >= 29) {
                        cellSignalStrengthList = signalStrength.getCellSignalStrengths();
                    }
                    if (cellSignalStrengthList != null) {
                        for (CellSignalStrength cell : cellSignalStrengthList) {
                            // Only readings from -100 to 0 dBm are kept, and when there are
                            // several cells, the last in-range one wins.
                            if (Build.VERSION.SDK_INT >= 17 && (cell.getDbm() >= -100 && cell.getDbm() <= 0)) {
                                BaseStationManager.getInstance().globalDbm = cell.getDbm();
                            }
                        }
                    } else {
                        // Convert GSM ASU to dBm
                        int asu = signalStrength.getGsmSignalStrength();
                        // This result is not held to the -100 to 0 range used above, so asu 0
                        // stores -113.
                        if (asu >= 0 && asu != 99) {
                            // Converts GSM ASU to dBm with dBm = -113 + 2·asu, e.g. asu 10 gives
                            // -93 dBm. Negative ASU values and the unknown value 99 are ignored.
                            BaseStationManager.getInstance().globalDbm = -113 + 2 * (asu);
                        }
                    }
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        };
    }

    /**
     * Both paths return a new empty map; when the station feature is disabled, the only difference
     * is an added error log.
     */
    public Map<String, String> getBaseStation() {
        HashMap<String, String> outStations = new HashMap<>();
        TransceiverManager.getInstance().getAppContext();
        if (!TransceiverManager.getInstance().getControlConfig().getStationAvailable()) {
            LogUtil.e(TAG, "station func has been closed");
            return outStations;
        }
        return outStations;
    }
}
