/*
 * Parses the first line of /proc/stat and of a process or thread stat file into CpuSnapshot and
 * ThreadSnapshot. Each reader returns null when the line is empty or has too few fields, and
 * callers treat that as data not available.
 */
package com.telverix.threadperf.reader;

import com.telverix.threadperf.data.CpuSnapshot;
import com.telverix.threadperf.data.ThreadSnapshot;

// 解析/proc下的性能数据
public class DataRender {
    // 读取CPU的性能数据
    public static CpuSnapshot ReadCpuSnapshot(String cpuPath) {
        CpuSnapshot snapshot = null;
        String raw = FileUtils.ReadFileFirstLine(cpuPath);
        // ReadFileFirstLine gives an empty string when the file could not be opened or read.
        if (!raw.isEmpty()) {
            // 首行的"cpu"后跟多个空格
            String[] parts = raw.split(" +");
            // parts[0] is the label, so the nine counters start at index 1 and need at least ten
            // parts.
            if (parts.length >= 10) {
                snapshot = new CpuSnapshot();
                int index = 1;
                snapshot.user = Long.parseLong(parts[index++]);
                snapshot.nice = Long.parseLong(parts[index++]);
                snapshot.system = Long.parseLong(parts[index++]);
                snapshot.idle = Long.parseLong(parts[index++]);
                snapshot.iowait = Long.parseLong(parts[index++]);
                snapshot.irq = Long.parseLong(parts[index++]);
                snapshot.softirq = Long.parseLong(parts[index++]);
                snapshot.stealstolen = Long.parseLong(parts[index++]);
                snapshot.guest = Long.parseLong(parts[index++]);
                snapshot.rawData = raw;
            }
        }
        return snapshot;
    }

    // 读取进程或线程的性能数据
    public static ThreadSnapshot ReadThreadSnapshot(String threadPath) {
        ThreadSnapshot snapshot = null;
        String raw = FileUtils.ReadFileFirstLine(threadPath);
        if (!raw.isEmpty()) {
            // Fields sit at fixed 0-based positions: id 0, name 1, state 2, flags 8, utime 13 to
            // cstime 16, priority 17, nice 18.
            // The name may hold spaces ("(Signal Catcher)"), so it is cut out whole, from its
            // '(' to the last ')', and only the rest is split on spaces.
            int nameStart = raw.indexOf(" (") + 1, nameEnd = raw.lastIndexOf(") ") + 1;
            // For "123 (Signal Catcher) S 1 ...", nameStart is 4 (the '(') and nameEnd is just
            // past the ')', so the split string is "123 () S 1 ..." and the whole name sits at
            // index 1.
            String[] parts = (raw.substring(0, nameStart) + "()" + raw.substring(nameEnd)).split(" ");
            parts[1] = raw.substring(nameStart, nameEnd);
            // A full stat line has more than 40 fields, so shorter lines yield null.
            if (parts.length >= 40) {
                snapshot = new ThreadSnapshot();
                snapshot.Id = Long.parseLong(parts[0]);
                // Parentheses are stripped and colons become dashes, so "(Signal Catcher)" becomes
                // "Signal Catcher".
                snapshot.Name = parts[1].replaceAll("[()]", "").replaceAll(":", "-");
                snapshot.Status = parts[2];
                snapshot.flags = Long.parseLong(parts[8]);
                snapshot.utime = Long.parseLong(parts[13]);
                snapshot.stime = Long.parseLong(parts[14]);
                snapshot.cutime = Long.parseLong(parts[15]);
                snapshot.cstime = Long.parseLong(parts[16]);
                snapshot.priority = Integer.parseInt(parts[17]);
                snapshot.nice = Integer.parseInt(parts[18]);
                snapshot.rawData = raw;
            }
        }
        return snapshot;
    }
}
