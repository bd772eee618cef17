/*
 * Holds the fields parsed from one /proc stat line for a process or thread, with CPU counters in
 * clock ticks. Snapshot clones an end value and calls Sub with the begin value to get tick deltas,
 * and UseTime adds user and system ticks of the task and its waited-for children.
 */
package com.telverix.threadperf.data;

// 线程的数据快照
public class ThreadSnapshot {
    public long Id;
    public String Name;
    public String Status;
    public long flags;
    public long utime;
    public long stime;
    public long cutime;
    public long cstime;
    public int priority;
    public int nice;
    public String rawData;

    public ThreadSnapshot Clone() {
        ThreadSnapshot cp = new ThreadSnapshot();
        cp.Id = this.Id;
        cp.Name = this.Name;
        cp.Status = this.Status;
        cp.flags = this.flags;
        cp.utime = this.utime;
        cp.stime = this.stime;
        cp.cutime = this.cutime;
        cp.cstime = this.cstime;
        cp.priority = this.priority;
        cp.nice = this.nice;
        cp.rawData = this.rawData;
        return cp;
    }

    /**
     * Id, name, status and priority keep their end values; only the tick counters become deltas.
     */
    public void Sub(ThreadSnapshot other) {
        this.utime -= other.utime;
        this.stime -= other.stime;
        this.cutime -= other.cutime;
        this.cstime -= other.cstime;
    }

    public long UseTime() {
        return this.utime + this.stime + this.cutime + this.cstime;
    }
}
