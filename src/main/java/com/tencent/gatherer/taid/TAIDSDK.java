/*
 * Starts the Turing SDK with device data from the gatherer providers, unless the process runs as
 * x86 or x86_64. init stores the custom-value map, registers TuringProvider and detects the ABI
 * from the ELF header of the process executable. It then builds a TuringSDK with the caller's
 * agreement callback, the shared sProvider and a package list from the custom map, and runs its
 * init either inline or on GathererExecutor. Each sProvider getter first checks the custom map
 * under its own key and falls back to HardwareInfoProvider only when that key is absent. Provider
 * calls use sPriority, which prefers cached values.
 */
package com.tencent.gatherer.taid;

import android.content.Context;

import com.tencent.gatherer.core.GathererCoreContext;
import com.tencent.gatherer.core.HardwareInfoProvider;
import com.tencent.gatherer.core.ProviderMethodPriority;
import com.tencent.gatherer.core.ProviderResult;
import com.tencent.gatherer.core.TuringProvider;
import com.tencent.gatherer.core.internal.provider.ProviderMethodPriorityImpl;
import com.tencent.gatherer.core.internal.util.GathererExecutor;
import com.tencent.turingfd.sdk.ams.gt.ITuringDeviceInfoProvider;
import com.tencent.turingfd.sdk.ams.gt.ITuringPkgProvider;
import com.tencent.turingfd.sdk.ams.gt.ITuringPrivacyPolicy;
import com.tencent.turingfd.sdk.ams.gt.TuringSDK;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Description:
 * This class for TAID Initialization
 *
 */

public class TAIDSDK {

