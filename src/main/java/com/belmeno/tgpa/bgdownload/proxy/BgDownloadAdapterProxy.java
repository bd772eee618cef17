/*
 * Looks up one adapter object through reflection by class name, caches its methods as Method
 * handles, and routes every public call through one of those handles. The proxy is only built
 * through getInstance, and its constructor runs init, so each lookup happens once per process and
 * a failed lookup is not tried again. Each public method follows the same steps: check the adapter
 * and its handle, log an error if either is missing, otherwise invoke the handle and unbox the
 * result, and print the stack trace of any exception instead of rethrowing it.
 */
package com.belmeno.tgpa.bgdownload.proxy;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.belmeno.tgpa.bgdownload.util.BdLogger;
import com.belmeno.tgpa.bgdownload.util.ReflectUtil;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Reflection bridge to com.belmeno.mgpa.download.BgDownloadModuleAdapter. Every public call falls
 * back to a fixed default (0, "", "-1", false or null) when the adapter or its method was not
 * found, or when the call throws. Callers cannot tell a real value from a fallback.
 */
public class BgDownloadAdapterProxy {
    /**
     * Result of the static getInstance lookup in init. When it is null, every handle below also
     * stays null and each public method logs and returns its default.
     */
    private Object adapter = null;
    /**
     * Each handle is set only in init and only when the adapter was found. A handle left null by
     * the lookup is treated the same as a missing adapter by the method that uses it.
     */
    private Method bgPreDownloadConfigMethod = null;
    private Method fileOverdueTimeMethod = null;
    private Method batteryMinMethod = null;
    private Method notifyTitleMethod = null;
    private Method notifyProgressMethod = null;
    private Method needWifiMethod = null;
    private Method whoCtrlMethod = null;
    private Method bgCloseNotifyInForeMethod = null;
    private Method isDebugMethod = null;
    private Method sendBgDownloadCallbackDataMethod = null;
    private Method sendBgDownloadDataMethod = null;
    private Method reportInGamePreDownloadMethod = null;
    private Method callbackFucOpenMethod = null;
    private Method bgPreDownloadFuncOpenMethod = null;
    private Method currentSceneIdMethod = null;
    private Method gameMainActivityMethod = null;
    private Method printLogMethod = null;
    /*********单例模式***********/
    private volatile static BgDownloadAdapterProxy instance;

    /**
     * Private, so getInstance is the only place a proxy is created and init runs once for that
     * single instance.
     */
    private BgDownloadAdapterProxy() {
        init();
    }

    /**
     * Double-checked locking. The volatile instance field makes a fully constructed proxy visible
     * to threads that take the unlocked fast path.
     */
    public static BgDownloadAdapterProxy getInstance() {
        // The outer check skips the lock on every call after creation. The inner check stops two
        // threads that both saw null from each building a proxy.
        if (instance == null) {
            synchronized (BgDownloadAdapterProxy.class) {
                if (instance == null) {
                    instance = new BgDownloadAdapterProxy();
                }
            }
        }
        return instance;
    }

