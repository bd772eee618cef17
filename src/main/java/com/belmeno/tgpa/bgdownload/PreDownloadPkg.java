/*
 * Holds one pre-download package: the downloader request built from its URL, size and name, the
 * expected MD5, a status from its own enum, and public progress and report fields that
 * BgPreDownloadService mutates directly from download callbacks. toJson gives the form that is
 * saved to shared preferences and included in progress data.
 */
package com.belmeno.tgpa.bgdownload;

import com.belmeno.tgpa.bgdownload.util.AppContext;
import com.tencent.tkd.downloader.DownloadInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class PreDownloadPkg {
    private final String md5;
    private final DownloadInfo downloadInfo;
    private DownloadStatus status;

    /**
     * Percent as last reported by the downloader; lastReportProgress starts at 0 and marks the
     * last value appended to the report trails.
     */
    public int progress;
    public long downloadedSize;
    public int lastReportProgress;
    public StringBuilder reportProgress;
    public StringBuilder reportProgressStat;

    public DownloadStatus getStatus() {
        return status;
    }

    public void setStatus(DownloadStatus status) {
        this.status = status;
    }

    /**
     * toJson writes the constant's name, such as "COMPLETE", which the cached reader compares
     * case-insensitively.
     */
    public enum DownloadStatus {
        /**
         * 下载失败
         */
        FAILED(-1),
        /**
         * 下载创建
         */
        CREATED(0),
        /**
         * 下载进行中
         */
        PROGRESS(1),

        /**
         * 下载暂停
         */
        PAUSE(2),
        /**
         * 下载完成
         */
        COMPLETE(3);

        private int code;

        DownloadStatus(int code) {
            this.code = code;
        }
    }

    /**
     * The package name becomes the file name inside the download folder; a new package starts
     * CREATED at progress 0.
     */
    public PreDownloadPkg(String gamePkgName, String md5,
                          String url, long fileSize, boolean allowOnMobileNetwork) {

        DownloadInfo.Builder builder = new DownloadInfo.Builder(url);
        builder.fileSize(fileSize);
        builder.fileName(gamePkgName);
        builder.mobileCanDownload(allowOnMobileNetwork);
        builder.folderPath(AppContext.getDownloadFolder());

        downloadInfo = builder.build();

        this.md5 = md5;
        status = DownloadStatus.CREATED;
        reportProgress = new StringBuilder();
        reportProgressStat = new StringBuilder();
    }

    public DownloadInfo getDownloadInfo() {
        return downloadInfo;
    }

    /**
     * The report trails and downloadedSize are not included; if put throws, the fields written so
     * far are returned.
     */
    public JSONObject toJson() {
        JSONObject pkgInfo = new JSONObject();
        try {
            pkgInfo.put("fileSize", downloadInfo.fileSize);
            pkgInfo.put("progress", progress);
            pkgInfo.put("downloadStatus", status);
            pkgInfo.put("md5", md5);
            pkgInfo.put("fileName", downloadInfo.fileName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pkgInfo;
    }


    public String getMd5() {
        return md5;
    }

    public long getFileSize() {
        return downloadInfo.fileSize;
    }
}
