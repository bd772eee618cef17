/*
 * Base for modules that take the agent's calls. The constructor stores the shared collaborators:
 * strategy, reporter, session state and device helper. Each concrete module must supply
 * initContext and getErrorMsg, while every other call is an empty hook that a module overrides
 * only if it serves it. The Android context is not a constructor argument. It arrives later
 * through setContext, so mContext is null until that call has run. Each instance builds its own
 * pair of observers when its fields are initialised.
 */
package com.tencent.gcloud.gpm.template;

import android.content.Context;

import com.tencent.gcloud.gpm.messageobserver.GeneralObserver;
import com.tencent.gcloud.gpm.messageobserver.IMessageObserver;
import com.tencent.gcloud.gpm.portal.SessionState;
import com.tencent.gcloud.gpm.reporter.TDMReportExecStatusHelper;
import com.tencent.gcloud.gpm.utils.DeviceInfoHelper;

import java.util.Map;

/**
 * A module that GPMAgent fans its calls out to. Every call does nothing here, and every query
 * answers neutrally (-1 for a device class), so a module overrides only the calls it serves.
 */
public abstract class GPMModuleTemplate {
    /**
     * Fixed at construction and read back only through getModuleName. Being private and final,
     * subclasses can neither see nor change it.
     */
    private final String mModuleName;
    protected final String mAppId;
    /**
     * Null until setContext is called, and a later setContext call replaces it.
     */
    protected Context mContext;
    /**
     * The collaborators below are kept as the caller passed them, by reference. Being protected
     * and not final, subclasses may reassign them.
     */
    protected CCStrategyTemplate mCCStrategyTemplate;
    protected TDMReportExecStatusHelper mReporter;
    protected SessionState mSessionState;
    protected DeviceInfoHelper mDeviceInfoHelper;
    // the engine callbacks for log lines and for frame-rate notices
    protected IMessageObserver mLogActionObserver = new GeneralObserver("GPMOnLog", false);
    /**
     * Both observers are built per instance, before the constructor body runs; the false flag is
     * passed as given.
     */
    protected IMessageObserver mFpsActionObserver = new GeneralObserver("GPMOnFpsNotify", false);

    public GPMModuleTemplate(String moduleName, String appId, CCStrategyTemplate cc, TDMReportExecStatusHelper reporter,
                             SessionState sessionState, DeviceInfoHelper helper) {
        mModuleName = moduleName;
        mAppId = appId;
        mCCStrategyTemplate = cc;
        mReporter = reporter;
        mSessionState = sessionState;
        mDeviceInfoHelper = helper;
    }

    public CCStrategyTemplate getCCStrategy() {
        return mCCStrategyTemplate;
    }

    public String getModuleName() {
        return mModuleName;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Abstract, so every concrete module must supply it. It returns an int status of the module's
     * own choosing, and getErrorMsg, also abstract, takes an int code.
     */
    public abstract int initContext(String appId, String engine, boolean debug);

    public abstract String getErrorMsg(int errorCode);

    /**
     * This and the later void hooks have empty bodies. A module that does not override one drops
     * the call silently, with no error and no log.
     */
    public void enableDebugMode() { }

    public void setServerInfo(String zoneId, String roomIp) { }

    public void syncServerTime(long serverTime) { }

    public void markLevelLoad(String sceneName) { }

    public void markLevelLoadCompleted() { }

    public void markLevelFin() { }

    public void saveFps(float avgFps, int maxFps, int minFps, int totalNum, int hJitterTimes, int lJitterTimes,
                        int cJitterTimes, int belowLfps1, int belowLfps2, int belowLfps3, String fpsDots) { }

    public void saveGpuInfo(String gpu) { }

    public void setOpenId(String openId) { }

    /**
     * An override must match this spelling exactly. A method spelled otherwise would be a new
     * method, and calls through the base type would still reach this empty body.
     */
    public void setQulaity(int quality) { }

    public void postEvent(String eventName, Map<String, String> eventParams) { }

    public void postEvent(String eventName, String jsonParams) { }

    public void postDyeingEvent(int key, String value) { }

    public void postStepEvent(String category, int stepId, int status, int code, String msg, String extraKey,
                              boolean authorize, boolean finish) { }

    public void linkStepEventSession(String category) { }

    public void addCustomParamsInStepEvent(String category, Map<String, String> customParams) { }

    public void addCustomParamsInStepEvent(String category, String jsonParams) { }

    public void addCustomParamsInGame(Map<String, String> customParams) { }

    public void addCustomParamsInGame(String jsonParams) { }

    public void detectInTimeout() { }

    public void postCoordinates(float x, float y, float z, float pitch, float yaw, float roll) { }

    /**
     * The device-class checks answer -1 by default, so a caller gets -1 from any module that does
     * not override them.
     */
    public int checkDCLSByQcc(String configName, String vendor, String renderer) {
        return -1;
    }

    /**
     * The synchronous form has the same -1 default, so both forms agree for a module that
     * overrides neither.
     */
    public int checkDCLSByQccSync(String configName, String vendor, String renderer) {
        return -1;
    }

    public void postFrame(float deltaTime) { }

    public void postNetLatency(int latency) { }

    public void postValueF(String category, String key, float value) { }

    public void postValueF(String category, String key, float value1, float value2) { }

    public void postValueF(String category, String key, float value1, float value2, float value3) { }

    public void postValueI(String category, String key, int value) { }

    public void postValueI(String category, String key, int value1, int value2) { }

    public void postValueI(String category, String key, int value1, int value2, int value3) { }

    public void postValueS(String category, String key, String value) { }

    /**
     * The base keeps no state for begin/end pairs such as this one, the tag pairs and the exclude
     * pair, so it never checks that they nest or balance.
     */
    public void beginTupleWrap(String category) { }

    public void endTupleWrap() { }

    public void setTargetFramerate(int fps) { }

    public void setDefinedDeviceClass(int deviceClass) { }

    public void beginExtTag(String tagName) { }

    public void endExtTag(String tagName) { }

    public void beginTag(String tagName) { }

    public void endTag() { }

    public void setVersionIden(String versionName) { }

    /**
     * As with setQulaity, an override must use this exact spelling to replace the hook.
     */
    public void beignExclude() { }

    public void endExclude() { }

    /**
     * Ten engine and graphics values that the base ignores. A module needing them must override
     * this and keep them itself.
     */
    public void setEngineMetaInfo(int engine, String engineVersion, int graphicsApi, String vendor, String render,
                                  String version, int graphicsMemSize, int graphicsMT, int supportRendertargetCount,
                                  int isOpenGLES) { }
}
