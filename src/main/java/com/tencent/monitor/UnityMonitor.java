/*
 * Watchdog for a thread that calls TickHello regularly. EnableMonitor starts one background thread
 * that wakes every 1.5 seconds and, while enabled, compares the time now with the last tick. When
 * the gap exceeds MaxFreezeSeconds, it dumps the native backtrace of the bound thread (API 23 and
 * up) and the Java stack traces, then the thread exits. Pause and Resume switch checking off and
 * on. SetActivity must come before any dump, because output paths come from the activity's
 * external files directory.
 */
package com.tencent.monitor;

import android.app.Activity;
import android.os.Build;
import android.os.Process;

public class UnityMonitor {
    private final static String Tag = "UnityMonitor";
    /**
     * Given in seconds; it stays 0 until EnableMonitor sets it, and it is compared against
     * milliseconds.
     */
    private static int MaxFreezeSeconds = 0;
    private static MonitorThread monitorThread = null;
    /**
     * Remembers the Pause/Resume state so a thread created later starts with it; while it is
     * false, no freeze is detected.
     */
    private static boolean mEnable = false;
    private static Activity mMainActivity = null;

    private static class MonitorThread extends Thread {
        private volatile boolean enable = false;
        /**
         * volatile because caller threads write it and the monitor thread reads it.
         */
        private volatile long lastTickTime = 0;

        public MonitorThread(String threadName) {
            super(threadName);
        }

        @Override
        public void run() {
            XDLog.i(Tag, "monitor thread start run");

            for (lastTickTime = System.currentTimeMillis() ; true; )
            {
                try {
                    // An interrupt is only logged, and the loop keeps running.
                    MonitorThread.sleep(1500, 0);
                } catch (InterruptedException e) {
                    XDLog.e("Monitor", e.toString());
                }
                if (enable) {
                    long curTime = System.currentTimeMillis();
                    long freezeTime = curTime - lastTickTime;
                    // For example, with MaxFreezeSeconds 5 the limit is 5000 ms and a 6000 ms gap
                    // triggers; the 1.5 s sleep means detection can come up to 1.5 s late.
                    if (freezeTime > MaxFreezeSeconds * 1000) {
                        XDLog.e(Tag, "Trigger ANR " + freezeTime);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            DumpNativeThreadTrace();
                        }
                        DumpStackStace();
                        // After one detection the thread ends; the static field still refers to
                        // it, so EnableMonitor does not start a new one.
                        break;
                    }
                }
            }

            XDLog.i(Tag, "monitor thread stop run");
        }

        private void DumpStackStace() {
            XDLog.i(Tag, "Start dump stace trace");
            XDLog.i(Tag, "-----------------------");

            // SIGQUIT makes the Android runtime write its thread stacks, and the 2 s sleep gives
            // it time before the file is read.
            Process.sendSignal(Process.myPid(), Process.SIGNAL_QUIT);

            try {
                sleep (2000);
            } catch (InterruptedException e) {
                XDLog.e(Tag, e.toString());
            }

            String filePath = "/data/anr/traces.txt";
            String stackTraces = FileUtils.ReadFileContents(filePath);

            // An empty result (a failed read or an empty file) writes nothing.
            if (!stackTraces.equals("")) {
                XDLog.i(Tag, "StackTrace:" + stackTraces);
                String stackTraceFile = EnvironmentUtil.getUserDirectoryExternal(mMainActivity) + "/traces.txt";
                FileUtils.WriteFileConents(stackTraceFile, stackTraces);
            }

            XDLog.i(Tag, "-----------------------");
        }

        private void DumpNativeThreadTrace() {
            XDLog.i(Tag, "Start dump native stace trace");

            // This text is kept if Backtrace throws, including Errors such as a missing native
            // method.
            String trace = "do not support!";
            try {
                trace = NativeThreadDumper.Backtrace();
            }
            catch (Exception e) {
                XDLog.e(Tag, e.toString());
            } catch (Error e) {
                XDLog.e(Tag, e.toString());
            }

            XDLog.i(Tag, "Backtrace:"+trace);

            // The marker file stores this timestamped name so a reader can find the latest trace.
            String name = "trace_" + System.currentTimeMillis() + ".txt";
            String fullPath =EnvironmentUtil.getUserDirectoryExternal(mMainActivity) + "/" + name;
            FileUtils.WriteFileConents(fullPath, trace);

            String anrMarker= EnvironmentUtil.getUserDirectoryExternal(mMainActivity) + "/anr_marker.txt";
            FileUtils.WriteFileConents(anrMarker, name);

            XDLog.i(Tag, "-----------------------");
        }



        public void SetEnable(boolean enable) {
            this.enable = enable;
            // Resetting the tick time stops time spent disabled from counting as a freeze.
            lastTickTime = System.currentTimeMillis();
        }

        public void Tick() {
            lastTickTime = System.currentTimeMillis();
        }
    }

    public static void SetActivity(Activity activity) {
        mMainActivity = activity;
    }

    /**
     * Updates the limit on every call, even when the thread already exists. Init runs the native
     * setup only once, but BindThread rebinds the dumper to whichever thread calls here each time.
     */
    public static void EnableMonitor(int maxSeconds) {
        MaxFreezeSeconds = maxSeconds;

        if (null == monitorThread) {
            monitorThread = new MonitorThread("unity-monitor");
            monitorThread.SetEnable(mEnable);
            monitorThread.start();
        }

        XDLog.i(Tag, "EnableMonitor max seconds:" + maxSeconds + ",enable="+mEnable);

        NativeThreadDumper.Init();
        NativeThreadDumper.BindThread();
    }

    public static void TickHello() {
        if ( null != monitorThread ) {
            monitorThread.Tick();
        }
    }

    public static void Pause() {
        mEnable = false;
        if (null != monitorThread) {
            monitorThread.SetEnable(false);
        }
        XDLog.i(Tag, "Pause disable monitor");
    }

    public static void Resume() {
        mEnable = true;
        if (null != monitorThread) {
            monitorThread.SetEnable(true);
        }
        XDLog.i(Tag, "resume enable monitor");
    }

}
