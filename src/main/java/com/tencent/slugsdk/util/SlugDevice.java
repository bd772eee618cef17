/*
 * Gathers device facts for reporting. getDeviceInfo puts OS version, model, brand and manufacturer
 * into a JSON object, then adds the memory class, CPU times and private dirty memory. The CPU
 * times come from /proc through android.os.Process.readProcFile, which is reached by reflection.
 * The memory figures are summed over processes named after the package plus
 * ":slugsdk_ingame_webview". The format arrays tell readProcFile how to split each file and which
 * fields to copy into its long output array. Small helpers return URL-encoded brand, model and
 * version strings and join them; failures are logged and leave nulls, zeros or a partial JSON
 * object.
 */
package com.tencent.slugsdk.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;

public class SlugDevice {
    private static final String TAG = "SlugDevice";
    /**
     * These flag values are passed to readProcFile as format codes; PROC_SPACE_TERM supplies the
     * space as the field terminator.
     */
    private static final int PROC_PARENS = 0x200;   // group ()
    private static final int PROC_OUT_LONG = 0x2000;
    private static final int PROC_SPACE_TERM = ' ';
    private static final int PROC_COMBINE = 0x100;
    /**
     * These are indexes into the long output array, not field numbers of the stat file.
     */
    private static final int PROCESS_STAT_UTIME = 2;
    private static final int PROCESS_STAT_STIME = 3;

    private static final int PROC_OUT_FLOAT = 0x4000;
    /**
     * Each entry describes one field of /proc/<pid>/stat up to stime, and only fields flagged
     * PROC_OUT_LONG are stored, in order: minflt goes to 0, majflt to 1, user time to 2 and system
     * time to 3. That ordering is why the array passed in has length 4.
     */
    private static final int[] PROCESS_STATS_FORMAT = {
            PROC_SPACE_TERM,    //pid          0
            PROC_SPACE_TERM | PROC_PARENS,  //comm (in parentheses)
            PROC_SPACE_TERM,    //state         2
            PROC_SPACE_TERM,    //ppid          3
            PROC_SPACE_TERM,    //pgrp
            PROC_SPACE_TERM,    //session
            PROC_SPACE_TERM,    //tty_nr
            PROC_SPACE_TERM,    //tpgid
            PROC_SPACE_TERM,    //flags

            PROC_SPACE_TERM | PROC_OUT_LONG,    //minflt
            PROC_SPACE_TERM,    //cminflt
            PROC_SPACE_TERM | PROC_OUT_LONG,    //majflt
            PROC_SPACE_TERM,    //cmajflt

            PROC_SPACE_TERM | PROC_OUT_LONG,    //user cpu time
            PROC_SPACE_TERM | PROC_OUT_LONG,    //system cpu time
    };

    /**
     * The first entry consumes the "cpu" label, and PROC_COMBINE lets repeated spaces after it
     * count as one separator. The next seven fields are stored as indexes 0 to 6: user, nice,
     * system, idle, iowait, irq and softirq.
     */
    private static final int[] SYSTEM_CPU_FORMAT = {
            PROC_SPACE_TERM | PROC_COMBINE,
            PROC_SPACE_TERM | PROC_OUT_LONG,
            PROC_SPACE_TERM | PROC_OUT_LONG,
            PROC_SPACE_TERM | PROC_OUT_LONG,
            PROC_SPACE_TERM | PROC_OUT_LONG,
            PROC_SPACE_TERM | PROC_OUT_LONG,
            PROC_SPACE_TERM | PROC_OUT_LONG,
            PROC_SPACE_TERM | PROC_OUT_LONG,
    };

    private static final int EXTERNAL_STORAGE_REQUEST_CODE = 2017;

    /**
     * Returns the JSON text even after an exception, keeping only the keys put before the failure.
     */
    @SuppressWarnings("deprecation")
	public static String getDeviceInfo(Activity activity) {
        JSONObject deviceInfo = new JSONObject();
        try {
            //系统类型：android或ios
            deviceInfo.put("osSystem", "android");

            //系统版本
            deviceInfo.put("osVersion", android.os.Build.VERSION.RELEASE);
            //设备型号
            deviceInfo.put("deviceModel", android.os.Build.MODEL);

            //设备名称（用于区分设备，核心功能：显示）
            deviceInfo.put("deviceName", android.os.Build.MODEL);

            //设备商标
            deviceInfo.put("deviceTradeMark", android.os.Build.BRAND);

            //设备生产商
            deviceInfo.put("deviceManufacturer", android.os.Build.MANUFACTURER);

            ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            //系统分配单个app内存上限
            deviceInfo.put("memoryUpperLimit", am.getMemoryClass() * 1024);

            // /proc stat times are in clock ticks, and a failed read yields 0.
            long processTime = getCpuTimeForPid(android.os.Process.myPid());
            //当前进程cpu占用时间
            deviceInfo.put("processCpuTime", processTime);

            long totalTime = getCpuTotalTime();
            //系统总的cpu占用时间
            deviceInfo.put("totalCpuTime", totalTime);

            int totalPrivateMem = 0;
            int totalDalvikPrivateMem = 0;
            int totalNativePrivateMem = 0;
            int totalOtherPrivateMem = 0;

            // Every running process whose name matches, compared case-insensitively, adds to the
            // totals, so several matching processes are summed.
            List<ActivityManager.RunningAppProcessInfo> procesList = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo processInfo : procesList) {
                if(processInfo.processName.equalsIgnoreCase(activity.getPackageName() + ":slugsdk_ingame_webview")) {
                    // One pid is passed per call, so infos[0] is that process; the private dirty
                    // figures are in kilobytes.
                    Debug.MemoryInfo[] infos = am.getProcessMemoryInfo(new int []{processInfo.pid});
                    totalPrivateMem += infos[0].getTotalPrivateDirty();
                    totalDalvikPrivateMem += infos[0].dalvikPrivateDirty;
                    totalNativePrivateMem += infos[0].nativePrivateDirty;
                    totalOtherPrivateMem += infos[0].otherPrivateDirty;
                }
            }

            //webview进程所占用内存统计
            // 私有脏页内存总大小-PrivateDirty
            deviceInfo.put("usedMemory", totalPrivateMem);
            // Dalvik私有脏页内存大小-PrivateDirty
            deviceInfo.put("dalvikMemory", totalDalvikPrivateMem);
            // Native私有脏页内存大小-PrivateDirty
            deviceInfo.put("nativeMemory", totalNativePrivateMem);
            // 其他私有脏页内存大小-PrivateDirty
            deviceInfo.put("otherMemory", totalOtherPrivateMem);
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
        return deviceInfo.toString();
    }

