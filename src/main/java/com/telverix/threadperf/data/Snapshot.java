/*
 * Holds one moment of CPU accounting: system-wide counters from /proc/stat, the process's own
 * stat, and each thread's stat keyed by thread id. GetCurrentSnapshot fills one from /proc, Sub
 * subtracts two of them field by field into a new delta snapshot, and toString formats the busiest
 * threads as a share of busy CPU time. ThreadPerf calls toString on the result of Sub; on a raw
 * snapshot the counters are cumulative totals.
 */
package com.telverix.threadperf.data;

import android.util.Log;

import com.telverix.threadperf.reader.DataRender;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

// 数据快照
public class Snapshot {
    private static String Tag = "Snapshot";
    public CpuSnapshot cpuSnapshot;// cpu数据快照
    public ThreadSnapshot processSnapshot;// 进程数据快照
    public HashMap<Long, ThreadSnapshot> threadSnapshots;// 进程中线程数据快照

    public Snapshot(CpuSnapshot cpuSnapshot, ThreadSnapshot processSnapshot) {
        this.cpuSnapshot = cpuSnapshot;
        this.processSnapshot = processSnapshot;
        this.threadSnapshots = new HashMap<>();
    }

    // 输出占用率超过0.5%的线程: id, 名称, 优先级, 占用百分比
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        // The denominator is the system-wide busy time when /proc/stat was parsed, otherwise the
        // process's own ticks, so percentages are of busy CPU time across all CPUs, not of wall
        // time.
        long allTime = this.processSnapshot.UseTime();
        if (this.cpuSnapshot != null) {
            allTime = this.cpuSnapshot.UseTime();
        }

        ArrayList<ThreadSnapshot> threads = new ArrayList<>();
        for (ThreadSnapshot threadSnapshot : this.threadSnapshots.values()) {
            // Threads with no ticks in the interval are dropped before sorting and printing.
            if (threadSnapshot.UseTime() > 0) {
                threads.add(threadSnapshot);
            }
        }

        // Sorts from most to fewest ticks used.
        Collections.sort(threads, new Comparator<ThreadSnapshot>() {
            @Override
            public int compare(ThreadSnapshot lhs, ThreadSnapshot rhs) {
                return (int) (rhs.UseTime() - lhs.UseTime());
            }
        });

        for (ThreadSnapshot threadSnapshot : threads) {
            long threadTime = threadSnapshot.UseTime();
            // The rate is kept as an integer in hundredths of a percent: 30 thread ticks out of
            // 2000 busy ticks give 30*10000/2000 = 150, printed as 1.50, and only rates above 50
            // (0.5%) are listed.
            long cpuRate = threadTime * 10000 / allTime;
            if (cpuRate > 50) {
                result.append(String.format("%d\t%s\t%d\t%.2f\n", threadSnapshot.Id, threadSnapshot.Name, threadSnapshot.priority, cpuRate / 100.0f));
            }
        }

        // Drops the trailing newline so the report ends on its last row.
        if (result.length() > 0) {
            result.delete(result.length() - 1, result.length());
        }
        return result.toString();
    }


    // 获取当前的快照
    public static Snapshot GetCurrentSnapshot() {
        CpuSnapshot cpuSnapshot = DataRender.ReadCpuSnapshot("/proc/stat");
        ThreadSnapshot processSnapshot = DataRender.ReadThreadSnapshot(ProcesssUtils.GetCurrentProcessStat());
        // Without the process stat no snapshot is built, while an unreadable /proc/stat only
        // leaves cpuSnapshot null.
        if (processSnapshot == null) {
            Log.e(Tag, "processSnapshot is null");
            return null;
        }

        Snapshot snapshot = new Snapshot(cpuSnapshot, processSnapshot);
        ArrayList<String> threadDirs = ProcesssUtils.GetCurrentProcessThreads();
        // A thread whose stat cannot be read, such as one that exited after the listing, is
        // skipped.
        for (int i = 0; i < threadDirs.size(); ++i) {
            String statPah = ProcesssUtils.GetCurrentProcessThreadStat(threadDirs.get(i));
            ThreadSnapshot threadSnapshot = DataRender.ReadThreadSnapshot(statPah);
            if (threadSnapshot != null) {
                snapshot.threadSnapshots.put(threadSnapshot.Id, threadSnapshot);
            }
        }
        return snapshot;
    }

    /**
     * Each end value is cloned before subtracting, so both inputs stay unchanged.
     */
    public static Snapshot Sub(Snapshot end, Snapshot begin) {// end - begin
        CpuSnapshot cpuSnapshot = null;
        if (end.cpuSnapshot != null) {
            cpuSnapshot = end.cpuSnapshot.Clone();
            if (begin.cpuSnapshot != null) {
                cpuSnapshot.Sub(begin.cpuSnapshot);
            }
        }

        ThreadSnapshot processSnapshot = end.processSnapshot.Clone();
        processSnapshot.Sub(begin.processSnapshot);
        Snapshot result = new Snapshot(cpuSnapshot, processSnapshot);
        // Only threads present in end appear; a thread started after begin keeps its full totals,
        // and one gone by end is absent.
        for (ThreadSnapshot threadSnapshot : end.threadSnapshots.values()) {
            ThreadSnapshot cp = threadSnapshot.Clone();
            if (begin.threadSnapshots.containsKey(cp.Id)) {
                cp.Sub(begin.threadSnapshots.get(cp.Id));
            }
            result.threadSnapshots.put(cp.Id, cp);
        }
        return result;
    }
}
