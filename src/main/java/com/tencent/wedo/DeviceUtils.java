/*
 * Builds and caches device identity strings: a client version tag from build and package data, the
 * telephony device id, and a CPU name read from /proc/cpuinfo. Each getter fills its static cache
 * once it has a non-empty result and returns the cached string after that. The version tag needs
 * WeDoActivity.GameContext to be set before its first call.
 */
package com.tencent.wedo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileReader;

public class DeviceUtils {
	private static String TAG = "DeviceUtils";
	private static String clientVersion = "";
	private static String sDeviceId = "";
	private static String sCpuName = "";

	/**
	 * The tag is AND_, then manufacturer and model each stripped of underscores and cut to 10
	 * characters, then the SDK level, then versionName.versionCode; for example, a manufacturer of
	 * "Ab_cdefghijkl" becomes "Abcdefghij".
	 */
	public static String getClientVersion()
	{
		if (TextUtils.isEmpty(clientVersion))
		{
			StringBuilder bld = new StringBuilder();
			bld.append("AND_");
			String tmp = Build.MANUFACTURER.replaceAll("_", "");
			if (tmp.length() > 10) {
				tmp = tmp.substring(0, 10);
			}
			bld.append(tmp).append("_");
			tmp = Build.MODEL.replaceAll("_", "");
			if (tmp.length() > 10) {
				tmp = tmp.substring(0, 10);
			}
			bld.append(tmp).append("_");
			bld.append(Build.VERSION.SDK_INT).append("_");
			PackageManager pkg = WeDoActivity.GameContext.getPackageManager();
			PackageInfo pkgInfo;
			try
			{
				pkgInfo = pkg.getPackageInfo(WeDoActivity.GameContext.getPackageName(), 0);
				bld.append(pkgInfo.versionName).append(".").append(pkgInfo.versionCode);
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// Placeholder written when the package lookup fails; it is cached just like a real
				// result.
				bld.append("0.0.0.000").append(".").append("0").append("_");
				bld.append("RDMNONAME");
			}
			clientVersion = bld.toString();
		}
		return clientVersion;
	}
	
    /**
     * An empty id is never treated as cached, so a null or failed lookup is tried again on the
     * next call; any exception from the telephony service is logged and swallowed.
     */
    public static String GetDeviceId(Context context)
    {
        if (!TextUtils.isEmpty(sDeviceId)) {
            return sDeviceId;
        }
        try {
            TelephonyManager mTelephonyMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            sDeviceId = mTelephonyMgr.getDeviceId();
        } catch (Exception e) {
            XDLog.e(TAG, e.toString());
        }
        if (null == sDeviceId) {
            sDeviceId = "";
            XDLog.e(TAG, "GetDevice is null!");
        }
        return sDeviceId;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getCPUName() {
        if (TextUtils.isEmpty(sCpuName)) {
            sCpuName = getCPUNameImpl();
        }
        return sCpuName;
    }

    /**
     * Returns the text after the first colon of the first line that contains "Hardware", with its
     * leading space; a matching line with no colon throws inside the try and lands on the
     * Build.HARDWARE fallback.
     */
    public static String getCPUNameImpl() {
        try {
            FileReader fr = new FileReader("/proc/cpuinfo");
            BufferedReader br = new BufferedReader(fr);
            String line;
            while ((line = br.readLine()) != null) {
                if (line.contains("Hardware")) {
                    String[] fields = line.split(":");
                    br.close();
                    return fields[1];
                }
            }
            br.close();
        } catch (Exception e) {
            // fall back to Build.HARDWARE when cpuinfo can't be read or parsed
        }
        return Build.HARDWARE;
    }
}
