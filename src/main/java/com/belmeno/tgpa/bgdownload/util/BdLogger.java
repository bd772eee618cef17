package com.belmeno.tgpa.bgdownload.util;

import com.belmeno.tgpa.bgdownload.proxy.BgDownloadAdapterProxy;

/**
 * Every level goes through the adapter's printLog, with the level passed as "d", "i", "w" or "e".
 */
public class BdLogger {

    public static void logDebug(String tag, String content) {
        BgDownloadAdapterProxy.getInstance().printLog(tag, content,"d");
    }

    public static void logError(String tag, String content) {
        BgDownloadAdapterProxy.getInstance().printLog(tag, content,"e");
    }

    public static void logInfo(String tag, String content) {
        BgDownloadAdapterProxy.getInstance().printLog(tag, content,"i");
    }

    public static void logWarn(String tag, String content) {
        BgDownloadAdapterProxy.getInstance().printLog(tag, content,"w");
    }

}
