// Stand-in for the TKD download library's task state (small working replacement, see TkdDownload).
package com.tencent.tkd.downloader;

public class DownloadTaskInfo {
    /** Error codes of this stand-in: an HTTP status, or one of these. */
    public static final int ERR_IO = -1, ERR_NO_WIFI = -2, ERR_FILE = -3;

    public String url;
    public String fileName;
    public String folderPath;
    public int progress;
    public long downloadedSize;
    public DownloadStatus downloadStatus;
    public ErrorDetail errorDetail;

    public static class ErrorDetail {
        public final int errCode;
        public final String message;

        ErrorDetail(int errCode, String message) {
            this.errCode = errCode;
            this.message = message;
        }
    }
}
