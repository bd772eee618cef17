/*
 * Collects Android device and process metrics: CPU core count, per-core maximum frequencies,
 * /proc/cpuinfo fields, whole-system and own-process CPU usage, CPU/GPU/battery temperature, GPU
 * load, memory, network traffic, screen size and storage. Some public accessors fill a static
 * cache on first call and return it afterwards, while the rest sample again on every call. Most
 * readings come from /proc or /sys text files, opened through a BufferedReader that is closed in a
 * finally block. Errors are swallowed and turn into the failure value -1 (or an invalid
 * placeholder object). The usage-rate methods take two snapshots 300 ms apart, so they block the
 * calling thread for that long. GPU load is delegated to a Processor variant picked once, when
 * that nested class is first loaded, by checking which vendor sysfs file exists.
 */
package com.tencent.gcloud.gpm.gem.base.sys;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.TrafficStats;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.tencent.gcloud.gpm.gem.base.utils.CollectionCompat;
import com.tencent.gcloud.gpm.utils.GPMLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every member is static. The class is a namespace for the accessors, their helpers and the lazily
 * filled cache fields at the bottom.
 */
public final class SystemInfoCollector {
    /*
     *
     * MARK: cached public methods
     *
     */

    /** 获取CPU的可用核心数。获取失败时返回值为1。 */
    public static int availableProcessors() {
        // NUM_NOT_SET (-2) marks "not computed yet". Any result, including a fallback of 1 or a
        // count of 0, is cached and never looked up again.
        if (NUM_NOT_SET == sAvailableProcessors) {
            sAvailableProcessors = getAvailableProcessors();
        }
        return sAvailableProcessors;
    }
    /** 获取CPU的最大频率。获取失败时返回值为-1。 */
    public static int cpuMaxFreq() {
        // A failure of -1 differs from the -2 sentinel, so it is cached as well. The underlying
        // lookup goes through cpuMaxFreqs(), so it also fills that cache.
        if (NUM_NOT_SET == sCpuMaxFreq) {
            sCpuMaxFreq = getCpuMaxFreq();
        }
        return sCpuMaxFreq;
    }
    /** 获取CPU每一核心的最大频率。获取失败时返回值为-1。 */
    public static int[] cpuMaxFreqs() {
        // The cached array instance itself is returned, so a caller that writes into it changes
        // what every later call sees.
        if (null == sCpuMaxFreqs) {
            sCpuMaxFreqs = getCpuMaxFreqs();
        }
        return sCpuMaxFreqs;
    }
    /**
     * getCpuModel never returns null (a missing key becomes "-1"), so /proc/cpuinfo is parsed for
     * this at most once.
     */
    public static String cpuModel() {
        if (null == sCpuModel) {
            sCpuModel = getCpuModel();
        }
        return sCpuModel;
    }
    /**
     * An empty or partially filled map from a failed read is cached just like a complete one.
     */
    public static Map<String, String> cpuInfos() {
        if (null == sCpuInfos) {
            sCpuInfos = getCpuInfos();
        }
        return sCpuInfos;
    }
    /**
     * Blocks for USAGE_RATE_CAL_INTERVAL_MILLS_DEFAULT (300 ms) while the two /proc/stat snapshots
     * are taken.
     */
    public static float totalCpuUsageRate() {
        return getTotalCpuUsageRate(USAGE_RATE_CAL_INTERVAL_MILLS_DEFAULT);
    }
    public static float myCpuUsageRate() {
        return getMyCpuUsageRate(USAGE_RATE_CAL_INTERVAL_MILLS_DEFAULT);
    }
    /** 获取CPU温度。获取失败时返回值为-1。 */
    public static long cpuTemperature() {
        // The raw sysfs value is scaled into roughly 0..100 by correctTemperatureFrom0to100 before
        // it is returned.
        return getTemperature(CPU_TEMPERATURE_ABS_DIR);
    }
    /** 获取GPU温度。获取失败时返回值为-1。 */
    public static long gpuTemperature() {
        return getTemperature(GPU_TEMPERATURE_ABS_DIR);
    }
    /** 获取GPU使用率。获取失败时返回值为-1。 */
    public static float gpuUsageRate() {
        // The first call loads Processor, which is when the vendor-specific implementation is
        // selected.
        return Processor.MY_PROCESSOR.getGpuUsageRate();
    }
    public static int batteryTemperature(Context context) {
        if (null == context) {
            return VALUE_GET_FAILED;
        }
        int batteryTemperature = VALUE_GET_FAILED;
        try {
            IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast only
            // returns the last broadcast Intent; nothing stays registered.
            Intent batteryIntent = context.registerReceiver(null, batteryFilter);
            if (null != batteryIntent) {
                batteryTemperature = batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, batteryTemperature);
                // EXTRA_TEMPERATURE is in tenths of a degree Celsius, and integer division
                // truncates, e.g. 367 becomes 36.
                batteryTemperature /= 10;
            }
        } catch (Exception ignored) {
            // ignore
        }
        return batteryTemperature;
    }
    /** 获取整机总内存，单位为MB。获取失败时返回值为-1。 */
    public static long totalMemoryInMB(Context context) {
        // A -1 from a failed first call, including one made with a null context, is cached and
        // returned from then on.
        if (VALUE_NOT_SET == sTotalMemoryInMB) {
            sTotalMemoryInMB = getTotalMemoryInMB(context);
        }
        return sTotalMemoryInMB;
    }
    /** 获取整机当前可用内存，单位为MB。获取失败时返回值为-1。 */
    public static long availableMemoryInMB(Context context) {
        if (null == context) {
            return VALUE_GET_FAILED;
        }
        long availableMemoryInMB = VALUE_GET_FAILED;
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (null == activityManager) {
                return availableMemoryInMB;
            }
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            // availMem is in bytes, and dividing by 1024*1024 truncates to whole MB, e.g.
            // 3221225472 bytes gives 3072.
            availableMemoryInMB = memoryInfo.availMem / (1024 * 1024);
        } catch (Exception ignored) {
            // ignore
        }
        return availableMemoryInMB;
    }
    /** 获取当前应用占用的物理内存大小（真实占用内存），单位为MB。获取失败时返回值为-1。 */
    public static long myMemoryInMB() {
        // From API 14 on, Debug.getPss() gives this process's PSS in kB. Older releases reach
        // Process.getPss(int) through reflection.
        if (14 <= Build.VERSION.SDK_INT) {
            return Debug.getPss() / 1024;
        }
        long memoryInMB = VALUE_GET_FAILED;
        try {
            Method getPssMethod = Process.class.getMethod(GET_PSS_METHOD_NAME, int.class);
            // The reflective result is unboxed as Long. A null or differently typed result throws,
            // is caught, and leaves -1.
            long memoryInKB = (Long) getPssMethod.invoke(null, Process.myPid());
            memoryInMB = memoryInKB / 1024;
        } catch (Exception ignored) {
            // ignore
        }
        return memoryInMB;
    }
    public static long myTrafficInB() {
        int myUid = Process.myUid();
        long rx = TrafficStats.getUidRxBytes(myUid);
        long tx = TrafficStats.getUidTxBytes(myUid);
        // Both counters are per-UID byte totals. If either one reports TrafficStats.UNSUPPORTED
        // (-1), the sum is negative.
        return rx + tx;
    }
    public static ScreenResolution screenResolution(Context context) {
        ScreenResolution screenResolution = null;
        // getScreenResolution never returns null, so even INVALID_SCREEN_RESOLUTION from a null
        // context is cached. The first call's orientation is also kept, since DisplayMetrics
        // reflects the current rotation.
        if (null == sScreenResolution) {
            screenResolution = getScreenResolution(context);
            sScreenResolution = screenResolution;
        } else {
            screenResolution = sScreenResolution;
        }
        return screenResolution;
    }
    /** 获取存储空间总容量，单位为MB。获取失败时返回值为-1。 */
    public static long totalExternalStorageInMB(Context context) {
        // As with total memory, a -1 from the first call is cached permanently.
        if (VALUE_NOT_SET == sTotalExternalStorageInMB) {
            sTotalExternalStorageInMB = getTotalExternalStorageInMB(context);
        }
        return sTotalExternalStorageInMB;
    }
    /** 获取存储空间可用容量，单位为MB。获取失败时返回值为-1。 */
    public static long freeExternalStorageInMB(Context context) {
        // The free space is read again on every call.
        return getFreeExternalStorageInMB(context);
    }

    /*
     *
     * MARK: nested classes
     *
     */

    private static class Processor {
        public static final Processor MY_PROCESSOR;

        static {
            // Evaluated once in the static initializer. The choice does not change even if the
            // sysfs files appear or vanish later.
            MY_PROCESSOR = findMyProcessor();
        }

        public float getGpuUsageRate() {
            // Base fallback when no vendor file was found. Subclasses also return this (-1) on any
            // read or parse failure.
            return VALUE_GET_FAILED;
        }

        private static Processor findMyProcessor() {
            // The Qualcomm check comes first, so a device exposing both files is treated as
            // Qualcomm.
            Processor processor = QualcommProcessor.buildIfSupported();
            if (null != processor) {
                return processor;
            }

            processor = MTKProcessor.buildIfSupported();
            if (null != processor) {
                return processor;
            }

            return new Processor();
        }

        private static class QualcommProcessor extends Processor {
            static Processor buildIfSupported() {
                return new File(GPU_BUSY_ABS_DIR).exists() ? new QualcommProcessor() : null;
            }

            @Override
            public float getGpuUsageRate() {
                BufferedReader gpuBusyReader = null;
                try {
                    gpuBusyReader = new BufferedReader(
                            new InputStreamReader(new FileInputStream(GPU_BUSY_ABS_DIR), UTF8_CHARSET));
                    String gpuBusyLine = gpuBusyReader.readLine();
                    if (null == gpuBusyLine) {
                        return super.getGpuUsageRate();
                    }

                    // The line is expected to hold two whitespace-separated counters, busy then
                    // total. For "1200 4800" the result is 100f*1200/4800 = 25.0. A line with
                    // leading whitespace yields an empty first token, whose parse throws, so -1 is
                    // returned.
                    String[] rawGpuBusyInfos = gpuBusyLine.split(GPU_BUSY_INFO_SPLITTER);
                    long gpuBusyTime = Long.parseLong(rawGpuBusyInfos[0]);
                    long gpuTotalTime = Long.parseLong(rawGpuBusyInfos[1]);
                    // Guards the division below. A total of 0 reports failure instead of NaN or
                    // Infinity.
                    if (0 == gpuTotalTime) {
                        return super.getGpuUsageRate();
                    }

                    // Multiplying by 100f first makes the division floating-point, so fractions
                    // are kept.
                    return 100f * gpuBusyTime / gpuTotalTime;
                } catch (Exception ignored) {
                    // ignore
                } finally {
                    if (null != gpuBusyReader) {
                        try {
                            gpuBusyReader.close();
                        } catch (IOException ignored) {
                            // ignore
                        }
                    }
                }
                return super.getGpuUsageRate();
            }

            private static final String GPU_BUSY_ABS_DIR = "/sys/class/kgsl/kgsl-3d0/gpubusy";
            private static final String GPU_BUSY_INFO_SPLITTER = "\\s+";
        }

        private static class MTKProcessor extends Processor {
            static Processor buildIfSupported() {
                return new File(UTILIZATION_ABS_DIR).exists() ? new MTKProcessor() : null;
            }

            @Override
            public float getGpuUsageRate() {
                BufferedReader utilizationReader = null;
                try {
                    utilizationReader = new BufferedReader(
                            new InputStreamReader(new FileInputStream(UTILIZATION_ABS_DIR), UTF8_CHARSET));
                    String utilizationLine = utilizationReader.readLine();
                    if (null == utilizationLine) {
                        return super.getGpuUsageRate();
                    }

                    // Takes the text between the first '=' and the next '/', e.g. "a=37/100" gives
                    // 37.0. Without '=' the start index is 0. Without '/' the end index is -1,
                    // substring throws, and -1 is returned.
                    int utilizationBeginIndex = utilizationLine.indexOf("=") + 1;
                    int utilizationEndIndex = utilizationLine.indexOf("/", utilizationBeginIndex);
                    return Float.parseFloat(utilizationLine.substring(utilizationBeginIndex, utilizationEndIndex));
                } catch (Exception ignored) {
                    // ignore
                } finally {
                    if (null != utilizationReader) {
                        try {
                            utilizationReader.close();
                        } catch (IOException ignored) {
                            // ignore
                        }
                    }
                }
                return super.getGpuUsageRate();
            }

            private static final String UTILIZATION_ABS_DIR = "/proc/mali/utilization";
        }
    }

    public static class ScreenResolution {
        public ScreenResolution(int widthInPx, int heightInPx) {
            this.widthInPx = widthInPx;
            this.heightInPx = heightInPx;
        }

        @Override
        public String toString() {
            // Height comes first: a 1080-wide, 2340-high screen prints as "2340x1080".
            return heightInPx + "x" + widthInPx;
        }

        public final int widthInPx;
        public final int heightInPx;

        /**
         * Shared placeholder (-1 by -1) returned by getScreenResolution whenever the metrics
         * cannot be read.
         */
        public static final ScreenResolution INVALID_SCREEN_RESOLUTION = new ScreenResolution(
                VALUE_GET_FAILED, VALUE_GET_FAILED);
    }

    private static class CpuFileFilter implements FileFilter {
        @Override
        public boolean accept(File pathname) {
            // Matches entries such as cpu0 or cpu12, but not siblings like cpufreq or cpuidle,
            // which have no trailing digits.
            return mCpuFilePattern.matcher(pathname.getName()).matches();
        }

        private Pattern mCpuFilePattern = Pattern.compile("cpu[0-9]+");
    }

    private static class TotalCpuStatInfo {
        /**
         * Tick counters from the aggregate first line of /proc/stat. Any field that could not be
         * parsed holds -1.
         */
        public final long user, nice, system, idle, iowait, irq, softirq;

        /**
         * Only the first line is read. On any exception, a null line is passed, which makes every
         * field -1.
         */
        public static TotalCpuStatInfo get() {
            BufferedReader cpuStatInfoReader = null;
            try {
                cpuStatInfoReader = new BufferedReader(
                        new InputStreamReader(new FileInputStream(STAT_ABS_DIR), UTF8_CHARSET));
                return new TotalCpuStatInfo(cpuStatInfoReader.readLine());
            } catch (Exception ignored) {
                GPMLogger.d("get total cpu stat info failed");
                return new TotalCpuStatInfo(null);
            } finally {
                if (null != cpuStatInfoReader) {
                    try {
                        cpuStatInfoReader.close();
                    } catch (IOException ignored) {
                        // ignore
                    }
                }
            }
        }

        /**
         * Busy time: every counter except idle, with iowait counted as busy.
         */
        public long getCpuTotal() {
            return user + nice + system + iowait + irq + softirq;
        }

        public long getTotal() {
            // Busy time plus idle, the denominator for both usage-rate methods.
            return user + nice + system + idle + iowait + irq + softirq;
        }

        private TotalCpuStatInfo(String cpuStatLine) {
            // If the line is null or splits into fewer than 9 tokens, the shared all-null array
            // comes back and every field becomes -1.
            String[] rawCpuStatItems = CpuStatInfoHelper.buildRawCpuStatItems(
                    cpuStatLine, MIN_CPU_STAT_ITEM_NUM, INVALID_RAW_CPU_STAT_ITEMS);

            // the "cpu" label is followed by two spaces, so the values start at index 2
            user = CpuStatInfoHelper.buildCpuStatItem(rawCpuStatItems[2]);
            nice = CpuStatInfoHelper.buildCpuStatItem(rawCpuStatItems[3]);
            system = CpuStatInfoHelper.buildCpuStatItem(rawCpuStatItems[4]);
            idle = CpuStatInfoHelper.buildCpuStatItem(rawCpuStatItems[5]);
            iowait = CpuStatInfoHelper.buildCpuStatItem(rawCpuStatItems[6]);
            irq = CpuStatInfoHelper.buildCpuStatItem(rawCpuStatItems[7]);
            softirq = CpuStatInfoHelper.buildCpuStatItem(rawCpuStatItems[8]);
        }

        /**
         * Nine tokens cover the label, the empty token left by the double space, and the seven
         * counters read below.
         */
        private static final int MIN_CPU_STAT_ITEM_NUM = 9;

        /**
         * Never written, so its elements stay null, and buildCpuStatItem maps each null to -1.
         */
        private static final String[] INVALID_RAW_CPU_STAT_ITEMS = new String[MIN_CPU_STAT_ITEM_NUM];
    }

    private static class MyCpuStatInfo {
        /**
         * This process's user, system, waited-for-children user and children system times from
         * /proc/self/stat, in clock ticks.
         */
        public final long utime, stime, cutime, cstime;

        /**
         * Reads the single stat line. Failure passes null, so all four fields become -1.
         */
        public static MyCpuStatInfo get() {
            BufferedReader cpuStatInfoReader = null;
            try {
                cpuStatInfoReader = new BufferedReader(
                        new InputStreamReader(new FileInputStream(MY_STAT_ABS_DIR), UTF8_CHARSET));
                return new MyCpuStatInfo(cpuStatInfoReader.readLine());
            } catch (Exception ignored) {
                return new MyCpuStatInfo(null);
            } finally {
                if (null != cpuStatInfoReader) {
                    try {
                        cpuStatInfoReader.close();
                    } catch (IOException ignored) {
                        // ignore
                    }
                }
            }
        }

        public long getCurrentThreadCpuTotal() {
            // Own user plus system ticks only, leaving out the children's times that getCpuTotal
            // adds.
            return utime + stime;
        }

        public long getCpuTotal() {
            // Includes cutime and cstime, so CPU time of children the process has waited for
            // counts toward its usage.
            return utime + stime + cutime + cstime;
        }

        private MyCpuStatInfo(String cpuStatLine) {
            String[] rawCpuStatItems = CpuStatInfoHelper.buildRawCpuStatItems(
                    cpuStatLine, MIN_CPU_STAT_ITEM_NUM, INVALID_RAW_CPU_STAT_ITEMS);

            // utime, stime, cutime and cstime are the items at zero-based indices 13 to 16
            utime = CpuStatInfoHelper.buildCpuStatItem(rawCpuStatItems[13]);
            stime = CpuStatInfoHelper.buildCpuStatItem(rawCpuStatItems[14]);
            cutime = CpuStatInfoHelper.buildCpuStatItem(rawCpuStatItems[15]);
            cstime = CpuStatInfoHelper.buildCpuStatItem(rawCpuStatItems[16]);
        }

        /**
         * Seventeen tokens are the minimum for indices 0 to 16 read in the constructor.
         */
        private static final int MIN_CPU_STAT_ITEM_NUM = 17;

        private static final String[] INVALID_RAW_CPU_STAT_ITEMS = new String[MIN_CPU_STAT_ITEM_NUM];
    }

    private static class CpuStatInfoHelper {
        public static String[] buildRawCpuStatItems(
                String cpuStatLine, int minItemNum, String[] invalidRawCpuStatItems) {
            // A null line means the file read failed in the caller.
            if (null == cpuStatLine) {
                return invalidRawCpuStatItems;
            }

            String[] rawCpuStatItems = cpuStatLine.split(CPU_STAT_ITEM_SPLITTER);
            if (minItemNum > rawCpuStatItems.length) {
                return invalidRawCpuStatItems;
            }

            return rawCpuStatItems;
        }

        /**
         * Null or unparsable tokens become -1. When a whole line fails, every field is -1 and the
         * sums go negative, which the usage-rate methods test with 0 > sum.
         */
        public static long buildCpuStatItem(String rawCpuStatItem) {
            try {
                if (null != rawCpuStatItem) {
                    return Long.parseLong(rawCpuStatItem);
                }
            } catch (Exception ignored) {
                // ignore
            }
            return VALUE_GET_FAILED;
        }

        /**
         * A single space, so each extra space yields an empty token. This is why the /proc/stat
         * values start at index 2.
         */
        private static final String CPU_STAT_ITEM_SPLITTER = " ";
    }

    /*
     *
     * MARK: static methods
     *
     */

    private static int getAvailableProcessors() {
        // API 17 and later trust Runtime. Earlier releases count cpuN directories under
        // CPU_ABS_DIR instead.
        if (17 <= Build.VERSION.SDK_INT) {
            return Runtime.getRuntime().availableProcessors();
        }
        return getAvailableProcessorsBeforeJBMR1();
    }
    private static int getAvailableProcessorsBeforeJBMR1() {
        int processorNum = NUM_DEFAULT;
        try {
            // count the cpuN entries under the cpu directory
            File cpuDir = new File(CPU_ABS_DIR);
            // listFiles returns null when the directory cannot be listed. The resulting
            // NullPointerException is caught and the default of 1 is kept.
            File[] cpuFiles = cpuDir.listFiles(new CpuFileFilter());
            processorNum = cpuFiles.length;
        } catch (Exception ignored) {
            // ignore
        }
        return processorNum;
    }
    private static int getCpuMaxFreq() {
        int cpuMaxFreq = VALUE_GET_FAILED;
        // Goes through the cached accessor, so the per-core files are read at most once overall.
        // For {1800000, -1, 2400000} the result is 2400000, and it stays -1 only if every core
        // failed.
        int[] cpuMaxFreqs = cpuMaxFreqs();
        for (int maxFreq : cpuMaxFreqs) {
            if (maxFreq > cpuMaxFreq) {
                cpuMaxFreq = maxFreq;
            }
        }
        return cpuMaxFreq;
    }
    private static int[] getCpuMaxFreqs() {
        // Cores are assumed to be numbered 0 to count-1 without gaps. A missing directory simply
        // reads as -1 for that index.
        int availableProcessors = availableProcessors();
        int[] cpuMaxFreqs = new int[availableProcessors];
        for (int i = 0; i < availableProcessors; i++) {
            cpuMaxFreqs[i] = 0;
        }

        for (int coreIndex = 0; coreIndex < availableProcessors; coreIndex++) {
            BufferedReader maxFreqReader = null;
            int maxFreq = VALUE_GET_FAILED;
            try {
                StringBuilder builder = new StringBuilder(CPU_ABS_DIR);
                // Builds e.g. "/sys/devices/system/cpu/cpu2/cpufreq/cpuinfo_max_freq" for
                // coreIndex 2.
                builder.append(CPU_FILE_PREFIX)
                        .append(coreIndex)
                        .append(CPU_MAX_FREQ_REL_DIR);
                String maxFreqFileDir = builder.toString();
                maxFreqReader = new BufferedReader(new InputStreamReader(
                        new FileInputStream(maxFreqFileDir), UTF8_CHARSET));
                if (null == maxFreqReader) {
                    continue;
                }

                String maxFreqLine = maxFreqReader.readLine();
                // An empty file gives a null line, and parseInt(null) throws
                // NumberFormatException, leaving maxFreq at -1.
                maxFreq = Integer.parseInt(maxFreqLine);
            } catch (Exception ignored) {
                // ignore
            } finally {
                if (null != maxFreqReader) {
                    try {
                        maxFreqReader.close();
                    } catch (IOException ignored) {
                        // ignore
                    }
                }
            }
            // Written after the finally block, so a failed core's slot gets -1 rather than keeping
            // the 0 from initialisation.
            cpuMaxFreqs[coreIndex] = maxFreq;
        }

        return cpuMaxFreqs;
    }
    /**
     * Parses /proc/cpuinfo again on every call. Only the cpuModel accessor caches. If the
     * "Hardware" key is absent, the string "-1" is returned.
     */
    public static String getCpuModel() {
        Map<String, String> cpuInfos = getCpuInfos();
        String cpuModel = cpuInfos.get(CPU_MODEL_KEY);
        if (null == cpuModel) {
            cpuModel = String.valueOf(VALUE_GET_FAILED);
        }
        return cpuModel;
    }
    private static Map<String, String> getCpuInfos() {
        BufferedReader cpuInfoReader = null;
        // Filled in file order. A read error midway returns whatever entries were parsed before
        // it.
        Map<String, String> cpuInfos = CollectionCompat.<String, String>createMap();
        try {
            cpuInfoReader = new BufferedReader(new InputStreamReader(
                        new FileInputStream(CPU_INFO_ABS_DIR), UTF8_CHARSET));
            while (true) {
                String cpuInfo = cpuInfoReader.readLine();
                if (null == cpuInfo) {
                    break;
                }

                String[] rawKeyAndValue = cpuInfo.split(CPU_INFO_SPLITTER);
                // Requires exactly two parts. Lines whose value itself contains ':' are skipped,
                // and so is "key:" with an empty value, because split drops trailing empty
                // strings. A repeated key such as "processor" keeps the last value seen.
                if (2 == rawKeyAndValue.length) {
                    String rawKey = rawKeyAndValue[0];
                    String rawValue = rawKeyAndValue[1];
                    if (null != rawKey && null != rawValue) {
                        // Trimming removes the tabs and spaces around the colon, so keys match
                        // plain names like "Hardware".
                        cpuInfos.put(rawKey.trim(), rawValue.trim());
                    }
                }
            }
        } catch (Exception ignored) {
            // ignore
        } finally {
            if (null != cpuInfoReader) {
                try {
                    cpuInfoReader.close();
                } catch (IOException ignored) {
                    // ignore
                }
            }
        }
        return cpuInfos;
    }
    /**
     * Busy share of all CPU ticks over the interval, as a percentage. For busy 1000→1060 and total
     * 4000→4200, the result is 100*60/200 = 30.0.
     */
    public static float getTotalCpuUsageRate(long calIntervalMills) {
        if (0 > calIntervalMills) {
            return VALUE_GET_FAILED;
        }

        try {
            TotalCpuStatInfo totalCpuStatInfo1 = TotalCpuStatInfo.get();
            long cpuTotal1 = totalCpuStatInfo1.getCpuTotal();
            if (0 > cpuTotal1) {
                return VALUE_GET_FAILED;
            }
            long total1 = totalCpuStatInfo1.getTotal();
            if (0 > total1) {
                return VALUE_GET_FAILED;
            }

            try {
                // An interrupt ends the sleep early and is swallowed, so the sample covers a
                // shorter window.
                Thread.sleep(calIntervalMills);
            } catch (Exception ignored) {
                // ignore
            }

            TotalCpuStatInfo totalCpuStatInfo2 = TotalCpuStatInfo.get();
            long cpuTotal2 = totalCpuStatInfo2.getCpuTotal();
            if (0 > cpuTotal2) {
                return VALUE_GET_FAILED;
            }
            long total2 = totalCpuStatInfo2.getTotal();
            if (0 > total2) {
                return VALUE_GET_FAILED;
            }
            long totalDiff = total2 - total1;
            // A zero interval, or one too short for the tick counters to move, gives no
            // difference, so -1 is returned instead of dividing by zero.
            if (0 == totalDiff) {
                return VALUE_GET_FAILED;
            }
            long cpuTotalDiff = cpuTotal2 - cpuTotal1;

            // The 100* multiplication is done in long. Adding 0f makes the division
            // floating-point.
            return 100 * cpuTotalDiff / (totalDiff + 0f);
        } catch (Exception ignored) {
            // ignore
        }

        return VALUE_GET_FAILED;
    }
    /**
     * Ticks used by this process (including waited-for children) as a percentage of all system
     * ticks, whole machine across all cores. Process 500→530 against total 4000→4200 gives
     * 100*30/200 = 15.0.
     */
    public static float getMyCpuUsageRate(long calIntervalMills) {
        if (0 > calIntervalMills) {
            return VALUE_GET_FAILED;
        }

        try {
            // In each snapshot, the system totals are read just before the process's own stat,
            // keeping the two readings close in time.
            TotalCpuStatInfo totalCpuStatInfo1 = TotalCpuStatInfo.get();
            long total1 = totalCpuStatInfo1.getTotal();
            if (0 > total1) {
                return VALUE_GET_FAILED;
            }

            MyCpuStatInfo myCpuStatInfo1 = MyCpuStatInfo.get();
            long myCpuTotal1 = myCpuStatInfo1.getCpuTotal();
            if (0 > myCpuTotal1) {
                return VALUE_GET_FAILED;
            }

            try {
                Thread.sleep(calIntervalMills);
            } catch (Exception ignored) {
                // ignore
            }

            TotalCpuStatInfo totalCpuStatInfo2 = TotalCpuStatInfo.get();
            long total2 = totalCpuStatInfo2.getTotal();
            if (0 > total2) {
                return VALUE_GET_FAILED;
            }
            MyCpuStatInfo myCpuStatInfo2 = MyCpuStatInfo.get();
            long myCpuTotal2 = myCpuStatInfo2.getCpuTotal();
            if (0 > myCpuTotal2) {
                return VALUE_GET_FAILED;
            }
            long totalDiff = total2 - total1;
            if (0 == totalDiff) {
                return VALUE_GET_FAILED;
            }
            // This difference can be negative if a later read failed in only some fields. No
            // further check is applied before dividing.
            long myCpuTotalDiff = myCpuTotal2 - myCpuTotal1;

            return 100 * myCpuTotalDiff / (totalDiff + 0f);
        } catch (Exception ignored) {
            // ignore
        }

        return VALUE_GET_FAILED;
    }
    /**
     * Reads the first line of the given thermal file. Open or read errors are logged at info
     * level, and -1 is returned.
     */
    private static long getTemperature(String temperatureAbsDir) {
        BufferedReader temperatureReader = null;
        long temperature = VALUE_GET_FAILED;
        try {
            temperatureReader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(temperatureAbsDir), UTF8_CHARSET));
            String rawCpuTemperature = temperatureReader.readLine();
            temperature = getTemperatureFromRaw(rawCpuTemperature);
        } catch (Exception e) {
            GPMLogger.i(e, "getTemperature failed");
        } finally {
            if (null != temperatureReader) {
                try {
                    temperatureReader.close();
                } catch (IOException ignored) {
                    // ignore
                }
            }
        }
        return temperature;
    }
    private static long getTemperatureFromRaw(String rawTemperature) {
        long temperature = VALUE_GET_FAILED;
        try {
            // A null or non-numeric line makes parseLong throw. The exception is logged, and -1 is
            // returned.
            long correctTemperature = correctTemperatureFrom0to100(Long.parseLong(rawTemperature));
            temperature = correctTemperature;
        } catch (Exception e) {
            GPMLogger.i(e, "getTemperatureFromRaw failed");
        }
        return temperature;
    }
    private static long correctTemperatureFrom0to100(long temperature) {
        long correctTemperature = VALUE_GET_FAILED;
        if (0 > temperature) {
            return correctTemperature;
        }

        try {
            // Divides by the power of ten that brings the value near 0..100. 45 stays 45, 450
            // gives 45, 45000 gives 45 (exp 1000), and 1000 gives 100 (exp 10). A value of 0 stays
            // 0, because max(...,1) keeps log10 at 0.
            long exp = (long)Math.pow(10, (int)Math.log10(Math.max((temperature - 1) / 10, 1)));
            correctTemperature = temperature / exp;
        } catch (Exception e) {
            GPMLogger.i(e, "correctTemperatureFrom0to100 failed");
        }
        return correctTemperature;
    }
    /**
     * MemoryInfo.totalMem exists only from API 16, and getTotalMemoryInMB calls this only when
     * SDK_INT is at least 16.
     */
    @TargetApi(16)
    private static long getTotalMemoryInMBJB(Context context) {
        long totalMemoryInMB = VALUE_GET_FAILED;
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (null == activityManager) {
                return totalMemoryInMB;
            }
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            // Bytes to whole MB by truncating division.
            totalMemoryInMB = memoryInfo.totalMem / (1024 * 1024);
        } catch (Exception ignored) {
            // ignore
        }
        return totalMemoryInMB;
    }
    private static long getTotalMemoryInMBBeforeJB() {
        BufferedReader memInfoReader = null;
        long totalMemoryInMB = VALUE_GET_FAILED;
        try {
            memInfoReader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(MEM_INFO_ABS_DIR), UTF8_CHARSET));
            // Only the first line is used, with MemTotal assumed to be first. An empty file gives
            // null, matcher throws, and -1 is returned.
            String memTotalLine = memInfoReader.readLine();
            Pattern memoryPattern = Pattern.compile("(\\d+)");
            Matcher memMatcher = memoryPattern.matcher(memTotalLine);
            if (memMatcher.find()) {
                // MemTotal   :        xxxx kB
                long memTotal = Long.parseLong(memMatcher.group(1));
                // The first digit run is the size in kB. For example, 3809412 kB gives 3720 MB.
                totalMemoryInMB = memTotal / 1024;
            }
        } catch (Exception ignored) {
            // ignore
        } finally {
            if (null != memInfoReader) {
                try {
                    memInfoReader.close();
                } catch (IOException ignored) {
                    // ignore
                }
            }
        }
        return totalMemoryInMB;
    }
    private static long getTotalMemoryInMB(Context context) {
        if (null == context) {
            return VALUE_GET_FAILED;
        }
        if (16 <= Build.VERSION.SDK_INT) {
            return getTotalMemoryInMBJB(context);
        }
        return getTotalMemoryInMBBeforeJB();
    }
    /**
     * Uncached, unlike screenResolution(). Width and height follow the display's current rotation
     * at the time of the call.
     */
    public static ScreenResolution getScreenResolution(Context context) {
        if (null == context) {
            return ScreenResolution.INVALID_SCREEN_RESOLUTION;
        }
        try {
            WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            if (null == windowManager) {
                return ScreenResolution.INVALID_SCREEN_RESOLUTION;
            }

            DisplayMetrics displayMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            ScreenResolution screenResolution = new ScreenResolution(
                    displayMetrics.widthPixels, displayMetrics.heightPixels);
            return screenResolution;
        } catch (Exception ignored) {
            // ignore
        }
        return ScreenResolution.INVALID_SCREEN_RESOLUTION;
    }
    private static long getTotalExternalStorageInMB(Context context) {
        if (null == context) {
            return VALUE_GET_FAILED;
        }
        long totalExternalStorageInMB = VALUE_GET_FAILED;
        try {
            // Measures the volume holding the app's files directory, converted from bytes to whole
            // MB.
            totalExternalStorageInMB = context.getFilesDir().getTotalSpace() / (1024 * 1024);
        } catch (Exception ignored) {
            // ignore
        }
        return totalExternalStorageInMB;
    }
    private static long getFreeExternalStorageInMB(Context context) {
        if (null == context) {
            return VALUE_GET_FAILED;
        }
        long freeExternalStorageInMB = VALUE_GET_FAILED;
        try {
            // Same volume as the total-size method. It is not cached, because free space changes.
            freeExternalStorageInMB = context.getFilesDir().getFreeSpace() / (1024 * 1024);
        } catch (Exception ignored) {
            // ignore
        }
        return freeExternalStorageInMB;
    }

    /**
     * Length of the sampling window between the two CPU snapshots used by the no-argument
     * usage-rate accessors.
     */
    private static final long USAGE_RATE_CAL_INTERVAL_MILLS_DEFAULT = 300;
    /**
     * The failure value shared by the int, long and float results, so all of them compare against
     * -1.
     */
    private static final int VALUE_GET_FAILED = -1;

    /**
     * Set to -2 so it cannot be confused with the failure value -1. Cached failures are therefore
     * not retried.
     */
    private static final int NUM_NOT_SET = -2;
    private static final int VALUE_NOT_SET = -2;
    /**
     * Core count reported when the cpu directory cannot be listed on pre-API-17 devices.
     */
    private static final int NUM_DEFAULT = 1;
    private static final String UTF8_CHARSET = "UTF-8";

    private static final String CPU_ABS_DIR = "/sys/devices/system/cpu/";
    private static final String CPU_FILE_PREFIX = "cpu";
    private static final String CPU_MAX_FREQ_REL_DIR = "/cpufreq/cpuinfo_max_freq";
    private static final String CPU_INFO_ABS_DIR = "/proc/cpuinfo";
    private static final String CPU_INFO_SPLITTER = ":";
    /**
     * Key looked up in the parsed /proc/cpuinfo map to produce cpuModel().
     */
    private static final String CPU_MODEL_KEY = "Hardware";
    /**
     * Fixed thermal zone paths. When a file is missing on a device, the temperature accessors
     * return -1.
     */
    private static final String CPU_TEMPERATURE_ABS_DIR =
            "/sys/devices/virtual/thermal/thermal_zone0/temp";
    private static final String GPU_TEMPERATURE_ABS_DIR =
            "/sys/class/thermal/thermal_zone10/temp";
    private static final String MEM_INFO_ABS_DIR = "/proc/meminfo";
    private static final String MY_STAT_ABS_DIR = "/proc/self/stat";
    private static final String STAT_ABS_DIR = "/proc/stat";
    private static final String GET_PSS_METHOD_NAME = "getPss";

    /**
     * Lazily filled by the public accessors and read without any locking. Two threads making a
     * first call together may both compute, and the last write stays.
     */
    private static int sAvailableProcessors = NUM_NOT_SET;
    private static int sCpuMaxFreq = NUM_NOT_SET;
    private static int[] sCpuMaxFreqs = null;
    private static String sCpuModel = null;
    private static Map<String, String> sCpuInfos = null;
    private static long sTotalMemoryInMB = VALUE_NOT_SET;
    private static ScreenResolution sScreenResolution = null;
    private static long sTotalExternalStorageInMB = VALUE_NOT_SET;
}
