/*
 * Wraps the v2.0 vendor TGPAManager as a process-wide singleton binder: init binds the service and
 * continues setup on a new thread, and checkSupport sets the supported flag that gates
 * reportEvent, reportMap and updateGameInfo. Vendor system callbacks arrive through
 * Binder2Callback at onSystemCallback, which records thermal state, turns thermal and low-battery
 * signals into frequency messages for the MessageDispatcher, and reports each callback to
 * Reporter. The frequencyLevel field remembers the last level posted, so repeated levels are not
 * posted again.
 */
package com.belmeno.mgpa.binder;

import android.content.Context;

import com.belmeno.mgpa.MgpaCallback;
import com.belmeno.mgpa.constant.DataType;
import com.belmeno.mgpa.constant.FrequencyKey;
import com.belmeno.mgpa.constant.ReportKey;
import com.belmeno.mgpa.data.DataStore;
import com.belmeno.mgpa.data.Reporter;
import com.belmeno.mgpa.data.ResultCode;
import com.belmeno.mgpa.message.DataMessage;
import com.belmeno.mgpa.message.GameInfoBuilder;
import com.belmeno.mgpa.message.MessageDispatcher;
import com.belmeno.mgpa.util.ConfigHolder;
import com.belmeno.mgpa.util.Logger;
import com.belmeno.mgpa.vendorsdk.v2_0.TGPAManager;

import java.util.HashMap;

public class TgpaBinder2Manager extends BinderBase{

    private TGPAManager tgpaManager;
    /**
     * Starts false, and only checkSupport sets it true, when the vendor state is 0; while it is
     * false, reported data is dropped.
     */
    private boolean supported;
    private MgpaCallback callback;

    /**
     * Tgpa单例对象
     */
    private static volatile TgpaBinder2Manager instance = null;

    /**
     * Last level posted to the dispatcher; -1 means none yet, so the first non-zero level is
     * posted when notifications are enabled.
     */
    private int frequencyLevel = -1;


    private TgpaBinder2Manager() {
        tgpaManager = new TGPAManager();
        supported = false;
        callback = null;
    }

    /**
     * Double-checked locking; the volatile field makes the fully constructed instance visible to
     * threads that skip the lock.
     */
    public static TgpaBinder2Manager getInstance() {
        if (instance == null) {
            synchronized (TgpaBinder2Manager.class) {
                if (instance == null) {
                    instance = new TgpaBinder2Manager();
                }
            }
        }
        return instance;
    }

    /**
     * 将厂商回调的等级映射为锁频等级：1~2 为 1，3~6 为 2，其余为 0
     */
    private int toFrequencyLevel(int reference) {
        int frequency = 0;
        // A value outside 1..6, such as 0, 7 or -1, matches no case and keeps the default 0, which
        // notifyFrequency then ignores.
        switch (reference) {
            case 1:
            case 2:
                frequency = 1;
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                frequency = 2;
                break;
        }
        return frequency;
    }

    /**
     * bind tgpa
     * 绑定 tgpa 服务，绑定结果通过 listener 通知
     */
    private void bindTgpa(Context context, SocketListener listener) {
        tgpaManager.bind(context, new BindConnection(this, listener));
    }


    /**
     * 通知当前电池电量锁频
     */
    private void notifyLowBattery(String value) {
        // The message is posted only on entering level 2, and frequencyLevel is pinned to 2, so a
        // later thermal level 2 is also treated as a repeat.
        if (DataStore.isVendorNotifyEnabled()) {
            if (frequencyLevel != 2) {
                // With value "1" this yields {"1":"1"}.
                String lowBatteryInfo = "{\"1\":\"" + value + "\"}";
                MessageDispatcher.getInstance().post(new DataMessage(DataType.VENDOR, lowBatteryInfo));
            }
            frequencyLevel = 2;
        }
    }

    /**
     * A 0 level returns without touching frequencyLevel, so the sequence 2, 0, 2 posts only the
     * first 2.
     */
    private void notifyFrequency(String signal, int frequency) {
        if (!DataStore.isVendorNotifyEnabled()) return;
        if (frequencyLevel == frequency) {
            Logger.debug("TGPA", "tgpabinder2: frequecy level is same to last.");
            return;
        } else if (frequency == 0) {
            Logger.debug("TGPA", "tgpabinder2: frequecy level is 0, do not need notify.");
            return;
        }
        frequencyLevel = frequency;
        // Example: signal "2" and level 1 give {"<signal key>":"2","<level key>":"1"}, with both
        // keys taken from FrequencyKey.
        String frequencyInfo = ("{\"" + FrequencyKey.FREQUENCY_SIGNAL.getKey() + "\":\"" + signal + "\",")
                + ("\"" + FrequencyKey.FREQUENCY_LEVEL.getKey() + "\":\"" + frequency + "\"")
                + "}";
        MessageDispatcher.getInstance().post(new DataMessage(DataType.VENDOR, frequencyInfo));
    }

