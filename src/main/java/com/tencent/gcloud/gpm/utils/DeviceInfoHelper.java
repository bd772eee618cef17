/*
 * Gathers a snapshot of an Android device's hardware, storage, locale, graphics and app-package
 * details, and hands it to native code through GPMNativeHelper. The constructor drives the work.
 * It stores the Context, calls initDeviceInfo, then reads sysfs and procfs files, Build constants
 * and system services, and finally makes the two native calls in a fixed order. Static helpers
 * parse single kernel files and fall back to sentinel values instead of throwing. The CPU
 * frequency pair is cached in a static field shared by every instance, but only once both values
 * are positive.
 */
package com.tencent.gcloud.gpm.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.tencent.gcloud.gpm.apm.EngineMetaInfoHandler;
import com.tencent.gcloud.gpm.jni.GPMNativeHelper;
import com.tencent.gcloud.gpm.share.TGPAHelper;
import com.tencent.tdm.TDataMaster;
import com.tencent.tdm.device.DeviceInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class DeviceInfoHelper {

    /**
     * Defined here but not read by any method in this class.
     */
    private static final String HARMONY_OS = "harmony";

    // cpu frequency (max,min)
    private static Pair<Float, Float> sCPUFreqPair = new Pair<Float, Float>(-1.0F, -1.0F);

    /**
     * get target cpu frequency
     */
    private static float getTargetCpuFreq(int coreNum, CPU_FREQ type) {
        // Only MIN and MAX map to a sysfs file; any other value returns -1 before any file is
        // opened.
        String path = "";
        if (type == CPU_FREQ.MIN) {
            path = "/sys/devices/system/cpu/cpu" + coreNum + "/cpufreq/cpuinfo_min_freq";
        } else if (type == CPU_FREQ.MAX) {
            path = "/sys/devices/system/cpu/cpu" + coreNum + "/cpufreq/cpuinfo_max_freq";
        } else {
            return -1.0f;
        }

        BufferedReader br = null;
        // Stays 0 when the file has no line or only blanks, so callers can tell "empty" (0) apart
        // from "unreadable or unparsable" (-1).
        float result = 0.0f;

        try {
            br = new BufferedReader(new FileReader(path));
            if (br == null) {
                return -1.0f;
            }

            String text = br.readLine();
            if (text == null) {
                return result;
            }
            text = text.trim();
            if ("".equals(text.trim())) {
                return result;
            }

            // The kernel reports kHz, so dividing by one million gives GHz; for example 2841600
            // becomes 2.8416.
            float cpuMinFreq = (Float.parseFloat(text.trim()) / 1000000.0f);
            BigDecimal bg = new BigDecimal((double) cpuMinFreq);
            // Rounds up to two decimals, so 2.8416 becomes 2.85 GHz and 1.0003 becomes 1.01.
            bg = bg.setScale(2, RoundingMode.UP);
            result = bg.floatValue();
            return result;
        } catch (IOException e) {
            return -1.0f;
        } catch (NumberFormatException e) {
            return -1.0f;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {

                }
            }
        }
    }

    /**
     * get cpu frequency
     *
     * @return (max, min)
     */
    static Pair<Float, Float> getCpuFreq(int coreNum) {
        // Returns the cached pair only when both sides are positive, so a failed read is retried
        // on every call.
        if ((sCPUFreqPair.getLeft() > 0) && (sCPUFreqPair.getRight() > 0)) {
            return sCPUFreqPair;
        }

        // The 10 GHz start value is an upper bound that any real reading replaces in the minimum
        // search below.
        float minFreq = 10.0f;
        float maxFreq = 0.0f;
        for (int i = 0; i < coreNum; i++) {
            // Reads only each core's maximum frequency, so the "min" kept here is the smallest
            // per-core maximum, not a hardware minimum frequency.
            float temp = getTargetCpuFreq(i, CPU_FREQ.MAX);
            // The 0.1 threshold drops the 0 (empty) and -1 (error) results of getTargetCpuFreq.
            // With cores reporting 1.80, 1.80 and 2.85, min ends at 1.80 and max at 2.85.
            if ((temp > 0.1f) && (temp < minFreq)) {
                minFreq = temp;
            }
            if ((temp > 0.1f) && (maxFreq < temp)) {
                maxFreq = temp;
            }
        }

        // When no core gave a usable value, max stays 0; min is then forced to 0 too, instead of
        // staying at the 10.0 start value.
        if (maxFreq <= 0.0f) {
            minFreq = 0.0f;
        }

        GPMLogger.i("FREQ: " + minFreq + "  " + maxFreq);

        // Stored as (max, min), which is the reverse of the local variable order; the constructor
        // reads getLeft as max.
        sCPUFreqPair = new Pair<Float, Float>(maxFreq, minFreq);

        return sCPUFreqPair;
    }

    /**
     * get hardware information
     */
    public static String getHardwareInfo() {
        String filePath = "/proc/cpuinfo";
        BufferedReader reader = null;
        String subTemp = "";
        try {
            FileReader temp = new FileReader(filePath);
            if (temp == null) {
                return "NA";
            }

            reader = new BufferedReader(temp, 8192);
            if (reader == null) {
                return "NA";
            }

            String msg;
            while (true) {
                msg = reader.readLine();
                if (msg == null) {
                    return "NA";
                }

                if (msg.contains("Hardware")) {
                    break;
                }
            }

            // split(":") makes subMsg[1] the text between the first and second colons, so a value
            // that itself holds a colon is cut short.
            String[] subMsg = msg.split(":");
            if (subMsg != null && subMsg.length >= 2 && subMsg[1] != null) {
                subTemp = subMsg[1].trim().toLowerCase(Locale.ENGLISH);
                // special handle: qualcomm technologies, inc msm8916_32_k
                if (subTemp.startsWith("qualcomm technologies, inc ")) {
                    // Removes the vendor prefix, so "qualcomm technologies, inc msm8916_32_k"
                    // becomes "msm8916_32_k". A value that equals the prefix exactly (after trim)
                    // is kept unchanged.
                    int len = "qualcomm technologies, inc ".length();
                    if (subTemp.length() > len) {
                        subTemp = subTemp.substring(len).trim();
                        if (subTemp == null || subTemp.length() == 0) {
                            subTemp = "NA";
                        }
                    }
                }
            } else {
                subTemp = "NA";
            }
            return subTemp;
        } catch (Exception e) {
            return "N/A";
        } finally {
            if (reader != null) {

                try {
                    reader.close();
                } catch (IOException e) {
                    ThrowableExtension.printStackTrace(e);
                }

            }
        }
    }

    /**
     * get current cpu frequency
     */
    public static int[] getCpuCurFreqs() {
        // Array length follows getCpuCoreNum, so it is 8 whenever the core count can't be read.
        int cpu_num = getCpuCoreNum();
        int[] cpu_cur_freqs = new int[cpu_num];
        for (int i = 0; i < cpu_num; i++) {
            cpu_cur_freqs[i] = 0;
        }

        BufferedReader br = null;
        for (int i = 0; i < cpu_num; i++) {
            try {
                // scaling_cur_freq holds the current frequency in kHz; dividing by 1000 gives MHz,
                // for example 1804800 becomes 1804.
                String curFreqFileDir = "/sys/devices/system/cpu/cpu" + i + "/cpufreq/scaling_cur_freq";
                br = new BufferedReader(new FileReader(curFreqFileDir));
                if (br == null) {
                    cpu_cur_freqs[i] = 0;
                    continue;
                }

                String text = br.readLine();
                if (text == null) {
                    // Entries for cores with empty or unreadable files stay at 0, so a 0 means
                    // "unknown", not "stopped".
                    continue;
                }
                text = text.trim();
                if ("".equals(text.trim())) {
                    continue;
                }

                cpu_cur_freqs[i] = Integer.parseInt(text.trim()) / 1000;
            } catch (IOException e) {
                cpu_cur_freqs[i] = 0;
            } catch (NumberFormatException e) {
                cpu_cur_freqs[i] = 0;
            } finally {

                // The reader is closed in each iteration's finally block, so each core's file is
                // closed before the next one is opened.
                if (br != null) {

                    try {
                        br.close();
                    } catch (IOException e) {

                    }
                }
            }
        }

        return cpu_cur_freqs;
    }

    /**
     * get cpu core num
     */
    public static int getCpuCoreNum() {
        // 8 is the fallback used when the directory can't be listed.
        int cpu_num = 8;
        try {
            File dir = new File("/sys/devices/system/cpu/");
            class CpuFilter implements FileFilter {
                public boolean accept(File pathname) {
                    // Pattern.matches must match the whole name, so siblings such as cpufreq and
                    // cpuidle are not counted; only names like cpu0, cpu9 or cpu15 pass.
                    if (Pattern.matches("cpu[0-9]+", pathname.getName())) {
                        return true;
                    }
                    return false;
                }
            }

            File[] files = dir.listFiles(new CpuFilter());
            if (files != null) {
                cpu_num = files.length;
            }

        } catch (Exception e) {

        }

        // Counts of 32 or more, and counts of zero or below, are both replaced by 8. The result
        // always lies in 1..31.
        if (cpu_num >= 32) {
            cpu_num = 8;
        }
        if (cpu_num <= 0) {
            cpu_num = 8;
        }
        return cpu_num;
    }

    /**
     * get cpu abi
     */
    @SuppressLint("NewApi")
    private static String getCpuABI() {
        String cpu_abi = null;
        if (Build.VERSION.SDK_INT >= 21) {
            StringBuffer sb = new StringBuffer();
            // The ABIs are appended with no separator, giving for example
            // "arm64-v8aarmeabi-v7aarmeabi". Callers can only test it for substrings.
            String[] abiStr = Build.SUPPORTED_ABIS;
            if (abiStr == null) {
                cpu_abi = "na";
                return cpu_abi;
            }
            for (int i = 0; i < abiStr.length; i++) {
                sb.append(abiStr[i]);
            }
            cpu_abi = sb.toString();
        } else {
            // Before API 21, only the primary ABI is available from Build.
            cpu_abi = Build.CPU_ABI;
        }
        return cpu_abi;
    }

    /**
     * get memory size
     */
    public static int getMemoryinMB() {
        String str = "/proc/meminfo";
        BufferedReader reader = null;
        int initial_memory = 0;
        try {
            FileReader fileReader = new FileReader(str);
            if (fileReader == null) {
                return initial_memory;
            }
            reader = new BufferedReader(fileReader, 8192);
            if (reader == null) {
                return initial_memory;
            }

            str = reader.readLine();
            if (str == null) {
                return initial_memory;
            }

            // The first line of /proc/meminfo looks like "MemTotal: 7812345 kB", so fields[1] is
            // the size in kB. A line with fewer than two tokens ends in the catch below and yields
            // -1.
            String[] fields = str.split("\\s+");
            if (fields == null || fields.length < 1) {
                return -1;
            }
            int memTotalKb = Integer.valueOf(fields[1]).intValue();
            // Shifting right by 10 divides by 1024, turning kB into MB. For example, 7812345 kB
            // becomes 7629 MB.
            initial_memory = memTotalKb >> 10;
        } catch (Exception e) {
            return -1;
        } finally {
            if (reader != null) {

                try {
                    reader.close();
                } catch (IOException e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        }

        return initial_memory;
    }

    /**
     * check if device is rooted
     */
    private static final String[] SU_FILES = {"/su", "/su/bin/su", "/sbin/su", "/data/local/xbin/su", "/data/local/bin/su",
            "/data/local/su", "/system/xbin/su", "/system/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su",
            "/system/bin/cufsdosck", "/system/xbin/cufsdosck", "/system/bin/cufsmgr", "/system/xbin/cufsmgr",
            "/system/bin/cufaevdd", "/system/xbin/cufaevdd", "/system/bin/conbb", "/system/xbin/conbb"};

    public static int isDeviceRooted() {
        int rootFlag = 0;
        // Counts the paths checked before the first one that exists, so the loop result is the
        // index of the first existing path. It reaches 18 when none exists.
        for (int i = 0, length = SU_FILES.length; i < length; i++) {
            File suFile = new File(SU_FILES[i]);
            if (suFile.exists()) {
                break;
            }
            rootFlag++;

        }

        // A Build.TAGS value containing "test-keys" overrides the file check and gives 100.
        // Otherwise a full pass with no hit maps to 0.
        if (android.os.Build.TAGS != null && android.os.Build.TAGS.contains("test-keys")) {
            rootFlag = 100;
        } else if (rootFlag == SU_FILES.length) {
            rootFlag = 0;
        }

        return rootFlag;

    }

    /**
     * Fields marked with DeviceAnnotation are filled by reflection in initDeviceInfo from the
     * TDataMaster key named in the annotation. Class.getFields only returns public fields, so
     * these fields must stay public.
     */
    public int mAppBuildVersion;
    private String mAbi = "";
    @DeviceAnnotation("AndroidID")
    public String mAndroidId = "";
    @DeviceAnnotation("MacAddr")
    public String mMacAddr = "";
    @DeviceAnnotation("QIMEI")
    public String mQIMEI = "";
    private String mTGPAXid = "";
    public String mAppDistVersion = "";
    public String mBrand = "";
    public String mQccBrand = "";
    public String mModel = "";
    public String mEngineVersion = "";
    @DeviceAnnotation("DeviceID")
    public String mDeviceId = "";
    private String mSoc = "";
    public String mExtDir = "";
    public long mCpuCore = 0;
    public long mMaxCpuFreq = 0;
    public long mMinCpuFreq = 0;
    public String mCpuName = "";
    public String mSysVersion = "";
    private int mOsSDKLevel;
    public long mTotalMem = 0;
    /**
     * The four flash sizes are in MB. Only the internal pair is measured; the external pair is set
     * to 0 in initDeviceInfo.
     */
    private int mIfSz; // MBytes
    private int mIfAvailableSz; // MBytes
    private int mEfSz; // MBytes
    private int mEfAvailableSz; // MBytes
    @DeviceAnnotation("UUID")
    public String mUUID = "";
    private String mCountry = "";
    private String mTimeZone = "";
    public String mGfxVendor = "";
    public String mGfxRenderer = "";
    public String mGfxVersion = "";
    public String mBundleId = "";
    private int mScreenWidth = 0;
    private int mScreenHeight = 0;
    /**
     * A primitive long, so initDeviceInfo sees the type name "long" and fills it through
     * getTDMValueLong.
     */
    public @DeviceAnnotation("TotalSpace")
    long mTotalSpace;

    private Context mContext;

    private String getTDMValueString(String fieldName) {
        TDataMaster tdm = TDataMaster.getInstance();
        DeviceInfo<String> di = tdm.getStringDeviceInfo(fieldName);
        // Status 0 or 1 counts as a usable value; any other status gives "" so the annotated
        // String fields never receive the raw value.
        if (0 == di.status || 1 == di.status) {
            return di.value;
        }
        return "";
    }

    private long getTDMValueLong(String fieldName) {
        TDataMaster tdm = TDataMaster.getInstance();
        DeviceInfo<Long> di = tdm.getLongDeviceInfo(fieldName);
        // Same status rule as the String lookup; a rejected status gives 0.
        if (0 == di.status || 1 == di.status) {
            return di.value;
        }
        return 0;
    }

    private void initDeviceInfo() {
        // set device value dynamically
        Field[] fs = DeviceInfoHelper.class.getFields();//Get all public fields
        // Each annotated field triggers two lookups of the same key, one to assign the value and
        // one for the debug log.
        for (Field fd : fs) {
            if (fd.isAnnotationPresent(DeviceAnnotation.class)) {//Determine whether there is some annotation
                DeviceAnnotation annotation = fd.getAnnotation
                        (DeviceAnnotation.class);
                String mapper = annotation.value(); //Take out the value of the annotation, that is, the name of the value
                String fieldType = fd.getType().getName();

                try {
                    // The type name decides the lookup: "long" means the primitive field, and
                    // every other annotated type is filled with a String value.
                    if (fieldType.equals("long")) {
                        fd.set(this, getTDMValueLong(mapper)); //Use reflection to dynamically assign values
                        GPMLogger.d(mapper + "  " + getTDMValueLong(mapper));
                    } else {
                        fd.set(this, getTDMValueString(mapper)); //Use reflection to dynamically assign values
                        GPMLogger.d(mapper + "  " + getTDMValueString(mapper));
                    }

                } catch (IllegalAccessException e) {
                    ThrowableExtension.printStackTrace(e);
                    GPMLogger.e(e, "Dynamic set value failed: " + fd.getName());
                }
            }
        }

        // country
        mCountry = Locale.getDefault().getCountry();
        if (mCountry == null) {
            mCountry = "";
        }
        // timezone
        mTimeZone = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
        if (mTimeZone == null) {
            mTimeZone = "";
        }

        // Uses mContext, so the constructor must set mContext before calling this method.
        Pair<Long, Long> ifSz = GetInternalFlashSz(this.mContext);
        mIfSz = ifSz.getLeft().intValue();
        mIfAvailableSz = ifSz.getRight().intValue();

        // External flash is not measured here; getExternalFlashSz is a separate public method and
        // is never called from this class.
        mEfSz = 0;
        mEfAvailableSz = 0;

        // os sdk level
        mOsSDKLevel = Build.VERSION.SDK_INT;
        // abi
        this.mAbi = getCpuABI();
        // gfx
        EngineMetaInfoHandler.GpuInfo gpuInfo = EngineMetaInfoHandler.getGpuInfo(mContext, true);
        mGfxVendor = gpuInfo.getVendor();
        mGfxRenderer = gpuInfo.getRender();
        mGfxVersion = gpuInfo.getVersion();
    }

    /**
     * Every step sits inside one try block. An exception at any point leaves the remaining fields
     * at their defaults, skips both native calls, and only logs the message.
     */
    public DeviceInfoHelper(Context ctx, String engineVersion) {
        this.mContext = ctx;
        try {
            // Must run after mContext is set, because initDeviceInfo passes mContext to the flash
            // and GPU queries.
            initDeviceInfo();

            // for tgpa Use
            this.mTGPAXid = TGPAHelper.getXid();

            // distribution version
            Pair<String, Integer> appDistVersionAndBuild = getPkgVersionInfo(ctx);
            this.mAppDistVersion = appDistVersionAndBuild.getLeft();
            this.mAppBuildVersion = appDistVersionAndBuild.getRight();

            // engine version
            this.mEngineVersion = engineVersion;

            // gfx
            EngineMetaInfoHandler.GpuInfo tempGfx = EngineMetaInfoHandler.getGpuInfo(mContext, true);
            this.mGfxVendor = tempGfx.getVendor();
            this.mGfxRenderer = tempGfx.getRender();
            this.mGfxVersion = tempGfx.getVersion();

            // SOC
            this.mSoc = getHardwareInfo();
            GPMLogger.d("SOC: " + this.mSoc);
            // Total Mem
            this.mTotalMem = getMemoryinMB();
            // External path
            try {
                // Passing "" asks for the app's external files root rather than a typed subfolder;
                // a null result leaves mExtDir as "".
                File eFile = ctx.getExternalFilesDir("");
                if (eFile != null) {
                    mExtDir = eFile.getPath();
                }
            } catch (Exception e) {
                GPMLogger.e("get external path error");
                mExtDir = "";
            }
            // brand
            this.mBrand = Build.MANUFACTURER;
            this.mQccBrand = Build.BRAND;
            // model
            this.mModel = Build.MODEL;
            // bundle id
            mBundleId = ctx.getPackageName();
            // cpu core
            this.mCpuCore = getCpuCoreNum();
            // max freq
            this.mMaxCpuFreq = (int) ((getCpuFreq((int) mCpuCore).getLeft()) * 1000);// convert to MHz
            // min freq
            this.mMinCpuFreq = (int) ((getCpuFreq((int) mCpuCore).getRight()) * 1000);
            // cpu hw
            this.mCpuName = getHardwareInfo();
            // sys version
            this.mSysVersion = Build.VERSION.RELEASE;

            // screen size
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            // API 17 and above use getRealMetrics, which gives the full physical size; the older
            // getMetrics path can leave out system decoration areas.
            if (android.os.Build.VERSION.SDK_INT >= 17) {
                // execute here when sdk >= 17
                Display display = wm.getDefaultDisplay();
                display.getRealMetrics(dm);
            } else {
                //execute here when sdk < 17
                wm.getDefaultDisplay().getMetrics(dm);
            }
            mScreenWidth = dm.widthPixels;
            mScreenHeight = dm.heightPixels;

            // The argument order must match the native signature exactly. The root check runs
            // here, at the time of the call.
            GPMNativeHelper.initNativeDeviceInfo(mMacAddr, mDeviceId, mBrand, mModel, mAbi, mGfxVendor, mGfxRenderer, mGfxVersion, (int) mCpuCore, (int) mTotalMem, (int) mMaxCpuFreq, (int) mMinCpuFreq, mOsSDKLevel, mSysVersion, mDeviceId, mSoc, mIfSz, mIfAvailableSz, mEfSz, mEfAvailableSz, mCountry, mTimeZone, mTGPAXid, mQIMEI, mEngineVersion, mExtDir, mScreenWidth, mScreenHeight, isDeviceRooted());

            EngineMetaInfoHandler info = EngineMetaInfoHandler.getEngineMetaInfo();
            // The booleans are passed to native code as 1 or 0. This call comes after
            // initNativeDeviceInfo.
            GPMNativeHelper.nativeSetEngineInfo(mGfxVendor, mGfxRenderer, mGfxVersion, info.getEngineVersion(), info.getGraphicApi(), info.getGraphicMemInfo(), info.isGraphicMT() ? 1 : 0, info.getSupportRenderTargetCount(), info.isOpenGLES() ? 1 : 0);
        } catch (Exception e) {
            GPMLogger.e("init error: " + e.getMessage());
        }
    }

    /**
     * get external flash size (MB)
     *
     * @return (external size, available size)
     */
    public Pair<Long, Long> getExternalFlashSz(Context context) {

        // Sentinel pairs 1, 2 and 3 mark the failure points (no suitable mount, no removable
        // volume, path error), unlike 0 from getPathSz for a null path.
        if (checkMountStat() == false) {
            return new Pair<Long, Long>(1L, 1L);
        }

        // check external flash
        String exterPath = this.getExtendedMemoryPath(context);
        if (exterPath == null) {
            return new Pair<Long, Long>(2L, 2L);
        }
        GPMLogger.d("ExternalFlashSz is :" + exterPath);

        File externalPathDir = null;
        try {
            externalPathDir = new File(exterPath);
        } catch (Exception e) {
            GPMLogger.e("ExternalMem error: " + e.getMessage());
            return new Pair<Long, Long>(3L, 3L);
        }

        return getPathSz(externalPathDir);

    }


    /**
     * get status of system mounted
     */
    private boolean checkMountStat() {
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader("/proc/mounts"));
        } catch (Exception ex) {
            GPMLogger.e("checkMountStat1" + ex.getMessage());
            return false;
        }
        if (bufferedReader == null)
            return false;
        try {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // A line counts as external storage when it is a vold block device that is either
                // vfat or under /mnt. Secure, asec, obb, device-mapper and tmpfs mounts are
                // excluded.
                if ((line.contains("vfat") || line.contains("/mnt"))
                        && line.contains("/dev/block/vold")) {
                    if (!line.contains("/mnt/secure")
                            && !line.contains("/mnt/asec")
                            && !line.contains("/mnt/obb")
                            && !line.contains("/dev/mapper") && !line.contains("tmpfs")) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            GPMLogger.e("checkMountStat1" + e.getMessage());
        } finally {
            try {
                bufferedReader.close();
            } catch (IOException e) {
                GPMLogger.e("checkMountStat2" + e.getMessage());
            }
        }
        return false;
    }


    /**
     * get external path
     */
    private String getExtendedMemoryPath(Context context) {
        String result = null;
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if (null == storageManager) {
            return null;
        }

        try {
            Class<?> storageVolumeClazz = null;

            storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");

            if (storageVolumeClazz == null) {
                return null;
            }

            // getVolumeList and StorageVolume's methods are reached through reflection, and the
            // array is read with java.lang.reflect.Array, so the element type is never named at
            // compile time.
            Method getVolumeList = storageManager.getClass().getMethod("getVolumeList");
            if (getVolumeList == null) {
                return null;
            }

            Method getPath = storageVolumeClazz.getMethod("getPath");
            if (getPath == null) {
                return null;
            }

            Method isRemovable = storageVolumeClazz.getMethod("isRemovable");
            if (isRemovable == null) {
                return null;
            }

            Object result1 = getVolumeList.invoke(storageManager);
            if (result1 == null) {
                return null;
            }

            final int length = Array.getLength(result1);
            for (int i = 0; i < length; i++) {
                Object storageVolumeElement = Array.get(result1, i);
                if (storageVolumeElement != null) {
                    Object path = getPath.invoke(storageVolumeElement);
                    Object rm = isRemovable.invoke(storageVolumeElement);
                    if (path != null && rm != null) {
                        // result is overwritten for each volume, but only the path of the first
                        // removable volume is returned. Non-removable volumes lead to the null at
                        // the end.
                        result = String.valueOf(path);
                        // isRemovable returns a boxed Boolean, so it is converted through its
                        // string form.
                        final boolean removable = Boolean.parseBoolean(String.valueOf(rm));
                        if (removable) {
                            return result;
                        }
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            ThrowableExtension.printStackTrace(e);
        } catch (InvocationTargetException e) {
            ThrowableExtension.printStackTrace(e);
        } catch (NoSuchMethodException e) {
            ThrowableExtension.printStackTrace(e);
        } catch (IllegalAccessException e) {
            ThrowableExtension.printStackTrace(e);
        }

        return null;
    }

    /**
     * get total and available size of a path (MB)
     */
    @SuppressLint("NewApi")
    private static Pair<Long, Long> getPathSz(File path) {
        if (path == null) {
            return new Pair<Long, Long>(0L, 0L);
        }
        String strPath = path.getPath();
        StatFs stat = new StatFs(strPath);

        long blockSize;
        long totalBlocks;
        long availableBlocks;
        // The Long variants exist from API 18. Older devices use the int getters.
        if (Build.VERSION.SDK_INT >= 18) {
            blockSize = stat.getBlockSizeLong();
            totalBlocks = stat.getBlockCountLong();
            availableBlocks = stat.getAvailableBlocksLong();
        } else {
            blockSize = stat.getBlockSize();
            totalBlocks = stat.getBlockCount();
            availableBlocks = stat.getAvailableBlocks();
        }

        // Shifting right by 20 turns bytes into MB. For example, 4096-byte blocks times 31,250,000
        // blocks is 128,000,000,000 bytes, which gives 122070 MB.
        long bs = (blockSize * totalBlocks) >> 20;
        long bavai = (availableBlocks * blockSize) >> 20;
        return new Pair<Long, Long>(bs, bavai);
    }

    /**
     * get internal flash size
     */
    @SuppressLint("NewApi")
    public static Pair<Long, Long> GetInternalFlashSz(Context context) {
        File data = Environment.getDataDirectory();
        if (data == null) {
            new Pair<Long, Long>(0L, 0L);
        }
        // Measures the partition behind the data directory and returns (total, available) in MB.
        return getPathSz(data);
    }

    /**
     * get package ext version
     *
     * @return (distribution version. build version)
     */
    public static Pair<String, Integer> getPkgVersionInfo(Context context) {
        // Each failure path gives ("N/A", -1), which callers get in place of an exception.
        if (context == null || context.getApplicationInfo() == null) {
            return new Pair<String, Integer>("N/A", -1);
        }

        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return new Pair<String, Integer>("N/A", -1);
        }

        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            ThrowableExtension.printStackTrace(e);
        }

        // A package with no versionName also gets the fallback, even when versionCode could be
        // read.
        if (pi == null || pi.versionName == null) {
            return new Pair<String, Integer>("N/A", -1);
        }
        // Left is the user-facing versionName, right is the integer versionCode; the constructor
        // stores these as mAppDistVersion and mAppBuildVersion.
        return new Pair<String, Integer>(pi.versionName, pi.versionCode);
    }

    public void setEngineVersion(String version) {
        this.mEngineVersion = version;
    }

    /**
     * check whether the cpu abi is x86
     */
    public static boolean isArch86() {
        String abi = getCpuABI();
        // The "x86" substring test matches both "x86" and "x86_64" anywhere in the concatenated
        // ABI string, including the secondary ABIs.
        if (abi.toLowerCase().contains("x86")) {
            return true;
        }

        return false;
    }

    /**
     * Selects which sysfs frequency file getTargetCpuFreq reads; getCpuFreq passes only MAX.
     */
    enum CPU_FREQ {
        MIN,
        MAX
    }


}
