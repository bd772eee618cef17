// Stand-in for the TKD download library's configuration (small working replacement, see
// TkdDownload): the callers set nothing, so it holds nothing.
package com.tencent.tkd.downloader;

public class TkdDownloaderConfig {
    public static class Builder {
        public TkdDownloaderConfig build() {
            return new TkdDownloaderConfig();
        }
    }
}
