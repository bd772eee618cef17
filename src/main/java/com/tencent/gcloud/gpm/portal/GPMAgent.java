/*
 * Acts as the single entry point the game calls: it loads the native library, initializes shared
 * session and device state once, builds the APM and GEM modules, and then fans each public call
 * out to them. Almost every forwarding method uses the same two-level gate. First the agent-wide
 * cloud-control strategy must enable a feature key, and then each module's own strategy must
 * enable the same key before that module is called. The module list is filled only by a successful
 * initContext, so calls made before it loop over an empty list and do nothing. Modules are visited
 * in insertion order, APM before GEM, which decides whose result wins in the methods that return a
 * value.
 */
package com.tencent.gcloud.gpm.portal;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.gcloud.gpm.apm.ApmModule;
import com.tencent.gcloud.gpm.apm.EngineMetaInfoHandler;
import com.tencent.gcloud.gpm.cloudcontrol.APMCCStrategy;
import com.tencent.gcloud.gpm.cloudcontrol.GPMCCStrategy;
import com.tencent.gcloud.gpm.cloudcontrol.GemCCStrategy;
import com.tencent.gcloud.gpm.gem.GemModule;
import com.tencent.gcloud.gpm.jni.GPMNativeHelper;
import com.tencent.gcloud.gpm.messageobserver.GeneralObserver;
import com.tencent.gcloud.gpm.reporter.TDMReportExecStatusHelper;
import com.tencent.gcloud.gpm.template.CCStrategyTemplate;
import com.tencent.gcloud.gpm.template.GPMModuleTemplate;
import com.tencent.gcloud.gpm.utils.DeviceInfoHelper;
import com.tencent.gcloud.gpm.utils.GPMLogger;
import com.tencent.gcloud.gpm.utils.Pair;
import com.tencent.gcloud.gpm.utils.WeSightConnection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GPMAgent {
    static {
        // Runs once when the class is loaded, so the native library is in place before
        // GPMNativeHelper or any module can reach native code. If the library cannot be found,
        // loading fails with UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary("GPM");
    }
    /**
     * Holds the application context captured by initContext. It stays null until then, which makes
     * initBuglyShareReport and getDiskStorageAvailableSizeInKiB return early.
     */
    private Context mContext;
    /**
     * Static cache for getApplication, so the reflective lookup is repeated only until it first
     * succeeds.
     */
    private static Application mApplication;

    /**
     * Created in initContext from mContext. Its bundle id and app versions feed the session state,
     * and the same object is passed to both modules.
     */
    private DeviceInfoHelper mDeviceInfoHelper;


    /**
     * Starts null and is assigned from SessionState.getInstance() in initContext or
     * disableDomCDNDomain.
     */
    private SessionState mSessionState = null;
    /**
     * Holds the modules in the order they were added, and every forwarding method iterates it. It
     * is filled only inside initContext, after the once-only guard, so each module appears once.
     */
    private List<GPMModuleTemplate>  mSDKKitList = new ArrayList<GPMModuleTemplate>();

    // 控制云控策略类
    private CCStrategyTemplate mCCStrategy = new GPMCCStrategy();
    /**
     * Obtained in the constructor and passed unchanged to both modules in initContext, so they
     * report through the same helper reference.
     */
    private TDMReportExecStatusHelper mTdmReporterExecStatusHelper;


    /**
     * Static pass-through straight to ApmModule. Unlike the instance methods, it needs no agent
     * instance, no prior initContext and no cloud-control check.
     */
    public static void startUpFinish(){
        ApmModule.startUpFinish();
    }


    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed object
     * to other threads.
     */
    private static volatile GPMAgent sInstance = null;
    /**
     * Once-only guard for initContext. It is set only after a usable context is found, so a call
     * that fails with 10002 or 10003 can be retried.
     */
    private boolean mIsInitContext;

    public GPMAgent(){
        mTdmReporterExecStatusHelper = mTdmReporterExecStatusHelper.getInstance();
        mIsInitContext = false;
    }

    /**
     * Double-checked locking: the unsynchronized null test keeps later calls lock-free, and the
     * second test inside the lock stops two threads that both saw null from each creating an
     * agent.
     */
    public static GPMAgent getInstance() {
        if (sInstance == null) {
            synchronized (GPMAgent.class) {
                if (sInstance == null) {
                    sInstance = new GPMAgent();
                }
            }
        }
        return sInstance;
    }

    /**
     * Records the SDK version under a fixed key in the BuglySdkInfos preferences file. It writes
     * only when the stored value is missing or differs, so repeated starts with the same version
     * skip the disk write.
     */
    private void initBuglyShareReport() {

        // 初始化bugly上报
        if (mContext == null) {
            // mContext is still null when this runs before initContext has stored a context, and
            // nothing is written in that case.
            GPMLogger.e("Init Bugly failed");
            return;
        }
        // Mode 0 is Context.MODE_PRIVATE, so the file is private to this application.
        SharedPreferences buglysettings =  mContext.getSharedPreferences("BuglySdkInfos",0);
        if(buglysettings!= null){
            String buglyIden = buglysettings.getString("b563002ef4","N/A");
            // The default N/A stands for a missing key. Any stored value other than the current
            // version, older or newer, is overwritten.
            if (buglyIden == null || buglyIden.equals("N/A") || (!buglyIden.equals("8.0.6.2.2.3"))){
                SharedPreferences.Editor editor = buglysettings.edit();
                editor.putString("b563002ef4", "8.0.6.2.2.3");
                // commit writes synchronously on the calling thread. The version literal written
                // here must match the one getSDKVersion returns.
                editor.commit();
            }
        }
    }

    public String getSDKVersion(){
        GPMLogger.v("GetSDKVersion");
        // Same literal that initBuglyShareReport stores, so the two must be changed together.
        return "8.0.6.2.2.3";
    }

    /**
     * Bypasses cloud control at both levels and goes to every module. Before initContext the list
     * is empty, so the time is dropped, not buffered.
     */
    public void syncServerTime(long timeMs) {
        GPMLogger.d("syncServerTime");
        for (GPMModuleTemplate temp: mSDKKitList) {
            temp.syncServerTime(timeMs);
        }
    }

    /**
     * Acts on the shared session state directly rather than through the modules, so it does not
     * depend on the module list being filled.
     */
    public void disableDomCDNDomain() {
        mSessionState = mSessionState.getInstance();
        mSessionState.disableDomCDNURL();

        GPMLogger.v("Overseas URL");
    }


    /**
     * Falls back to the process's Application by reflection on android.app.ActivityThread.
     * currentActivityThread is static, hence the null receiver, and getApplication is then called
     * on the object it returns. The result is cached in mApplication. If any reflective step
     * throws, the exception is printed and logged, and whatever is cached is returned, which is
     * null on a first failure.
     */
    public static Application getApplication()
    {
        GPMLogger.e("begin to call get  context");
        if (mApplication != null)
            return mApplication;
        try
        {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Method currentActivityThreadMethod = activityThreadClass.getMethod("currentActivityThread", new Class[0]);
            Object activityThread = currentActivityThreadMethod.invoke(null, new Object[0]);
            Method getApplicationMethod = activityThreadClass.getMethod("getApplication", new Class[0]);
            mApplication = (Application)getApplicationMethod.invoke(activityThread, new Object[0]);
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
            GPMLogger.e("begin to call get  context " + e.getMessage());
        }
        catch (NoSuchMethodException e)
        {
            e.printStackTrace();
            GPMLogger.e("begin to call get  context " + e.getMessage());
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
            GPMLogger.e("begin to call get  context " + e.getMessage());
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
            GPMLogger.e("begin to call get  context " + e.getMessage());
        }
        catch (InvocationTargetException e)
        {
            e.printStackTrace();
            GPMLogger.e("begin to call get  context " + e.getMessage());
        }
        // Null here means the lookup failed or returned no application; initContext turns that
        // into error 10002.
        return mApplication;
    }

    /**
     * Returns 10003 when cloud control refuses, 10001 on a repeat call, and 10002 when no context
     * can be found. Otherwise it returns the code of the last module whose INIT is enabled, or 0
     * if none is. Example: if APM returns 0 and GEM returns 5, the result is 5. With GEM's INIT
     * off, APM's 0 is returned.
     */
    public int initContext(android.content.Context context, String appid, String channelid, boolean isTestEnv) {

        // Routes log output to the observer before the checks below, so their error messages
        // already reach it.
        GeneralObserver gobs = new GeneralObserver("GPMOnLog",false);
        GPMLogger.setLogObserver(gobs);
        // x86设备在云控未开启采集时不进行后续的初始化
        if (DeviceInfoHelper.isArch86() && !mCCStrategy.isFeatureEnabled("X86_OPEN_COLLECT")) {
            GPMLogger.e("x86 collection disabled by cc");
            // Both 10003 exits happen before mIsInitContext is set, so a later call can still
            // initialize once the strategy allows it.
            return 10003;
        }

        // 云控下关闭指定feature则直接return
        if (!mCCStrategy.isFeatureEnabled("INIT")) {
            GPMLogger.e("ignored by cc");
            return 10003;
        }

        // 判断是否是第一次初始化
        if (mIsInitContext) {
            GPMLogger.e("InitContext has benn invoked");
            // A repeat call changes nothing: modules are not rebuilt and the list is not appended
            // to again.
            return 10001;
        }

        // 判断context是否是空
        if(context == null ){
            // A null argument is accepted; the reflective lookup supplies the process Application
            // instead.
            context = getApplication();
            if (context == null ) {
                GPMLogger.e("get Context is null");
                return 10002;
            }
        }

        // Set only here, after every early return, so a failed attempt leaves the agent
        // uninitialized.
        mIsInitContext = true;
        // Keeps the application context rather than the one passed in, so a passed Activity is not
        // held for the life of the singleton.
        mContext = context.getApplicationContext();
        // Needs mContext, which is why it comes after the assignment above.
        initBuglyShareReport();
        mDeviceInfoHelper = new DeviceInfoHelper(mContext, "1.0");
        mSessionState = mSessionState.getInstance();
        // The session state must be initialized before the next line reads its ids and before it
        // is handed to the modules.
        mSessionState.initSessionState(mContext, appid, mDeviceInfoHelper.mBundleId, mDeviceInfoHelper.mAppDistVersion,
                mDeviceInfoHelper.mAppBuildVersion, channelid);
        // The two session ids come from the freshly initialized state; the third id is passed as
        // empty.
        WeSightConnection.setConnectionUUids(mSessionState.getUniversalSessionId(), mSessionState.getSessionId(), "");

        if (isTestEnv) {
            // Native debug mode is switched on before either module initializes, so module setup
            // already runs with it.
            GPMNativeHelper.enableDebugMode();
        }

        // Each module gets its own strategy, and only the APM strategy is given the
        // test-environment flag. That flag later decides which per-module feature checks pass.
        GPMModuleTemplate tapmProxy = new ApmModule("APM", appid, new APMCCStrategy(isTestEnv),
                mTdmReporterExecStatusHelper, mSessionState, mDeviceInfoHelper);
        GPMModuleTemplate gemProxy = new GemModule("GEM", appid, new GemCCStrategy(),
                mTdmReporterExecStatusHelper, mSessionState, mDeviceInfoHelper);

        // Insertion order fixes the visiting order for every loop in this class: APM first, GEM
        // second.
        mSDKKitList.add(tapmProxy);
        mSDKKitList.add(gemProxy);

        int retCode = 0;
        for (GPMModuleTemplate temp: mSDKKitList) {
            // setContext runs before the module's own initContext, and only for modules whose INIT
            // is enabled. A skipped module still stays in the list, so later forwarding calls
            // visit it and its own feature flags decide again.
            if (temp.getCCStrategy().isFeatureEnabled("INIT")) {
                temp.setContext(mContext);
                retCode = temp.initContext(appid, channelid, isTestEnv);
            } else {
                GPMLogger.e("initContext ignored by " + temp.getModuleName());
            }
        }
        GPMLogger.w("GPM init finished");
        return retCode;
    }

    /**
     * Unlike the isTestEnv path of initContext, this does not call GPMNativeHelper itself. It only
     * asks each module whose strategy permits it, and it does nothing before initContext.
     */
    public void enableDebugMode() {

        if (mCCStrategy.isFeatureEnabled("ENABLED_DEBUG_MODE")) {
            for (GPMModuleTemplate temp: mSDKKitList) {
                if (temp.getCCStrategy().isFeatureEnabled("ENABLED_DEBUG_MODE")) {
                    temp.enableDebugMode();
                }
            }
        }
    }


    /**
     * Both refusals are silent here; nothing is logged when either strategy declines.
     */
    public void setServerInfo(String serverIp, String gameSvrInfo) {
        // 云控下关闭指定feature则直接return
        if (!mCCStrategy.isFeatureEnabled("SET_SERVERINFO")) {
            return;
        }
        for (GPMModuleTemplate temp: mSDKKitList) {
            if (temp.getCCStrategy().isFeatureEnabled("SET_SERVERINFO")) {
                temp.setServerInfo(serverIp, gameSvrInfo);
            }
        }
    }

    /**
     * The agent-wide check runs once per call and returns early. The per-module check runs for
     * each module, so one module can be skipped while the other still receives the level name.
     */
    public void markLevelLoad(String levelName) {
        // 云控下关闭指定feature则直接return
        if (!mCCStrategy.isFeatureEnabled("MARK_LEVEL_LOAD")) {
            GPMLogger.e("MarkLevelLoad disabled by cc");
            return;
        }
        GPMLogger.v("MarkLevelLoad: " + levelName);
        for (GPMModuleTemplate temp: mSDKKitList) {
            if (temp.getCCStrategy().isFeatureEnabled("MARK_LEVEL_LOAD")) {
                temp.markLevelLoad(levelName);
            } else {
                GPMLogger.e("MarkLevelLoad ignored by " + temp.getModuleName());
            }
        }
    }

    public void markLevelFin() {
        // 云控下关闭指定feature则直接return
        if (!mCCStrategy.isFeatureEnabled("MARK_LEVEL_FIN")) {
            return;
        }
        GPMLogger.v("MarkLevelFin: ");
        for (GPMModuleTemplate temp: mSDKKitList) {
            if (temp.getCCStrategy().isFeatureEnabled("MARK_LEVEL_FIN")) {
                temp.markLevelFin();
            } else {
                GPMLogger.e("markLevelFin ignored by " + temp.getModuleName());
            }
        }
    }

    /**
     * The average, bounds, seven counters and list string are passed through unchanged; this layer
     * does not validate or combine them.
     */
    public void saveFps(float fps_avg, int fps_max, int fps_min,
            int times_of_100, int times_of_200, int times_of_300,
            int times_of_400, int times_of_500, int times_of_600,
            int times_of_700, String fps_list) {

        if (!mCCStrategy.isFeatureEnabled("SAVE_FPS")) {
            return;
        }
        GPMLogger.v("SaveFps: " + fps_list);
        for (GPMModuleTemplate temp: mSDKKitList) {
            if (temp.getCCStrategy().isFeatureEnabled("SAVE_FPS")) {
                temp.saveFps(fps_avg, fps_max, fps_min,
                        times_of_100, times_of_200, times_of_300,
                        times_of_400, times_of_500, times_of_600,
                        times_of_700, fps_list);
            } else {
                GPMLogger.w("saveFps ignored by " + temp.getModuleName());
            }
        }
    }

    public void saveGpuInfo(String gpu_model) {
        if (!mCCStrategy.isFeatureEnabled("MARK_LEVEL_LOAD")) {
            return;
        }
        GPMLogger.i("SaveGpuInfo: " + gpu_model);
        for (GPMModuleTemplate temp: mSDKKitList) {
            if (temp.getCCStrategy().isFeatureEnabled("MARK_LEVEL_LOAD")) {
                temp.saveGpuInfo(gpu_model);
            } else {
                GPMLogger.i("saveFps ignored by " + temp.getModuleName());
            }
        }
    }

    /**
     * A module that refuses SET_OPENID is skipped without a log line, unlike most methods here.
     */
    public void setOpenId(String openId) {
        if (!mCCStrategy.isFeatureEnabled("SET_OPENID")) {
            return;
        }
        for (GPMModuleTemplate temp: mSDKKitList) {
            if (temp.getCCStrategy().isFeatureEnabled("SET_OPENID")) {
                temp.setOpenId(openId);
            }
        }
    }


    public void setQulaity(int quality) {
        if (!mCCStrategy.isFeatureEnabled("SET_QUALITY")) {
            return;
        }
        for (GPMModuleTemplate temp: mSDKKitList) {
            if (temp.getCCStrategy().isFeatureEnabled("SET_QUALITY")) {
                temp.setQulaity(quality);
            } else {
                GPMLogger.d("setQulaity ignored by " + temp.getModuleName());
            }
        }
    }

    /**
     * All three postEvent overloads share the POST_EVENT key, so one cloud-control switch turns
     * all of them off together.
     */
    public void postEvent(String strName, Map<String, String> eventParams) {
        if (!mCCStrategy.isFeatureEnabled("POST_EVENT")) {
            return;
        }
        for (GPMModuleTemplate temp: mSDKKitList) {
            if (temp.getCCStrategy().isFeatureEnabled("POST_EVENT")) {
                temp.postEvent(strName, eventParams);
            } else {
                GPMLogger.d("postEvent map ignored by " + temp.getModuleName());
            }

        }
    }

    public void postEvent(String eventName, String jsonParams) {
        if (!mCCStrategy.isFeatureEnabled("POST_EVENT")) {
            return;
        }
        for (GPMModuleTemplate temp: mSDKKitList) {
            if (temp.getCCStrategy().isFeatureEnabled("POST_EVENT")) {
                temp.postEvent(eventName, jsonParams);
            } else {
                GPMLogger.d("postEvent ss ignored by " + temp.getModuleName());
            }

        }
    }

    /**
     * The integer-keyed overload forwards to the module's postDyeingEvent rather than postEvent,
     * so it takes a different path inside each module.
     */
    public void postEvent(int eventKey, String eventValue) {
        if (!mCCStrategy.isFeatureEnabled("POST_EVENT")) {
            return;
        }

        for (GPMModuleTemplate temp: mSDKKitList) {
            if (temp.getCCStrategy().isFeatureEnabled("POST_EVENT")) {
                temp.postDyeingEvent(eventKey, eventValue);
            } else {
                GPMLogger.d("postEvent is ignored by " + temp.getModuleName());
            }
        }
    }

    /**
     * addCustomParamsInStepEvent and linkStepEventSession use the same POST_STEP_EVENT key, so
     * turning it off disables the whole step-event family at once.
     */
    public void postStepEvent(String sessionName, int stepId, int eventkey,
            int eventCode, String StepName, String detailMsg,
            boolean bfirstExec, boolean isFinishSection) {
        if (!mCCStrategy.isFeatureEnabled("POST_STEP_EVENT")) {
            return;
        }
        for (GPMModuleTemplate temp: mSDKKitList) {
            if (temp.getCCStrategy().isFeatureEnabled("POST_STEP_EVENT")) {
                temp.postStepEvent(sessionName, stepId, eventkey, eventCode,
                        StepName, detailMsg, bfirstExec, isFinishSection);
            } else {
                GPMLogger.d("postStepEvent ignored by " + temp.getModuleName());
            }
        }
    }




    /**
     * Modules that refuse are skipped silently.
     */
    public void detectInTimeout() {
        if (!mCCStrategy.isFeatureEnabled("DETECH_IN_TIMEOUT")) {
            return;
        }
        for (GPMModuleTemplate temp: mSDKKitList) {
            if (temp.getCCStrategy().isFeatureEnabled("DETECH_IN_TIMEOUT")) {
                temp.detectInTimeout();
            }
        }
    }

    public void markLevelLoadCompleted() {

        if (!mCCStrategy.isFeatureEnabled("MARK_LEVEL_LOAD_COMPLETED")) {
            return;
        }
        for (GPMModuleTemplate temp: mSDKKitList) {
            if (temp.getCCStrategy().isFeatureEnabled("MARK_LEVEL_LOAD_COMPLETED")) {
                temp.markLevelLoadCompleted();
            } else {
                GPMLogger.e("markLevelLoadCompleted ignored by " + temp.getModuleName());
            }

        }
    }


    public void addCustomParamsInGame(Map<String, String> customParams) {

        if (!mCCStrategy.isFeatureEnabled("MARK_LEVEL_FIN")) {
            return;
        }
        for (GPMModuleTemplate temp: mSDKKitList) {
            if (temp.getCCStrategy().isFeatureEnabled("MARK_LEVEL_FIN")) {
                temp.addCustomParamsInGame(customParams);
            } else {
                GPMLogger.e("addCustomParamsInGame ignored by " + temp.getModuleName());
            }

        }
    }

    /**
     * Mirrors the map overload but passes the parameters as one string, leaving any parsing to the
     * module.
     */
    public void addCustomParamsInGame(String customParams) {

        if (!mCCStrategy.isFeatureEnabled("MARK_LEVEL_FIN")) {
            return;
        }
        for (GPMModuleTemplate temp: mSDKKitList) {
            if (temp.getCCStrategy().isFeatureEnabled("MARK_LEVEL_FIN")) {
                temp.addCustomParamsInGame(customParams);
            } else {
                GPMLogger.e("addCustomParamsInGame ignored by " + temp.getModuleName());
            }
        }
    }

    public void addCustomParamsInStepEvent(String sessionName, Map<String, String> customParams) {

        if (!mCCStrategy.isFeatureEnabled("POST_STEP_EVENT")) {
            return;
        }
        for (GPMModuleTemplate temp: mSDKKitList) {
            if (temp.getCCStrategy().isFeatureEnabled("POST_STEP_EVENT")) {
                temp.addCustomParamsInStepEvent(sessionName, customParams);
            } else {
                GPMLogger.e("addCustomParamsInStepEvent ignored by " + temp.getModuleName());
            }
        }
    }

    public void addCustomParamsInStepEvent(String sessionName, String  customParams) {

        if (!mCCStrategy.isFeatureEnabled("POST_STEP_EVENT")) {
            return;
        }
        for (GPMModuleTemplate temp: mSDKKitList) {
            if (temp.getCCStrategy().isFeatureEnabled("POST_STEP_EVENT")) {
                temp.addCustomParamsInStepEvent(sessionName, customParams);
            } else {
                GPMLogger.e("addCustomParamsInStepEvent ignored by " + temp.getModuleName());
            }
        }
    }

    /**
     * The six floats are forwarded in the same order, position before orientation, with no
     * conversion.
     */
    public void postCoordinates(float x, float y, float z, float pitch, float yaw, float roll) {
        if (!mCCStrategy.isFeatureEnabled("POST_TRACK_STATE")) {
            return;
        }
        for (GPMModuleTemplate temp: mSDKKitList) {
            if (temp.getCCStrategy().isFeatureEnabled("POST_TRACK_STATE")) {
                temp.postCoordinates(x, y, z, pitch, yaw, roll);
            } else {
                GPMLogger.d("postCoordinates ignored by " + temp.getModuleName());
            }
        }
    }

    /**
     * Only one module answers: the loop returns the result of the first module, in list order,
     * whose strategy enables the key. -1 comes back when the agent-wide key is off, when no module
     * enables it, or when the list is still empty before initContext.
     */
    public int checkDCLSByQcc(String fpsMap, String deviceKey, String sdkKey) {
        if (!mCCStrategy.isFeatureEnabled("CHECK_DECLS_BY_QCC")) {
            return -1;
        }
        for (GPMModuleTemplate temp: mSDKKitList) {
            if (temp.getCCStrategy().isFeatureEnabled("CHECK_DECLS_BY_QCC")) {
                return temp.checkDCLSByQcc(fpsMap, deviceKey, sdkKey);
            } else {
                GPMLogger.d("checkDCLSByQcc ignored by " + temp.getModuleName());
            }
        }
        return -1;
    }

    /**
     * Same first-match rule as checkDCLSByQcc, but under its own key, so the two can be switched
     * independently.
     */
    public int checkDCLSByQccSync(String fpsMap, String deviceKey, String sdkKey) {
        if (!mCCStrategy.isFeatureEnabled("CHECK_DECLS_BY_QCC_SYNC")) {
            return -1;
        }
        for (GPMModuleTemplate temp: mSDKKitList) {
            if (temp.getCCStrategy().isFeatureEnabled("CHECK_DECLS_BY_QCC_SYNC")) {
                return temp.checkDCLSByQccSync(fpsMap, deviceKey, sdkKey);
            } else {
                GPMLogger.d("checkDCLSByQccSync ignored by " + temp.getModuleName());
            }
        }
        return -1;
    }

    /**
     * A module that refuses is skipped without logging, unlike postNetLatency below.
     */
    public void postFrame(float seconds) {
        if (!mCCStrategy.isFeatureEnabled("POST_FRAME")) {
            return;
        }
        for (GPMModuleTemplate temp: mSDKKitList) {
            if (temp.getCCStrategy().isFeatureEnabled("POST_FRAME")) {
                temp.postFrame(seconds);
            }
        }
    }

    public void postNetLatency(int latency) {
        if (!mCCStrategy.isFeatureEnabled("POST_NETWORK_LATENCY")) {
            return;
        }
        for (GPMModuleTemplate temp: mSDKKitList) {
            if (temp.getCCStrategy().isFeatureEnabled("POST_NETWORK_LATENCY")) {
                temp.postNetLatency(latency);
            } else {
                GPMLogger.d("postNetLatency ignored by " + temp.getModuleName());
            }
        }
    }

    // POST_VALUE_XX
    public void beginTupleWrap(String wrapName) {
        // beginTupleWrap, endTupleWrap and every postValue overload are gated by the same key at
        // call time. Begin and end are checked independently, so pairing them is left to the
        // caller and the modules.
        if (!mCCStrategy.isFeatureEnabled("POST_VALUE_XX")) {
            return;
        }
        for (GPMModuleTemplate temp: mSDKKitList) {
            if (temp.getCCStrategy().isFeatureEnabled("POST_VALUE_XX")) {
                temp.beginTupleWrap(wrapName);
            } else {
                GPMLogger.d("beginTupleWrap ignored by " + temp.getModuleName());
            }
        }
    }
    public void  endTupleWrap() {
        if (!mCCStrategy.isFeatureEnabled("POST_VALUE_XX")) {
            return;
        }
        for (GPMModuleTemplate temp: mSDKKitList) {
            if (temp.getCCStrategy().isFeatureEnabled("POST_VALUE_XX")) {
                temp.endTupleWrap();
            } else {
                GPMLogger.d("endTupleWrap ignored by " + temp.getModuleName());
            }
        }
    }

    public void postValueF(String sessionName, String strPrifx, float fValue) {
        if (!mCCStrategy.isFeatureEnabled("POST_VALUE_XX")) {
            return;
        }
        for (GPMModuleTemplate temp: mSDKKitList) {
            if (temp.getCCStrategy().isFeatureEnabled("POST_VALUE_XX")) {
                temp.postValueF(sessionName, strPrifx, fValue);
            } else {
                GPMLogger.d("postValueF ignored by " + temp.getModuleName());
            }
        }
    }

    public void postValueF(String sessionName, String strPrifx, float fValue0, float fValue1) {
        if (!mCCStrategy.isFeatureEnabled("POST_VALUE_XX")) {
            return;
        }
        for (GPMModuleTemplate temp: mSDKKitList) {
            if (temp.getCCStrategy().isFeatureEnabled("POST_VALUE_XX")) {
                temp.postValueF(sessionName, strPrifx, fValue0, fValue1);
            } else {
                GPMLogger.d("postValueF ignored by " + temp.getModuleName());
            }
        }
    }

    public void postValueF(String sessionName, String strPrifx, float fValue0, float fValue1, float fValue2) {
        if (!mCCStrategy.isFeatureEnabled("POST_VALUE_XX")) {
            return;
        }
        for (GPMModuleTemplate temp: mSDKKitList) {
            if (temp.getCCStrategy().isFeatureEnabled("POST_VALUE_XX")) {
                temp.postValueF(sessionName, strPrifx, fValue0, fValue1, fValue2);
            } else {
                GPMLogger.d("postValueF ignored by " + temp.getModuleName());
            }
        }
    }

    public void postValueI(String sessionName, String strPrifx, int iValue) {
        if (!mCCStrategy.isFeatureEnabled("POST_VALUE_XX")) {
            return;
        }
        for (GPMModuleTemplate temp: mSDKKitList) {
            if (temp.getCCStrategy().isFeatureEnabled("POST_VALUE_XX")) {
                temp.postValueI(sessionName, strPrifx, iValue);
            } else {
                GPMLogger.d("postValueI ignored by " + temp.getModuleName());
            }
        }
    }


    public void postValueI(String sessionName, String strPrifx, int iValue0, int iValue1) {
        if (!mCCStrategy.isFeatureEnabled("POST_VALUE_XX")) {
            return;
        }
        for (GPMModuleTemplate temp: mSDKKitList) {
            if (temp.getCCStrategy().isFeatureEnabled("POST_VALUE_XX")) {
                temp.postValueI(sessionName, strPrifx, iValue0, iValue1);
            } else {
                GPMLogger.d("postValueI ignored by " + temp.getModuleName());
            }
        }
    }

    public void postValueI(String sessionName, String strPrifx, int iValue0, int iValue1, int iValue2) {
        if (!mCCStrategy.isFeatureEnabled("POST_VALUE_XX")) {
            return;
        }
        for (GPMModuleTemplate temp: mSDKKitList) {
            if (temp.getCCStrategy().isFeatureEnabled("POST_VALUE_XX")) {
                temp.postValueI(sessionName, strPrifx, iValue0, iValue1, iValue2);
            } else {
                GPMLogger.d("postValueI ignored by " + temp.getModuleName());
            }
        }
    }

    public void postValueS(String sessionName, String strPrifx, String strContent) {
        if (!mCCStrategy.isFeatureEnabled("POST_VALUE_XX")) {
            return;
        }
        for (GPMModuleTemplate temp: mSDKKitList) {
            if (temp.getCCStrategy().isFeatureEnabled("POST_VALUE_XX")) {
                temp.postValueS(sessionName, strPrifx, strContent);
            } else {
                GPMLogger.d("postValueS ignored by " + temp.getModuleName());
            }
        }
    }

    /**
     * Forwards the level unchanged; no range check is done at this layer.
     */
    public void setDefinedDeviceClass(int iLevel) {
        if (!mCCStrategy.isFeatureEnabled("DEF_DCLS")) {
            return;
        }
        for (GPMModuleTemplate temp: mSDKKitList) {
            if (temp.getCCStrategy().isFeatureEnabled("DEF_DCLS")) {
                temp.setDefinedDeviceClass(iLevel);
            }
        }
    }

    /**
     * No cloud-control check at either level, so every module in the list receives the target.
     */
    public void setTargetFramerate(int fps) {
        for (GPMModuleTemplate temp: mSDKKitList) {
            temp.setTargetFramerate(fps);
        }
    }

    /**
     * Extension tags and plain tags use separate keys, so either family can be turned off alone.
     */
    public void beginExtTag(String tagName) {
        if (!mCCStrategy.isFeatureEnabled("EXT_TAG_FUNC")) {
            return;
        }
        for (GPMModuleTemplate temp: mSDKKitList) {
            if (temp.getCCStrategy().isFeatureEnabled("EXT_TAG_FUNC")) {
                temp.beginExtTag(tagName);
            } else {
                GPMLogger.d("beginExtTag ignored by " + temp.getModuleName());
            }
        }
    }

    public void endExtTag(String tagName) {
        if (!mCCStrategy.isFeatureEnabled("EXT_TAG_FUNC")) {
            return;
        }
        for (GPMModuleTemplate temp: mSDKKitList) {
            if (temp.getCCStrategy().isFeatureEnabled("EXT_TAG_FUNC")) {
                temp.endExtTag(tagName);
            } else {
                GPMLogger.d("endExtTag ignored by " + temp.getModuleName());
            }
        }
    }

    public void beginTag(String tagName) {
        if (!mCCStrategy.isFeatureEnabled("TAG_FUNC")) {
            return;
        }
        for (GPMModuleTemplate temp: mSDKKitList) {
            if (temp.getCCStrategy().isFeatureEnabled("TAG_FUNC")) {
                temp.beginTag(tagName);
            } else {
                GPMLogger.d("beginTag ignored by " + temp.getModuleName());
            }
        }
    }

    /**
     * endTag takes no name, so matching it to a beginTag is left to the modules.
     */
    public void endTag() {
        if (!mCCStrategy.isFeatureEnabled("TAG_FUNC")) {
            return;
        }
        for (GPMModuleTemplate temp: mSDKKitList) {
            if (temp.getCCStrategy().isFeatureEnabled("TAG_FUNC")) {
                temp.endTag();
            } else {
                GPMLogger.d("endTag ignored by " + temp.getModuleName());
            }
        }
    }

    public void setVersionIden(String versionIden) {
        if (!mCCStrategy.isFeatureEnabled("SET_VERSION_IDEN")) {
            return;
        }
        for (GPMModuleTemplate temp: mSDKKitList) {
            if (temp.getCCStrategy().isFeatureEnabled("SET_VERSION_IDEN")) {
                temp.setVersionIden(versionIden);
            }
        }
    }

    public void beignExclude() {
        if (!mCCStrategy.isFeatureEnabled("SET_VERSION_IDEN")) {
            return;
        }
        for (GPMModuleTemplate temp: mSDKKitList) {
            if (temp.getCCStrategy().isFeatureEnabled("SET_VERSION_IDEN")) {
                temp.beignExclude();
            }
        }
    }

    public void endExclude() {
        if (!mCCStrategy.isFeatureEnabled("SET_VERSION_IDEN")) {
            return;
        }
        for (GPMModuleTemplate temp: mSDKKitList) {
            if (temp.getCCStrategy().isFeatureEnabled("SET_VERSION_IDEN")) {
                temp.endExclude();
            }
        }
    }

    public void InitStepEventContext() {
    }

    /**
     * Gated like postStepEvent, so a linked session is dropped whenever step events are off.
     */
    public void linkStepEventSession(String minorSessionName) {
        if (!mCCStrategy.isFeatureEnabled("POST_STEP_EVENT")) {
            return;
        }
        for (GPMModuleTemplate temp: mSDKKitList) {
            if (temp.getCCStrategy().isFeatureEnabled("POST_STEP_EVENT")) {
                temp.linkStepEventSession(minorSessionName);
            } else {
                GPMLogger.d("linkStepEventSession ignored by " + temp.getModuleName());
            }
        }
    }

    public void ReleaseStepEventContext() {
    }

    /**
     * Only the first module in the list answers, because the loop returns on its first pass. With
     * an empty list before initContext, the fallback text is returned; for example, code 42 gives
     * "unknow error: 42".
     */
    public String getErrorMsg(int code) {
        for (GPMModuleTemplate temp: mSDKKitList) {
            return temp.getErrorMsg(code);
        }
        return "unknow error: " + code;
    }

    public void setEngineMetaInfo(int engType,
            String engineVersion,
            int graphicsApi,
            String graphicsDevId,
            String graphicsDevName,
            String graphicsDevVer,
            int graphicsMemSizeInMiB,
            int graphicsMTOffload,
            int graphicsMultiThreading,
            int unifyParallelRasterizationThreadCount) {

        // Maps the integer engine code to the enum. 1 becomes Unity, 2 becomes Unreal, and any
        // other value, including 0 or a negative, stays UnKnow.
        EngineMetaInfoHandler.EngineType et = EngineMetaInfoHandler.EngineType.UnKnow;
        switch (engType) {
            case 1:
                et = EngineMetaInfoHandler.EngineType.Unity;
                break;
            case 2:
                et = EngineMetaInfoHandler.EngineType.Unreal;
                break;
            default:
                break;

        }

        // Stored in the shared EngineMetaInfoHandler object rather than sent to the modules, so no
        // cloud-control check applies and the call also works before initContext.
        EngineMetaInfoHandler.getEngineMetaInfo().setEngineMetaInfo(
                et, engineVersion, graphicsApi, graphicsDevId,
                graphicsDevName, graphicsDevVer, graphicsMemSizeInMiB,
                graphicsMTOffload, graphicsMultiThreading,
                unifyParallelRasterizationThreadCount);
    }


    /**
     * Returns -1 before initContext has stored a context, and -2 if reading the sizes throws.
     * Otherwise the right-hand value of the pair is narrowed to int and shifted left by 10, which
     * multiplies it by 1024; for example, 3 becomes 3072. Values that do not fit an int after
     * narrowing or shifting wrap, as Java int arithmetic does.
     */
    public int getDiskStorageAvailableSizeInKiB() {
        if (mContext == null) {
            return -1;
        }


        try {
            Pair<Long, Long> sizes = DeviceInfoHelper.GetInternalFlashSz(mContext);
            int size = sizes.getRight().intValue() << 10;
            GPMLogger.d("FreeDisk size: " + size);
            return size;
        } catch (Exception e) {
            return -2;
        }
    }

}
