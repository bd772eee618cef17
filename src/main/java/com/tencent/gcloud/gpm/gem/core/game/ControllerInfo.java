/*
 * Holds the settings that choose which metrics are collected and at what periods, resolved by get
 * from a remote strategy, a SharedPreferences cache or built-in field defaults. get tries the
 * strategy first; when its error code is 0 the values are copied in and written to the
 * "tri_gem_control_sp" cache, otherwise the cached values are loaded, and if the cache also lacks
 * code 0 the defaults remain apart from the error fields. Both get and the public constructor
 * leave frequency and the three cycle fields at MIN_CYCLE_MILLS or more. mControlSource tells
 * which source supplied the values and is printed as isCache.
 */
package com.tencent.gcloud.gpm.gem.core.game;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.gcloud.gpm.template.CCStrategyTemplate;
import com.tencent.gcloud.gpm.utils.GPMLogger;

public class ControllerInfo {

    /**
     * Starts at 1 so an instance counts as unfetched; only 0 lets the fetch or load methods copy
     * the remaining values.
     */
    int errCode = 1;
    String errMsg = "useDefaultValue";
    String sip = "";
    int sport = 17000;
    int fps = 1;
    int ping = 0;
    int cpu = 1;
    int mem = 1;
    int battery = 1;
    int netflow = 1;
    /**
     * Clamped to MIN_CYCLE_MILLS alongside the cycle fields.
     */
    int frequency = 2000;
    /**
     * Public, unlike most fields, so code outside this package can read it.
     */
    public int fcntx0 = 20;
    int pcntx00 = 200;
    public int lfps1 = 5;
    public int lfps2 = 8;
    public int lfps3 = 15;
    int wifi = 1;
    int fps_cycle = 5000;       // milliseconds
    int cpu_cycle = 5000;       // milliseconds
    int signal_cycle = 5000;    // milliseconds
    String speedlist = "useDefaultValue";
    /**
     * Not set by the public constructor, not cached and not printed, so it keeps 30000 unless code
     * in this package assigns it.
     */
    int mBatteryCycle = 30000;  // milliseconds

    /**
     * Values stored in mControlSource: 0 when the strategy supplied the settings, 1 when the cache
     * did, -1 when neither did.
     */
    private static final int CONTROL_FROM_REMOTE = 0;
    private static final int CONTROL_FROM_LOCAL = 1;
    private static final int CONTROL_FROM_DEFAULT_VALUE = -1;
    public static final int MIN_CYCLE_MILLS = 1 * 1000;     // 控制指令回报周期的下限
    /**
     * Stays -1 unless a fetch or load succeeds; the public constructor never changes it.
     */
    int mControlSource = CONTROL_FROM_DEFAULT_VALUE;

    /**
     * Used only by get, so each resolution starts from the field defaults.
     */
    private ControllerInfo() {

    }

    /**
     * Builds an instance from explicit values, clamping frequency and the three cycle fields, e.g.
     * fps_cycle 500 becomes 1000 and 5000 stays 5000; the source stays -1.
     */
    public ControllerInfo(int errCode, String errMsg, String sip, int sport, int fps, int ping, int cpu, int mem,
                          int battery, int netflow, int frequency, int fcntx0, int pcntx00, int lfps1, int lfps2,
                          int lfps3, int wifi, int fps_cycle, int cpu_cycle, int signal_cycle, String speedlist) {
        this.errCode = errCode;
        this.errMsg = errMsg;
        this.sip = sip;
        this.sport = sport;
        this.fps = fps;
        this.ping = ping;
        this.cpu = cpu;
        this.mem = mem;
        this.battery = battery;
        this.netflow = netflow;
        this.frequency = Math.max(frequency, MIN_CYCLE_MILLS);
        this.fcntx0 = fcntx0;
        this.pcntx00 = pcntx00;
        this.lfps1 = lfps1;
        this.lfps2 = lfps2;
        this.lfps3 = lfps3;
        this.wifi = wifi;
        this.fps_cycle = Math.max(fps_cycle, MIN_CYCLE_MILLS);
        this.cpu_cycle = Math.max(cpu_cycle, MIN_CYCLE_MILLS);
        this.signal_cycle = Math.max(signal_cycle, MIN_CYCLE_MILLS);
        this.speedlist = speedlist;
    }

    public static ControllerInfo get(Context context, CCStrategyTemplate strategy) {
        ControllerInfo controllerInfo = new ControllerInfo();

        // Without a strategy the cache is not read at all, so the result is the defaults with
        // clamping.
        if (strategy == null) {
            GPMLogger.e("GEM strtegy is null");
            limitTheMinCycle(controllerInfo);
        } else {
            // The cache is written with values as received, before clamping, so clamping runs
            // again after every load.
            if (fetchFromRemoteControl(controllerInfo, strategy)) {
                // 远程策略更新成功后，更新本地缓存的策略；否则读取本地缓存策略
                saveToLocalControl(controllerInfo, getGemControlSharedPreferences(context));
            } else {
                // A null context gives null preferences, which load treats as nothing to read,
                // leaving the defaults.
                loadFromLocalControl(controllerInfo, getGemControlSharedPreferences(context));
            }

            limitTheMinCycle(controllerInfo);
        }

        return controllerInfo;
    }

