/*
 * Appends crash reports to timestamped files on one background HandlerThread and keeps at most ten
 * files under the crash root. logToFile builds the text and the path on the calling thread, then
 * posts the write and the pruning to the lazily created handler, so writes run one at a time in
 * post order. Every path starts from mContext, which setContext supplies. Pruning sorts all files
 * under the root by modification time, deletes all but the newest ten, and removes folders left
 * empty.
 */
package com.tencent.wedo;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class CrashLogger {
    /**
     * Shared static stream; it is only touched inside runnables on the single log thread.
     */
    private static FileOutputStream fileOutputStream;

    public static void logToFile(String crashLogString) {
        // Path, timestamp and pid/tid are captured here on the crashing thread. Computed inside
        // the runnable, they would describe the log thread and a later time.
        final String logFilePath = getLogFilePath();
        String threadStr = getLogThreadHead();
        final String finalLogString = "----------  Crash Happens!!!  ------------\n\n" + threadStr + "\n" + crashLogString;

        getLogHandler().post(new Runnable() {
            @Override
            public void run() {
                File file = new File(logFilePath);
                // The day folder is created first. A createNewFile failure is only printed,
                // because the append-mode FileOutputStream creates a missing file anyway.
                if (!file.getParentFile().exists()) {

                    file.getParentFile().mkdirs();
                }
                if (!file.exists()) {
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    fileOutputStream = new FileOutputStream(file, true);
                    // Encoded as UTF-8 and appended. The catch closes the stream again only when
                    // writing failed.
                    fileOutputStream.write(finalLogString.getBytes("UTF-8"));
                    fileOutputStream.flush();
                    fileOutputStream.close();
                } catch (IOException e) {
                    XDLog.e(TAG, e.toString());
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close();
                        } catch (IOException closeException) {
                            XDLog.e(TAG, closeException.toString());
                        }
                    }
                }
                // Pruning runs after every write, so the new file already counts toward the limit.
                clearOutOfLimitLogFiles();
            }
        });

    }

    public static void setContext(Context context) {
        CrashLogger.mContext = context;
    }

    /**
     * Synchronized so that two threads logging at once create one thread and one handler;
     * getLooper blocks until the started thread's looper exists.
     */
    private static synchronized Handler getLogHandler() {
        if (logHandler == null) {
            if (logThread == null) {
                logThread = new HandlerThread(THREAD_WRITE_CRASHLOG);
                logThread.start();
            }
            logHandler = new Handler(logThread.getLooper());
        }
        return logHandler;
    }


    private static Context mContext;
    private static final String TAG = CrashLogger.class.getSimpleName();
    private static String processName = "";

    private static String GetRootDirectory() {
        // Depends on mContext, so setContext needs to have been called before any path is built.
        String userDir = EnvironmentUtil.getUserDirectoryExternal(mContext);
        return userDir + "/crash/";
    }

    private static String getLogFilePath() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        // The path follows the pattern root/crash/yyyy-MM-dd/crash_MM-dd_HH_mm_ss_SSS.log, with
        // one folder per day and one file per crash.
        return GetRootDirectory() + formatter.format(System.currentTimeMillis()) + "/" + getLogFileName() + ".log";
    }

    /**
     * The limit counts files across all day folders, not per day.
     */
    private static final int MAX_LOG_FILE_COUNT = 10;

    private static String getLogFileName() {
        SimpleDateFormat formatter = new SimpleDateFormat("MM-dd_HH_mm_ss_SSS");
        return "crash_" + formatter.format(new Date(System.currentTimeMillis()));
    }

    private static String getLogThreadHead() {
        int processId = android.os.Process.myPid();
        long threadId = android.os.Process.myTid();
        return "\nprocessId = " + processId + "\nthreadId = " + threadId;
    }

    public static Handler logHandler = null;
    public static final String THREAD_WRITE_CRASHLOG = "thread_write_crashlog";
    private static HandlerThread logThread = null;
    static private String prePath = "";

    private static void clearOutOfLimitLogFiles() {
        File rootFile = new File(GetRootDirectory());
        ArrayList<File> files = getFilesRecursively(rootFile);
        Log.d(TAG, "files total count is " + files.size());
        if (files.size() > MAX_LOG_FILE_COUNT) {
            Collections.sort(files, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    // Newer files sort first, since a positive result means rhs is newer. Taking
                    // the sign avoids casting a long difference to int, which could overflow.
                    long dif = rhs.lastModified() - lhs.lastModified();
                    return dif > 0 ? 1 : dif == 0 ? 0 : -1;
                }
            });

            // Walks from the end so removals never shift items still to visit. With 13 files,
            // indices 12, 11 and 10, the three oldest, are deleted.
            for (int i = files.size() - 1; i >= MAX_LOG_FILE_COUNT; i--) {
                File log = files.remove(i);
                boolean success = log.delete();
                Log.d(TAG, "delete file:" + log.getAbsolutePath() + " " + success);
            }
            // Runs only after deletions, and clears day folders they emptied.
            clearEmptyDirRecursively(rootFile);
        }
    }

    /**
     * Collects every regular file under the given root, depth first; a null, missing or unlistable
     * directory contributes nothing.
     */
    private static ArrayList<File> getFilesRecursively(File file) {
        ArrayList<File> result = new ArrayList<File>();
        if (file != null) {
            Log.d(TAG, "scan " + (file.isDirectory() ? "folder" : "file") + ":" + file.getAbsolutePath());
            if (file.isDirectory()) {
                File[] childFiles = file.listFiles();
                if (childFiles != null) {
                    for (File childFile : childFiles) {
                        result.addAll(getFilesRecursively(childFile));
                    }
                }
            } else if (file.exists()) {
                result.add(file);
            }
        }
        return result;
    }

    /**
     * 删除空文件夹，递归删除
     */
    private static void clearEmptyDirRecursively(File file) {
        // Children are handled first, so a folder whose subfolders all emptied becomes empty
        // itself and is deleted in the same pass.
        if (file.isDirectory()) {
            File[] pre = file.listFiles();
            if (pre != null) {
                for (File childFile : pre) {
                    clearEmptyDirRecursively(childFile);
                }
            }

            // Listed again after the children, because their deletions change what remains.
            File[] after = file.listFiles();
            if (after != null && after.length == 0) {
                boolean success = file.delete();
                Log.d(TAG, "delete folder:" + file.getAbsolutePath() + " " + success);
            }
        }
    }

    public static ArrayList<File> getAllLogFile() {
        // Returns every file currently under the crash root, across all day folders.
        File rootFile = new File(GetRootDirectory());
        return getFilesRecursively(rootFile);
    }

}
