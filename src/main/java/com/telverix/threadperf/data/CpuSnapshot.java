package com.telverix.threadperf.data;

// cpu的数据快照
public class CpuSnapshot {
    public long user;// 用户模式下耗用的CPU时间
    public long nice;// 低优先级用户模式下耗用的CPU时间
    public long system;// 系统模式下耗用的CPU时间
    public long idle;// 空闲时间
    public long iowait;// 等待IO时CPU空闲的时间
    public long irq; // 用于处理硬件中断的时间
    public long softirq;// 用于处理软中断的时间
    public long stealstolen;// 虚拟化环境中被其他系统占用的时间
    public long guest;// 运行虚拟客户机耗用的CPU时间
    public String rawData;

    /**
     * Copies every field so that Sub can run on the copy without changing the source snapshot.
     */
    public CpuSnapshot Clone() {
        CpuSnapshot cp = new CpuSnapshot();
        cp.user = user;
        cp.nice = nice;
        cp.system = system;
        cp.idle = idle;
        cp.iowait = iowait;
        cp.irq = irq;
        cp.softirq = softirq;
        cp.stealstolen = stealstolen;
        cp.guest = guest;
        cp.rawData = rawData;
        return cp;
    }

    /**
     * Subtracts in place, field by field. rawData still holds this snapshot's line.
     */
    public void Sub(CpuSnapshot other) {
        this.user -= other.user;
        this.nice -= other.nice;
        this.system -= other.system;
        this.idle -= other.idle;
        this.iowait -= other.iowait;
        this.irq -= other.irq;
        this.softirq -= other.softirq;
        this.stealstolen -= other.stealstolen;
        this.guest -= other.guest;
    }

    // 除空闲时间外的总CPU时间
    public long UseTime() {
        // Idle and guest are left out, since guest is already included in user. For example, user 100, system 50 and
        // idle 800 give 150.
        return this.user + this.nice + this.system + this.iowait + this.irq + this.softirq + this.stealstolen;
    }
}