    /**
     * Each call hands the vendor manager a new Binder2Callback, which routes system events back to
     * onSystemCallback.
     */
    final void registerCallback() {
        tgpaManager.registerGameCallback(new Binder2Callback(this));
    }

    /**
     * tgpa初始化
     */
    @Override
    public void init() {
        // 1.绑定厂商sdk
        bindTgpa(ConfigHolder.getContext(), new BindListener(this));
        // 2.在子线程中继续初始化
        new Thread(new InitRunnable(this)).start();
    }

    /**
     * The event is formatted by GameInfoBuilder, tagged as TGPABINDER2, and pushed through
     * updateGameInfo, so nothing is sent until checkSupport succeeds.
     */
    @Override
    public void reportEvent(int eventType, String data) {
        if (!supported) return;
        updateGameInfo(GameInfoBuilder.fromEvent(eventType, data, getBinderType()));
    }

    @Override
    public void reportMap(HashMap<String, String> data) {
        if (!supported) return;
        updateGameInfo(GameInfoBuilder.fromMap(data, getBinderType()));
    }

    @Override
    public BinderType getBinderType() {
        return BinderType.TGPABINDER2;
    }

    /**
     * Forwarded events take the same path as direct reports and are gated by supported in the same
     * way.
     */
    @Override
    public void forwardEvent(int eventType, String data) {
        reportEvent(eventType, data);
    }

    @Override
    public void forwardMap(HashMap<String, String> data) {
        reportMap(data);
    }

    /**
     * Unlike the supported flag, this returns true whatever the bind or check outcome.
     */
    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public String getErrorMessage() {
        if (supported && tgpaManager != null) {

        }
        return "ERROR";
    }

    /**
     * Entry point for preformatted game info; it is dropped while unsupported.
     */
    public void updateGameInfo(String data) {
        if (!supported) return;
        if (tgpaManager != null) {
            tgpaManager.updateGameInfo(data);
        }
    }

    /**
     * Not gated by supported: it queries the vendor manager directly and maps a null answer to
     * "ERROR".
     */
    public String getSupportStrategy() {
        if (tgpaManager == null) {
            return "ERROR";
        }
        String strategy = tgpaManager.getSupportStrategy();
        return strategy != null ? strategy : "ERROR";
    }

    /**
     * Every callback that gets through the switch is reported with its signal type and raw value,
     * and only thermal adds a computed level.
     */
    public void onSystemCallback(String type, String value) {
        Logger.debug("TGPA","tgpabinder2: callback type: " + type +" , value: " + value);
        HashMap<String,String> reportMap = new HashMap<>();
        reportMap.put(FrequencyKey.FREQUENCY_SIGNAL.getKey(),String.valueOf(type));
        reportMap.put(ReportKey.VENDOR_LEVEL.getKey(),String.valueOf(value));
        int level;
        // A null type makes the string switch throw NullPointerException, so no report is sent and
        // Binder2Callback logs the exception.
        switch (type) {
            case "thermal":// 锁频
                DataStore.setThermalLevel(String.valueOf(value));
                // Non-numeric text, including the "null" made from a null value, throws
                // NumberFormatException here and skips the report. For example, value "4" maps to
                // level 2 and is posted with signal "2".
                level = toFrequencyLevel(Integer.parseInt(value));
                reportMap.put(FrequencyKey.FREQUENCY_LEVEL.getKey(),String.valueOf(level));
                notifyFrequency("2", level);
                break;
            case "low_battery":// 低电量锁频
                // The vendor value is ignored and a fixed "1" is posted.
                notifyLowBattery("1");
                break;
            case "input":
                Logger.debug("TGPA","input=" + value );
                break;
            case "display":
                Logger.debug("TGPA","display=" + value );
                break;
            default:
                break;
        }
        Reporter.reportVendorInfo(reportMap);
    }

    /**
     * Vendor state 0 sets supported and succeeds, 1 is an auth failure, -1 means unsupported, and
     * anything else is a generic failure; this method never resets supported to false.
     */
    public ResultCode checkSupport() {
        // check support
        int tgpaState = tgpaManager.getSupportState();
        ResultCode result;
        switch (tgpaState) {
            case 0:
                Logger.debug("TGPA","tgpabinder2 sdk is support.");
                supported = true;
                result = ResultCode.VMP_SUCCESS;
                break;
            case 1:
                Logger.debug("TGPA","tgpabinder2 sdk auth failed.");
                result = ResultCode.TGPA_BINDER_AUTH_FAILED;
                break;
            //-1则不支持
            case -1:
                Logger.debug("TGPA","tgpabinder2 sdk is not support.");
                result = ResultCode.TGPA_BINDER_NOT_SUPPORT;
                break;
            default:
                Logger.debug("TGPA","tgpabinder2 sdk check failed.");
                result = ResultCode.VMP_FAILED;
                break;
        }
        return result;
    }
}
