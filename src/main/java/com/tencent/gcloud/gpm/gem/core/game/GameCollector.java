/*
 * Each collector covers one level. startCollect reads the switches, starts a HandlerThread and
 * posts samplers that repost themselves. endCollect quits and joins that thread before reading any
 * sums, and that join is what makes the thread's writes visible. The game's saveGSDKFps and
 * saveGSDKGpuInfo calls can come at any point in between. The custom params are static and shared
 * by every collector, and they are guarded by the class lock.
 */
package com.tencent.gcloud.gpm.gem.core.game;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.tencent.gcloud.gpm.gem.base.report.GemReportHelper;
import com.tencent.gcloud.gpm.gem.base.sys.BatteryListener;
import com.tencent.gcloud.gpm.gem.base.sys.DevicesInfo;
import com.tencent.gcloud.gpm.gem.base.sys.Hardware;
import com.tencent.gcloud.gpm.gem.base.sys.SystemInfo;
import com.tencent.gcloud.gpm.gem.base.utils.CollectionCompat;
import com.tencent.gcloud.gpm.jni.GPMNativeHelper;
import com.tencent.gcloud.gpm.messageobserver.IMessageObserver;
import com.tencent.gcloud.gpm.template.CCStrategyTemplate;
import com.tencent.gcloud.gpm.utils.DeviceInfoHelper;
import com.tencent.gcloud.gpm.utils.GPMLogger;

import java.util.Map;

/**
 * Collects one level of play. From startCollect to endCollect it samples the device on a thread
 * of its own, at the cycles and with the switches that ControllerInfo gives (CPU and memory every
 * cpu_cycle, signal every signal_cycle, battery every battery cycle), and tells the engine the
 * frame rate every fps_cycle. It keeps the frame-rate figures and GPU that the game saves, and at
 * the end reports everything, with the in-game custom params, as one "gsdk_report_game" event.
 * A figure that was never read is -1; "fps" joins the saved figures with "_" in saveGSDKFps's
 * order.
 */
public class GameCollector {
    private static final String EVENT_NAME = "gsdk_report_game";
    // the first map given is kept as is and later ones merged into it; it is emptied by each report
    private static Map<String, String> sCustomParams = null;

    private final Context mContext;
    private final CCStrategyTemplate mCCStrategy;
    private final DeviceInfoHelper mDeviceInfoHelper;
    private final GemReportHelper mGemReportHelper;
    /**
     * Level, zone and room IP are reported as given; String.valueOf turns a null into "null".
     */
    private final String mLevelName;
    private final String mZoneId;
    private final String mRoomIp;

    /**
     * Stays null until startCollect runs.
     */
    private ControllerInfo mControllerInfo = null;
    private HandlerThread mSampleThread = null;
    private long mStartMills;
    private long mStartTraffic;

    // written on the sample thread, read once it has ended
    private float mCpuSum = 0;
    /**
     * Starts at -1 so that the first real reading, which is never below zero, replaces it through
     * Math.max.
     */
    private float mCpuMax = -1;
    private float mAppCpuSum = 0;
    private int mCpuSamples = 0;
    private long mAppMemMax = -1;
    /**
     * -1 marks that there is no reading yet; the first sample is taken as is and later ones
     * through Math.min, so -1 is never the minimum once a sample exists.
     */
    private long mAvailMemMin = -1;
    /**
     * The signal fields are overwritten every cycle, so the report holds the last reading, not a
     * peak.
     */
    private int mSignalLevel = -1;
    private int mWifiRssi = -1;
    private int mBatteryTempMax = -1;
    /**
     * -1 means no frame count has been taken, so the first notifyFps only records a baseline.
     */
    private int mLastFrames = -1;
    private long mLastFramesMills;

    // saved by the game, on the GEM work thread
    private String mFps = "-1";
    private String mFpsDots = "";
    private String mGpu = "-1";

