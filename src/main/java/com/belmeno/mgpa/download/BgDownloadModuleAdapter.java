package com.belmeno.mgpa.download;

import android.util.Log;

import com.belmeno.mgpa.constant.DataType;
import com.belmeno.mgpa.data.DataReporter;
import com.belmeno.mgpa.data.DataStore;
import com.belmeno.mgpa.data.ReportItem;
import com.belmeno.mgpa.message.DataMessage;
import com.belmeno.mgpa.message.MessageDispatcher;
import com.belmeno.mgpa.util.KeyValueStore;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * What the background pre-download (com.belmeno.tgpa.bgdownload, through BgDownloadAdapterProxy)
 * asks of this module: its settings, the game's scene, the way to the game, reports and logs.
 * The settings are the cloud configuration's JSON object, kept under CONFIG_KEY in KeyValueStore:
 * open, whoCtrl ("game", "tgpa" or "none"), overdueHours, batteryMin, notifyTitle,
 * notifyProgress, needWifi, callbackOpen and debug. Without it the pre-download is closed.
 */
public class BgDownloadModuleAdapter {
    public static final String CONFIG_KEY = "bgPreDownloadConfig";
    private static final BgDownloadModuleAdapter instance = new BgDownloadModuleAdapter();

    public static BgDownloadModuleAdapter getInstance() {
        return instance;
    }

    /** The kept settings, or null when none (or no readable ones) are kept. */
    public Object getBgPreDownloadConfig() {
        String config = KeyValueStore.getString(CONFIG_KEY, null);
        try {
            return config == null ? null : new JSONObject(config);
        } catch (Exception e) {
            Log.e("TGPA", "bad " + CONFIG_KEY + ": " + config);
            return null;
        }
    }

    private JSONObject config() {
        Object config = getBgPreDownloadConfig();
        return config == null ? new JSONObject() : (JSONObject) config;
    }

    public Integer getFileOverdueTime() {
        return config().optInt("overdueHours", 7 * 24);
    }

    public Integer getBatteryMin() {
        return config().optInt("batteryMin", 30);
    }

    public String getNotifyTitle() {
        return config().optString("notifyTitle", "");
    }

    public Boolean getNotifyProgress() {
        return config().optBoolean("notifyProgress", true);
    }

    public Boolean isNeedWifi() {
        return config().optBoolean("needWifi", true);
    }

    public String whoCtrl() {
        return config().optString("whoCtrl", "game");
    }

    public Boolean isDebug() {
        return config().optBoolean("debug", false);
    }

    public Boolean isCallbackFucOpen() {
        return config().optBoolean("callbackOpen", true);
    }

    public Boolean isBgPreDownloadFuncOpen() {
        return config().optBoolean("open", false);
    }

    public String getCurrentSceneId() {
        return DataStore.getSceneId();
    }

    public void sendBgDownloadCallbackDataToHandler(String json) {
        MessageDispatcher.getInstance().post(new DataMessage(DataType.BG_DOWNLOAD, json));
    }

    /** Sent to the game as {"<key>":"<value>"}. */
    public void sendBgDownloadDataToHandler(int key, String value) {
        HashMap<String, String> map = new HashMap<>();
        map.put(String.valueOf(key), value);
        MessageDispatcher.getInstance().post(new DataMessage(DataType.BG_DOWNLOAD, new JSONObject(map).toString()));
    }

    public void reportInGamePreDownload(HashMap<String, String> data) {
        DataReporter.getInstance().reportWithParams(ReportItem.BG_PREDOWNLOAD, data);
    }

    /** level is "d", "i", "w" or "e". */
    public void printLog(String level, String tag, String msg) {
        int priority = "e".equals(level) ? Log.ERROR : "w".equals(level) ? Log.WARN : "i".equals(level) ? Log.INFO : Log.DEBUG;
        Log.println(priority, tag, msg);
    }
}
