/*
 * Loads the TDataMaster and MSDKCore native libraries and gives native callers device and app
 * data. loadSO tries each library first through a reflective PluginUtils.loadLibrary and then
 * through System.loadLibrary, and keeps the outcome in two static flags. The instance methods
 * return package, version, screen, network, memory, CPU and locale data, most of them by
 * delegating to MSDKDeviceInfo with the activity from MSDKPlatform. Several of them first call
 * checkSOLoaded and return an empty string, zero or false when it fails. runOnUIThread hands
 * opaque native handles back to native code on the UI thread.
 */
package com.tencent.gcloud.msdk.tools;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.LocaleList;
import android.os.Looper;
import android.util.Log;

import com.tencent.gcloud.msdk.api.MSDKPlatform;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.UUID;

public class NDKHelper {

    /**
     * Set to true only after MSDKCore loads, and nothing here sets it back to false, so later
     * loadSO calls skip loading.
     */
    protected static boolean mIsLoadedSO = false;
    /**
     * True only while the body of loadSO runs, so checkSOLoaded fails only during a load that is
     * in progress.
     */
    private static boolean mIsLoadingSO = false;

    public static boolean loadSO() {
        if (!mIsLoadedSO && !mIsLoadingSO) { // 未被初始化和未进入初始化流程，
            mIsLoadingSO = true;
            MSDKLog.d("try to load MSDKCore.so");

            // The result for TDataMaster is ignored, so only the MSDKCore outcome decides whether
            // loadSO succeeds.
            loadPluginByReflection("TDataMaster");
            boolean ifSuccess = loadPluginByReflection("MSDKCore");

            if (ifSuccess) {
                mIsLoadedSO = true;
            } else {
                Log.d("MSDK", "MSDKCore.so loading failed.");
            }
        } else {
            MSDKLog.d("MSDKCore.so have been loaded");
        }
        // Cleared on every path, so a failed attempt can be retried by the next call.
        mIsLoadingSO = false;
        return mIsLoadedSO;
    }

    public static boolean checkSOLoaded() {
        boolean soIsLoaded = true;
        // 未加载状态 并且 未完成加载流程时, 提示错误
        if (!mIsLoadedSO && mIsLoadingSO) {
            Log.e("NDKHelper",
                    "--------------------------------------------\n"
                            + ".so has not been loaded. To use JNI helper, please initialize with \n"
                            + "MSDKPlatform.initialize (Activity activity);\n"
                            + "--------------------------------------------\n");
            soIsLoaded = false;
        }

        return soIsLoaded;
    }

    public boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * guard and reciver are passed through unchanged to the native handler. When checkSOLoaded
     * fails, nothing is posted.
     */
    public void runOnUIThread(final long guard, final long reciver) {
        if (!checkSOLoaded()) {
            return;
        }

        MSDKPlatform.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                runOnUiThreadHandler(guard, reciver);
            }
        });
    }

    public native void runOnUiThreadHandler(long guard, long reciver);

    public String getPackageName() {
        if (!checkSOLoaded()) {
            return "";
        }

        return MSDKDeviceInfo.getPackageName(MSDKPlatform.getActivity());
    }

    public String getAppVersion() {
        if (!checkSOLoaded()) {
            return "";
        }

        return MSDKDeviceInfo.getAppVersion();
    }

    /**
     * 游戏客户端的版本码
     */
    public String getGameVersionCode() {
        String gameVersionCode = "";
        try {
            PackageManager packageManager = MSDKPlatform.getActivity().getPackageManager();
            // When checkSOLoaded fails, getPackageName returns "", and the lookup then throws.
            // That exception is caught, along with any other failure, so the method returns "".
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            gameVersionCode = String.valueOf(packageInfo.versionCode);

        } catch (Exception e) {
            Log.e("getGameVersionCode fail", e.getMessage());
        }

        return gameVersionCode;
    }

    /**
     * 游戏客户端的版本名称
     */
    public String getGameVersionName() {
        String gameVersionName = "";
        try {
            PackageManager packageManager = MSDKPlatform.getActivity().getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            gameVersionName = packageInfo.versionName;

        } catch (Exception e) {
            Log.e("getGameVersionName fail", e.getMessage());
        }

        return gameVersionName;
    }

    public float getScreenDPI() {
        if (!checkSOLoaded()) {
            return 0.0f;
        }

        return MSDKDeviceInfo.getScreenDPI();
    }

    public String getScreenResolution() {
        if (!checkSOLoaded()) {
            return "";
        }

        return MSDKDeviceInfo.getScreenResolution();
    }

    public String getBrand() {
        return MSDKDeviceInfo.getBrand();
    }

    public String getManufacturer() {
        return MSDKDeviceInfo.getManufacturer();
    }

    public String getModel() {
        return MSDKDeviceInfo.getModel();
    }

    public String getAPN() {
        if (!checkSOLoaded()) {
            return "";
        }

        return MSDKDeviceInfo.getAPN();
    }

    public String getRAMInfo() {
        if (!checkSOLoaded()) {
            return "";
        }

        return MSDKDeviceInfo.getRAMInfo();
    }

    public String getROMInfo() {
        if (!checkSOLoaded()) {
            return "";
        }

        return MSDKDeviceInfo.getROMInfo();
    }

    public String getCPUInfo() {
        if (!checkSOLoaded()) {
            return "";
        }

        return MSDKDeviceInfo.getCpuInfo();
    }

    public String getCurrentLanguage() {
        Locale aLocale = null;
        // From API 24, the first entry of the default LocaleList is used. The result is only the
        // language code, so zh_CN gives "zh".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            aLocale = LocaleList.getDefault().get(0);
        } else {
            aLocale = Locale.getDefault();
        }
        return aLocale.getLanguage();
    }

    /**
     * 检测app是否安装
     */
    public boolean isAppInstalled(String packagename) {
        if (!checkSOLoaded()) {
            return false;
        }
        return MSDKDeviceInfo.isAppInstalled(MSDKPlatform.getActivity(), packagename);
    }

    /**
     * Each call returns a new random UUID, so the value is not stable across calls.
     */
    public String getUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * The static loadLibrary is invoked reflectively. A missing class or method, or an error
     * raised inside it and wrapped as InvocationTargetException, falls through to
     * System.loadLibrary. The method returns false only if that fallback also throws.
     */
    public static boolean loadPluginByReflection(String pluginName) {
        boolean ifSuccess = true;
        try {
            Class<?> clz = Class.forName("com.tencent.gcloud.plugin.PluginUtils");
            Method m = clz.getDeclaredMethod("loadLibrary", String.class);
            m.invoke(clz, pluginName);
        } catch (final Exception e) {
            try {
                System.loadLibrary(pluginName);
            } catch (Exception | UnsatisfiedLinkError e2) {
                e2.printStackTrace();
                ifSuccess = false;
            }
        }
        return ifSuccess;
    }

    public static void JNIONLoad() {
        // When IT.isDebug() returns true, the stack trace of a new exception is printed so the log
        // shows which call path reached this method. Nothing is thrown.
        if (IT.isDebug()) {
            Exception e = new Exception("###### WHO INVOKE MSDKCore.SO ######");
            e.printStackTrace();
        }
    }
}
