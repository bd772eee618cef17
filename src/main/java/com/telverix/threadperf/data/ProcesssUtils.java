/*
 * Builds /proc paths for the calling process and lists its thread ids, all keyed by
 * android.os.Process.myPid(). Snapshot reads the process stat path for process totals, then passes
 * each name from GetCurrentProcessThreads to GetCurrentProcessThreadStat to read that thread's
 * stat.
 */
package com.telverix.threadperf.data;

import java.io.File;
import java.util.ArrayList;

// 进程线程相关工具类
public class ProcesssUtils {
    // 获取当前进程id
    public static long GetCurrentProcessId() {
        return android.os.Process.myPid();
    }

    // 获取当前进程的stat文件路径
    public static String GetCurrentProcessStat() {
        return String.format("/proc/%d/stat", GetCurrentProcessId());
    }

    // 获取当前进程下某个线程的stat文件路径
    public static String GetCurrentProcessThreadStat(String tid) {
        return String.format("/proc/%d/task/%s/stat", GetCurrentProcessId(), tid);
    }

    // 获取当前进程的线程列表
    public static ArrayList<String> GetCurrentProcessThreads() {
        ArrayList<String> res = new ArrayList<>();
        // If the task directory does not exist, the list comes back empty.
        String threadDirPath = String.format("/proc/%d/task/", GetCurrentProcessId());
        File threadDir = new File(threadDirPath);
        if (threadDir.exists()) {
            File[] files = threadDir.listFiles();
            for (File f : files) {
                String name = f.getName();
                // Each subdirectory of task is named by a thread id, which is what gets collected.
                if (f.isDirectory() && !name.equals(".") && !name.equals("..")) {
                    res.add(name);
                }
            }
        }
        return res;
    }
}
