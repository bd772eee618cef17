/*
 * Stand-in for libGPM, the native core of the performance-monitoring SDK
 * (com.tencent.gcloud.gpm.jni.GPMNativeHelper): plain. Every native method does nothing, or
 * answers neutrally: a cloud-control lookup answers the default it is given, a report handle is
 * non-zero, the frame counter stays 0, nothing is detected as an emulator. With no cloud-control
 * rules every feature switch of the APM strategy is on (as GPMCCStrategy and GemCCStrategy's
 * fallbacks are); the sampling intervals keep the values Java gave them. Nothing is sent or logged.
 * Built by the Maven build with the machine's gcc (see pom.xml).
 */
#include <jni.h>

#define F(name) JNICALL Java_com_tencent_gcloud_gpm_jni_GPMNativeHelper_##name
#define E JNIEnv *env, jclass cls
#define S jstring
#define NOP(name, ...) JNIEXPORT void F(name)(E, ##__VA_ARGS__) {}

NOP(GPMOnFpsNotify, S a)
NOP(GPMOnLog, S a)
NOP(GPMOnMarkLevelLoad, S a)
NOP(GPMOnSetQuality, S a)
NOP(syncServerTime, jlong a, jlong b)
NOP(setRevisedVersion, S a)
NOP(setOpenId, S a)
NOP(setTargetFramerate, jint a)
NOP(enableDebugMode)
NOP(enableVerboseMode)
NOP(nativeLogger, jint a, S b)
NOP(report, jlong a)
NOP(destroyReportEvent, jlong a)
NOP(addIL, jlong a, jint b, jlong c)
NOP(addIS, jlong a, jint b, S c)
NOP(addSS, jlong a, S b, S c)
NOP(nativeDaemonInit, S a, S b, S c, S d)
NOP(setDeviceClass, jint a)
NOP(readLowMemInfoMmap)
NOP(nativeSetGfxInfo, S a, S b, S c)
NOP(nativeSetEngineInfo, S a, S b, S c, S d, jint e, jint f, jint g, jint h, jint i)
NOP(setLocale, S a, jint b)
NOP(setNativeNetworkType, jint a)
NOP(startNativeMonitoring)
NOP(initNativeCCService)
NOP(initNativeSession, S a, jint b, S c, S d, jint e, jint f, jint g, jint h, S i, S j, S k,
    jlong l, jlong m, jint n)
NOP(initNativeDeviceInfo, S a, S b, S c, S d, S e, S f, S g, S h, jint i, jint j, jint k, jint l,
    jint m, S n, S o, S p, jint q, jint r, jint s, jint t, S u, S v, S w, S x, S y, S z,
    jint aa, jint ab, jint ac)
NOP(packetAndSendByTDM, S a, jint b, jint c, jint d, S e, jint f, jlong g, jint h, jint i, S j,
    S k, S l, S m)
NOP(postPssValue, jint a, jint b)
NOP(postNetworkState, jint a)
NOP(postLowMemoryStatus, jint a, jint b, jint c)
NOP(postCoordinates, jfloat a, jfloat b, jfloat c, jfloat d, jfloat e, jfloat f)
NOP(postCpuCurFreqs, jintArray a)
NOP(postFrame, jfloat a)
NOP(postThermalStatus, jint a)
NOP(postCpuAndRes, S a, S b)
NOP(postNetTraffic, jlong a, jlong b, jlong c, jlong d)
NOP(postFbStatus, jint a, S b)
NOP(postEvent, jint a, S b)
NOP(postBatteryInfo, jint a, jint b, jint c, jint d, jint e, jint f, jint g, jint h)
NOP(postStartUpTime, jlong a, jlong b)
NOP(postOomMemFactor, jint a)
NOP(beignExclude)
NOP(endExclude)
NOP(beginScene)
NOP(endScene)
NOP(levelControl, jint a, jint b, jint c, S d, S e)
NOP(beginTupleWrap, S a)
NOP(endTupleWrap)
NOP(postValue1I, S a, S b, jint c)
NOP(postValue1F, S a, S b, jfloat c)
NOP(postValue2I, S a, S b, jint c, jint d)
NOP(postValue2F, S a, S b, jfloat c, jfloat d)
NOP(postValue3I, S a, S b, jint c, jint d, jint e)
NOP(postValue3F, S a, S b, jfloat c, jfloat d, jfloat e)
NOP(postValueS, S a, S b, S c)
NOP(postFunctionStatus, S a, S b, jint c, jint d, S e, jint f)
NOP(postNTL, jint a)
NOP(setQuality, jint a)

static jlong lastHandle = 0;

JNIEXPORT jlong F(createReportEvent)(E, S name) {
    return __atomic_add_fetch(&lastHandle, 1, __ATOMIC_RELAXED);
}

JNIEXPORT jint F(checkEmulator)(E, S a, S b) { return 0; }
JNIEXPORT jint F(getNativeFrames)(E) { return 0; }
JNIEXPORT jstring F(getPlatformInfo)(E) { return (*env)->NewStringUTF(env, ""); }

JNIEXPORT jint F(getIntByCCService)(E, S key, jint def) { return def; }
JNIEXPORT jboolean F(getBoolByCCService)(E, S key, jboolean def) { return def; }
JNIEXPORT jlong F(getLongByCCService)(E, S key, jlong def) { return def; }
JNIEXPORT jdouble F(getDoubleByCCService)(E, S key, jdouble def) { return def; }
JNIEXPORT jstring F(getStringByCCService)(E, S key, S def) { return def; }

/* The feature switches of APMCCStrategy, written by field name. */
static const char *SWITCHES[] = {
    "mEnabledModule", "mEnabledInitFunc", "mEnabledLevelFunc", "mEnabledDCLSFunc",
    "mEnabledDyeingEventFunc", "mEnabledStepEventFunc", "mEnabledPostValueXXFunc",
    "mEnabledTagFunc", "mEnabledExtTagFunc", "mEnabledPostFrameFunc", "mEnabledDebugModeFunc",
    "mEnabledExternalFlashFunc", "mEnabledLifeCycle", "mEnabledBroadcastReceiver",
    "mEnabledLaunchMsg", "mEnableLocalSettle", "mExnableArchx86", "mEnabledLowMemStateReport",
    "mEnabledProcessAliveMonitor", "mEnabledThermalStatusChange",
};

JNIEXPORT void F(initNativeCCStrategy)(E, jobject strategy) {
    jclass k = (*env)->GetObjectClass(env, strategy);
    for (unsigned i = 0; i < sizeof(SWITCHES) / sizeof(SWITCHES[0]); i++) {
        jfieldID f = (*env)->GetFieldID(env, k, SWITCHES[i], "Z");
        if (f == NULL) {
            (*env)->ExceptionClear(env);
            continue;
        }
        (*env)->SetBooleanField(env, strategy, f, JNI_TRUE);
    }
}