    /**
     * Initialization TAID SDK
     *
     * @param context         Context
     * @param appid           appid
     * @param channel         channel
     * @param initAsync       Initialize asynchronously
     * @param privacyPolicy   User Privacy Protection Agreement
     * @param sCustomValue ConcurrentHashMap useForCustomIDValue
     */
    public static void init(Context context, String appid, int channel, boolean initAsync, final TuringPrivacyPolicy privacyPolicy, ConcurrentHashMap<Integer, Object> customValue) {
        // Stored before the ABI check, so the map is set even when init returns early on x86.
        TAIDSDK.sCustomValue = customValue;
        String cpuABI = getCPUABI();
        // Registered on every ABI; GathererCoreContext indexes its ids only on its next init call.
        GathererCoreContext.registerProvider(TuringProvider.class, TuringProviderImpl.class);
        // On these ABIs no TuringSDK is built or started, and only the registration above takes
        // effect.
        if (TAIDSDK.X86.equals(cpuABI) || TAIDSDK.X86_64.equals(cpuABI)) {
            return;
        } else {
            // The package callback reads from this captured map, so a later updateCustomValue does
            // not change the package list.
            final ConcurrentHashMap<Integer, Object> finalCustomValue = customValue;
            final TuringSDK turingSDK = TuringSDK.createConf(context, new ITuringPrivacyPolicy() {
                @Override
                public boolean userAgreement() {
                    // The answer is read from privacyPolicy on each call rather than captured
                    // once, so privacyPolicy must be non-null.
                    return privacyPolicy.userAgreement();
                }
            }).appid(appid)
                    .channel(channel)
                    .turingDeviceInfoProvider(TAIDSDK.sProvider)
                    .turingPkgProvider(new ITuringPkgProvider() {
                        @Override
                        public List<String> getPkgs() {
                            Object obj = null;
                            // A null map or an absent key yields null as the package list.
                            if (finalCustomValue != null && finalCustomValue.containsKey(601)) {
                                obj = finalCustomValue.get(601);
                            }
                            try {
                                return (List<String>) obj;
                            } catch (Throwable e) {
                                return null;
                            }
                        }
                    }).build();
            // The synchronous path blocks the caller until the SDK finishes init; the async path
            // runs on the executor service passed to GathererCoreContext.init.
            if (!initAsync) {
                turingSDK.init();
            } else {
                GathererExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        turingSDK.init();
                    }
                });
            }
        }
    }

    /**
     * Replaces the whole map for later sProvider getter calls; the package list captured in init
     * keeps using the old map.
     */
    public static void updateCustomValue(ConcurrentHashMap<Integer, Object> idValue) {
        sCustomValue = idValue;
    }

    /**
     * Has three outcomes: null when the map is null or lacks the key, the value when it is a
     * String, and "" when the key holds another type. In the last case an Integer stored under 101
     * yields "", which still counts as a custom value, so the provider is skipped.
     */
    private static String getStringFromCustomValue(int type) {
        if (sCustomValue != null && sCustomValue.containsKey(type)) {
            String value = "";
            if ((sCustomValue.get(type) instanceof String)) {
                value = (String) sCustomValue.get(type);
            }
            return value;
        } else {
            return null;
        }
    }

    private static String safeReturnValue(ProviderResult providerResult) {
        // A failed result becomes ""; a successful one is cast to String.
        return providerResult.isSuccessed() ? (String) providerResult.getRetObj() : "";
    }

    /**
     * volatile so that a map swapped in by updateCustomValue on one thread is seen by getters
     * running on another.
     */
    public static volatile ConcurrentHashMap<Integer, Object> sCustomValue = null;
    /**
     * IMEI read from the provider on first access and then kept in memory
     */
    public static String sImei = null;

    /**
     * Tries the cache before the provider interface, and keeps successful results in memory but
     * not in a file.
     */
    private static final ProviderMethodPriority sPriority =
            ProviderMethodPriorityImpl
                    .create()
                    .firstCache()
                    .secondInterface()
                    .cacheInFileWhenSuccessed(false)
                    .cacheInMemoryWhenSuccessed(true)
                    .build();
    /**
     * Passed to TuringSDK as its device-info source; each getter returns "" rather than null when
     * no provider exists.
     */
    private static ITuringDeviceInfoProvider sProvider = new ITuringDeviceInfoProvider() {
        @Override
        public String getImei() {
            String imeiValue = "";
            String imeiCustom = getStringFromCustomValue(101);
            if (imeiCustom != null) {
                imeiValue = imeiCustom;
            } else {
                if (sImei == null) {
                    HardwareInfoProvider provider = GathererCoreContext.getProvider(HardwareInfoProvider.class);
                    // An early return here leaves sImei null, so a later call tries the provider
                    // again.
                    if (provider == null) {
                        return "";
                    }
                    // A failed read stores "", which is non-null, so the IMEI is not requested
                    // again for the life of the process.
                    sImei = safeReturnValue(provider.getImei(sPriority));
                }
                imeiValue = sImei;
            }
            return imeiValue;
        }

        @Override
        public String getImsi() {
            String imsiValue = "";
            String IMSICustom = getStringFromCustomValue(104);
            if (IMSICustom != null) {
                imsiValue = IMSICustom;
            } else {
                HardwareInfoProvider provider = GathererCoreContext.getProvider(HardwareInfoProvider.class);
                if (provider == null) {
                    return "";
                }
                // Unlike the IMEI, this value is not kept in a field, so each call goes through
                // the provider and sPriority's cache.
                imsiValue = safeReturnValue(provider.getImsi(sPriority));
            }
            return imsiValue;
        }

        @Override
        public String getAndroidId() {
            String androidIDValue = "";
            String androidIDCustom = getStringFromCustomValue(115);
            if (androidIDCustom != null) {
                androidIDValue = androidIDCustom;
            } else {
                HardwareInfoProvider provider = GathererCoreContext.getProvider(HardwareInfoProvider.class);
                if (provider == null) {
                    return "";
                }
                androidIDValue = safeReturnValue(provider.getAndroidId(sPriority));
            }
            return androidIDValue;
        }

        @Override
        public String getModel() {
            String modelValue = "";
            String modelCustom = getStringFromCustomValue(117);
            if (modelCustom != null) {
                modelValue =modelCustom;
            } else {
                HardwareInfoProvider provider = GathererCoreContext.getProvider(HardwareInfoProvider.class);
                if (provider == null) {
                    return "";
                }
                modelValue = safeReturnValue(provider.getModel(sPriority));
            }
            return modelValue;
        }
    };
    /**
     * getCPUABI returns these constants, and init compares against them to skip starting the SDK.
     */
    static final public String X86 = "x86";
    static final public String X86_64 = "x86_64";

    public static String getCPUABI() {
        final int pid = android.os.Process.myTid();
        // The e_machine value of the running executable picks the ABI name through the switch
        // below.
        final int arch = readElfArch("/proc/" + pid + "/exe");
        String ABI;
        switch (arch) {
            case 3: {
                // ELF_EM_386 = 3
                ABI = X86;
                break;
            }
            case 40: {
                // ELF_EM_ARM = 40
                ABI = "armeabi";
                break;
            }
            case 62: {
                // ELF_EM_AMD64 = 62
                ABI = X86_64;
                break;
            }
            case 183: {
                // ELF_EM_AARCH64 = 183
                ABI = "arm64-v8a";
                break;
            }
            // Any other value, including the 0 that readElfArch returns when the file cannot be
            // read, gives "unknown", and init still starts the SDK.
            default: {
                ABI = "unknown";
                break;
            }
        }

        return ABI;
    }

    private static int readElfArch(String path) {
        // Stays 0 if opening, seeking or reading fails. read returns a single byte (0–255, or -1
        // at end of file), so only the low byte of e_machine is used, which covers every case
        // value in getCPUABI.
        int arch = 0;
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(path, "r");
            raf.seek(18L);    // ELF head -> e_machine
            arch = raf.read();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (raf != null) {
                    raf.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return arch;
    }

    // taid需要的常量
    public static final int XQ = 108298;
    public static final int UN = 105498;
    public static final int CONV = 105548;
    public static final int XS = 108308;
    public static final int IEG = 108388;



}
