/*
 * Static holder of hardware description strings, filled by init either from a DeviceInfoHelper or,
 * when none is given, from SystemInfo lookups. The defaults stay in place until init runs with a
 * non-null context. The GPU renderer, version and vendor are set only on the DeviceInfoHelper
 * path, and sGpuModel is never assigned in this class.
 */
package com.tencent.gcloud.gpm.gem.base.sys;

import android.content.Context;

import com.tencent.gcloud.gpm.utils.DeviceInfoHelper;

/**
 * 硬件信息类
 */
public final class Hardware {

    public static String  sScreenResolution = "0x0";
    public static String  sMaxCpuFreq       = "-1";
    public static String  sCpuModel         = "-1";
    public static String  sCpuCoreNum       = "-1";
    public static String  sGpuModel         = "-1";
    public static String  sTotalMem         = "-1";
    public static String  sTotalStorage     = "-1";
    public static String  sGpuRenderer      = "-1";
    public static String  sGPuVersion       = "-1";
    public static String  sGpuVendor        = "-1";

    public static void init(Context context, DeviceInfoHelper deviceInfoHelper) {
        if (null != context) {
            // The application context is used for the lookups instead of the caller's context.
            context = context.getApplicationContext();
            sScreenResolution = SystemInfo.getScreenResolution(context);

            if (null != deviceInfoHelper) {
                // Numeric helper values are stored as strings; for example, a core count of 8
                // becomes "8".
                sMaxCpuFreq = String.valueOf(deviceInfoHelper.mMaxCpuFreq);
                sCpuModel = deviceInfoHelper.mCpuName;
                sCpuCoreNum = String.valueOf(deviceInfoHelper.mCpuCore);
                sTotalMem = String.valueOf(deviceInfoHelper.mTotalMem);
                sTotalStorage = String.valueOf(deviceInfoHelper.mTotalSpace);
                sGpuRenderer = deviceInfoHelper.mGfxRenderer;
                sGPuVersion = deviceInfoHelper.mGfxVersion;
                sGpuVendor = deviceInfoHelper.mGfxVendor;
            } else {
                // Fallback path: the GPU fields keep "-1" here.
                sMaxCpuFreq = SystemInfo.getMaxCpuFreq();
                sCpuModel = SystemInfo.getCpuInfo().get("Hardware");
                sCpuCoreNum = String.valueOf(SystemInfo.getNumberOfCores());
                sTotalMem = String.valueOf(SystemInfo.getTotalMemory(context));
                sTotalStorage = String.valueOf(SystemInfo.getTotalExternalStorage(context));
            }
        }
    }
}
