/*
 * Gates a background pre-download service on battery level, Wi-Fi, the current game scene and
 * which side controls downloading, using values loaded from cloud config. checkCloudCtlConfig
 * copies config into fields that the later checks read, and initAndCheck reads whoCtrl, which
 * stays at its default "game" until that config is loaded. When whoCtrl is "tgpa", the singleton
 * listens for app state changes. Going to the background starts the download if conditions hold,
 * and coming to the foreground cancels it. The game can instead send "start", "stop" and "destroy"
 * strings. Progress and result data from the service go back out through ConfigProxy.
 */
package com.belmeno.tgpa.bgdownload.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.belmeno.tgpa.bgdownload.BgPreDownloadService;
import com.belmeno.tgpa.bgdownload.constant.ConfigKey;
import com.belmeno.tgpa.bgdownload.constant.SceneType;
import com.belmeno.tgpa.bgdownload.proxy.ConfigProxy;
import com.belmeno.tgpa.bgdownload.report.PreDownloadReporter;
import com.belmeno.tgpa.bgdownload.util.AppContext;
import com.belmeno.tgpa.bgdownload.util.AppStateMonitor;
import com.belmeno.tgpa.bgdownload.util.BdLogger;
import com.belmeno.tgpa.bgdownload.util.StringUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class BgPreDownloadHelper implements AppStateMonitor.AppStateListener {

    private static final String TAG = "TGPA_BD_BgPreDownloadHelper";

    /**
     * Age threshold for cached download files, in milliseconds: 7 × 24 × 60 × 60 × 1000 =
     * 604,800,000 by default, replaced by the configured hours in checkCloudCtlConfig.
     */
    private long overdueTime = 7 * 24 * 60 * 60 * 1000L;
    /**
     * Read by checkCondition, and when whoCtrl is not "game" it also decides whether the service
     * may download over mobile data.
     */
    private boolean isNeedWifi = true;
    /**
     * Gates both progress-reporting methods; when false, no progress value is ever sent.
     */
    private boolean isNotifyProgress = true;

    /**
     * Default only; checkCloudCtlConfig overwrites it and stores it in config under
     * RESOURCE_UPDATE_TITLE.
     */
    private String notificationTitle = "正在后台空闲下载......";

    /**
     * Seconds since the epoch of the last periodicCheck that got past its throttle; it starts at
     * 0, so the first call always runs.
     */
    public static long lastCheckTime;
    /**
     * Compared against "game", "tgpa" and "none" to decide who may start downloads and whether the
     * state listener is registered.
     */
    private String whoCtrl = "game";

    /**
     * Volatile so that the double-checked locking in getInstance never publishes a partly
     * constructed instance.
     */
    private static volatile BgPreDownloadHelper instance = null;
    private BgPreDownloadHelper() {}

    //电量阈值，单位为百分比
    private int batteryMinLevel = 30;
    /**
     * Read when the singleton is constructed, so AppContext must already hold a context before the
     * first getInstance call.
     */
    private int notifyId = AppContext.getContext().getApplicationInfo().icon;

    /**
     * Set by reportProgress and cleared by reportProgressEnd, so a run of terminal progress values
     * produces a single end report.
     */
    private boolean isProgressReporting = false;
    private int PROGRESS_REPORT_KEY = -75;

    /**
     * Sends the terminal value only if an in-range progress value was sent since the last end
     * report; a second 100 in a row is dropped.
     */
    private void reportProgressEnd(int progress) {
        if (!isNotifyProgress || !isProgressReporting) {
            return;
        }

        isProgressReporting = false;
        ConfigProxy.getInstance().sendKeyValue(PROGRESS_REPORT_KEY, String.valueOf(progress));
    }

    private void reportProgress(int progress) {
        if (!isNotifyProgress) {
            return;
        }

        isProgressReporting = true;
        ConfigProxy.getInstance().sendKeyValue(PROGRESS_REPORT_KEY, String.valueOf(progress));
    }



    /**
     * Checks run in order (battery, then Wi-Fi only when required, then scene), and the first
     * failure returns false. For example, battery at 25 with a minimum of 30 fails before network
     * state is read.
     */
    private boolean checkCondition() {
        if (getBatteryLevel() < batteryMinLevel) {
            BdLogger.logDebug(TAG, "checkCondition false ,battery is not enough, limit: " + String.valueOf(batteryMinLevel));
            return false;
        }
        if (isNeedWifi && !isWifiConnected()) {
            BdLogger.logDebug(TAG, "checkCondition false, need fail");
            return false;
        }
        if (!isInPreDownloadScene()) {
            BdLogger.logDebug(TAG, "checkCondition false, not in preDownload scene");
            return false;
        }
        return true;
    }

    private void destroyDownload() {
        BgPreDownloadService.getInstance().reset();
    }

    /**
     * On Lollipop and later reads the capacity property directly. Older versions read the sticky
     * battery broadcast by registering a null receiver and scale the level to a percentage, e.g.
     * level 45 of scale 50 gives 90.
     */
    private int getBatteryLevel() {
        int level;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BatteryManager batteryManager = (BatteryManager) AppContext.getContext().getSystemService(Context.BATTERY_SERVICE);
            level = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        } else {
            Intent intent = new ContextWrapper(AppContext.getContext()).
                    registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            level = (intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100) /
                    intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        }
        return level;
    }

    /**
     * Double-checked locking; the callback is wired into the service only when the instance is
     * first created, so it is installed once per process.
     */
    public static BgPreDownloadHelper getInstance() {
        if (instance == null) {
            synchronized (BgPreDownloadHelper.class) {
                if (instance == null) {
                    instance = new BgPreDownloadHelper();

                    BgPreDownloadService.IDataCallBack dataCallBack = new BgPreDownloadService.IDataCallBack() {
                        @Override
                        public void onProgress(int progress) {
                            // Values 0–99 count as ongoing progress; anything else, such as 100 or
                            // a negative value, is treated as the end of the run.
                            if (progress >= 0 && progress <= 99) {
                                instance.reportProgress(progress);
                            } else {
                                instance.reportProgressEnd(progress);
                            }
                        }

                        @Override
                        public void onData(String resultJson) {
                            // Result JSON is forwarded only while the data callback is enabled in
                            // config; otherwise it is discarded.
                            if (!ConfigProxy.getInstance().isDataCallbackEnabled()) {
                                return;
                            }
                            ConfigProxy.getInstance().sendData(resultJson);
                        }
                    };
                    BgPreDownloadService.getInstance().setCallBack(dataCallBack);
                }
            }
        }
        return instance;
    }


    private boolean isInPreDownloadScene() {
        // Calls equals on the returned scene value, so a null scene would throw
        // NullPointerException.
        return ConfigProxy.getInstance().getCurrentScene().equals(SceneType.MAIN_UI.getValue());
    }


    /**
     * Looks only at the active network, so Wi-Fi that is connected but not active counts as false;
     * the lint suppression covers the network-state permission that getActiveNetworkInfo needs.
     */
    @SuppressLint("MissingPermission")
    private boolean isWifiConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
            return true;
        return false;
    }

    private void startDownload() {
        BgPreDownloadService.getInstance().scheduleDownload();
    }

    private void stopDownload() {
        BgPreDownloadService.getInstance().cancelDownload();
    }

    @Override
    public void onBecameBackground() {
        BdLogger.logDebug(TAG, "onBecameBackground");
        // With nothing left to download, the listener is removed 100 ms later on the main looper
        // rather than inside this callback, and no download is scheduled.
        if (!BgPreDownloadService.getInstance().hasUnfinishedTasks()) {
            BdLogger.logDebug(TAG, "onBecameBackground BgPreDownloadService do not have download tasks, ctrl by tgpa: ");
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppStateMonitor.getInstance(AppContext.getContext()).removeListener(BgPreDownloadHelper.getInstance());
                }
            }, 100);
            return;
        }
        if (checkCondition()) {
            BgPreDownloadService.getInstance().scheduleDownload();
        }
    }

    /**
     * Reports a deletion with type "1", the file name, and "1" or "0" for whether delete
     * succeeded.
     */
    public void reportFileDelete(File f, boolean result) {
        if (f == null) {
            return;
        }
        PreDownloadReporter.reportPreDownload("1", f.getName(), "", "", result?"1":"0", "");
    }

    /**
     * Commands are honoured only when the feature is open and the game controls downloading;
     * unknown strings such as "pause" fall through the switch and do nothing.
     */
    public void handleStringData(String data) {
        if (!ConfigProxy.getInstance().isBgPreDownloadOpen()) {
            BdLogger.logDebug(TAG, "BgPreDownloadHelper func is not open, ple check!");
        } else if (!"game".equals(this.whoCtrl)) {
            BdLogger.logDebug(TAG, "BgPreDownloadHelper isGameCtrlDownload game ctrl is not open, ple check!");
        } else {
            BdLogger.logDebug(TAG, "handleStringData action: " + data);
            switch (data) {
                case "destroy":
                    BdLogger.logDebug(TAG, "destroy bgPreDownload by string command." );
                    destroyDownload();
                    break;
                case "start":
                    BdLogger.logDebug(TAG, "Start bgPreDownload by string command." );
                    startDownload();
                    break;
                case "stop":
                    BdLogger.logDebug(TAG, "Stop bgPreDownload by string command." );
                    stopDownload();
                    break;
                default:
            }
        }
    }

    /**
     * Unlike the background path, there is no early return, so the download is cancelled even when
     * the listener is being removed.
     */
    @Override
    public void onBecameForeground() {
        BdLogger.logDebug(TAG, "onBecameForeground");
        if (!BgPreDownloadService.getInstance().hasUnfinishedTasks()) {
            BdLogger.logDebug(TAG, "onBecameForeground BgPreDownloadService do not have download tasks, ctrl by tgpa: ");
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppStateMonitor.getInstance(AppContext.getContext()).removeListener(BgPreDownloadHelper.getInstance());
                }
            }, 100);
        }
        BgPreDownloadService.getInstance().cancelDownload();
    }

    /**
     * The three command strings are routed to handleStringData. Any other value must be a JSON
     * object whose top-level values are collected as strings and reported only if one equals
     * "reportUpdate", e.g. {"event":"reportUpdate","size":"10"}. Parse failures are logged and
     * swallowed.
     */
    public void handleBgPreDownloadValue(String value) {
        if (!StringUtil.isEmpty(value)) {
            try {
                if (value.equals("start") || value.equals("stop") || value.equals("destroy")) {
                    getInstance().handleStringData(value);
                } else {
                    HashMap<String, String> map = new HashMap<>();
                    JSONObject jsonObject = new JSONObject(value);
                    Iterator<String> iterator = jsonObject.keys();
                    String key;
                    while (iterator.hasNext()) {
                        key = iterator.next();
                        String reportData = jsonObject.getString(key);
                        map.put(key, reportData);
                    }
                    if (map.containsValue("reportUpdate")) {
                        PreDownloadReporter.reportPreDownloadData(map);
                    }

                }
            } catch (Exception e) {
                BdLogger.logError(TAG, "parse BgPreDownLoad value error!");
            }
        }
    }


    /**
     * With no config the defaults stay in place. Otherwise the fields are replaced in order, and
     * an exception partway leaves earlier fields updated and skips file cleanup. Overdue hours
     * become milliseconds, e.g. 48 h → 172,800,000 ms.
     */
    public void checkCloudCtlConfig() {
        try {
            if (ConfigProxy.getInstance().getBgPreDownloadConfig() == null) {
                BdLogger.logDebug(TAG, "no bgPreDownload config exist, ple check cloud config. ");
                return;
            }

            overdueTime = ConfigProxy.getInstance().getOverdueHours() * 60 * 60 * 1000L;
            batteryMinLevel = ConfigProxy.getInstance().getBatteryMinLevel();
            notificationTitle =  ConfigProxy.getInstance().getNotificationTitle();
            isNotifyProgress =  ConfigProxy.getInstance().isNotifyProgress();
            isNeedWifi =  ConfigProxy.getInstance().isNeedWifi();
            whoCtrl =  ConfigProxy.getInstance().getWhoCtrl();
            // Game control always allows mobile data; otherwise mobile is allowed only when Wi-Fi
            // is not required.
            if ("game".equals(this.whoCtrl)) {
                BgPreDownloadService.getInstance().setMobileCanDownload(true);
            } else {
                BgPreDownloadService.getInstance().setMobileCanDownload(!isNeedWifi);
            }
            ConfigProxy.getInstance().putValue(ConfigKey.RESOURCE_UPDATE_TITLE.getValue(), notificationTitle);
            StringBuilder builder = new StringBuilder();
            builder.append("checkCloudCtlConfig: ")
                    .append(" this.OVERDUE_TIME: ").append(this.overdueTime)
                    .append(" this.BATTERY_MIN_LEVEL: ").append(this.batteryMinLevel)
                    .append(" this.mNotificationTitle: ").append(this.notificationTitle)
                    .append(" this.isNotifyProgress: ").append(this.isNotifyProgress)
                    .append(" this.isNeedWifi: ").append(this.isNeedWifi)
                    .append(" this.whoCtrl: ").append(this.whoCtrl);
            BdLogger.logDebug(TAG, builder.toString());
            // Cleanup uses the freshly loaded threshold, so files are pruned each time config is
            // applied.
            deleteOverdueFiles(this.overdueTime);
        } catch (Exception e) {
            e.printStackTrace();
            BdLogger.logError(TAG, "check bgPreDownload config exception.");
        }
    }
    /**
     * Uses the current overdueTime field, so the result depends on whether checkCloudCtlConfig
     * has run.
     */
    public void deleteOverdueFiles() {
        File dirFile = new File(AppContext.getDownloadDirPath());
        File[] files = dirFile.listFiles();
        if (files == null || files.length == 0) {
            return;
        }

        for (File f : files) {
            // A file is deleted once its age reaches the threshold, e.g. an 8-day-old file with a
            // 7-day limit. A non-empty subdirectory cannot be deleted by File.delete and is
            // reported as a failure.
            if (System.currentTimeMillis() - f.lastModified() >= overdueTime) {
                BdLogger.logDebug(TAG, "f.delete();");
                reportFileDelete(f, f.delete());
            }

        }
    }

    /**
     * The parameter shadows the field, so this overload uses the caller's threshold and ignores
     * the stored one.
     */
    public void deleteOverdueFiles(long overdueTime) {
        File dirFile = new File(AppContext.getDownloadDirPath());
        File[] files = dirFile.listFiles();
        if (files == null || files.length == 0) {
            return;
        }

        for (File f : files) {
            if (System.currentTimeMillis() - f.lastModified() >= overdueTime) {
                BdLogger.logDebug(TAG, "f.delete();");
                reportFileDelete(f, f.delete());
            }
        }
    }

    public String getBgPreDownloadInfo() {
        return BgPreDownloadService.getInstance().getBgPreDownloadInfo();
    }

    public String getCachedPreDownloadInfo() {
        return BgPreDownloadService.getInstance().getCachedPreDownloadInfo();
    }

    /**
     * "none" stops before anything is scheduled. Any other value schedules a request, and only
     * "tgpa" also registers for foreground and background events, posted 100 ms later on the main
     * looper.
     */
    public void initAndCheck() {
        if ("none".equals(this.whoCtrl)) {
            BdLogger.logDebug(TAG, "initAndCheck whoCtrl is none: " );
            return;
        } else {
            BgPreDownloadService.getInstance().scheduleRequest();
        }
        if ("tgpa".equals(this.whoCtrl)) {
            BdLogger.logDebug(TAG, "initAndCheck tgpa ctrl" );
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppStateMonitor.getInstance(AppContext.getContext()).addListener(BgPreDownloadHelper.getInstance());
                }
            }, 100);
        }
    }

    // runs at most once every three hours
    public void periodicCheck() {
        // Compares in seconds: 3 × 60 × 60 = 10,800. The timestamp is updated before the "none"
        // check, so a skipped run still uses up the window.
        if ((System.currentTimeMillis() / 1000 - lastCheckTime) < 3 * 60 * 60) {
            return;
        }
        lastCheckTime = System.currentTimeMillis() / 1000;

        if ("none".equals(this.whoCtrl)) {
            BdLogger.logDebug(TAG, "initAndCheck whoCtrl is none: " );
            return;
        } else {
            BgPreDownloadService.getInstance().scheduleRequest();
        }
    }

}
