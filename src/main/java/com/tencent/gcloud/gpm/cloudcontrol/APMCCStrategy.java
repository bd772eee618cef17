/*
 * Holds the cloud-control switches and sampling intervals for the APM module and answers feature
 * queries by name. The constructor turns every switch off and sets the intervals to defaults. It
 * then passes this instance to the native helper, and when dbg is true it dumps every declared
 * field through reflection before logging the intervals. isFeatureEnabled maps feature strings to
 * the boolean fields; TrimMemMgr, for example, asks for LOW_MEM_STATE_REPORT before it registers
 * its memory callbacks.
 */
package com.tencent.gcloud.gpm.cloudcontrol;

import com.tencent.gcloud.gpm.jni.GPMNativeHelper;
import com.tencent.gcloud.gpm.template.CCStrategyTemplate;
import com.tencent.gcloud.gpm.utils.GPMLogger;

import java.lang.reflect.Field;

public class APMCCStrategy extends CCStrategyTemplate {

    /**
     * Whole-module switch returned by checkModuleEnabled. isFeatureEnabled never consults it, so
     * individual features answer independently of it.
     */
    private boolean mEnabledModule;
    private boolean mEnabledInitFunc;
    private boolean mEnabledLevelFunc;
    private boolean mEnabledDCLSFunc;
    private boolean mEnabledDyeingEventFunc;
    private boolean mEnabledStepEventFunc;
    private boolean mEnabledPostValueXXFunc;
    private boolean mEnabledTagFunc;
    private boolean mEnabledExtTagFunc;
    private boolean mEnabledPostFrameFunc;
    private boolean mEnabledDebugModeFunc;
    private boolean mEnabledExternalFlashFunc;
    private boolean mEnabledLifeCycle;
    private boolean mEnabledBroadcastReceiver;
    private boolean mEnabledLaunchMsg;
    private boolean mEnableLocalSettle;
    private boolean mExnableArchx86;
    private boolean mEnabledLowMemStateReport;
    private boolean mEnabledProcessAliveMonitor;
    private boolean mEnabledThermalStatusChange;


    /**
     * Intervals are exposed read-only through the getters below; this class itself sets only the
     * constructor defaults.
     */
    private int mPssIntervals;
    private int mBatteryIntervals;
    private int mNetTrafficIntervals;
    private int mCpuCurFreqsIntervals;
    private int mTopCommandIntervals;
    private int mOomMemFactorIntervals;

