// Stand-in for the TKD download library: a small working replacement. It downloads over HTTP(S)
// with HttpURLConnection, one task at a time on its own thread. A file grows as <name>.tkddtmp in
// the task's folder and is renamed to <name> once complete; a paused or broken task resumes from
// the temp file's length with a Range request (a server that answers 200 makes it start over). A
// task whose DownloadInfo forbids mobile data fails with ERR_NO_WIFI unless the active network is
// Wi-Fi. Listeners hear CREATE, START, PROGRESS (on each new whole percent), PAUSE, COMPLETE or
// FAILED, on the download thread. Tasks live in memory only.
package com.tencent.tkd.downloader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TkdDownload {
    private static final String TMP_SUFFIX = ".tkddtmp";

    public static ITkdDownloader downloader(Context context, TkdDownloaderConfig config) {
        return new Downloader(context);
    }

    private static class Task {
        final DownloadInfo request;
        final DownloadTaskInfo info = new DownloadTaskInfo();
        /** Queued or running. */
        volatile boolean active;
        volatile boolean stop;
        volatile boolean deleted;

        Task(DownloadInfo request) {
            this.request = request;
            info.url = request.url;
            info.fileName = request.fileName;
            info.folderPath = request.folderPath;
        }

        File tmpFile() {
            return new File(request.folderPath, request.fileName + TMP_SUFFIX);
        }
    }

    private static class Downloader implements ITkdDownloader {
        private final Context context;
        private final ExecutorService worker = Executors.newSingleThreadExecutor();
        private final Map<String, Task> tasks = new LinkedHashMap<>();
        private final List<DownloadListener> listeners = new CopyOnWriteArrayList<>();

        Downloader(Context context) {
            this.context = context;
        }

        @Override
        public synchronized void startDownload(DownloadInfo request) {
            Task task = tasks.get(request.url);
            if (task != null && task.active) {
                task.stop = false;
                return;
            }
            if (task != null && task.info.downloadStatus == DownloadStatus.COMPLETE
                    && new File(task.request.folderPath, task.request.fileName).exists()) {
                return;
            }
            if (task == null) {
                task = new Task(request);
                tasks.put(request.url, task);
                emit(task, DownloadStatus.CREATE);
            }
            final Task queued = task;
            queued.active = true;
            queued.stop = false;
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        download(queued);
                    } finally {
                        queued.active = false;
                    }
                }
            });
        }

        @Override
        public void addDownloadListener(DownloadListener listener) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        @Override
        public void removeDownloadListener(DownloadListener listener) {
            listeners.remove(listener);
        }

        @Override
        public synchronized List getAllDownloadList() {
            List<DownloadTaskInfo> list = new ArrayList<>();
            for (Task task : tasks.values()) {
                list.add(task.info);
            }
            return list;
        }

        @Override
        public synchronized void deleteDownload(String url) {
            Task task = tasks.remove(url);
            if (task == null) {
                return;
            }
            task.deleted = true;
            task.stop = true;
            if (!task.active) {
                task.tmpFile().delete();
            }
        }

        @Override
        public synchronized void pauseDownload(String url) {
            Task task = tasks.get(url);
            if (task != null && task.active) {
                task.stop = true;
            }
        }

        /** True when the task was told to stop: a deleted one goes silently, a paused one says so. */
        private boolean stopped(Task task) {
            if (!task.stop) {
                return false;
            }
            if (task.deleted) {
                task.tmpFile().delete();
            } else {
                emit(task, DownloadStatus.PAUSE);
            }
            return true;
        }

        private void download(Task task) {
            DownloadTaskInfo info = task.info;
            DownloadInfo request = task.request;
            if (stopped(task)) {
                return;
            }
            if (!request.mobileCanDownload && !onWifi()) {
                fail(task, DownloadTaskInfo.ERR_NO_WIFI, "mobile network not allowed");
                return;
            }
            File tmp = task.tmpFile();
            File dest = new File(request.folderPath, request.fileName);
            tmp.getParentFile().mkdirs();
            long done = tmp.length();
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(request.url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                if (done > 0) {
                    connection.setRequestProperty("Range", "bytes=" + done + "-");
                }
                int code = connection.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    done = 0;
                } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                    fail(task, code, connection.getResponseMessage());
                    return;
                }
                long length = connection.getContentLengthLong();
                long total = length >= 0 ? done + length : request.fileSize;
                info.downloadedSize = done;
                info.progress = percent(done, total);
                info.errorDetail = null;
                emit(task, DownloadStatus.START);
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(tmp, done > 0)) {
                    byte[] buffer = new byte[16 * 1024];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        done += n;
                        info.downloadedSize = done;
                        if (stopped(task)) {
                            return;
                        }
                        int progress = percent(done, total);
                        if (progress != info.progress) {
                            info.progress = progress;
                            emit(task, DownloadStatus.PROGRESS);
                        }
                    }
                }
                dest.delete();
                if (!tmp.renameTo(dest)) {
                    fail(task, DownloadTaskInfo.ERR_FILE, "cannot rename " + tmp);
                    return;
                }
                info.progress = 100;
                emit(task, DownloadStatus.COMPLETE);
            } catch (IOException e) {
                fail(task, DownloadTaskInfo.ERR_IO, e.toString());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        private static int percent(long done, long total) {
            return total <= 0 ? 0 : (int) Math.min(100, done * 100 / total);
        }

        private boolean onWifi() {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
            return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
        }

        private void fail(Task task, int code, String message) {
            task.info.errorDetail = new DownloadTaskInfo.ErrorDetail(code, message);
            emit(task, DownloadStatus.FAILED);
        }

        private void emit(Task task, DownloadStatus status) {
            task.info.downloadStatus = status;
            for (DownloadListener listener : listeners) {
                listener.onDownloadStatusChanged(status, task.info);
            }
        }
    }
}
