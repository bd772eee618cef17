/*
 * Exposes device and process metrics (CPU, GPU, memory, traffic, battery, screen, external
 * storage) through static getters that hand each request straight to SystemInfoCollector, except
 * process memory, which is read from MemInfoFetcher's cached PSS value. No call order is required
 * between the getters, and none of them reads or writes shared state here. Methods taking a
 * Context only pass it on to the collector.
 */
package com.tencent.gcloud.gpm.gem.base.sys;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;

import com.tencent.gcloud.gpm.apm.MemInfoFetcher;

import java.util.Map;

/**
 * 系统信息.
 */
public class SystemInfo {

    private static int sPid = 0;
    private static ActivityManager sActivityMgr = null;

    /**
     * 获取CPU核数.
     *
     * @return CPU核数
     */
    public static int getNumberOfCores() {
        return SystemInfoCollector.availableProcessors();
    }

    /**
     * 获取CPU的最大频率.
     *
     * @return 最大频率
     */
    public static String getMaxCpuFreq() {
        // The collector's numeric frequency is turned into its decimal text, so callers get a
        // String rather than a number.
        return String.valueOf(SystemInfoCollector.cpuMaxFreq());
    }

    /**
     * 获取CPU信息.
     */
    public static Map<String, String> getCpuInfo() {
        return SystemInfoCollector.cpuInfos();
    }

    /**
     * 获取CPU总使用率.
     */
    public static float getTotalCPURate() {
        return SystemInfoCollector.totalCpuUsageRate();
    }

    /**
     * 获取进程CPU使用率.
     *
     * @return CPU使用率
     */
    public static float getProcessCPURate() {
        return SystemInfoCollector.myCpuUsageRate();
    }

    /**
     * 获取CPU温度.
     *
     * @return CPU温度
     */
    public static long getCPUTemperature() {
        return SystemInfoCollector.cpuTemperature();
    }

    /**
     * 获取GPU温度.
     *
     * @return GPU温度
     */
    public static long getGPUTemperature() {
        return SystemInfoCollector.gpuTemperature();
    }

    /**
     * 获取GPU占用率.
     *
     * @return GPU占用率
     */
    public static int getGPUUsage() {
        // The cast narrows the collector's rate to int; if the rate is fractional, the part after
        // the point is dropped toward zero, so 37.8 becomes 37.
        return (int) SystemInfoCollector.gpuUsageRate();
    }

    /**
     * 获取系统内存大小, 单位: MB
     *
     * @return 系统内存大小, 单位MB
     */
    @SuppressLint("NewApi")
    public static long getTotalMemory(Context context) {
        return SystemInfoCollector.totalMemoryInMB(context);
    }

    /**
     * 获取系统可用内存大小
     *
     * @return 可用内存大小, 单位MB
     */
    public static long getAvailableMemory(Context context) {
        return SystemInfoCollector.availableMemoryInMB(context);
    }
    
    /**
     * 获取进程内存大小, 单位: MB
     *
     * @param context 上下文环境
     * @return 进程内存大小, 单位MB
     */
    public static long getProcessMemory(Context context) {
        // The right shift by 10 divides the cached PSS by 1024 and rounds down for non-negative
        // values, so 524288 gives 512 and 1500 gives 1. The context argument is not read.
        return MemInfoFetcher.getsPssCache() >> 10;
    }

    /**
     * 获取我的流量信息, 单位: B
     *
     * @return 我的流量信息
     */
    public static long getTraffic() {
        return SystemInfoCollector.myTrafficInB();
    }

    /**
     * 获取电池温度.
     * @param mContext
     *        上下文
     * @return 电池温度
     */
    public static float getBatteryTemperature(Context mContext) {
        return SystemInfoCollector.batteryTemperature(mContext);
    }

    /**
     * 获取屏幕分辨率.
     * @param context
     * 上下文
     * @return 屏幕分辨率, 字符串表示
     */
    public static String getScreenResolution(Context context) {
        // The resolution object from the collector is returned only as its toString text, so its
        // format depends on that object's type.
        return SystemInfoCollector.screenResolution(context).toString();
    }

    /**
     * 获取外部存储空间大小, 单位: MB
     * @return 大小MB
     */
    public static long getTotalExternalStorage(Context context) {
        return SystemInfoCollector.totalExternalStorageInMB(context);
    }

    /**
     * 获取外部存储空间剩余量, 单位: MB
     * @return 剩余量MB
     */
    public static long getFreeExternalStorage(Context context) {
        return SystemInfoCollector.freeExternalStorageInMB(context);
    }

}
