/*
 * Sends every log line through BgDownloadAdapterProxy.printLog, passing the level as one letter:
 * d, e, i or w.
 */
package com.belmeno.tgpa.bgdownload.util;

import com.belmeno.tgpa.bgdownload.proxy.BgDownloadAdapterProxy;

public class BdLogger {

    public static void logDebug(String tag, String content) {
        BgDownloadAdapterProxy.getInstance().printLog("d", tag, content);
    }

    public static void logError(String tag, String content) {
        BgDownloadAdapterProxy.getInstance().printLog("e", tag, content);
    }

    public static void logInfo(String tag, String content) {
        BgDownloadAdapterProxy.getInstance().printLog("i", tag, content);
    }

    public static void logWarn(String tag, String content) {
        BgDownloadAdapterProxy.getInstance().printLog("w", tag, content);
    }

}
