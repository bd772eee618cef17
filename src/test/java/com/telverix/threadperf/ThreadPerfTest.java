/*
 * Checks ThreadPerf's sampling. With no begin snapshot, EndSample returns an empty string. Between
 * BeginSample and EndSample, a thread that burns CPU shows up in the tab-separated report, keyed
 * by its kernel id. The process id is set to this JVM's so that the sampler looks at the threads
 * actually running here.
 */
package com.telverix.threadperf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ThreadPerfTest {
    @Test
    public void reportsTheThreadsThatWorkedBetweenBeginAndEnd() throws Exception {
        // Clearing the static snapshot puts ThreadPerf back in its never-begun state.
        ThreadPerf.beginSnapshot = null;
        assertEquals("", ThreadPerf.EndSample());

        // The pid of this JVM, as Android gives the app's own.
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        ThreadPerf.BeginSample();
        final CountDownLatch worked = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        final AtomicReference<String> tid = new AtomicReference<>();
        Thread busy = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // /proc/thread-self links to /proc/<pid>/task/<tid>; the last path part is
                    // this thread's kernel id, which is what report lines begin with.
                    String self = Files.readSymbolicLink(Paths.get("/proc/thread-self")).toString();
                    tid.set(self.substring(self.lastIndexOf('/') + 1));
                    ThreadMXBean bean = ManagementFactory.getThreadMXBean();
                    long x = 0;
                    // Spins until the thread has used 0.3 s of CPU time, giving it a clear share
                    // of the sample.
                    while (bean.getCurrentThreadCpuTime() < 300_000_000L) {
                        x += System.nanoTime() % 7;
                    }
                    worked.countDown();
                    // The thread stays alive until after EndSample, so it is still listed.
                    release.await();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }, "busy worker");
        busy.start();
        worked.await();
        String report = ThreadPerf.EndSample();
        release.countDown();
        busy.join();

        String line = null;
        // Finds the report line whose first tab field is the worker's id.
        for (String l : report.split("\n")) {
            if (l.startsWith(tid.get() + "\t")) {
                line = l;
            }
        }
        assertTrue(report, line != null);
        String[] fields = line.split("\t");
        // The second field is the thread name; the fourth, parsed as a float, must exceed 0.5
        // after the busy loop.
        assertEquals(line, "busy worker", fields[1]);
        assertTrue(line, Float.parseFloat(fields[3]) > 0.5f);
    }
}
