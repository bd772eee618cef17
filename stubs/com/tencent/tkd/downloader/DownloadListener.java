// Stand-in for the TKD download library's listener (small working replacement, see TkdDownload).
package com.tencent.tkd.downloader;

public interface DownloadListener {
    /** Called on the download thread for each state change of a task. */
    void onDownloadStatusChanged(DownloadStatus status, DownloadTaskInfo taskInfo);
}
