/*
 * Builds report maps for pre-download events and sends them through BgDownloadAdapterProxy, always
 * adding the current scene id. It has two paths: one for explicit fields and one for a raw result
 * map.
 */
package com.belmeno.tgpa.bgdownload.report;

import com.belmeno.tgpa.bgdownload.proxy.BgDownloadAdapterProxy;
import com.belmeno.tgpa.bgdownload.util.BdLogger;
import com.belmeno.tgpa.bgdownload.util.StringUtil;

import java.util.HashMap;

/**
 * Pre-download的上报
 */
public class PreDownloadReporter {

    /**
     * Always sets action and scenesID, even when null; the optional fields are added only when
     * they are non-empty.
     */
    public static void reportPreDownload(String action, String pkgName, String progress, String progressStat, String state, String errorCode) {
        HashMap<String, String> map = new HashMap<>();
        map.put("action", action);
        map.put("scenesID", BgDownloadAdapterProxy.getInstance().getCurrentSceneId());
        if (!StringUtil.isEmpty(progress))
            map.put("progress", progress);
        if (!StringUtil.isEmpty(progressStat))
            map.put("progressStat", progressStat);
        if (!StringUtil.isEmpty(pkgName))
            map.put("pkgName", pkgName);
        if (!StringUtil.isEmpty(state))
            map.put("state", state);
        if (!StringUtil.isEmpty(errorCode))
            map.put("errorCode", errorCode);

        BdLogger.logDebug("TGPA_BD_", "reportInGamePreDownload pkgName: " + pkgName + "  progress:" + progress + "  progressStat:" + progressStat);
        BgDownloadAdapterProxy.getInstance().reportInGamePreDownload(map);
    }

    public static void reportPreDownloadData(HashMap<String, String> data) {
        // A null or empty map sends no report at all.
        if (data == null || data.isEmpty()) {
            return;
        }
        HashMap<String, String> reportData = new HashMap<>();
        reportData.put("action", "3");
        reportData.put("scenesID", BgDownloadAdapterProxy.getInstance().getCurrentSceneId());

        if (data.containsKey("Patchfile")) {
            reportData.put("pkgName", data.get("Patchfile"));
        }
        String errCode = data.get("ErrCode");

        // For example, ErrCode "0" gives state "1" and an empty errorCode, while a missing ErrCode
        // gives state "0" and a null errorCode.
        reportData.put("state", "0".equals(errCode) ? "1" : "0");
        reportData.put("errorCode", "0".equals(errCode) ? "" : errCode);
        // Runs last, so any caller key with the same name, such as state, replaces the value
        // computed above; the raw Patchfile and ErrCode keys are also sent.
        reportData.putAll(data);

        BdLogger.logDebug("TGPA_BD_", "reportInGamePreDownload reportData: " + reportData);
        BgDownloadAdapterProxy.getInstance().reportInGamePreDownload(reportData);
    }
}