    // 将策略的周期限制在下限以上
    private static void limitTheMinCycle(ControllerInfo controllerInfo) {
        if (null != controllerInfo) {
            controllerInfo.frequency = Math.max(controllerInfo.frequency, ControllerInfo.MIN_CYCLE_MILLS);
            controllerInfo.fps_cycle = Math.max(controllerInfo.fps_cycle, ControllerInfo.MIN_CYCLE_MILLS);
            controllerInfo.cpu_cycle = Math.max(controllerInfo.cpu_cycle, ControllerInfo.MIN_CYCLE_MILLS);
            controllerInfo.signal_cycle = Math.max(controllerInfo.signal_cycle, ControllerInfo.MIN_CYCLE_MILLS);
        }
    }

    private static boolean fetchFromRemoteControl(ControllerInfo controllerInfo, CCStrategyTemplate strategy) {
        boolean fetched = false;

        if (null != controllerInfo && null != strategy) {
            // errno and errmsg are stored even when the fetch fails, so a failed fetch overwrites
            // those two defaults until a cache load replaces them.
            controllerInfo.errCode = strategy.getInt("errno", 1);
            GPMLogger.w("GEM REMOTE CONTROL ERROR CODE: " + controllerInfo.errCode);

            controllerInfo.errMsg = strategy.getString("errmsg", "useDefaultValue", "useDefaultValue");

            // The fallbacks passed to getInt and getString equal the field initialisers, so a key
            // missing from the strategy gives the same value as no fetch.
            if (0 == controllerInfo.errCode) {
                controllerInfo.mControlSource = CONTROL_FROM_REMOTE;

                controllerInfo.ping = strategy.getInt("ping", 0);
                controllerInfo.frequency = strategy.getInt("frequency", 2000);
                controllerInfo.pcntx00 = strategy.getInt("pcntx00", 200);
                controllerInfo.sip = strategy.getString("sip", "", "");
                controllerInfo.sport = strategy.getInt("sport", 17000);
                controllerInfo.fps = strategy.getInt("fps", 1);
                controllerInfo.fps_cycle = strategy.getInt("fps_cycle", 5000);
                controllerInfo.lfps1 = strategy.getInt("lfps1", 5);
                controllerInfo.lfps2 = strategy.getInt("lfps2", 8);
                controllerInfo.lfps3 = strategy.getInt("lfps3", 15);

                controllerInfo.cpu = strategy.getInt("cpu", 1);
                controllerInfo.mem = strategy.getInt("mem", 1);
                controllerInfo.cpu_cycle = strategy.getInt("cpu_cycle", 5000);
                controllerInfo.wifi = strategy.getInt("wifi", 1);
                controllerInfo.signal_cycle = strategy.getInt("signal_cycle", 5000);
                controllerInfo.battery = strategy.getInt("battery", 1);
                controllerInfo.netflow = strategy.getInt("netflow", 1);
                controllerInfo.fcntx0 = strategy.getInt("fcntx0", 20);
                controllerInfo.speedlist = strategy.getString("speedlist", "useDefaultValue", "useDefaultValue");

                fetched = true;
            }
        } else {
            // Logged only when an argument is null; the method then returns false.
            GPMLogger.w("GEM REMOTE CONTROL ERROR CODE: -400");
        }

        return fetched;
    }

    /**
     * Returns null when context is null; both save and load skip their work on null preferences.
     */
    private static SharedPreferences getGemControlSharedPreferences(Context context) {
        SharedPreferences sharedPreferences;

        if (null != context) {
            sharedPreferences = context.getSharedPreferences("tri_gem_control_sp", Context.MODE_PRIVATE);
        } else {
            sharedPreferences = null;
            GPMLogger.e("getGemControlSharedPreferences error for context is null");
        }

        return sharedPreferences;
    }