    /**
     * dbg controls only the reflective field dump and changes no value.
     */
    public APMCCStrategy(boolean dbg) {
        mEnabledModule = false;
        mEnabledInitFunc = false;
        mEnabledLevelFunc = false;
        mEnabledDCLSFunc = false;
        mEnabledDyeingEventFunc = false;
        mEnabledStepEventFunc = false;
        mEnabledPostValueXXFunc = false;
        mEnabledTagFunc = false;
        mEnabledExtTagFunc = false;
        mEnabledPostFrameFunc = false;
        mEnabledDebugModeFunc = false;
        mEnabledExternalFlashFunc = false;
        mEnabledLifeCycle = false;
        mEnabledBroadcastReceiver = false;
        mEnabledLaunchMsg = false;
        mEnableLocalSettle = false;
        mExnableArchx86 = false;
        mEnabledLowMemStateReport = false;
        mEnabledProcessAliveMonitor = false;
        mEnabledThermalStatusChange = false;

        mPssIntervals = 8;
        mBatteryIntervals = 2;
        mNetTrafficIntervals = 1;
        mCpuCurFreqsIntervals = 5;
        mTopCommandIntervals = 5;
        mOomMemFactorIntervals = 2;

        // Runs after the defaults are set and before the dump and the interval log, so both show
        // the field values as they stand once the native helper returns.
        GPMNativeHelper.initNativeCCStrategy(this);

        if (dbg) {
            Class<APMCCStrategy> claz = APMCCStrategy.class;
            Field[] fields = claz.getDeclaredFields();
            if (null != fields) {
                for (int i = 0; i < fields.length; i++) {
                    try {
                        String name = fields[i].getName();
                        // Field.get boxes each primitive, so toString yields text such as false or
                        // 8. The loop covers every declared field, switches and intervals alike.
                        String value = fields[i].get(this).toString();
                        GPMLogger.d("CC VLAUE: " + name + "  " + value);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Logs the pss, battery, net traffic, CPU frequency and top-command intervals in that
        // order; with the defaults this prints 8 2 1 5 5.
        GPMLogger.i(String.format("intervals:  %d %d %d %d %d", mPssIntervals, mBatteryIntervals, mNetTrafficIntervals, mCpuCurFreqsIntervals, mTopCommandIntervals));
    }

    @Override
    public boolean checkModuleEnabled() {
        return mEnabledModule;
    }

    @Override
    public boolean isFeatureEnabled(String feature) {
        // Starts as true so the always-enabled group below can simply break; every other branch
        // assigns ret.
        boolean ret = true;
        switch (feature) {
            case "INIT": {
                ret = mEnabledInitFunc;
                break;
            }
            // The three level-marking calls share one switch.
            case "MARK_LEVEL_LOAD":
            case "MARK_LEVEL_LOAD_COMPLETED":
            case "MARK_LEVEL_FIN": {
                ret = mEnabledLevelFunc;
                break;
            }
            // Both the asynchronous and the sync check share the DCLS switch.
            case "CHECK_DECLS_BY_QCC":
            case "CHECK_DECLS_BY_QCC_SYNC": {
                ret = mEnabledDCLSFunc;
                break;
            }
            case "TAG_FUNC": {
                ret = mEnabledTagFunc;
                break;
            }
            case "EXT_TAG_FUNC": {
                ret = mEnabledExtTagFunc;
                break;
            }
            case "POST_EVENT": {
                ret = mEnabledDyeingEventFunc;
                break;
            }
            case "POST_STEP_EVENT": {
                ret = mEnabledStepEventFunc;
                break;
            }
            case "POST_VALUE_XX": {
                ret = mEnabledPostValueXXFunc;
                break;
            }
            case "POST_FRAME": {
                ret = mEnabledPostFrameFunc;
                break;
            }
            case "ENABLED_DEBUG_MODE": {
                ret = mEnabledDebugModeFunc;
                break;
            }
            // always enabled
            case "POST_TRACK_STATE":
            case "DEF_DCLS":
            case "SET_OPENID":
            case "SET_QUALITY":
            case "POST_NETWORK_LATENCY":
            case "SET_VERSION_IDEN": {
                break;
            }
            // These two are always reported as disabled, whatever any field holds.
            case "DETECH_IN_TIMEOUT":
            case "SET_SERVERINFO": {
                ret = false;
                break;
            }
            case "EXTERNAL_FLASH": {
                ret = mEnabledExternalFlashFunc;
                break;
            }
            case "LIFECYCLE": {
                ret = mEnabledLifeCycle;
                break;
            }
            case "BOARDCAST_RECEIVER": {
                ret = mEnabledBroadcastReceiver;
                break;
            }
            case "LAUNCH_MSG": {
                ret = mEnabledLaunchMsg;
                break;
            }
            case "LOCAL_SETTLE": {
                ret = mEnableLocalSettle;
                break;
            }
            case "X86_OPEN_COLLECT": {
                ret = mExnableArchx86;
                break;
            }
            // TrimMemMgr's constructor reads this to decide whether to register its memory
            // callbacks.
            case "LOW_MEM_STATE_REPORT": {
                ret = mEnabledLowMemStateReport;
                break;
            }
            case "PROCESS_ALIVE_MONITOR": {
                ret = mEnabledProcessAliveMonitor;
                break;
            }
            case "THERMAL_STATUS_CHANGE": {
                ret = mEnabledThermalStatusChange;
                break;
            }
            // Unknown names are logged as errors and treated as disabled; a misspelled "INITT",
            // for example, returns false.
            default: {
                GPMLogger.e("cannot find target rule: " + feature);
                ret = false;
                break;
            }
        }
        return ret;
    }

    public int getPssIntervals() {
        return mPssIntervals;
    }

    public int getBatteryIntervals() {
        return mBatteryIntervals;
    }

    public int getNetTrafficIntervals() {
        return mNetTrafficIntervals;
    }

    public int getCpuCurFreqsIntervals() {
        return mCpuCurFreqsIntervals;
    }

    public int getTopCommandIntervals() {
        return mTopCommandIntervals;
    }

    public int getOomMemFactorIntervals() {
        return mOomMemFactorIntervals;
    }
}