    /**
     * Returns user plus system ticks for the process, or 0 if the file cannot be read or
     * reflection fails.
     */
    private static long getCpuTimeForPid(int pid) {
        String procstats = "/proc/" + pid + "/stat";
        long[] longOutput = new long[4];
        long interval = 0;
        try {
            // readProcFile is static, so the instance passed to invoke is ignored by the call.
            Class<?> classType = Class.forName("android.os.Process"); // 必须通过反射，因为普通app里面调不到；
            Method mtd = classType.getMethod("readProcFile", String.class, int[].class, String[].class, long[].class, float[].class);
                    /*
                     *通过java反射技术调android内部的类和接口;
                     *在普通app里面是调不到；
                     */
            Object objinstance = classType.newInstance();
            // readProcFile returns false when it cannot parse the file, and interval then stays 0.
            if ((boolean) mtd.invoke(objinstance, procstats, PROCESS_STATS_FORMAT, null, longOutput, null)) {
                // utime + stime
                interval = (longOutput[PROCESS_STAT_UTIME] + longOutput[PROCESS_STAT_STIME]);
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
        return interval;
    }

    /**
     * Returns the sum of the aggregate CPU line's tick counters, or 0 on any failure.
     */
    private static long getCpuTotalTime(){
        long[] longOutput = new long[7];
        try {
            Class<?> classType = Class.forName("android.os.Process");
            classType.getMethods();
            Method mtd = classType.getMethod("readProcFile", String.class, int[].class, String[].class, long[].class, float[].class);
                    /*
                     *通过java反射技术调android内部的类和接口;
                     *在普通app里面是调不到；
                     */
            Object objinstance = classType.newInstance();
            if ((boolean) mtd.invoke(objinstance, "/proc/stat", SYSTEM_CPU_FORMAT, null, longOutput, null)) {
                // user + nice
                long utime = longOutput[0] + longOutput[1];
                long stime = longOutput[2];
                long idletime = longOutput[3];
                // iowait is read but not counted in the total
                long iowaittime = longOutput[4];
                long irqtime = longOutput[5];
                long softirqtime = longOutput[6];
                // Example: user 100, nice 5, system 50, idle 800, iowait 10, irq 2 and softirq 3
                // give 105 + 50 + 800 + 2 + 3 = 960.
                return (utime + stime + idletime + irqtime + softirqtime);
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
        return 0L;
    }

    // 设备品牌
    @SuppressWarnings({"deprecation", "TryFinallyCanBeTryWithResources"})
    public static String getDeviceBrand() {
        // Stays null if encoding throws; URL encoding turns a space into "+", so a two-word brand
        // comes back joined by "+".
        String encodedBrand = null;
        try {
            encodedBrand = URLEncoder.encode(Build.BRAND, "UTF-8");
        }
        catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
        return encodedBrand;
    }

    // 设备型号
    @SuppressWarnings({"deprecation", "TryFinallyCanBeTryWithResources"})
    public static String getDeviceModel() {
        String encodedModel = null;
        try {
            encodedModel = URLEncoder.encode(Build.MODEL, "UTF-8");
        }
        catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
        return encodedModel;
    }

    // 操作系统版本
    @SuppressWarnings({"deprecation", "TryFinallyCanBeTryWithResources"})
    public static String getSystemVersion() {
        String encodedModel = null;
        try {
            // The release string is URL-encoded like brand and model, and the result is null if
            // encoding throws.
            encodedModel = URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8");
        }
        catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
        return encodedModel;
    }

    // 设备信息
    public static String getDeviceAssembleInfo() {
        // A null from any helper is concatenated as the text "null", giving output shaped like
        // "Android <version> <brand> <model>".
        String output = null;
        try {
            String split = " ";
            output = "Android" + split + getSystemVersion() + split + getDeviceBrand() + split + getDeviceModel();
        }
        catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
        return output;
    }
}