    private void init() {
        // Calls the no-argument static getInstance of the named class. A null result here means
        // the adapter is unavailable, and every later call falls back.
        adapter = ReflectUtil.invokeStatic("com.belmeno.mgpa.download.BgDownloadModuleAdapter","getInstance");
        if (adapter == null) {
            BdLogger.logError("TGPA_BD_TGPACenter", "init: BgDownloadAdapter invoke fail!");
        } else {
            // Parameter-type arrays must match the target's declared signature exactly. An empty
            // Class array selects the no-argument overload.
            bgPreDownloadConfigMethod = ReflectUtil.getMethod(adapter,"getBgPreDownloadConfig", new Class[0]);
            fileOverdueTimeMethod = ReflectUtil.getMethod(adapter,"getFileOverdueTime", new Class[0]);
            batteryMinMethod = ReflectUtil.getMethod(adapter,"getBatteryMin", new Class[0]);
            notifyTitleMethod = ReflectUtil.getMethod(adapter,"getNotifyTitle", new Class[0]);
            notifyProgressMethod = ReflectUtil.getMethod(adapter,"getNotifyProgress", new Class[0]);
            needWifiMethod = ReflectUtil.getMethod(adapter,"isNeedWifi", new Class[0]);
            whoCtrlMethod = ReflectUtil.getMethod(adapter,"whoCtrl", new Class[0]);
            bgCloseNotifyInForeMethod = ReflectUtil.getMethod(adapter,"isBgCloseNotifyInFore", new Class[0]);
            isDebugMethod = ReflectUtil.getMethod(adapter,"isDebug", new Class[0]);
            sendBgDownloadCallbackDataMethod = ReflectUtil.getMethod(adapter,"sendBgDownloadCallbackDataToHandler", new Class[]{String.class});
            // Uses int.class rather than Integer.class, so this matches only a target declared
            // with a primitive int first parameter.
            sendBgDownloadDataMethod = ReflectUtil.getMethod(adapter,"sendBgDownloadDataToHandler", new Class[]{int.class,String.class});
            // Matches a parameter declared exactly as HashMap. A target declared with Map would
            // not be found by this lookup.
            reportInGamePreDownloadMethod = ReflectUtil.getMethod(adapter,"reportInGamePreDownload", new Class[]{HashMap.class});
            callbackFucOpenMethod = ReflectUtil.getMethod(adapter,"isCallbackFucOpen", new Class[0]);
            bgPreDownloadFuncOpenMethod = ReflectUtil.getMethod(adapter,"isBgPreDownloadFuncOpen", new Class[0]);
            currentSceneIdMethod = ReflectUtil.getMethod(adapter,"getCurrentSceneId", new Class[0]);
            gameMainActivityMethod = ReflectUtil.getMethod(adapter,"getGameMainActivity", new Class[0]);
            printLogMethod = ReflectUtil.getMethod(adapter,"printLog", new Class[]{String.class,String.class,String.class});
        }
    }

    /**
     * Returns 0 when the adapter or handle is missing, when the target returns null, or when the
     * call or the cast throws.
     */
    public int getBatteryMin() {
        int batteryMin = 0;
        try {
            if (adapter == null || batteryMinMethod == null) {
                BdLogger.logError("TGPA_BD_TGPACenter", "[getBatteryMin]: mBgDownloadModuleAdapter || mGetBatteryMinMethod == null!");
            } else {
                Object retObj = batteryMinMethod.invoke(adapter);
                // Casting an Object to int first casts it to Integer and then unboxes it. A
                // non-Integer return throws ClassCastException, which the catch below absorbs, so
                // the method returns 0.
                batteryMin = retObj == null ? 0 : (int) retObj;
            }
        } catch (Exception e) {
            // Catches IllegalAccessException, InvocationTargetException wrapping whatever the
            // adapter threw, and ClassCastException from unboxing, so none of them reach the
            // caller.
            ThrowableExtension.printStackTrace(e);
        }
        return batteryMin;
    }