    // 记住本控制策略
    private static void saveToLocalControl(ControllerInfo controllerInfo, SharedPreferences sharedPreferences) {
        // Stores the same keys that loadFromLocalControl reads, so the two lists must change
        // together; mBatteryCycle is not stored.
        if (null != controllerInfo && null != sharedPreferences) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

            sharedPreferencesEditor.putInt("errno", controllerInfo.errCode);
            sharedPreferencesEditor.putString("errmsg", controllerInfo.errMsg);
            sharedPreferencesEditor.putInt("ping", controllerInfo.ping);
            sharedPreferencesEditor.putInt("frequency", controllerInfo.frequency);
            sharedPreferencesEditor.putInt("pcntx00", controllerInfo.pcntx00);
            sharedPreferencesEditor.putString("sip", controllerInfo.sip);
            sharedPreferencesEditor.putInt("sport", controllerInfo.sport);
            sharedPreferencesEditor.putInt("fps", controllerInfo.fps);
            sharedPreferencesEditor.putInt("fps_cycle", controllerInfo.fps_cycle);
            sharedPreferencesEditor.putInt("lfps1", controllerInfo.lfps1);
            sharedPreferencesEditor.putInt("lfps2", controllerInfo.lfps2);
            sharedPreferencesEditor.putInt("lfps3", controllerInfo.lfps3);
            sharedPreferencesEditor.putInt("cpu", controllerInfo.cpu);
            sharedPreferencesEditor.putInt("mem", controllerInfo.mem);
            sharedPreferencesEditor.putInt("cpu_cycle", controllerInfo.cpu_cycle);
            sharedPreferencesEditor.putInt("wifi", controllerInfo.wifi);
            sharedPreferencesEditor.putInt("signal_cycle", controllerInfo.signal_cycle);
            sharedPreferencesEditor.putInt("battery", controllerInfo.battery);
            sharedPreferencesEditor.putInt("netflow", controllerInfo.netflow);
            sharedPreferencesEditor.putInt("fcntx0", controllerInfo.fcntx0);
            sharedPreferencesEditor.putString("speedlist", controllerInfo.speedlist);

            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so the caller does not wait on storage.
            sharedPreferencesEditor.apply();
        }
    }

    /**
     * The boolean result is not used by get; success is visible through errCode and
     * mControlSource.
     */
    private static boolean loadFromLocalControl(ControllerInfo controllerInfo, SharedPreferences sharedPreferences) {
        boolean fetched = false;

        if (null != controllerInfo && null != sharedPreferences) {
            // A cache never written gives errno 1, so nothing else is loaded and the defaults
            // remain.
            controllerInfo.errCode = sharedPreferences.getInt("errno", 1);
            GPMLogger.w("GEM LOCAL CONTROL ERROR CODE: " + controllerInfo.errCode);

            controllerInfo.errMsg = sharedPreferences.getString("errmsg", "useDefaultValue");

            // A cache holding code 0 was written only after a successful remote fetch, since
            // saveToLocalControl runs only then.
            if (0 == controllerInfo.errCode) {
                controllerInfo.mControlSource = CONTROL_FROM_LOCAL;

                controllerInfo.ping = sharedPreferences.getInt("ping", 0);
                controllerInfo.frequency = sharedPreferences.getInt("frequency", 2000);
                controllerInfo.pcntx00 = sharedPreferences.getInt("pcntx00", 200);
                controllerInfo.sip = sharedPreferences.getString("sip", "");
                controllerInfo.sport = sharedPreferences.getInt("sport", 17000);
                controllerInfo.fps = sharedPreferences.getInt("fps", 1);
                controllerInfo.fps_cycle = sharedPreferences.getInt("fps_cycle", 5000);
                controllerInfo.lfps1 = sharedPreferences.getInt("lfps1", 5);
                controllerInfo.lfps2 = sharedPreferences.getInt("lfps2", 8);
                controllerInfo.lfps3 = sharedPreferences.getInt("lfps3", 15);
                controllerInfo.cpu = sharedPreferences.getInt("cpu", 1);
                controllerInfo.mem = sharedPreferences.getInt("mem", 1);
                controllerInfo.cpu_cycle = sharedPreferences.getInt("cpu_cycle", 5000);
                controllerInfo.wifi = sharedPreferences.getInt("wifi", 1);
                controllerInfo.signal_cycle = sharedPreferences.getInt("signal_cycle", 5000);
                controllerInfo.battery = sharedPreferences.getInt("battery", 1);
                controllerInfo.netflow = sharedPreferences.getInt("netflow", 1);
                controllerInfo.fcntx0 = sharedPreferences.getInt("fcntx0", 20);
                controllerInfo.speedlist = sharedPreferences.getString("speedlist", "useDefaultValue");

                fetched = true;
            }
        }

        return fetched;
    }

    @Override
    public String toString() {
        // Prints every field except mBatteryCycle, with mControlSource shown as isCache taking 0,
        // 1 or -1.
        return "{"
                + "errno=" + errCode
                + ", errmsg=" + errMsg
                + ", sip=" + sip
                + ", sport=" + sport
                + ", fps=" + fps
                + ", ping=" + ping
                + ", cpu=" + cpu
                + ", mem=" + mem
                + ", battery=" + battery
                + ", netflow=" + netflow
                + ", frequency=" + frequency
                + ", fcntx0=" + fcntx0
                + ", pcntx00=" + pcntx00
                + ", lfps1=" + lfps1
                + ", lfps2=" + lfps2
                + ", lfps3=" + lfps3
                + ", wifi=" + wifi
                + ", fps_cycle=" + fps_cycle
                + ", cpu_cycle=" + cpu_cycle
                + ", signal_cycle=" + signal_cycle
                + ", speedlist=" + speedlist
                + ", isCache=" + mControlSource
                + "}";
    }
}
