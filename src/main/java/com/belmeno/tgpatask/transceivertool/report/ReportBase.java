/*
 * Collects device and session attributes, then sends events and uploads files through whichever
 * reporting backend init finds. init copies identifiers from TransceiverManager, reads device
 * facts from Build and DeviceInfoUtil, and resolves the TDM and beacon classes by reflection,
 * caching their instance and Method handles in fields. report2Tdm merges those cached attributes
 * with caller data and prefers TDM over beacon, while upload2Tdm sends a file either as a TDM
 * binary or by an HTTPS PUT to a validated COS host. init must run before either sender, because
 * both read its cached fields and flags.
 */
package com.belmeno.tgpatask.transceivertool.report;

import android.os.Build;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.util.DeviceInfoUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ReportBase {

    private static final ReportBase ourInstance = new ReportBase();

    /**
     * Reflection handles filled by init; they stay null when a class or method cannot be found.
     */
    Object sTDMInstance;
    Method sMethodReportDataToTDMMap;
    Method sMethodReportDataToTDMBin;
    Method sMethodReportDataToBeacon;

    /**
     * The senders route by these flags and not by the handles alone, because init can cache
     * handles for a backend whose UID check then fails.
     */
    boolean mIsBeaconAvailable = false;
    boolean mIsTdmAvailable = false;

    String appid;
    String openId;
    String xid;
    String executeScene;
    String mobileType;
    String osType;
    String model;
    public String getModel() {
        return model;
    }

    String osVersion;
    String manufacturer;
    String sdkVersion;
    String isRoot;


    private ReportBase(){

    }

    public static ReportBase getInstance() {
        return ourInstance;
    }

    /**
     * Calling this again re-reads every attribute and re-resolves the backends, but it never
     * resets a flag that an earlier call set to true.
     */
    public void init() {

        appid = TransceiverManager.getInstance().appid;
        openId = TransceiverManager.getInstance().openid;
        xid = TransceiverManager.getInstance().xid;
        executeScene = TransceiverManager.getInstance().scene;
        // On the first call, model is still null at this point, so the model test inside
        // isRunningOnEmulator is skipped; later calls see the previous value.
        mobileType = String.valueOf(DeviceInfoUtil.isRunningOnEmulator());
        osType = "android";
        osVersion = Build.VERSION.RELEASE;
        model = "";
        manufacturer = Build.MANUFACTURER;
        sdkVersion = "1.1.1.1";
        isRoot = String.valueOf(DeviceInfoUtil.isRooted());

        LogUtil.i("ENQSDK", "ENQ code version is 1.1.1.1");
        LogUtil.i("ENQSDK", "ENQ build feature is false");
        LogUtil.i("ENQSDK", "ENQ build oversea is false");

        Class<?> tdmClass = null;
        try {
            // The configured class name is tried first; any failure, including a missing config,
            // leaves tdmClass null, so the fixed name below is tried.
            String tdmPackageName = TransceiverManager.getInstance().getBaseConfig().getTdmPackage();
            tdmClass = Class.forName(tdmPackageName);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

        if (tdmClass == null) {
            try {
                tdmClass = Class.forName("com.tencent.tdm.TDataMaster");
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        if (tdmClass != null) {
            try {
                Method getInstanceMethod = tdmClass.getMethod("getInstance");
                sTDMInstance = getInstanceMethod.invoke(null);
                sMethodReportDataToTDMMap = tdmClass.getMethod("reportEvent", int.class, String.class, Map.class);
                sMethodReportDataToTDMBin = tdmClass.getMethod("reportBinary",  int.class, String.class, byte[].class, int.class);

                // TDM counts as available only when getTDMUID returns a string longer than three
                // characters; a null or short UID keeps the cached handles but leaves the flag
                // false.
                String tdmUid = (String) tdmClass.getMethod("getTDMUID").invoke(sTDMInstance);
                LogUtil.d("ENQSDK", "tdmUid is " + tdmUid);
                if (tdmUid != null && tdmUid.length() > 3) {
                    LogUtil.d("ENQSDK", "tdm is avaiable.");
                    mIsTdmAvailable = true;

                    // The device-info call returns an object whose public field named value holds
                    // the string; if reading it throws, the catch logs it, but mIsTdmAvailable is
                    // already true.
                    Object obj = tdmClass
                            .getMethod("getStringDeviceInfo", String.class)
                            .invoke(sTDMInstance, "Model");
                    model = (String) obj.getClass().getField("value").get(obj);
                    // Returning here skips the beacon probe, so beacon is resolved only when TDM
                    // is absent, fails the UID check or throws.
                    return;
                } else {
                    LogUtil.d("ENQSDK", "tdm is not available.");
                }
            } catch (Throwable e) {
                ThrowableExtension.printStackTrace(e);
                LogUtil.e("ENQSDK", "check tdm exception. ");
            }
        }

        // Fall back to beacon when tdm could not be set up
        try {
            Class<?> clazz = Class.forName("com.tencent.beacon.event.UserAction");
            // Beacon is reached through static methods, so both getQIMEI and, later, onUserAction
            // are invoked with a null target.
            String beaconUid = (String) clazz.getMethod("getQIMEI").invoke(null);
            LogUtil.d("ENQSDK", "beaconUid is " + beaconUid);
            sMethodReportDataToBeacon = clazz.getMethod("onUserAction", String.class, boolean.class, long.class, long.class, Map.class, boolean.class, boolean.class);

            if (beaconUid != null && beaconUid.length() > 3) {
                LogUtil.d("ENQSDK", "beacon is avaiable.");
                mIsBeaconAvailable = true;
            } else {
                LogUtil.d("ENQSDK", "beacon is not available.");
            }
        } catch (Throwable e) {
            LogUtil.d("ENQSDK", "check beacon exception. " + e.toString());
        }
    }

    /**
     * extraInfo is copied in last, so a caller key such as model replaces the cached value; a null
     * extraInfo makes putAll throw before anything is sent.
     */
    public void report2Tdm(String eventName, HashMap<String, String> extraInfo) {
        Map<String, String> eventInfo = new HashMap<>();
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        eventInfo.put("report_time", df.format(new Date()));
        eventInfo.put("sdk_version", sdkVersion);
        eventInfo.put("appid", appid);
        eventInfo.put("manufacturer", manufacturer);
        eventInfo.put("model", model);
        eventInfo.put("mobile_type", mobileType);
        eventInfo.put("open_id", openId);
        eventInfo.put("xid", xid);
        eventInfo.put("executeScene", executeScene);

        eventInfo.put("os_type", osType);
        eventInfo.put("os_version", osVersion);
        eventInfo.put("is_root", isRoot);
        eventInfo.put("netprottype", TransceiverManager.getInstance().netprottype);
        eventInfo.put("netaccesstype", TransceiverManager.getInstance().netaccesstype);
        eventInfo.putAll(extraInfo);

        boolean result = false;
        // TDM is used when its flag and both handles are set; otherwise beacon is tried, and if
        // neither qualifies the event is only logged and dropped.
        if (!mIsTdmAvailable || sTDMInstance == null || sMethodReportDataToTDMMap == null) {
            if (mIsBeaconAvailable && sMethodReportDataToBeacon != null) {
                try {
                    // The name gets an ENQ_ prefix, so event login goes out as ENQ_login; the cast
                    // unboxes the Boolean that onUserAction returns.
                    result = (Boolean) sMethodReportDataToBeacon.invoke(null, "ENQ_" + eventName, true, -1, -1, eventInfo, true, true);
                    LogUtil.i("ENQSDK", String.format("[beacon][%s]%s %s", eventName, result, eventInfo.toString()));
                } catch (Exception e) {
                    LogUtil.i("ENQSDK", String.format("[beacon]%s %s", result, e.toString()));
                }
            } else {
                LogUtil.d("ENQSDK", "tdm reportEvent is not Available");
            }
        } else {
            try {
                // TDM receives the event under the fixed id 20014; its return value is ignored,
                // and failures reach only the debug log.
                sMethodReportDataToTDMMap.invoke(sTDMInstance, 20014, "ENQ_" + eventName, eventInfo);
                LogUtil.i("ENQSDK", String.format("[tdm][%s]%s", eventName, eventInfo.toString()));
            } catch (Exception e) {
                LogUtil.d("ENQSDK", "ReportBase:report2Tdm: exception.");
            }
        }
    }

    /**
     * Returns an ErrorCode key instead of throwing; uploadMethod is matched case-insensitively and
     * must be non-null, because compareToIgnoreCase is called on it.
     */
    public int upload2Tdm(String filePath, String dstName, String host, String sig, String uploadMethod) {

        int code;
        if (uploadMethod.compareToIgnoreCase("tdm-binary") == 0) {
            if (mIsTdmAvailable == true && sTDMInstance != null && sMethodReportDataToTDMBin != null) {
                int dataLength = 0;
                try {
                    // The whole file is read into memory, and it is deleted only after the TDM
                    // call returns without an exception, so a failed upload keeps the file.
                    byte[] data = FileUtil.file2ByteArray(filePath);
                    dataLength = data.length;
                    sMethodReportDataToTDMBin.invoke(sTDMInstance, 20014, dstName, data, dataLength);

                    LogUtil.d("ENQSDK", "upload file by tdm, ok ");
                    FileUtil.deleteFile(filePath);
                    code = ErrorCode.SUCCESS.getKey();
                } catch (Exception e) {
                    LogUtil.e("ENQSDK", String.format("upload file by tdm, exception:%s", e.toString()));
                    code = ErrorCode.ERROR_REPORTER_EXE_FAIL.getKey();
                }
            } else {
                LogUtil.d("ENQSDK", "upload file by tdm, reporter unAvail ");
                code = ErrorCode.ERROR_REPORTER_UNAVAIL.getKey();
            }
        } else if(uploadMethod.compareToIgnoreCase("cos-put") == 0) {
            // A do/while(false) block lets each failed check set code and break straight to the
            // return.
            do {
                if (host == null || host.length() < 10) {
                    LogUtil.e("ENQSDK", "uplod file by cos-put, " + "host==null||host.length()<10");
                    code = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                    break;
                }
                if (!host.startsWith("transceivertool") || !host.endsWith(TransceiverManager.getInstance().getBaseConfig().getCosDefaultDomain())) {
                    LogUtil.e("ENQSDK", "uplod file by cos-put, " + "parse COS_DEFAULT_BUCKET or COS_DEFAULT_DOMAIN failed");
                    code = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                    break;
                }
                // The host must split into exactly five dot-separated labels, with the first
                // ending in the configured Qcloud app id and the second equal to cos; for example,
                // a.cos.b.c.d passes these checks when a ends with that id.
                String[] hostArray = host.split("\\.");
                if (hostArray.length != 5) {
                    LogUtil.e("ENQSDK", "uplod file by cos-put, " + "parse hostArray length failed:" + hostArray.length);
                    code = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                    break;
                }
                if (!hostArray[0].endsWith(TransceiverManager.getInstance().getBaseConfig().getQcloudAppid()) || hostArray[1].compareToIgnoreCase("cos") != 0) {
                    LogUtil.e("ENQSDK", "uplod file by cos-put, " + "parse COS_DEFAULT_APPID or cos failed");
                    code = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                    break;
                }
                String url = String.format("https://%s/%s", host, dstName);

                HttpUtil uploadClient = new HttpUtil();
                uploadClient.setReadTimeout(3000);
                uploadClient.setConnectTimeout(3000);

                // The file is deleted as soon as putFile returns, whatever the status, unlike the
                // TDM path.
                int cosCode = uploadClient.putFile(url, sig, filePath);
                FileUtil.deleteFile(filePath);
                // A status of 0 means no HTTP response, and any status other than 200 is reported
                // as a COS authentication failure.
                if (cosCode == 0) {
                    LogUtil.d("ENQSDK", "upload file by cos-put, http resp is null ");
                    code = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
                    break;
                }
                if (cosCode != 200) {
                    LogUtil.e("ENQSDK", "upload file by cos-put, " + "Remote cosServer response:cos auth fail");
                    code = ErrorCode.ERROR_AUTH_COS.getKey();
                    break;
                }
                LogUtil.d("ENQSDK", "upload file by cos-put, ok ");
                code = ErrorCode.SUCCESS.getKey();
            } while (false);
        } else {
            LogUtil.e("ENQSDK",String.format("unSupport uploadMethod:%s", uploadMethod));
            code = ErrorCode.ERROR_REPORTER_METHOD_UNSUPPORT.getKey();
        }

        return code;
    }
}