    public GameCollector(Context context, CCStrategyTemplate cc, DeviceInfoHelper deviceInfoHelper,
                         GemReportHelper gemReportHelper, String levelName, String zoneId, String roomIp) {
        mContext = context;
        mCCStrategy = cc;
        mDeviceInfoHelper = deviceInfoHelper;
        mGemReportHelper = gemReportHelper;
        mLevelName = levelName;
        mZoneId = zoneId;
        mRoomIp = roomIp;
    }

    /**
     * The first map is kept by reference, later calls put into it, and each report clears it, so
     * the first map given must be mutable.
     */
    public static synchronized void addCustomParams(Map<String, String> customParams) {
        if (sCustomParams == null) {
            sCustomParams = customParams;
        } else {
            sCustomParams.putAll(customParams);
        }
    }

    public ControllerInfo getControllerInfo() {
        return mControllerInfo;
    }

    public void startCollect(final IMessageObserver fpsObserver) {
        final ControllerInfo info = ControllerInfo.get(mContext, mCCStrategy);
        mControllerInfo = info;
        mStartMills = System.currentTimeMillis();
        // The baseline traffic is read only when the netflow switch is on; -1 makes the report's
        // netflow -1.
        mStartTraffic = info.netflow == 1 ? SystemInfo.getTraffic() : -1;
        mSampleThread = new HandlerThread("gem-collect");
        mSampleThread.start();
        // Every sampler is posted to this one looper, so they run one at a time and share the
        // fields without locks.
        Handler handler = new Handler(mSampleThread.getLooper());
        // CPU and memory share cpu_cycle; sampleCpuAndMemory checks each switch again, so only the
        // enabled half is read.
        if (info.cpu == 1 || info.mem == 1) {
            every(handler, info.cpu_cycle, new Runnable() {
                @Override
                public void run() {
                    sampleCpuAndMemory(info);
                }
            });
        }
        if (info.wifi == 1) {
            every(handler, info.signal_cycle, new Runnable() {
                @Override
                public void run() {
                    mSignalLevel = DevicesInfo.getSignalLevel();
                    mWifiRssi = DevicesInfo.getWifiRssi(mContext);
                }
            });
        }
        if (info.battery == 1) {
            every(handler, info.mBatteryCycle, new Runnable() {
                @Override
                public void run() {
                    // A temperature of -1 from BatteryListener, before its first broadcast, leaves
                    // the maximum unchanged.
                    mBatteryTempMax = Math.max(mBatteryTempMax, BatteryListener.getTemperature());
                }
            });
        }
        if (info.fps == 1 && fpsObserver != null) {
            every(handler, info.fps_cycle, new Runnable() {
                @Override
                public void run() {
                    notifyFps(fpsObserver);
                }
            });
        }
        GPMLogger.i("[GameCollector] start " + mLevelName + " " + info);
    }

    /**
     * Joins the figures in argument order; for example (58.5, 60, 40, 3510, 2, 1, 0, 5, 3, 1)
     * gives "58.5_60_40_3510_2_1_0_5_3_1".
     */
    public void saveGSDKFps(float avgFps, int maxFps, int minFps, int totalNum, int hJitterTimes, int lJitterTimes,
                            int cJitterTimes, int belowLfps1, int belowLfps2, int belowLfps3, String fpsDots) {
        mFps = avgFps + "_" + maxFps + "_" + minFps + "_" + totalNum + "_" + hJitterTimes + "_" + lJitterTimes + "_"
                + cJitterTimes + "_" + belowLfps1 + "_" + belowLfps2 + "_" + belowLfps3;
        mFpsDots = fpsDots;
    }

    public void saveGSDKGpuInfo(String gpu) {
        mGpu = gpu;
    }

