/*
 * Singleton that the pre-download code calls for its settings and for sending data back to the
 * game. Every getter looks up the BgDownloadAdapterProxy singleton on each call and returns its
 * answer unchanged, so nothing is cached here and a change in the adapter shows at once. Only
 * putValue goes elsewhere, to SharedPrefUtil.
 */
package com.belmeno.tgpa.bgdownload.proxy;

import com.belmeno.tgpa.bgdownload.util.SharedPrefUtil;

/**
 * The pre-download's settings and its ways to the game, under the names the helper uses; each
 * one is the adapter's, through BgDownloadAdapterProxy.
 */
public class ConfigProxy {
    private static final ConfigProxy instance = new ConfigProxy();

    public static ConfigProxy getInstance() {
        return instance;
    }

    /**
     * Fetched afresh on every call rather than stored, so this proxy never keeps an adapter of its
     * own.
     */
    private BgDownloadAdapterProxy adapter() {
        return BgDownloadAdapterProxy.getInstance();
    }

    public Object getBgPreDownloadConfig() {
        return adapter().getBgPreDownloadConfig();
    }

    public boolean isBgPreDownloadOpen() {
        return adapter().isBgPreDownloadFuncOpen();
    }

    public boolean isDataCallbackEnabled() {
        return adapter().isCallbackFucOpen();
    }

    public int getOverdueHours() {
        return adapter().getFileOverdueTime();
    }

    public int getBatteryMinLevel() {
        return adapter().getBatteryMin();
    }

    public String getNotificationTitle() {
        return adapter().getNotifyTitle();
    }

    public boolean isNotifyProgress() {
        return adapter().isNotifyProgress();
    }

    public boolean isNeedWifi() {
        return adapter().isNeedWifi();
    }

    public String getWhoCtrl() {
        return adapter().whoCtrl();
    }

    public String getCurrentScene() {
        return adapter().getCurrentSceneId();
    }

    /**
     * The int key and the value reach the adapter as given, with no checks here.
     */
    public void sendKeyValue(int key, String value) {
        adapter().sendBgDownloadData(key, value);
    }

    public void sendData(String json) {
        adapter().sendBgDownloadCallbackData(json);
    }

    /** Kept in the pre-download's preferences. */
    public void putValue(String key, String value) {
        SharedPrefUtil.putStringAsync(key, value);
    }
}
