/*
 * Measures which threads of the current process used CPU between two calls. BeginSample stores a
 * full snapshot in the shared static beginSnapshot, and EndSample takes a second snapshot,
 * subtracts the first and returns the per-thread report text. BeginSample must run first, or
 * EndSample logs an error and returns an empty string.
 */
package com.telverix.threadperf;

import android.util.Log;

import com.telverix.threadperf.data.Snapshot;

// 线程CPU占用采样
public class ThreadPerf {
    private static String Tag = "ThreadPerf";
    public static Snapshot beginSnapshot;


    // 开始采样
    public static void BeginSample() {
        Log.i(Tag, "BeginSample");
        try {
            beginSnapshot = Snapshot.GetCurrentSnapshot();
        } catch (Exception e) {
            Log.e(Tag, e.toString());
        }
    }

    //　结束采样,返回采样报告
    public static String EndSample() {
        String ret = "";
        Log.i(Tag, "EndSample");

        // A null here covers both a missing BeginSample call and a process stat that could not be
        // read at that time.
        if (beginSnapshot == null) {
            Log.e(Tag, "beginSnapshot is null!");
        } else {
            try {
                Snapshot endSnapshot = Snapshot.GetCurrentSnapshot();
                Snapshot sub = Snapshot.Sub(endSnapshot, beginSnapshot);
                ret = sub.toString();

                if (ret == null || ret.equals("")) {
                    Log.e(Tag, "ThreadPerf Perf data is empty");
                }
            } catch (Exception e) {
                Log.e(Tag, "ThreadPerf Exception", e);
            }
        }
        return ret;
    }
}
