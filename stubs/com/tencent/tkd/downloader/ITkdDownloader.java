// Stand-in for the TKD download library's downloader interface (small working replacement, see
// TkdDownload). Tasks are keyed by URL.
package com.tencent.tkd.downloader;

import java.util.List;

public interface ITkdDownloader {
    /** Queues the download, or resumes the task already known for this URL. */
    void startDownload(DownloadInfo info);

    void addDownloadListener(DownloadListener listener);

    void removeDownloadListener(DownloadListener listener);

    /** A copy of the known tasks, as DownloadTaskInfo. */
    List getAllDownloadList();

    /** Stops the task, forgets it and removes its temp file. */
    void deleteDownload(String url);

    /** Stops the task after the current chunk; its temp file stays for a resume. */
    void pauseDownload(String url);
}
