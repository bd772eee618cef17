// Stand-in for the TKD download library's download request (small working replacement, see
// TkdDownload).
package com.tencent.tkd.downloader;

public class DownloadInfo {
    public final String url;
    public long fileSize;
    public String fileName;
    public String folderPath;
    /** False: the task runs only while the active network is Wi-Fi. */
    public boolean mobileCanDownload;

    private DownloadInfo(String url) {
        this.url = url;
    }

    public static class Builder {
        private final DownloadInfo info;

        public Builder(String url) {
            info = new DownloadInfo(url);
        }

        public Builder fileSize(long fileSize) {
            info.fileSize = fileSize;
            return this;
        }

        public Builder fileName(String fileName) {
            info.fileName = fileName;
            return this;
        }

        public Builder mobileCanDownload(boolean mobileCanDownload) {
            info.mobileCanDownload = mobileCanDownload;
            return this;
        }

        public Builder folderPath(String folderPath) {
            info.folderPath = folderPath;
            return this;
        }

        public DownloadInfo build() {
            return info;
        }
    }
}
