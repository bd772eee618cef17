/*
 * Samples performance data about once a second on its own thread and posts each value to native
 * code through GPMNativeHelper. Each metric has an interval in loop ticks taken from the cloud
 * strategy, and an interval of zero turns that metric off. The loop blocks on a semaphore until
 * markLevel is called, and on another while the app is in the background; markLevel and foreground
 * release those semaphores. With local settlement on, it also turns native frame counts into FPS
 * samples in a static list that getFpsList drains.
 */
package com.tencent.gcloud.gpm.apm;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Build;

import com.tencent.gcloud.gpm.cloudcontrol.APMCCStrategy;
import com.tencent.gcloud.gpm.jni.GPMNativeHelper;
import com.tencent.gcloud.gpm.receiver.BatteryMgr;
import com.tencent.gcloud.gpm.utils.DeviceInfoHelper;
import com.tencent.gcloud.gpm.utils.GPMLogger;
import com.tencent.gcloud.gpm.utils.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class Routine implements Runnable, ActivityStatusChangedInterface
{
    private Context mContext;
    private int mPssIntervals;
    private int mBatterIntervals;
    private int mNetTrafficIntervals;
    private int mCpuCurFreqsIntervals;
    private int mOomMemFactorIntervals;
    /**
     * Stays -1 if the package lookup fails, which turns network traffic sampling off.
     */
    private int mUid = -1;

    private volatile boolean mIsLevelEnabled;
    private volatile boolean mIsBackgroud;
    /**
     * Both semaphores start with no permits, so acquire blocks until markLevel or foreground
     * releases one.
     */
    private final Semaphore mFbSem = new Semaphore(0);
    private final Semaphore mLevelMarkSem = new Semaphore(0);
    /**
     * Largest PSS left value seen since run began; volatile so getSceneMaxPss callers on other
     * threads see writes from the sampling thread.
     */
    private volatile int maxPSS;

    /**
     * Static, so FPS samples and the previous frame/timestamp pair are shared by all instances.
     */
    private static List<Float> mFpsList = new ArrayList<Float>();
    private static int mPreFrames = 0;
    private static long mPretimestamp = 0;
    private boolean mEnableLocalSettle = false;

    public Routine(Context context, APMCCStrategy cloudConf) {

        mPssIntervals = cloudConf.getPssIntervals();
        mBatterIntervals = cloudConf.getBatteryIntervals();
        mNetTrafficIntervals = cloudConf.getNetTrafficIntervals();
        mCpuCurFreqsIntervals = cloudConf.getCpuCurFreqsIntervals();
        mOomMemFactorIntervals = cloudConf.getOomMemFactorIntervals();

        if (mPssIntervals != 0 || mBatterIntervals != 0) {
            mIsBackgroud = false;
            // mContext is used only for PSS and battery sampling, so it is left null when both
            // intervals are zero.
            mContext = context;
            mIsLevelEnabled = false;
            maxPSS = 0;
        }
        mEnableLocalSettle = cloudConf.isFeatureEnabled("LOCAL_SETTLE");
        if (mEnableLocalSettle) {
            GPMLogger.v("local settlement enabled");
        } else {
            GPMLogger.v("local settlement disabled");
        }

        PackageManager pm = context.getPackageManager();
        if (pm != null) {
            try {
                mUid = pm.getPackageInfo(context.getPackageName(), 0).applicationInfo.uid;
            } catch (PackageManager.NameNotFoundException e) {
                GPMLogger.e("failed to get Uid");
            }
        }
    }

    /**
     * Only the PSS, battery and traffic intervals decide whether the thread starts; CPU frequency
     * or OOM intervals alone do not start it.
     */
    public void start() {
        if (mPssIntervals != 0 || mBatterIntervals != 0 || mNetTrafficIntervals != 0) {
            Thread thread = new Thread(this);
            thread.setName("APM-RoutineThread");
            thread.start();
        }
    }

    /**
     * Copies and clears under the same lock, so each FPS sample is handed out once.
     */
    public static List<Float> getFpsList()
    {
        List<Float> cloneList = new ArrayList<Float>();
        synchronized (mFpsList) {
            cloneList.addAll(mFpsList);
            mFpsList.clear();
            return cloneList;
        }
    }

    public void run() {

        int counter = 0;
        Pair<Integer, Integer> cachedPssValue =  new Pair<>(0, 0);
        maxPSS = 0;

        while (true) {

            if (mEnableLocalSettle) {
                int currentFrames = GPMNativeHelper.getNativeFrames();
                long currentTimestamp = System.currentTimeMillis();
                // Skips the first tick, where the previous values are still zero, and any tick
                // where frames or time did not increase. Example: 120 new frames over 2000 ms
                // gives 120 / 2.0 = 60 fps.
                if (mPreFrames != 0 && currentFrames > mPreFrames &&
                        mPretimestamp != 0 && currentTimestamp > mPretimestamp) {
                    float fps = (currentFrames - mPreFrames)/((currentTimestamp - mPretimestamp)/1000f);
                    synchronized (mFpsList) {
                        mFpsList.add(fps);
                    }
                }
                mPreFrames = currentFrames;
                mPretimestamp = currentTimestamp;
            }

            // Checked in a loop because permits from repeated markLevel calls can pile up, and an
            // interrupt also ends the wait; the flag decides whether to go on.
            while (!mIsLevelEnabled) {
                try {
                    GPMLogger.i("level is not mark, wait");
                    mLevelMarkSem.acquire();
                    GPMLogger.i("level is marked, wakeup");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            while (mIsBackgroud) {
                try {
                    GPMLogger.i("Routine current state is background, wait");
                    mFbSem.acquire();
                    GPMLogger.i("Routine current state wakwup");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (mPssIntervals != 0) {
                // With an interval of 5, PSS is read on ticks 0, 5, 10 and so on, and the cached
                // pair is posted again on the other ticks, so native code gets a value every tick.
                if (counter % mPssIntervals == 0) {
                    cachedPssValue = MemInfoFetcher.getPssMemorySize(mContext);
                    GPMNativeHelper.postPssValue(cachedPssValue.getLeft(), cachedPssValue.getRight());
                    if (cachedPssValue.getLeft() > maxPSS) {
                        maxPSS = cachedPssValue.getLeft();
                    }
                    GPMLogger.d("PSS SZ: "+ String.valueOf(cachedPssValue.getLeft()));
                } else {
                    GPMNativeHelper.postPssValue(cachedPssValue.getLeft(), cachedPssValue.getRight());
                }
            }
            if ((mBatterIntervals != 0) && (counter % mBatterIntervals == 0)) {
                BatteryMgr.postBatteryInfoManual(mContext);
            }

            // Traffic counters are read only on API 28 or newer and with a known uid; any
            // exception is logged and the loop carries on.
            if ((mNetTrafficIntervals != 0) && (counter % mNetTrafficIntervals == 0) && (Build.VERSION.SDK_INT >= 28) && (mUid != -1)) {

                try {

                    long txBytes = TrafficStats.getUidTxBytes(mUid);
                    long txPackets = TrafficStats.getUidTxPackets(mUid);
                    long rxBytes = TrafficStats.getUidRxBytes(mUid);
                    long rxPackets = TrafficStats.getUidRxPackets(mUid);
                    GPMNativeHelper.postNetTraffic(txBytes, txPackets, rxBytes, rxPackets);

                } catch (Exception e) {
                    GPMLogger.e("System error while get traffic stats");
                }
            }

            if ((mCpuCurFreqsIntervals != 0) && (counter % mCpuCurFreqsIntervals == 0)) {

                int[] freqs = DeviceInfoHelper.getCpuCurFreqs();
                GPMNativeHelper.postCpuCurFreqs(freqs);
            }

            if ((mOomMemFactorIntervals != 0) && (counter % mOomMemFactorIntervals == 0)) {

                int level = MemInfoFetcher.getMemTrimLevel();
                GPMNativeHelper.postOomMemFactor(level);
            }

            // Ticks are about one second apart, so every interval counts roughly in seconds. An
            // interrupted sleep is ignored.
            counter++;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }
    }

    public void markLevel() {
        // The flag is set before the release so the woken thread sees true and leaves its wait
        // loop.
        mIsLevelEnabled = true;
        mLevelMarkSem.release();
    }

    public void markLevelFin() {
        // Does not wake or stop the thread; it blocks at the next tick's level check.
        mIsLevelEnabled = false;
    }

    public void backgroud() {
        mIsBackgroud = true;
    }

    public void foreground() {
        // Releases only on a real background-to-foreground change, so repeated calls add no extra
        // permits.
        if (mIsBackgroud) {
            mIsBackgroud = false;
            mFbSem.release();
        }
    }

    public void onDestroy() {
    }

    public int getSceneMaxPss() {return maxPSS;}
}
