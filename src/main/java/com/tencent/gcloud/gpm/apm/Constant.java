/*
 * Shared constants for the APM code: activity state codes, GPU config keys with their "NA"
 * placeholder, error sentinels, and the keys, file names and prefixes used by the QCC
 * configuration code.
 */
package com.tencent.gcloud.gpm.apm;

public class Constant {
    /**
     * The codes run from 1 to 6, but numeric order does not follow lifecycle order: STOPPED is 6,
     * which places it after DESTROYED.
     */
    public static final int ACTIVITY_CREATED = 0x01;
    public static final int ACTIVITY_START = 0x02;
    public static final int ACTIVITY_RESUMED = 0x03;
    public static final int ACTIVITY_PAUSED = 0x04;
    public static final int ACTIVITY_DESTROYED = 0x05;
    public static final int ACTIVITY_STOPPED = 0x06;

    public static final int MAX_NESTED_TAG = 8;

    public static final int BATTREY_INFO_TYPE_NOTIFICATION = 1;
    public static final int BATTREY_INFO_TYPE_MANUAL = 2;

    public static final String APM_T_MODE = "__apmtmode";
    public static final String APM_USER_NAME_KEY = "apm_user_name";

    /**
     * These are the preference keys under which EngineMetaInfoHandler caches GPU strings in the
     * "apm_cfg" file. APM_CFG_GPU_NA serves both as the default when a key is absent and as the
     * marker that GpuInfo.isValid rejects.
     */
    public static final String APM_CFG_GPU_VENDOR = "gpuvendor";
    public static final String APM_CFG_GPU_RENDERER = "gpurender";
    public static final String APM_CFG_GPU_VERSION = "gpuversion";
    public static final String APM_CFG_GPU_NA = "NA";

    public static final String APM_USERNAME_DEFAULT_VALUE = "APM_HN";
    public static final String APM_GPU_FILE = "/data/local/tmp/__apm_gpu";

    /**
     * Sentinel results for failed integer and string lookups.
     */
    public static final int intError = -1;
    public static final String strError = "N/A";

    /**
     * These three fields are not final, unlike the rest, so they can be reassigned at runtime.
     */
    public static String QCC_CACHE_FILE_SP = "apm_qcc_cache_sp";
    public static String QCC_CACHE_VERSION_KEY = "apm_qcc_cache_version";
    public static int CC_MAX_SEED_VALUE = 10000;

    /**
     * The CDN address prefixes are stored Base64-encoded rather than as plain text. There are
     * oversea and domestic variants for both the normal and the PRE_PUB prefixes.
     */
    public static final String QCC_CDN_URL_OVERSEA_BASE64 = "aHR0cHM6Ly9jZG4ud2V0ZXN0Lm5ldC9jdWJlL2NvbS9hcG1jYy8=";
    public static final String QCC_CDN_URL_DOM_BASE64 = "aHR0cHM6Ly9jZG4ud2V0ZXN0LnFxLmNvbS9jdWJlL2NvbS9hcG1jYy8=";

    public static final String QCC_PREPUB_CDN_URL_OVERSEA_BASE64 = "aHR0cHM6Ly9jZG4ud2V0ZXN0Lm5ldC9jdWJlL2NvbS9hcG1jYy9QUkVfUFVCXw==";
    public static final String QCC_PREPUB_CDN_URL_DOM_BASE64 = "aHR0cHM6Ly9jZG4ud2V0ZXN0LnFxLmNvbS9jdWJlL2NvbS9hcG1jYy9QUkVfUFVCXw==";


    public static final String APM_QCC_WORKING = "apm_qcc";
    public static final String APM_QCC_GRAY_KEY = "qcc_gray";
    public static final String APM_QCC_FILENAME_PRE_DOWNLOAD = "apm_qcc_preonce";
    public static final String APM_QCC_FILENAME_PRE_DOWNLOAD_CACHE = "apm_qcc_preonce_cache";
    public static final String APM_QCC_FINAL_FALLBACK = "apm_qcc_finally";

    public static final String QUALITY_CONTROL_PREFIX = "QCC_";
    public static final String QCC_PRE_PUB = "QCC_PRE_PUB";
}
