/*
 * Runs a background pre-download of game packages. A version request returns a package list, which
 * is parsed into PreDownloadPkg entries keyed by URL and checked by MD5 against files already on
 * disk; the entries are then handed to a downloader whose status callbacks update them. Scheduled
 * work runs on one single-thread scheduled executor, while the package map, the progress value and
 * the scheduled future are also touched by the downloader's listener callbacks and by public
 * callers. The usual order is scheduleRequest to fetch the list, then scheduleDownload (before or
 * after the list arrives); cancelDownload pauses running tasks and reset empties everything.
 * setCallBack must be called before any path that reaches stopDownload or notifyProgress, since
 * they call the callback directly.
 */
package com.belmeno.tgpa.bgdownload;

import android.content.Context;

import com.belmeno.tgpa.bgdownload.helper.BgPreDownloadHelper;
import com.belmeno.tgpa.bgdownload.helper.StorageUtil;
import com.belmeno.tgpa.bgdownload.proxy.BgDownloadAdapterProxy;
import com.belmeno.tgpa.bgdownload.proxy.GamePreDownloadProxy;
import com.belmeno.tgpa.bgdownload.proxy.VersionCallback;
import com.belmeno.tgpa.bgdownload.report.PreDownloadReporter;
import com.belmeno.tgpa.bgdownload.util.AppContext;
import com.belmeno.tgpa.bgdownload.util.BdLogger;
import com.belmeno.tgpa.bgdownload.util.FileUtil;
import com.belmeno.tgpa.bgdownload.util.SharedPrefUtil;
import com.belmeno.tgpa.bgdownload.util.StringUtil;
import com.tencent.tkd.downloader.DownloadInfo;
import com.tencent.tkd.downloader.DownloadListener;
import com.tencent.tkd.downloader.DownloadStatus;
import com.tencent.tkd.downloader.DownloadTaskInfo;
import com.tencent.tkd.downloader.ITkdDownloader;
import com.tencent.tkd.downloader.TkdDownload;
import com.tencent.tkd.downloader.TkdDownloaderConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the downloader's listener in startDownloadTasks and removes itself in
 * stopDownload, so status callbacks arrive only between those two calls.
 */
public class BgPreDownloadService implements DownloadListener {
    private static final String TAG = "TGPA_BD_BgPreDownloadService";

    private BgPreDownloadService() {
    }

    /**
     * The holder class builds the single instance on the first getInstance call, which also runs
     * the field initializers, including the context read.
     */
    private static class BgPreDownloadHolder {
        private static final BgPreDownloadService INSTANCE = new BgPreDownloadService();
    }

    private ITkdDownloader downloader;

    /**
     * Builds the downloader on first use with a default config, and every downloader call in this
     * class goes through here.
     */
    private ITkdDownloader getDownloader() {
        if (downloader == null) {
            TkdDownloaderConfig.Builder builder = new TkdDownloaderConfig.Builder();
            downloader = TkdDownload.downloader(context, builder.build());
        }
        return downloader;
    }

    public static BgPreDownloadService getInstance() {
        return BgPreDownloadHolder.INSTANCE;
    }

    /**
     * downloadActive is set by scheduleDownload and cleared by cancelDownload; needDownload is set
     * by scheduleDownload and cleared by scheduleRequest. Both are read in the version callback to
     * decide whether to start downloading as soon as the list arrives.
     */
    private volatile boolean downloadActive = false;
    private volatile boolean needDownload = false;

    /**
     * Integer average percent over the map's entries, or -1 when the map is empty; both
     * reckonProgress and buildProgressJson overwrite it.
     */
    private int progress = -1;
    /**
     * Timestamp of the last onData push, used by notifyProgress to allow at most one unforced push
     * per second.
     */
    private long lastNotifyTime = 0;
    private IDataCallBack callBack = null;

    /**
     * Copied into each PreDownloadPkg only when handlePreDownloadInfo builds it, so a change
     * affects only lists parsed afterwards.
     */
    private boolean mobileCanDownload = false;
    /**
     * 标记带宽预下载流程已开始，为true时不再从缓存读取预下载信息。
     */
    private boolean started = false;

    /**
     * Requires free space plus what already sits in the download folder to reach twice the total
     * size: for 500 MB of packages with 700 MB free and 300 MB in the folder, 1000 >= 1000 passes.
     */
    private boolean hasEnoughSpace() {
        return getTotalSize() * 2 <= StorageUtil.getInstance().getAvailableSpace()
                + FileUtil.getFileSize(new File(AppContext.getDownloadFolder()));
    }

