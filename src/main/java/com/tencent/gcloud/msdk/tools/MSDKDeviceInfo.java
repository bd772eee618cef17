/*
 * Reports facts about the device, the app, the screen, the network and storage to the core, as
 * text or numbers, with sizes in whole MB. Most values are read through the platform's current
 * activity or a system service reached from it. Getters that depend on the activity or on system
 * services check for or catch failures and return "" (0 for the DPI) instead of throwing.
 */
package com.tencent.gcloud.msdk.tools;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;

import com.tencent.gcloud.msdk.api.MSDKPlatform;

/**
 * Device values that the sign-in SDK's core asks for through NDKHelper; sizes are in MB.
 */
public class MSDKDeviceInfo {
    public static String getPackageName(Activity activity) {
        return activity == null ? "" : activity.getPackageName();
    }

    public static String getAppVersion() {
        try {
            Activity activity = MSDKPlatform.getActivity();
            // With no activity this throws a NullPointerException, which the catch turns into "".
            String name = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            MSDKLog.e("app version : " + e);
            return "";
        }
    }

    public static float getScreenDPI() {
        DisplayMetrics metrics = metrics();
        // densityDpi is the screen's density value, such as 480, held as an int and returned as a
        // float.
        return metrics == null ? 0f : metrics.densityDpi;
    }

    /** "width x height" in pixels, the larger first. */
    public static String getScreenResolution() {
        DisplayMetrics metrics = metrics();
        if (metrics == null) {
            return "";
        }
        // Putting the larger side first makes the text the same in both orientations: a 1080x2340
        // portrait screen reads "2340x1080".
        return Math.max(metrics.widthPixels, metrics.heightPixels) + "x" + Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    /** "wifi", the mobile network's access point name (or "mobile"), or "" offline. */
    @SuppressWarnings("deprecation")
    public static String getAPN() {
        try {
            ConnectivityManager manager = (ConnectivityManager) MSDKPlatform.getActivity()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return "";
            }
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return "wifi";
            }
            // For a mobile network, getExtraInfo's text is returned when it is present, otherwise
            // the word "mobile".
            return IT.isNonEmpty(info.getExtraInfo()) ? info.getExtraInfo() : "mobile";
        } catch (Exception e) {
            MSDKLog.e("apn : " + e);
            return "";
        }
    }

    public static String getRAMInfo() {
        try {
            ActivityManager manager = (ActivityManager) MSDKPlatform.getActivity().getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            manager.getMemoryInfo(info);
            // totalMem is in bytes; the integer division truncates to whole MB, so 8,589,934,592
            // bytes gives "8192".
            return String.valueOf(info.totalMem / (1024 * 1024));
        } catch (Exception e) {
            MSDKLog.e("ram : " + e);
            return "";
        }
    }

    public static String getROMInfo() {
        try {
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            // The total size of the data partition, not its free space, in whole MB.
            return String.valueOf(stat.getTotalBytes() / (1024 * 1024));
        } catch (Exception e) {
            MSDKLog.e("rom : " + e);
            return "";
        }
    }

    /** The processor's ABI and its number of cores, e.g. "arm64-v8a,8". */
    public static String getCpuInfo() {
        // The first entry of SUPPORTED_ABIS is the device's preferred ABI.
        return Build.SUPPORTED_ABIS[0] + "," + Runtime.getRuntime().availableProcessors();
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // An unknown package throws NameNotFoundException, which the catch turns into false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static DisplayMetrics metrics() {
        Activity activity = MSDKPlatform.getActivity();
        // Null without an activity; the callers turn that into "" or 0.
        return activity == null ? null : activity.getResources().getDisplayMetrics();
    }
}
