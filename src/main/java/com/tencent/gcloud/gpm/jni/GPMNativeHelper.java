/*
 * Exposes the native GPM library to Java as static JNI methods: setters that push platform, device
 * and session facts into native code, an event API built around a long handle, per-frame and
 * system-sample posting calls, begin/end markers, and cloud-control lookups that take a default.
 * The static initializer loads the library when the class is first initialized, so the native
 * methods can only be called after that load succeeds. By their signatures, the long returned by
 * createReportEvent is the handle passed to addIL, addIS, addSS, report and destroyReportEvent.
 */
package com.tencent.gcloud.gpm.jni;

import com.tencent.gcloud.gpm.cloudcontrol.APMCCStrategy;

public final class GPMNativeHelper
{
    // 绑定jni动态库
    static
    {
        // System.loadLibrary maps the name to the platform file (libGPM.so on Android) and throws
        // UnsatisfiedLinkError if it cannot load it; that aborts class initialization, and later
        // uses of the class then fail with NoClassDefFoundError.
        System.loadLibrary("GPM");
    }

    // 反馈帧率
    public static native void GPMOnFpsNotify(String msg);

    //  log
    public static native void GPMOnLog(String msg);

    //  关卡加载
    public static native void GPMOnMarkLevelLoad(String uuids);

    //  设置画质
    public static native void GPMOnSetQuality(String lua);

    ///***************************** for java(platform) call native ******************************

    // --- core

    // 同步服务器时间
    public static native void syncServerTime(long serverTime, long elapsedRealtime);

    // 设置修订版本
    public static native void setRevisedVersion(String version);

    // 设置openId
    public static native void setOpenId(String openId);

    // 设置目标帧率
    public static native void setTargetFramerate(int framerate);

    // ---- debug

    // 开启debug模式
    public static native void enableDebugMode();

    // 开启详细日志
    public static native void enableVerboseMode();

    // 打印日志
    public static native void nativeLogger(int level, String logBody);

    // ---- event if

    // 创建事件
    public static native long createReportEvent(String eventName);

    // 发送事件
    public static native void report(long handler);

    // 释放事件资源
    public static native void destroyReportEvent(long handler);

    // 添加事件整数参数
    public static native void addIL(long eventHandler, int key, long value);

    // 添加事件字符串参数
    public static native void addIS(long eventHandler, int key, String value);

    // 添加事件 key, value
    public static native void addSS(long eventHandler, String key, String value);

    // ---- system if

    // 启动 daemon 进程
    public static native void nativeDaemonInit(String packageName, String launchActivity, String processName, String dataDir);

    // 设备性能等级
    public static native void setDeviceClass(int devc);

    // 读取meminfo文件
    public static native void readLowMemInfoMmap();

    // 设置Graphics相关信息
    public static native void nativeSetGfxInfo(String vendor, String renderer, String version);

    // 设置Engine相关信息
    public static native void nativeSetEngineInfo(String gfxVendor, String gfxRenderer, String gfxVersion, String engineVersion, int graphicApi, int graphicMemInfo, int graphicMT, int supportRenderTargetCount, int isOpenGLES);

    // 设置locale信息
    public static native void setLocale(String localeStrRef, int localeLen);

    // 设置网络类型
    public static native void setNativeNetworkType(int networkType);

    // ---- self define if

    // 开始监控
    public static native void startNativeMonitoring();

    // 初始化 cloud control service 对象
    public static native void initNativeCCService();

    // 初始化 cloud control 策略对象
    public static native void initNativeCCStrategy(APMCCStrategy strategy);

    /**
     * Arguments are positional and several neighbours share a type, such as ver and iv or st and
     * tt, so swapping two of them still compiles while passing the wrong values across JNI.
     */
    public static native void initNativeSession(   String os
                                                    , int ac
                                                    , String ver
                                                    , String iv
                                                    , int jpn
                                                    , int fun
                                                    , int sc
                                                    , int crc
                                                    , String nm
                                                    , String pi
                                                    , String mos
                                                    , long st
                                                    , long tt
                                                    , int pl);