    private final Context context = AppContext.getContext();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Keyed by download URL because downloader callbacks identify tasks only by taskInfo.url.
     */
    private final Map<String, PreDownloadPkg> preDownloadPkgs = new HashMap<>(8);
    /**
     * Overwritten by every schedule call, so it always refers to the latest request or download
     * task.
     */
    private ScheduledFuture scheduledFuture;

    public void setCallBack(IDataCallBack callBack) {
        this.callBack = callBack;
    }

    public void setMobileCanDownload(boolean mobileCanDownload) {
        this.mobileCanDownload = mobileCanDownload;
    }

    /**
     * The map is cleared before cancelDownload runs, so stopDownload finds every downloader task
     * missing from the map and deletes it instead of pausing it. Setting started makes
     * getCachedPreDownloadInfo use the now empty live state.
     */
    public synchronized void reset() {
        preDownloadPkgs.clear();
        started = true;
        cancelDownload();
        cleanTmpFiles();
    }

    /**
     * An entry is pending when it is neither FAILED nor COMPLETE and has a non-zero size; unlike
     * hasUnfinishedTasks, zero-size entries are ignored.
     */
    private boolean hasPendingTasks() {
        for (Map.Entry<String, PreDownloadPkg> entry : preDownloadPkgs.entrySet()) {
            PreDownloadPkg downloadPkg = entry.getValue();
            if (downloadPkg.getStatus() != PreDownloadPkg.DownloadStatus.FAILED
                    && downloadPkg.getStatus() != PreDownloadPkg.DownloadStatus.COMPLETE
                    && downloadPkg.getFileSize() != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds needBgPreDownload, totalSize and a fileList of each entry's toJson from the live map;
     * on a JSON error it returns a fixed marker string instead of JSON.
     */
    public String getBgPreDownloadInfo() {
        String bgPreDownLoadInfo;
        try {
            JSONObject bgPreDownload = new JSONObject();
            if (hasPendingTasks()) {
                bgPreDownload.put("needBgPreDownload", 1);
            } else {
                bgPreDownload.put("needBgPreDownload", 0);
            }

            bgPreDownload.put("totalSize", getTotalSize());
            JSONArray jsonFileList = new JSONArray();
            for (Map.Entry<String, PreDownloadPkg> entry : preDownloadPkgs.entrySet()) {
                PreDownloadPkg preDownloadPkg = entry.getValue();
                JSONObject fileInfo = preDownloadPkg.toJson();
                jsonFileList.put(fileInfo);
            }
            bgPreDownload.put("fileList", jsonFileList);
            bgPreDownLoadInfo = bgPreDownload.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            bgPreDownLoadInfo = "init_BgPreDownloadInfo";
        }
        BdLogger.logDebug(TAG, "getBgPreDownload:" + bgPreDownLoadInfo);
        return bgPreDownLoadInfo;
    }

    /**
     * 流程未开始时从缓存读取带宽预下载信息
     */
    public String getCachedPreDownloadInfo() {
        String bgPreDownLoadFromCache;
        // Once the map has entries or the flow has started, the live state is used; otherwise the
        // answer is rebuilt from the package list and per-package JSON saved in shared
        // preferences.
        if (!preDownloadPkgs.isEmpty() || started) {
            bgPreDownLoadFromCache = getBgPreDownloadInfo();
        } else {
            bgPreDownLoadFromCache = "init_BgPreDownloadInfo_fromCache";

            try {
                JSONObject bgPreDownload = new JSONObject();
                String latestBgPreDownload =
                        SharedPrefUtil.getString("latestBgPreDownload", "");
                // With no saved list, the result holds only needBgPreDownload 0, with no totalSize
                // or fileList.
                if ("".equals(latestBgPreDownload)) {
                    bgPreDownload.put("needBgPreDownload", 0);
                    bgPreDownLoadFromCache = bgPreDownload.toString();
                    BdLogger.logDebug(TAG,
                            "getBgPreDownloadFromCache sp get latestBgPreDownload is empty:"
                                    + bgPreDownLoadFromCache);
                    return bgPreDownLoadFromCache;
                }
                // The list is stored as names each followed by ";", for example "a.pak;b.pak;",
                // and split drops the trailing empty piece. Each name is also the preference key
                // under which saveTaskInfo stored that package's JSON.
                String[] pkgNameArr = latestBgPreDownload.split(";");
                long totalSize = 0;
                JSONArray jsonFileList = new JSONArray();
                boolean needBgPreDownload = false;
                for (int i = 0; i < pkgNameArr.length; i++) {
                    // A package with no saved JSON is skipped entirely, so it adds nothing to
                    // totalSize or fileList.
                    String spInfo = SharedPrefUtil.getString(pkgNameArr[i], "");
                    if (!"".equals(spInfo)) {
                        JSONObject fileInfo = new JSONObject(spInfo);
                        // Direct casts throw when a key is missing or has another type; the catch
                        // below then leaves the init marker string as the result.
                        long fileSize = ((Number) fileInfo.get("fileSize")).longValue();
                        totalSize += fileSize;
                        String downloadStatus = (String) fileInfo.get("downloadStatus");
                        String md5 = (String) fileInfo.get("md5");
                        // 如果检测到文件完成了，还要重新校验文件是否存在，若不存在需要置为失败态
                        if (downloadStatus.equalsIgnoreCase(PreDownloadPkg.DownloadStatus.COMPLETE.toString())) {
                            String filePath = AppContext.getDownloadFolder() + "/" + pkgNameArr[i];
                            if (FileUtil.isFileExists(filePath)) {
                                fileInfo.put("progress", 100);
                            } else {
                                downloadStatus = PreDownloadPkg.DownloadStatus.FAILED.toString();
                                fileInfo.put("progress", 0);
                                fileInfo.put("downloadStatus", downloadStatus);
                            }
                        }
                        // Unlike hasPendingTasks, a FAILED entry counts here as still needing
                        // download.
                        if (!downloadStatus.equalsIgnoreCase(PreDownloadPkg.DownloadStatus.COMPLETE.toString())
                                && fileSize != 0) {
                            needBgPreDownload = true;
                        }
                        jsonFileList.put(fileInfo);
                    }
                }
                bgPreDownload.put("needBgPreDownload", needBgPreDownload ? 1 : 0);
                bgPreDownload.put("totalSize", totalSize);
                bgPreDownload.put("fileList", jsonFileList);
                bgPreDownLoadFromCache = bgPreDownload.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            BdLogger.logDebug(TAG, "getBgPreDownloadFromCache:" + bgPreDownLoadFromCache);
        }
        return bgPreDownLoadFromCache;
    }

    /**
     * Returns true at the first entry that is neither COMPLETE nor FAILED, including zero-size
     * ones; an empty map gives false.
     */
    public boolean hasUnfinishedTasks() {
        boolean hasUnfinishedTasks = false;
        for (Map.Entry<String, PreDownloadPkg> entry : preDownloadPkgs.entrySet()) {
            PreDownloadPkg downloadPkg = entry.getValue();
            if ((downloadPkg.getStatus() == PreDownloadPkg.DownloadStatus.COMPLETE)
                    || (downloadPkg.getStatus() == PreDownloadPkg.DownloadStatus.FAILED)) {
                continue;
            }
            hasUnfinishedTasks = true;
            break;
        }
        return hasUnfinishedTasks;
    }

    /**
     * Marks the download as wanted, so a list that arrives later starts it, and schedules only
     * when there is work. The start waits 3 s on the single-thread executor, behind any task
     * already queued. scheduledFuture is overwritten, so cancelDownload can cancel only
     * the most recently scheduled task.
     */
    public synchronized void scheduleDownload() {
        needDownload = true;
        downloadActive = true;
        if (hasUnfinishedTasks()) {
            DownloadTask downloadTask = new DownloadTask();
            scheduledFuture = executor.schedule(downloadTask, 3000, TimeUnit.MILLISECONDS);
            // started is set only when a task is actually queued, so with nothing to download the
            // cached answer stays in use.
            started = true;
        }
    }

    /**
     * cancel(true) interrupts the queued or running task; stopDownload then pauses the
     * downloader's tasks and pushes a final update.
     */
    public synchronized void cancelDownload() {
        downloadActive = false;
        if (scheduledFuture != null) {
            scheduledFuture.cancel(true);
        }
        stopDownload();
    }

    /**
     * Checks space before starting; when space is short it returns false without starting
     * anything, and no retry is scheduled here.
     */
    private class DownloadTask implements Callable<Boolean> {
        @Override
        public Boolean call() {
            Boolean ret;
            if (!hasEnoughSpace()) {
                ret = false;
            } else {
                startDownloadTasks();
                ret = true;
            }
            return ret;
        }
    }

    /**
     * Requests a new list only when nothing is unfinished, so an in-progress list is not replaced.
     * Clearing needDownload means the response starts downloading only if scheduleDownload is
     * called after this point.
     */
    public void scheduleRequest() {
        if (!hasUnfinishedTasks()) {
            needDownload = false;
            RequestTask request = new RequestTask();
            scheduledFuture = executor.schedule(request, 3000, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * call returns true as soon as the request is issued; the list is handled later in
     * onVersionInfo.
     */
    private class RequestTask implements Callable<Boolean> {
        @Override
        public Boolean call() {
            GamePreDownloadProxy.getInstance().initGamePreDownload("YOUR_APP_ID", "YOUR_APP_KEY");
            ArrayList<String> games = new ArrayList<>();
            games.add(AppContext.getGamePkg());
            BdLogger.logDebug(TAG, "RequestTask: games=" + games.toString());
            GamePreDownloadProxy.getInstance().requestGameVersionUpdate(context, "sdk_download", games,
                    new VersionCallback() {
                @Override
                public int onVersionInfo(String info) {
                    // Stored in seconds, not milliseconds.
                    BgPreDownloadHelper.lastCheckTime = System.currentTimeMillis() / 1000;
                    BdLogger.logDebug(TAG, "getPreDownloadVersionInfo: info=" + info);
                    String ret = handlePreDownloadInfo(info);
                    reportResult(ret);
                    // With an empty list, leftover temporary download files are removed.
                    if (preDownloadPkgs.isEmpty()) {
                        cleanTmpFiles();  //删除下载临时文件
                    }
                    // Downloading starts only if scheduleDownload ran after the last request,
                    // cancelDownload has not run since, and work remains. The zero delay still
                    // queues behind any task already on the executor.
                    if (needDownload && downloadActive && hasUnfinishedTasks()) {
                        DownloadTask downloadTask = new DownloadTask();
                        scheduledFuture = executor.schedule(downloadTask, 0, TimeUnit.SECONDS);
                    }
                    return 0;
                }
            });

            return true;
        }
    }

    /**
     * Clears the map first, so an error leaves it empty or partly filled. Returns "0" on success,
     * the server's non-zero ret as a string, or "-1001" on any JSON error; a missing ret reads as
     * -1, and a missing msg then throws into the -1001 path.
     */
    private String handlePreDownloadInfo(String info) {
        preDownloadPkgs.clear();
        String ret;
        try {
            StringBuilder latestPkgList = new StringBuilder();
            JSONObject root = new JSONObject(info);
            int errNo = root.optInt("ret", -1);
            if (errNo != 0) {
                ret = String.valueOf(errNo);
                String msg = root.getString("msg");
                BdLogger.logError(TAG, "msg: " + msg);
                return ret;
            }
            JSONObject data = root.getJSONObject("data");
            String gameId = AppContext.getGamePkg();
            // In debug mode the data is looked up under a fixed test package id instead of the
            // game's own package.
            gameId = BgDownloadAdapterProxy.getInstance().isDebug() ? "com.tencent.kgvmptest" : gameId;
            JSONObject content = data.getJSONObject(gameId);
            JSONArray pkgList = content.getJSONArray("pkgList");
            for (int i = 0; i < pkgList.length(); i++) {
                JSONObject pkg = (JSONObject) pkgList.get(i);
                String pkgName = pkg.getString("pkg");
                // This trailing-";" format is what getCachedPreDownloadInfo splits when it reads
                // the list back.
                latestPkgList.append(pkgName).append(";");
                String md5 = pkg.getString("md5");
                String url = pkg.getString("url");
                long fileSize = pkg.getLong("size");
                PreDownloadPkg preDownloadPkg = new PreDownloadPkg(pkgName, md5, url, fileSize, mobileCanDownload);

                // A repeated URL replaces the earlier entry, although its name is still appended
                // to the list again.
                preDownloadPkgs.put(url, preDownloadPkg);

                // 判断文件是否下载过
                String filePath = preDownloadPkg.getDownloadInfo().folderPath + "/"
                        + preDownloadPkg.getDownloadInfo().fileName;
                // A present file with a matching MD5 is marked COMPLETE at 100 so
                // startDownloadTasks skips it; on a mismatch the file is deleted and the entry
                // stays CREATED, so it is downloaded again.
                if (FileUtil.isFileExists(filePath)) {
                    BdLogger.logDebug(TAG, preDownloadPkg.getDownloadInfo()
                            .fileName + " isFileExist");
                    File file = new File(preDownloadPkg.getDownloadInfo().folderPath,
                            preDownloadPkg.getDownloadInfo().fileName);
                    String fileMd5 = FileUtil.getFileMd5(file);

                    // 校验md5，匹配
                    if (!StringUtil.isEmpty(fileMd5)
                            && fileMd5.equalsIgnoreCase(preDownloadPkg.getMd5())) {
                        preDownloadPkg.setStatus(PreDownloadPkg.DownloadStatus.COMPLETE);
                        preDownloadPkg.progress = 100;
                    } else {
                        // 校验md5不匹配，删除文件
                        file.delete();
                    }
                }
            }
            // Only the name list is saved here; each package's JSON is written later by
            // saveTaskInfo.
            SharedPrefUtil.putStringAsync("latestBgPreDownload",
                    latestPkgList.toString());
            ret = "0";
        } catch (JSONException e) {
            e.printStackTrace();
            ret = "-1001";
        }
        return ret;
    }

    /**
     * Starts every entry that is neither COMPLETE nor FAILED and marks it PROGRESS right away,
     * then adds the listener. It then reconciles with the downloader's full task list: a task the
     * downloader reports COMPLETE whose file exists is marked complete and saved. One forced push
     * follows if any task changed.
     */
    private void startDownloadTasks() {
        for (Map.Entry<String, PreDownloadPkg> entry : preDownloadPkgs.entrySet()) {
            PreDownloadPkg downloadPkg = entry.getValue();
            if ((downloadPkg.getStatus() == PreDownloadPkg.DownloadStatus.COMPLETE)
                    || (downloadPkg.getStatus() == PreDownloadPkg.DownloadStatus.FAILED)) {
                continue;
            }
            DownloadInfo item = downloadPkg.getDownloadInfo();
            getDownloader().startDownload(item);
            downloadPkg.setStatus(PreDownloadPkg.DownloadStatus.PROGRESS);
        }
        getDownloader().addDownloadListener(this);
        boolean needNotice = false;
        for (DownloadTaskInfo taskInfo : (List<DownloadTaskInfo>) getDownloader().getAllDownloadList()) {
            PreDownloadPkg downloadPkg = preDownloadPkgs.get(taskInfo.url);
            if (downloadPkg == null) {
                continue;
            }
            // Unlike the COMPLETE callback, this path checks only that the file exists, not its
            // MD5.
            if ((taskInfo.downloadStatus == com.tencent.tkd.downloader.DownloadStatus.COMPLETE)) {
                String filePath = taskInfo.folderPath + "/" + taskInfo.fileName;
                if (FileUtil.isFileExists(filePath)) {
                    BdLogger.logDebug(TAG, taskInfo.fileName + " tkd down complete, and file exist");
                    preDownloadPkgs.get(taskInfo.url).progress = 100;
                    preDownloadPkgs.get(taskInfo.url).setStatus(PreDownloadPkg.DownloadStatus.COMPLETE);
                    saveTaskInfo(preDownloadPkgs.get(taskInfo.url));  // 更新sp
                    needNotice = true;
                }
            }
        }
        if (needNotice) {
            reckonProgress();
            notifyProgress(true);
        }
    }

    /**
     * The key is the file name, which equals the package name, matching the lookup in
     * getCachedPreDownloadInfo. The write is synchronous.
     */
    private void saveTaskInfo(PreDownloadPkg taskInfo) {
        String dataString = taskInfo.toJson().toString();
        SharedPrefUtil.putStringSync(taskInfo.getDownloadInfo().fileName, dataString);
    }

    @Override
    public void onDownloadStatusChanged(DownloadStatus downloadStatus, DownloadTaskInfo taskInfo) {
        if (taskInfo == null || downloadStatus == null) {
            return;
        }
        PreDownloadPkg downloadPkg = preDownloadPkgs.get(taskInfo.url);
        if (downloadPkg == null) {
            getDownloader().deleteDownload(taskInfo.url);
            BdLogger.logWarn(TAG, "task not in mPreDownloadPkgs :" + taskInfo.fileName
                    + " deleted. progress: " + taskInfo.progress + " url: "
                    + taskInfo.url);
            return;
        }
        BdLogger.logInfo(TAG, "onDownloadStatusChanged :" + taskInfo.fileName + " "
                + "download: " + downloadStatus + "  progress: " + taskInfo.progress);
        String errCode = "";
        if (taskInfo.errorDetail != null) {
            errCode = String.valueOf(taskInfo.errorDetail.errCode);
        }
        switch (downloadStatus) {
            case PROGRESS:
                downloadPkg.setStatus(PreDownloadPkg.DownloadStatus.PROGRESS);
                // A repeat of the same percent is ignored, so saving and trail updates happen once
                // per percent change.
                if (downloadPkg.progress != taskInfo.progress) {
                    BdLogger.logDebug(TAG, taskInfo.fileName + " download progress: "
                            + taskInfo.progress);
                    // At this point this package's stored progress still holds the previous value,
                    // which is what the average uses.
                    reckonAndNotify();
                    // 进度为10的整数倍或比上次记录高出10以上时记录上报进度
                    int curProgress = taskInfo.progress;
                    // With the last recorded value at 20, a progress of 27 is skipped (not a
                    // multiple of 10 and not above 30), 31 is recorded, and so is 40.
                    if (curProgress % 10 == 0 || curProgress > downloadPkg.lastReportProgress + 10) {
                        downloadPkg.lastReportProgress = curProgress;
                        downloadPkg.reportProgress.append("_").append(taskInfo.progress);
                        downloadPkg.reportProgressStat.append("_").append("d");
                    }
                    downloadPkg.progress = taskInfo.progress;
                    downloadPkg.downloadedSize = taskInfo.downloadedSize;
                    saveTaskInfo(downloadPkg);
                    BdLogger.logDebug(TAG, downloadPkg.getDownloadInfo().fileName + "  "
                            + "mReportProgress : " + downloadPkg.reportProgress.toString());
                    BdLogger.logDebug(TAG, downloadPkg.getDownloadInfo().fileName + "  "
                            + "mReportProgressStat : " + downloadPkg.reportProgressStat.toString());

                }
                break;
            case FAILED:
                BdLogger.logError(TAG, taskInfo.fileName + " download failed!!!  "
                        + taskInfo.progress);
                downloadPkg.reportProgress.append("_").append(taskInfo.progress);
                downloadPkg.reportProgressStat.append("_").append("f");
                downloadPkg.progress = taskInfo.progress;
                downloadPkg.downloadedSize = taskInfo.downloadedSize;
                downloadPkg.setStatus(PreDownloadPkg.DownloadStatus.FAILED);
                // 文件出错后将它移出preDownloadPkgs
                preDownloadPkgs.remove(taskInfo.url);
                saveTaskInfo(downloadPkg);

                reckonAndNotify();
                //上报带宽预下载进度
                PreDownloadReporter.reportPreDownload("0",
                        taskInfo.fileName, downloadPkg.reportProgress.toString(),
                        downloadPkg.reportProgressStat.toString(), "", errCode);
                // The unforced notifyProgress after the switch may push again if a second has
                // passed.
                notifyProgress(true);
                break;
            case CREATE:
                BdLogger.logInfo(TAG, taskInfo.fileName + " download create." + taskInfo.progress);
                downloadPkg.progress = taskInfo.progress;
                downloadPkg.downloadedSize = taskInfo.downloadedSize;
                downloadPkg.setStatus(PreDownloadPkg.DownloadStatus.CREATED);
                break;
            case START:
                BdLogger.logInfo(TAG, taskInfo.fileName + " download start." + taskInfo.progress);
                downloadPkg.reportProgress.append("_").append(taskInfo.progress);
                downloadPkg.reportProgressStat.append("_").append("s");
                downloadPkg.setStatus(PreDownloadPkg.DownloadStatus.PROGRESS);
                downloadPkg.progress = taskInfo.progress;
                downloadPkg.downloadedSize = taskInfo.downloadedSize;
                reckonAndNotify();
                PreDownloadReporter.reportPreDownload("0",
                        taskInfo.fileName, downloadPkg.reportProgress.toString(),
                        downloadPkg.reportProgressStat.toString(), "", errCode);
                break;
            case PAUSE:
                BdLogger.logInfo(TAG, taskInfo.fileName + " download pause." + taskInfo.progress);
                downloadPkg.reportProgress.append("_").append(taskInfo.progress);
                downloadPkg.reportProgressStat.append("_").append("p");
                downloadPkg.progress = taskInfo.progress;
                downloadPkg.downloadedSize = taskInfo.downloadedSize;
                downloadPkg.setStatus(PreDownloadPkg.DownloadStatus.PAUSE);
                saveTaskInfo(downloadPkg);
                reckonAndNotify();
                break;
            case COMPLETE:
                BdLogger.logInfo(TAG, taskInfo.fileName + " download complete. "
                        + taskInfo.progress);
                downloadPkg.reportProgress.append("_").append(taskInfo.progress);
                downloadPkg.reportProgressStat.append("_").append("c");
                downloadPkg.progress = taskInfo.progress;
                downloadPkg.downloadedSize = taskInfo.downloadedSize;
                downloadPkg.setStatus(PreDownloadPkg.DownloadStatus.COMPLETE);
                File file = new File(downloadPkg.getDownloadInfo().folderPath,
                        downloadPkg.getDownloadInfo().fileName);
                String fileMd5 = FileUtil.getFileMd5(file);
                // A null MD5 counts as a mismatch. The entry becomes FAILED but stays in the map,
                // so it counts as 100 in averages and is skipped by startDownloadTasks.
                if (fileMd5 == null || !fileMd5.equalsIgnoreCase(downloadPkg.getMd5())) {
                    BdLogger.logDebug(TAG, taskInfo.fileName
                            + " download complete. but md5 is error," + "so delete.");
                    file.delete(); // 校验md5不匹配，删除文件
                    downloadPkg.setStatus(PreDownloadPkg.DownloadStatus.FAILED);
                }
                saveTaskInfo(downloadPkg); // 更新sp
                reckonAndNotify();
                notifyProgress(true);
                //上报带宽预下载进度
                PreDownloadReporter.reportPreDownload("0",
                        taskInfo.fileName, downloadPkg.reportProgress.toString(),
                        downloadPkg.reportProgressStat.toString(), "", "");
                break;
            default:
                break;
        }
        // Runs for every status, including ones not handled by the switch.
        notifyProgress(false);
    }

    /**
     * A forced call pushes regardless of time; otherwise a push needs at least 1000 ms since the
     * last one.
     */
    private void notifyProgress(Boolean isForce) {
        boolean needNotify = false;
        if (isForce) {
            needNotify = true;
        } else if (System.currentTimeMillis() - lastNotifyTime >= 1000) {
            // 避免调用太频繁，间隔至少1s
            needNotify = true;
        }
        if (needNotify) {
            lastNotifyTime = System.currentTimeMillis();
            String notificationDate = buildProgressJson();
            callBack.onData(notificationDate);
        }
    }

    /**
     * FAILED entries count as 100 and the integer sum is divided by the entry count: entries at
     * 50, FAILED and 20 give (50+100+20)/3 = 56.
     */
    private void reckonProgress() {
        int count = 0;
        int size = preDownloadPkgs.keySet().size();
        for (Map.Entry<String, PreDownloadPkg> entry : preDownloadPkgs.entrySet()) {
            PreDownloadPkg item = entry.getValue();
            if (item.getStatus().equals(PreDownloadPkg.DownloadStatus.FAILED)) {
                count += 100;  //单任务失败算完成100%的进度
            } else {
                count += item.progress;
            }
        }
        if (size == 0) {
            progress = -1;
        } else {
            progress = count / size;
        }
        BdLogger.logInfo(TAG, "reckonNotificationProgress progress: " + progress);
    }

    /**
     * Sends onProgress(-1) first. Tasks unknown to the map are deleted, paused or completed tasks
     * are left alone, and the rest are paused, marked PAUSE and saved. A forced onData push always
     * follows, then the listener is removed, so no status changes are received until
     * startDownloadTasks adds it again.
     */
    private void stopDownload() {
        callBack.onProgress(-1);
        for (DownloadTaskInfo taskInfo : (List<DownloadTaskInfo>) getDownloader().getAllDownloadList()) {
            PreDownloadPkg item = preDownloadPkgs.get(taskInfo.url);
            //不在mPreDownloadPkgs中的任务要删除
            if (item == null) {
                getDownloader().deleteDownload(taskInfo.url);
                BdLogger.logDebug(TAG, "task not in mPreDownloadPkgs :" + taskInfo.fileName
                        + " deleted. progress: " + taskInfo.progress + " url: "
                        + taskInfo.url);
                continue;                  // 避免再走入下面设置item的逻辑，导致发生NPE
            }
            if (taskInfo.downloadStatus.equals(com.tencent.tkd.downloader.DownloadStatus.PAUSE)
                    || taskInfo.downloadStatus.equals(com.tencent.tkd.downloader.DownloadStatus.COMPLETE)) {
                continue;
            }
            getDownloader().pauseDownload(taskInfo.url);
            //预先将状态设置为暂停,实际在下载状态变化时会收到通知。
            item.setStatus(PreDownloadPkg.DownloadStatus.PAUSE);
            saveTaskInfo(item);
            item.reportProgress.append("_").append(taskInfo.progress);
            item.reportProgressStat.append("_").append("fp");
        }
        //通知游戏停止，不判断间隔。
        String progressString = buildProgressJson();
        callBack.onData(progressString);
        BdLogger.logDebug(TAG, "handleStringData stop download"
                + " notifyProgressToGame: " + progressString);
        getDownloader().removeDownloadListener(this);
    }

    /**
     * Recomputes and stores progress the same way reckonProgress does and nests the result under
     * "BgPreDownload"; on a JSON error it returns a fixed error JSON string.
     */
    private String buildProgressJson() {
        String progressString;
        try {
            JSONObject bgPreDownload = new JSONObject();
            JSONObject obj = new JSONObject();
            obj.put("totalSize", getTotalSize());
            int size = preDownloadPkgs.keySet().size();
            int count = 0;
            JSONArray jsonFileList = new JSONArray();
            for (Map.Entry<String, PreDownloadPkg> entry : preDownloadPkgs.entrySet()) {
                PreDownloadPkg item = entry.getValue();
                jsonFileList.put(item.toJson());
                if (item.getStatus().equals(PreDownloadPkg.DownloadStatus.FAILED)) {
                    count += 100;
                } else {
                    count += item.progress;
                }
            }
            if (size == 0) {
                progress = -1;
            } else {
                progress = count / size;
            }
            obj.put("progress", progress);
            obj.put("fileList", jsonFileList);
            bgPreDownload.put("BgPreDownload", obj);
            progressString = bgPreDownload.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            progressString = "{\"progress\":0,\"status\":-1,\"msg\":\"TGPA BgPreDownload error\"}";
        }
        return progressString;
    }

    private void reckonAndNotify() {
        reckonProgress();
        callBack.onProgress(this.progress);
    }

    /**
     * Sums sizes of entries still in the map, so packages removed after failing are excluded.
     */
    private long getTotalSize() {
        long totalSize = 0;
        for (Map.Entry<String, PreDownloadPkg> pkg : preDownloadPkgs.entrySet()) {
            totalSize += pkg.getValue().getFileSize();
        }
        return totalSize;
    }

    /**
     * onProgress receives the average percent or -1; onData receives JSON strings from
     * buildProgressJson.
     */
    public interface IDataCallBack {

        void onProgress(int progress);

        void onData(String data);
    }

    /**
     * Deletes only top-level files ending in ".tkddtmp" and reports each result; a missing or
     * unreadable folder makes listFiles return null, and the method returns without deleting
     * anything.
     */
    private void cleanTmpFiles() {
        File folder = new File(AppContext.getDownloadFolder());
        File[] tmpFiles = folder.listFiles();
        if (tmpFiles == null || tmpFiles.length == 0) {
            return;
        }
        for (File file : tmpFiles) {
            if (file.getName().endsWith(".tkddtmp")) {
                boolean ret = file.delete();
                BgPreDownloadHelper.getInstance().reportFileDelete(file, ret);
            }
        }
    }

    /**
     * For "0" it reports flag "1" with an empty error code; for any other code it reports flag "0"
     * with that code.
     */
    private void reportResult(String errorCode) {
        PreDownloadReporter.reportPreDownload("2", "", "", "",
                ("0".equals(errorCode)) ? "1" : "0",
                "0".equals(errorCode) ? "" : errorCode);
    }
}
