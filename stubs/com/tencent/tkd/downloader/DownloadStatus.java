// Stand-in for the TKD download library's task states (small working replacement, see TkdDownload).
package com.tencent.tkd.downloader;

public enum DownloadStatus {
    CREATE, START, PROGRESS, PAUSE, COMPLETE, FAILED
}