    public void endCollect() {
        if (mSampleThread != null) {
            // Quitting drops samples that have not run yet, and join waits for the one in
            // progress. If the wait is interrupted, the interrupt flag is restored and the report
            // is built anyway.
            mSampleThread.quit();
            try {
                mSampleThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        Map<String, String> infos = CollectionCompat.createMap(24);
        infos.put("level", String.valueOf(mLevelName));
        infos.put("zone", String.valueOf(mZoneId));
        infos.put("room_ip", String.valueOf(mRoomIp));
        infos.put("duration", String.valueOf(System.currentTimeMillis() - mStartMills));
        infos.put("model", mDeviceInfoHelper == null ? "-1" : mDeviceInfoHelper.mModel);
        infos.put("cpu_model", String.valueOf(Hardware.sCpuModel));
        infos.put("cores", Hardware.sCpuCoreNum);
        infos.put("totalmem", Hardware.sTotalMem);
        infos.put("resolution", Hardware.sScreenResolution);
        // Three samples of 20, 30 and 40 give 30.0; with no samples the ternary is a float, so the
        // report reads "-1.0".
        infos.put("cpu_avg", String.valueOf(mCpuSamples == 0 ? -1 : mCpuSum / mCpuSamples));
        infos.put("cpu_max", String.valueOf(mCpuMax));
        infos.put("app_cpu_avg", String.valueOf(mCpuSamples == 0 ? -1 : mAppCpuSum / mCpuSamples));
        infos.put("app_mem_max", String.valueOf(mAppMemMax));
        infos.put("avail_mem_min", String.valueOf(mAvailMemMin));
        infos.put("signal_level", String.valueOf(mSignalLevel));
        infos.put("wifi_rssi", String.valueOf(mWifiRssi));
        // The battery level is the current reading at the end of the level, not an average.
        infos.put("battery", String.valueOf(BatteryListener.getLevel()));
        infos.put("battery_temp_max", String.valueOf(mBatteryTempMax));
        infos.put("netflow", String.valueOf(mStartTraffic < 0 ? -1 : SystemInfo.getTraffic() - mStartTraffic));
        infos.put("fps", mFps);
        infos.put("fps_dots", String.valueOf(mFpsDots));
        infos.put("gpu", String.valueOf(mGpu));
        // The custom params go in last, so they override any built-in key of the same name, and
        // clearing them keeps them out of the next level's report.
        synchronized (GameCollector.class) {
            if (sCustomParams != null) {
                infos.putAll(sCustomParams);
                sCustomParams.clear();
            }
        }
        mGemReportHelper.reportEvent(EVENT_NAME, infos);
    }

    private void sampleCpuAndMemory(ControllerInfo info) {
        if (info.cpu == 1) {
            float cpu = SystemInfo.getTotalCPURate();
            mCpuSum += cpu;
            mCpuMax = Math.max(mCpuMax, cpu);
            mAppCpuSum += SystemInfo.getProcessCPURate();
            mCpuSamples++;
        }
        if (info.mem == 1) {
            mAppMemMax = Math.max(mAppMemMax, SystemInfo.getProcessMemory(mContext));
            long available = SystemInfo.getAvailableMemory(mContext);
            mAvailMemMin = mAvailMemMin < 0 ? available : Math.min(mAvailMemMin, available);
        }
    }

    /**
     * The frame rate since the last notice, from the native frame counter; the first notice only
     * starts the count.
     */
    private void notifyFps(IMessageObserver fpsObserver) {
        int frames = GPMNativeHelper.getNativeFrames();
        long now = System.currentTimeMillis();
        // The time check avoids dividing by zero when two notices fall in the same millisecond.
        // For example, 1200 to 1260 frames over 1000 ms sends "60.0".
        if (mLastFrames >= 0 && now > mLastFramesMills) {
            fpsObserver.onMessage(String.valueOf((frames - mLastFrames) * 1000f / (now - mLastFramesMills)));
        }
        mLastFrames = frames;
        mLastFramesMills = now;
    }

    /**
     * The first run comes one cycle after posting, not at once. Each run reposts itself after the
     * sample, so cycles are measured from the end of each sample, and the chain stops when the
     * looper quits.
     */
    private static void every(final Handler handler, final long cycleMills, final Runnable sample) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sample.run();
                handler.postDelayed(this, cycleMills);
            }
        }, cycleMills);
    }
}