    /**
     * The Java and native sides must agree on the order and types of all 29 parameters, and
     * nothing in this Java declaration checks that they do.
     */
    public static native void initNativeDeviceInfo(String model, String dmi, String od, String opid, String cs, String co, String ip, String id, int ts, int syr, int srr, int kao, int cck, String bld, String chip, String idx, int co1, int co2, int od1, int od2, String oid, String pid, String pon, String cdhr, String tm, String wcz, int stat, int inet, int icno);

    public native static int checkEmulator(String f, String s);

    //  ---- command

    // 打包并通过TDM发送
    public static native void packetAndSendByTDM(   String type, int ts1, int ts2, int ts3, String pc, int len1, long status, int len2 ,int le4, String n0, String n1, String n2, String n3);

    //  ---- DataList

    public static native void postPssValue(int p1, int p2);

    public static native void postNetworkState(int state);

    public static native void postLowMemoryStatus(int p1, int p2, int p3);

    public static native void postCoordinates(float x, float y, float z, float pitch, float yaw, float roll);

    /**
     * int p[] is the same type as int[]; the array reference goes to native code as is, so a null
     * or empty array reaches it unchanged.
     */
    public static native void postCpuCurFreqs(int p[]);

    // postFrame
    public static native void postFrame(float deltaTime);

    // postThermalStatus
    public static native void postThermalStatus(int status);

    // postCpuAndRes
    public static native void postCpuAndRes(String pc, String pn);

    // postNetTraffic
    public static native void postNetTraffic(long txBytes, long txPackets, long rxBytes, long rxPackets);

    // postFbStatus
    public static native void postFbStatus(int status, String activityName);

    // postEvent
    public static native void postEvent(int key, String info);

    // postBatteryInfo
    public static native void postBatteryInfo(int type, int status, int health, int level, int scale, int plugged, int voltage, int temperature);

    // postStartUpTime
    public static native void postStartUpTime(long startUpTime, long processStartTime);

    public static native void postOomMemFactor(int level);

    // ---- function if
    public static native void beignExclude();

    /**
     * Nothing in this class checks that beignExclude and endExclude, or beginScene and endScene,
     * are called in matching pairs.
     */
    public static native void endExclude();

    public static native void beginScene();

    public static native void endScene();

    public static native void levelControl(int sceneIndex, int action, int value, String name, String uuid);

    /**
     * The same holds for the tuple markers: the tag passed here is not stored in Java, and
     * endTupleWrap takes no argument to match it against.
     */
    public static native void beginTupleWrap(String tag);

    public static native void endTupleWrap();

    /**
     * The postValue methods differ only in how many values they carry and whether those are int or
     * float; each has its own name, so overload resolution can never route an int argument into a
     * float variant.
     */
    public static native void postValue1I(String category, String key, int value1);

    public static native void postValue1F(String category, String key, float value1);

    public static native void postValue2I(String category, String key, int value1, int value2);

    public static native void postValue2F(String category, String key, float value1, float value2);

    public static native void postValue3I(String category, String key, int value1, int value2, int value3);

    public static native void postValue3F(String category, String key, float value1, float value2, float value3);

    public static native void postValueS(String category, String key, String value);

    public static native void postFunctionStatus(String id, String id1, int f, int i, String id2, int i1);

    public native static void postNTL(int latency);

    // 从云控服务读取配置，取不到时返回默认值
    public native static int getIntByCCService(String key, int defValue);
    /**
     * Like getIntByCCService above, each lookup takes the value to fall back on when the key
     * cannot be read; with primitive defaults these can never return null.
     */
    public native static boolean getBoolByCCService(String key, boolean defValue);
    public native static long getLongByCCService(String key, long defValue);
    public native static double getDoubleByCCService(String key, double defValue);
    /**
     * defValue may come back as the result, so callers get null back whenever they pass null.
     */
    public native static String getStringByCCService(String key, String defValue);

    public native static void setQuality(int level);

    public native static String getPlatformInfo();

    /**
     * Returns an int straight from native code; nothing here caches it, so each call crosses JNI
     * again.
     */
    public native static int getNativeFrames();
}