    /**
     * Passes fileId and retJson on unchanged. The caller gets no result, and failures are only
     * logged.
     */
    public void sendBgDownloadData(int fileId,String retJson) {
        try {
            if (adapter == null ||sendBgDownloadDataMethod == null) {
                BdLogger.logError("TGPA_BD_TGPACenter", "[getBgPreDownloadConfig]: mBgDownloadModuleAdapter || mSendData2VmpHandlerMethod == null!");
            } else {
                // The varargs call boxes fileId to Integer. Method.invoke unboxes it again to fit
                // the int.class parameter chosen in init.
                sendBgDownloadDataMethod.invoke(adapter,fileId,retJson);
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Passes the string through unchanged to the adapter's handler method. Nothing is returned,
     * and failures are only logged.
     */
    public void sendBgDownloadCallbackData(String downloadedFileListStr) {
        try {
            if (adapter == null ||sendBgDownloadCallbackDataMethod == null) {
                BdLogger.logError("TGPA_BD_TGPACenter", "[getBgPreDownloadConfig]: mBgDownloadModuleAdapter || mSendCallbackData2VmpHandlerMethod == null!");
            } else {
                sendBgDownloadCallbackDataMethod.invoke(adapter,downloadedFileListStr);
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Forwards all three strings in order to the adapter's three-String printLog.
     */
    public void printLog(String level, String jniTag, String msg) {
        try {
            if (adapter == null || printLogMethod == null) {
                BdLogger.logError("TGPA_BD_TGPACenter", "[getBgPreDownloadConfig]: mBgDownloadModuleAdapter || mPrintLogMethod == null!");
            } else {
                printLogMethod.invoke(adapter,level,jniTag,msg);
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Passes the same HashMap reference to the adapter. Whether the adapter changes the map
     * depends on its own code.
     */
    public void reportInGamePreDownload(HashMap<String,String> hashMap) {
        try {
            if (adapter == null ||reportInGamePreDownloadMethod == null) {
                BdLogger.logError("TGPA_BD_TGPACenter", "[getBgPreDownloadConfig]: mBgDownloadModuleAdapter || mReportInGamePreDownloadMethod == null!");
            } else {
                reportInGamePreDownloadMethod.invoke(adapter,hashMap);
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Returns the raw object without any cast. A null result can mean the adapter is unavailable,
     * the call failed, or the adapter itself returned null.
     */
    public Object getBgPreDownloadConfig() {
        Object retObj = null;
        try {
            if (adapter == null ||bgPreDownloadConfigMethod == null) {
                BdLogger.logError("TGPA_BD_TGPACenter", "[getBgPreDownloadConfig]: mBgDownloadModuleAdapter || getBgPreDownloadConfigMethod == null!");
            } else {
                retObj = bgPreDownloadConfigMethod.invoke(adapter);
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return retObj;
    }

    /**
     * Defaults to "-1" rather than "", and a null return from the adapter also becomes "-1".
     */
    public String getCurrentSceneId() {
        String sceneId = "-1";
        try {
            if (adapter == null || currentSceneIdMethod == null) {
                BdLogger.logError("TGPA_BD_TGPACenter", "[getBgPreDownloadConfig]: mBgDownloadModuleAdapter || mWhoCtrlMethod == null!");
            } else {
                Object retObj = currentSceneIdMethod.invoke(adapter);
                // A non-String return throws ClassCastException here, which is caught, leaving
                // sceneId at "-1".
                sceneId = retObj == null?"-1":(String) retObj;
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return sceneId;
    }

    /**
     * Same fallback rules as getBatteryMin: 0 if the adapter or handle is missing, on a null
     * return, or on any exception.
     */
    public int getFileOverdueTime() {
        int overdueTime = 0;
        try {
            if (adapter == null || fileOverdueTimeMethod == null) {
                BdLogger.logError("TGPA_BD_TGPACenter", "[getFileOverdueTime]: mBgDownloadModuleAdapter || mGetFileOverdueTimeMethod == null!");
            } else {
                Object retObj = fileOverdueTimeMethod.invoke(adapter);
                overdueTime = retObj == null ? 0 : (int) retObj;
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return overdueTime;
    }

    /**
     * Falls back to "" if the adapter or handle is missing, on a null return, or when the call or
     * cast throws.
     */
    public String getNotifyTitle() {
        String notifyTitle = "";
        try {
            if (adapter == null || notifyTitleMethod == null) {
                BdLogger.logError("TGPA_BD_TGPACenter", "[getNotifyTitle]: mBgDownloadModuleAdapter || mGetNotifyTitleMethod == null!");
            } else {
                Object retObj = notifyTitleMethod.invoke(adapter);
                notifyTitle = retObj == null?"":(String) retObj;
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return notifyTitle;
    }

    /**
     * Returns false if the adapter or handle is missing, on a null return, or on any exception.
     * Callers therefore see a missing adapter as the feature being off.
     */
    public boolean isBgPreDownloadFuncOpen() {
        boolean retBoolean = false;
        try {
            if (adapter == null ||bgPreDownloadFuncOpenMethod == null) {
                BdLogger.logError("TGPA_BD_TGPACenter", "[getBgPreDownloadConfig]: mBgDownloadModuleAdapter || mIsBgPreDownloadFuncOpenMethod == null!");
            } else {
                Object retObj = bgPreDownloadFuncOpenMethod.invoke(adapter);
                // The cast unboxes a Boolean. Any other return type throws ClassCastException,
                // which is caught and leaves false.
                retBoolean = retObj == null?false:(boolean) retObj;
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return retBoolean;
    }

    /**
     * Same false fallback as isBgPreDownloadFuncOpen, using the isCallbackFucOpen handle.
     */
    public boolean isCallbackFucOpen() {
        boolean retBoolean = false;
        try {
            if (adapter == null ||callbackFucOpenMethod == null) {
                BdLogger.logError("TGPA_BD_TGPACenter", "[getBgPreDownloadConfig]: mBgDownloadModuleAdapter || mIsCallbackFucOpenMethod == null!");
            } else {
                Object retObj = callbackFucOpenMethod.invoke(adapter);
                retBoolean = retObj == null?false:(boolean) retObj;
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return retBoolean;
    }

    /**
     * Returns false whenever the adapter's isDebug cannot be reached or returns null.
     */
    public boolean isDebug() {
        boolean retBoolean = false;
        try {
            if (adapter == null ||isDebugMethod == null) {
                BdLogger.logError("TGPA_BD_TGPACenter", "[getBgPreDownloadConfig]: mBgDownloadModuleAdapter || mIsDebugMethod == null!");
            } else {
                Object retObj = isDebugMethod.invoke(adapter);
                retBoolean = retObj == null?false:(boolean) retObj;
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return retBoolean;
    }

    /**
     * Returns false whenever the adapter's isNeedWifi cannot be reached or returns null.
     */
    public boolean isNeedWifi() {
        boolean retBoolean = false;
        try {
            if (adapter == null ||needWifiMethod == null) {
                BdLogger.logError("TGPA_BD_TGPACenter", "[getBgPreDownloadConfig]: mBgDownloadModuleAdapter || mIsNeedWifiMethod == null!");
            } else {
                Object retObj = needWifiMethod.invoke(adapter);
                retBoolean = retObj == null?false:(boolean) retObj;
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return retBoolean;
    }

    /**
     * Backed by the getNotifyProgress handle. Its return is unboxed as a boolean, so a non-Boolean
     * return is caught and yields false.
     */
    public boolean isNotifyProgress() {
        boolean retBoolean = false;
        try {
            if (adapter == null ||notifyProgressMethod == null) {
                BdLogger.logError("TGPA_BD_TGPACenter", "[getNotifyProgress]: mBgDownloadModuleAdapter || mIsNotifyProgressMethod == null!");
            } else {
                Object retObj = notifyProgressMethod.invoke(adapter);
                retBoolean = retObj == null?false:(boolean) retObj;
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return retBoolean;
    }

    /**
     * Falls back to "" if the adapter or handle is missing, on a null return, or on any exception.
     */
    public String whoCtrl() {
        String retStr = "";
        try {
            if (adapter == null ||whoCtrlMethod == null) {
                BdLogger.logError("TGPA_BD_TGPACenter", "[getBgPreDownloadConfig]: mBgDownloadModuleAdapter || mWhoCtrlMethod == null!");
            } else {
                Object retObj = whoCtrlMethod.invoke(adapter);
                retStr = retObj == null?"":(String) retObj;
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return retStr;
    }
}
