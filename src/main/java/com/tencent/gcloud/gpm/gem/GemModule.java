/*
 * Collects game performance and network diagnostics and sends them out as report events.
 * initContext builds a report helper, one background "gem-work" thread, system listeners, and the
 * login, call, speed-test and connectivity features. Almost all later work goes to that thread
 * through postSafeInWorkHandler, so tasks run one at a time in the order they were posted. A level
 * runs from markLevelLoad to markLevelFin: the first creates a GameCollector on the worker, and
 * the second reduces Routine's frame-rate samples to summary counts, saves them and ends the
 * collector. JSON-string overloads turn their input into maps and call the map versions.
 */
package com.tencent.gcloud.gpm.gem;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;

import com.tencent.gcloud.gpm.apm.Routine;
import com.tencent.gcloud.gpm.gem.base.lifecycle.ActivityLifecycleCallbacksWrapper;
import com.tencent.gcloud.gpm.gem.base.lifecycle.ActivityLifecycleDetector;
import com.tencent.gcloud.gpm.gem.base.report.GemReportHelper;
import com.tencent.gcloud.gpm.gem.base.sys.BatteryListener;
import com.tencent.gcloud.gpm.gem.base.sys.DevicesInfo;
import com.tencent.gcloud.gpm.gem.base.sys.Hardware;
import com.tencent.gcloud.gpm.gem.base.sys.NetworkUtils;
import com.tencent.gcloud.gpm.gem.base.sys.SystemInfo;
import com.tencent.gcloud.gpm.gem.base.utils.AppInfoHelper;
import com.tencent.gcloud.gpm.gem.base.utils.CollectionCompat;
import com.tencent.gcloud.gpm.gem.core.call.CallRecorder;
import com.tencent.gcloud.gpm.gem.core.connect.ConnectivityTester;
import com.tencent.gcloud.gpm.gem.core.game.ControllerInfo;
import com.tencent.gcloud.gpm.gem.core.game.GameCollector;
import com.tencent.gcloud.gpm.gem.core.login.LoginEventRecorder;
import com.tencent.gcloud.gpm.gem.core.speed.SpeedTestManager;
import com.tencent.gcloud.gpm.portal.SessionState;
import com.tencent.gcloud.gpm.reporter.TDMReportExecStatusHelper;
import com.tencent.gcloud.gpm.template.CCStrategyTemplate;
import com.tencent.gcloud.gpm.template.GPMModuleTemplate;
import com.tencent.gcloud.gpm.utils.DeviceInfoHelper;
import com.tencent.gcloud.gpm.utils.GPMLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * mContext, mCCStrategyTemplate, mDeviceInfoHelper and the log and fps observers are inherited,
 * not assigned here; initContext only proceeds once mContext is non-null.
 */
public class GemModule extends GPMModuleTemplate {
    /**
     * Set at the start of the first initContext that gets past the context check and never
     * cleared, even if the rest of that init throws. Every later initContext call therefore
     * returns 10001.
     */
    private AtomicBoolean mIsInitialized = new AtomicBoolean(false);

    /**
     * Null until initContext starts the worker thread. While it is null, postSafeInWorkHandler
     * drops every task.
     */
    private Handler mWorkHandler = null;
    private GemReportHelper mGemReportHelper = null;
    /**
     * Lazily filled by getOpenId from preferences when setOpenId has not been called.
     */
    private String mOpenId = null;
    /**
     * Zone and server address are read only when markLevelLoad builds a GameCollector, so
     * setServerInfo must come before markLevelLoad to reach that level.
     */
    private String mZoneId = null;
    private String mRoomIp = null;

    // 登录阶段统计开关
    private boolean mLoginSwitch = true;

    // 呼叫相关
    private CallRecorder mCallRecorder = null;

    /**
     * Guards detectInTimeout so that only one TCP speed test is queued or running at a time.
     */
    private AtomicBoolean mIsTimeOutDetecting = new AtomicBoolean(false);

    // 帧率统计及上报采集信息
    private volatile GameCollector mGameCollector = null;

    public GemModule(String name, String appID, CCStrategyTemplate cc,
                     TDMReportExecStatusHelper reportExecStatusHelper,
                     SessionState sessionState, DeviceInfoHelper deviceInfoHelper) {
        super(name, appID, cc, reportExecStatusHelper, sessionState, deviceInfoHelper);
    }

    /**
     * Returns 0 on success, 10002 with no context, 10001 on repeat calls, and 10004 if a step
     * throws. getErrorMsg has no text for 10004, so it gives "unknown: 10004".
     */
    @Override
    public int initContext(String appId, String engine, boolean debug) {
        try {
            // Checked first because getCreateTimeSec and every later setup step use mContext.
            if (null == this.mContext) {
                return 10002;
            }

            // 初始化调试环境
            if (debug) {
                this.enableDebugMode();
            }

            // 相关资源的初始化，同步过程
            if (mIsInitialized.get()) {
                return 10001;
            }
            mIsInitialized.set(true);

            // Created before the init event is reported and before init4Biz, which hands this
            // helper to the call recorder, speed tests and connectivity tester.
            mGemReportHelper = new GemReportHelper(debug, this);

            // 上报初始化事件
            mGemReportHelper.reportInitEvent(this.getCreateTimeSec(), debug);

            // 启动工作线程，用于处理非UI的其他工作
            HandlerThread ht = new HandlerThread("gem-work");
            // The thread and handler must exist before init4Biz: it posts tasks and passes
            // mWorkHandler to LoginEventRecorder and CallRecorder, and a null handler would drop
            // them.
            ht.start();
            mWorkHandler = new Handler(ht.getLooper());

            // 初始化系统信息
            init4SysInfo();

            // 安装Activity生命周期监听
            ActivityLifecycleDetector.install(mContext);

            // 业务功能
            init4Biz();

            // Activity销毁的监听
            ActivityLifecycleDetector.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacksWrapper() {
                @Override
                public void onActivityDestroyed(Activity activity) {
                    // This runs for every destroyed activity, not only the last one, except one
                    // destroyed to be recreated for a configuration change such as a rotation.
                    super.onActivityDestroyed(activity);
                    // 销毁电池信息的监听回调器
                    if (!activity.isChangingConfigurations()) {
                        // Pairs with startBatteryListener in init4SysInfo.
                        BatteryListener.stopBatteryListener();
                    }
                }
            });
        } catch (Exception e) {
            // The initialized flag stays set, so a retry after this failure reports a duplicate
            // init instead of initializing again.
            return 10004;
        }

        return 0;
    }

    @Override
    public void enableDebugMode() {
        GPMLogger.enableDebugMode();
        GPMLogger.setLogObserver(mLogActionObserver);
    }

    @Override
    public void setServerInfo(String zoneId, String serverIp) {
        // Only stored. A collector that already exists keeps the values it was built with.
        this.mZoneId = zoneId;
        this.mRoomIp = serverIp;
    }

    @Override
    public void markLevelLoad(String name) {
        // Ends any level still open first, so two loads in a row never leave two collectors alive.
        markLevelFin();

        // 合法性校验
        if (null == mContext || null == mGemReportHelper) {
            // Without the report helper, that is before initContext succeeds, no collector is
            // created and the load is dropped.
            GPMLogger.dispatch(-1, "Start");
            GPMLogger.w("[GemModule] markLevelLoad: null == mContext || null == mGemReportHelper");
            return;
        }

        // 加入工作线程
        postSafeInWorkHandler(new Runnable() {
            // The collector is assigned on the worker thread but read on the caller's thread in
            // markLevelFin, saveFps and saveGpuInfo. That is why the field is volatile.
            @Override
            public void run() {
                // 创建收集逻辑
                mGameCollector = new GameCollector(mContext, mCCStrategyTemplate,
                        mDeviceInfoHelper, mGemReportHelper, name, mZoneId, mRoomIp);

                // 开始统计
                mGameCollector.startCollect(mFpsActionObserver);
            }
        });
    }

    @Override
    public void markLevelFin() {
        // 合法性校验
        if (null == mGameCollector) {
            // A load may have passed its check while its creation task still waits on the worker.
            // Posting the end behind it lets the collector that task creates still be ended.
            GPMLogger.dispatch(-1, "End");
            GPMLogger.w("[GemModule] markLevelFin: null == mGameCollector");
            // 工作线程中可能还有未执行的创建任务，同样在其之后结束收集
            postSafeInWorkHandler(new Runnable() {
                @Override
                public void run() {
                    if (null != mGameCollector) {
                        mGameCollector.endCollect();
                        mGameCollector = null;
                    }
                }
            });
            return;
        }

        // 结束收集相关业务，计算相关的信息
        if (mGameCollector != null) {
            // 计算帧率等相关的信息
            ControllerInfo controllerInfo = mGameCollector.getControllerInfo();
            // Each entry is one instantaneous frame-rate sample for the level. The list is walked
            // once to build every statistic below.
            List<Float> fpss = Routine.getFpsList();
            // With no samples or no controller thresholds, no fps summary is saved, but the
            // collector is still ended below.
            if (fpss.size() == 0 || controllerInfo == null) {
                GPMLogger.w("frames buffer is zero");
            } else {
                // 累加的帧率
                float realFpsSum = 0.0f;
                // 最小的瞬时帧率
                float minFps = 10000000f;
                // 最大的瞬时帧率
                float maxFps = 0f;
                // 严重抖动的阈值
                int highJitter = -10;
                // 之间抖动的左边界
                int liteJitterL = -10;
                // 之间抖动的右边界
                int liteJitterR = -4;
                // 低于三个指标的次数
                int numOfLfps1 = 0;
                // Each sample falls into at most one bucket, the lowest threshold it is under. If
                // lfps1 were 20 and lfps2 30, a sample of 25 adds only to numOfLfps2.
                int numOfLfps2 = 0;
                int numOfLfps3 = 0;
                // 高抖动帧数
                int numOfHJitter = 0;
                // 轻度抖动的帧数
                int numOfLJitter = 0;
                // 自定义配置的抖动
                int numOfCusJitter = 0;

                // 前一帧的瞬时帧率
                float lastFps = -1f;
                // Comma-joined sample trail with a trailing comma. Samples 60, 50, 58 give
                // "60.0,50.0,58.0,".
                StringBuilder sFps = new StringBuilder();
                for (float fps : fpss) {
                    // 计算累加，用于后续的计算平均帧率
                    realFpsSum += fps;
                    // 计算最大最小的瞬时帧率
                    if (minFps > fps) {
                        minFps = fps;
                    }
                    if (maxFps < fps) {
                        maxFps = fps;
                    }
                    // 统计低于三个阈值的数量 低于某个指标将不再计算后续的指标波动次数
                    if (fps < controllerInfo.lfps1) {
                        ++numOfLfps1;
                    } else if (fps < controllerInfo.lfps2) {
                        ++numOfLfps2;
                    } else if (fps < controllerInfo.lfps3) {
                        ++numOfLfps3;
                    }

                    sFps.append(fps + ",");

                    // lastFps starts at -1, so the first sample has no predecessor and adds no
                    // jitter. Samples of 0 or below also start the chain over.
                    if (lastFps > 0) {
                        float differ = fps - lastFps;
                        // Only drops count. From 60 to 48 the difference is -12, below -10, so it
                        // is severe. From 60 to 54 it is -6, inside [-10, -4), so it is light.
                        // From 60 to 50 it is exactly -10, which also counts as light.
                        if (differ < highJitter) {
                            ++numOfHJitter;
                        } else if (differ >= liteJitterL && differ < liteJitterR) {
                            ++numOfLJitter;
                        }

                        // 自定义阈值的抖动情况
                        if (differ <= controllerInfo.fcntx0) {
                            ++numOfCusJitter;
                        }
                    }
                    // Updated after the comparison, so each difference uses consecutive samples.
                    lastFps = fps;
                }
                // 计算平均的帧率
                float avgFps = realFpsSum / fpss.size();
                // 保存相关的数据
                saveFps(avgFps, (int) maxFps, (int) minFps, fpss.size(),
                        numOfHJitter, numOfLJitter, numOfCusJitter,
                        numOfLfps1, numOfLfps2, numOfLfps3,
                        sFps.toString());
            }
        }

        // 加入工作线程
        postSafeInWorkHandler(new Runnable() {
            // The collector may already be gone if another fin or load ran first. The null check
            // makes a second end do nothing.
            @Override
            public void run() {
                // 合法性校验
                if (null == mGameCollector) {
                    return;
                }

                // 结束测量帧率、上报相关的信息
                mGameCollector.endCollect();
                mGameCollector = null;
            }
        });
    }

    /**
     * Also called directly from markLevelFin. Values are captured as finals for the worker task.
     */
    @Override
    public void saveFps(final float avg_fps, final int max_fps, final int min_fps,
                        final int total_num, final int hjitter_times, final int ljitter_times, final int cjitter_times,
                        final int below_lfps1, final int below_lfps2, final int below_lfps3, final String fps_dots) {
        // 合法性校验
        if (null == mGameCollector) {
            GPMLogger.dispatch(-1, "saveFps");
            GPMLogger.w("[GemModule] saveFps: null == mGameCollector");
            return;
        }

        // 加入工作线程
        postSafeInWorkHandler(new Runnable() {
            @Override
            public void run() {
                // 合法性校验
                if (null == mGameCollector) {
                    return;
                }
                // 保存FPS相关信息，保存内容
                mGameCollector.saveGSDKFps(avg_fps, max_fps, min_fps, total_num, hjitter_times,
                        ljitter_times, cjitter_times, below_lfps1, below_lfps2, below_lfps3, fps_dots);
            }
        });
    }

    @Override
    public void saveGpuInfo(final String gpu) {
        // 合法性校验
        if (null == mGameCollector) {
            GPMLogger.dispatch(-1, "saveGpuInfo");
            GPMLogger.w("[GemModule] saveGpuInfo: null == mGameCollector");
            return;
        }

        // 加入工作线程
        postSafeInWorkHandler(new Runnable() {
            @Override
            public void run() {
                // 合法性校验
                if (null == mGameCollector) {
                    return;
                }
                // 保存Gpu相关的信息
                mGameCollector.saveGSDKGpuInfo(gpu);
            }
        });
    }

    @Override
    public void setOpenId(String openId) {
        // 设置OpenId
        this.mOpenId = openId;

        if (mContext == null) {
            GPMLogger.w("[GemModule] setOpenId: null == mContext");
        } else {
            // 持久化OpenId
            SharedPreferences sharedPreferences = mContext.getSharedPreferences("tri_cfg", ContextWrapper.MODE_PRIVATE);
            sharedPreferences.edit().putString("openid", openId).apply();
        }
    }

    @Override
    public void setQulaity(int quality) {
        // 质量设置未使用
    }

    /**
     * Maps initContext codes to text. Any code without a case, including 10004, gets the "unknown:
     * " form.
     */
    @Override
    public String getErrorMsg(int errCode) {
        String msg;

        switch (errCode) {
            case 10001:
                msg = "duplicate init";
                break;
            case 10003:
                msg = "disabled by cc";
                break;
            case 10002:
                msg = "context is null";
                break;
            default:
                msg = "unknown: " + errCode;
                break;
        }

        return msg;
    }

    @Override
    public void postEvent(String eventName, Map<String, String> eventParams) {
        // Sent on the calling thread, not the worker. Without the report helper, which initContext
        // creates, the event is dropped.
        if (null == mContext || null == mGemReportHelper) {
            GPMLogger.w("[GemModule] setOpenId: null == mContext || null == mGemReportHelper");
            GPMLogger.dispatch(-1, "ReportEvent");
            return;
        }

        // 触发的上报事件中，添加了2个跟玩家有关的属性：
        // 1. 当前的网络类型
        // 2. 本地DNS信息
        if (null == eventParams) {
            // A null map is swapped for a new one sized for the two keys added below.
            eventParams = CollectionCompat.createMap(2);
        }

        // 添加当前的网络类型
        eventParams.put("xg", DevicesInfo.getNetworkName(mContext));
        // 添加本地DNS信息
        eventParams.put("ldns", NetworkUtils.getLocalDnsServers(mContext));

        // 提交上传
        mGemReportHelper.reportEvent(eventName, eventParams);
    }

    @Override
    public void postEvent(String eventName, String eventParams) {
        // Every key's value becomes a string through String.valueOf, so nested objects or arrays
        // turn into their JSON text. Any parse or send failure is logged and the event is dropped.
        try {
            // 解析相关属性
            JSONObject oJs = new JSONObject(eventParams);
            Map<String, String> xParams = new HashMap<String, String>();

            // 遍历所有的属性Key
            Iterator<String> keyIt = oJs.keys();
            while (keyIt.hasNext()) {
                String key = keyIt.next();
                xParams.put(key, String.valueOf(oJs.get(key)));
            }

            // 转换为调用函数的形式
            this.postEvent(eventName, xParams);
        } catch (Throwable throwable) {
            // 精简异常处理
            GPMLogger.w("[GemModule] postEvent parse json failed");
        }
    }

    @Override
    public void addCustomParamsInStepEvent(final String moduleCode, final Map<String, String> customParams) {
        // 合法性校验
        if (null == mWorkHandler || null == customParams) {
            GPMLogger.w("[GemModule] addCustomParamsInStepEvent: null == mWorkHandler || null == eventParams");
            GPMLogger.dispatch(-1000, "SetEvent");
            return;
        }

        // 总开关控制是否做登录阶段的统计信息
        if (!mLoginSwitch) {
            GPMLogger.d("[GemModule] addCustomParamsInStepEvent: mLoginSwitch == false");
            // 返回特定的错误码
            GPMLogger.dispatch(0, "SetEvent");
            return;
        }

        // 在工作线程中执行
        postSafeInWorkHandler(new Runnable() {
            @Override
            public void run() {
                // 调用登录统计函数
                LoginEventRecorder.addCustomParams(moduleCode, customParams);
            }
        });
    }

    @Override
    public void addCustomParamsInStepEvent(String moduleCode, String customParams) {
        // Same conversion as the string postEvent. A failure only logs and never reaches the map
        // overload.
        try {
            // 解析相关属性
            JSONObject oJs = new JSONObject(customParams);
            Map<String, String> xParams = new HashMap<String, String>();

            // 遍历所有的属性Key
            Iterator<String> keyIt = oJs.keys();
            while (keyIt.hasNext()) {
                String key = keyIt.next();
                xParams.put(key, String.valueOf(oJs.get(key)));
            }

            // 设置相关的属性
            this.addCustomParamsInStepEvent(moduleCode, xParams);
        } catch (Throwable throwable) {
            // 精简异常处理
            GPMLogger.w("[GemModule] addCustomParamsInStepEvent parse json failed");
        }
    }

    @Override
    public void addCustomParamsInGame(final Map<String, String> customParams) {
        // 参数合法性校验
        if (null == mContext || null == mGemReportHelper || null == customParams) {
            GPMLogger.dispatch(-1000, "Start");
            GPMLogger.w("[GemModule] addCustomParamsInGame: null == mContext || null == mGemReportHelper || null == eventParams");
            return;
        }

        // 转调
        postSafeInWorkHandler(new Runnable() {
            @Override
            public void run() {
                // 添加自定义属性
                GameCollector.addCustomParams(customParams);
            }
        });
    }

    @Override
    public void addCustomParamsInGame(String customParams) {
        // Converts JSON object keys and values to strings, then defers to the map overload. Parse
        // errors are logged and nothing is added.
        try {
            // 解析相关属性
            JSONObject oJs = new JSONObject(customParams);
            Map<String, String> xParams = new HashMap<String, String>();

            // 遍历所有的属性Key
            Iterator<String> keyIt = oJs.keys();
            while (keyIt.hasNext()) {
                String key = keyIt.next();
                xParams.put(key, String.valueOf(oJs.get(key)));
            }

            // 转调
            this.addCustomParamsInGame(xParams);
        } catch (Throwable throwable) {
            // 精简异常处理
            GPMLogger.w("[GemModule] addCustomParamsInGame parse json failed");
        }
    }

    /**
     * Only moduleCode, stageId, the success flag (errCode equal to 0), retry, cusMsg and notNet
     * reach LoginEventRecorder.
     */
    @Override
    public void postStepEvent(final String moduleCode, final int stageId,
                              final int errCode, final int cusCode, final String cusMsg, final String jsCustom,
                              final boolean notNet, final boolean retry) {
        // 参数合法性校验
        if (null == mWorkHandler || null == moduleCode) {
            GPMLogger.w("[GemModule] postStepEvent: null == mWorkHandler || null == eventCategory");
            GPMLogger.dispatch(-1, "SetEvent");
            return;
        }

        // 登录阶段总开关
        if (!mLoginSwitch) {
            GPMLogger.d("[GemModule] postStepEvent: mLoginSwitch == false");
            // 返回特定的错误码
            GPMLogger.dispatch(0, "SetEvent");
            return;
        }

        // 上报相关的属性
        postSafeInWorkHandler(new Runnable() {
            @Override
            public void run() {
                // 记录登录步骤
                LoginEventRecorder.record(moduleCode, stageId, errCode == 0,
                        retry, cusMsg, notNet);
            }
        });
    }

    @Override
    public void detectInTimeout() {
        // A second call while a test is pending is refused with -1 instead of queuing another
        // test.
        if (mIsTimeOutDetecting.get()) {
            // 单次探测被拒绝的错误码
            GPMLogger.dispatch(-1, "DetectInTimeout");
            GPMLogger.w("[GemModule] detectInTimeout: mIsTimeOutDetecting == true");
            return;
        }
        // 更新状态，防止重复测速
        mIsTimeOutDetecting.set(true);

        // The finally block clears the flag even if the test throws, so later detections stay
        // possible. The 0 dispatch only happens when the test returns normally.
        postSafeInWorkHandler(new Runnable() {
            @Override
            public void run() {
                try {
                    // 执行TCP的测速
                    SpeedTestManager.testTcpSpeed();
                    // 测速完成后的反馈
                    GPMLogger.dispatch(0, "DetectInTimeout");
                } finally {
                    // 更新状态
                    mIsTimeOutDetecting.set(false);
                }
            }
        });
        // With no handler the task was silently dropped, so the flag is cleared here; otherwise it
        // would stay set forever.
        if (null == mWorkHandler) {
            mIsTimeOutDetecting.set(false);
        }
    }

    /**
     * 获取创建时间，然后本地持久化
     */
    private int getCreateTimeSec() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("tri_cfg", ContextWrapper.MODE_PRIVATE);
        int createSec = sharedPreferences.getInt("create_time", -1);
        // -1 is the default used when the key has never been written.
        if (-1 == createSec) {
            // Seconds stored as an int.
            int curSec = (int) TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
            sharedPreferences.edit().putInt("create_time", curSec).apply();
            createSec = curSec;
        }

        return createSec;
    }

    /**
     * 对系统信息进行初始化
     */
    private void init4SysInfo() {
        // 信号相关的信息
        DevicesInfo.startMobileSignalListener(mContext);
        // 电池相关的信息
        BatteryListener.startBatteryListener(mContext);
        // 硬件相关的信息
        Hardware.init(mContext, mDeviceInfoHelper);
    }

    /**
     * 业务功能的初始化
     */
    private void init4Biz() {
        try {
            // 登录事件的开关
            mLoginSwitch = mCCStrategyTemplate.getBool("login", true);
            // 在工作线程中初始化登录事件记录
            postSafeInWorkHandler(new Runnable() {
                // Runs on the worker, so LoginEventRecorder is set up on the thread its own tasks
                // run on.
                @Override
                public void run() {
                    // 登录步骤上报的注册
                    LoginEventRecorder.init(mWorkHandler, new LoginEventRecorder.ReportHints() {
                        @Override
                        public void needReport(String category, Map<String, String> loginInfo) {
                            // Room for the caller's entries plus the 12 keys added below. Later
                            // puts replace caller keys with the same names.
                            Map<String, String> nLoginfo = CollectionCompat.createMap(loginInfo.size() + 12);
                            nLoginfo.putAll(loginInfo);
                            GPMLogger.i("[loginInfo] " + loginInfo.toString());

                            nLoginfo.put("version", "8.0.6.2" + "." + 2 + "." + 3);
                            nLoginfo.put("devices", "-1");
                            nLoginfo.put("wifi_rssi", String.valueOf(DevicesInfo.getWifiRssi(mContext)));
                            nLoginfo.put("gate_delay", "-1");
                            nLoginfo.put("wifi_speed", String.valueOf(DevicesInfo.getWifiLinkSpeed(mContext)));
                            nLoginfo.put("free_storage", String.valueOf(SystemInfo.getFreeExternalStorage(mContext)));
                            nLoginfo.put("total_storage", String.valueOf(SystemInfo.getTotalExternalStorage(mContext)));
                            nLoginfo.put("signal_level", String.valueOf(DevicesInfo.getSignalLevel()));
                            nLoginfo.put("xg", DevicesInfo.getNetworkName(mContext));
                            nLoginfo.put("totalmem", String.valueOf(SystemInfo.getTotalMemory(mContext)));
                            nLoginfo.put("ldns", NetworkUtils.getLocalDnsServers(mContext));
                            // 添加渠道相关的信息
                            nLoginfo.put("AppChannel", String.valueOf(AppInfoHelper.getTdmChannelId(mContext)));

                            // 上报相关的信息
                            String eventName = "gsdk_report_" + category;
                            // The category becomes the event name with "gsdk_report_" in front.
                            if (mGemReportHelper != null) {
                                mGemReportHelper.reportEvent(eventName, nLoginfo);
                            }
                        }
                    });
                }
            });

            // 创建呼叫的延迟检测，默认的调用间隔设置为1分钟一次
            mCallRecorder = new CallRecorder(mWorkHandler, mGemReportHelper, 1 * 60000L);
            // 检测时间间隔
            int callReportIntervalSec = mCCStrategyTemplate.getInt("mode_freq", 60);
            // The strategy value is in seconds and the long multiply avoids int overflow. The
            // default 60 gives 60000 ms, the same as the constructor interval, and 30 would give
            // 30000.
            mCallRecorder.setCallReportIntervalMills(callReportIntervalSec * 1000L);

            // TCP\UDP探测的服务器列表
            String tcpDetectServers = mCCStrategyTemplate.getString("tcp", "", "");
            String udpDetectServers = mCCStrategyTemplate.getString("udp", "", "");
            // Both lists default to empty strings. init runs on the calling thread before the
            // start task below is queued, so the test always starts after init has finished.
            SpeedTestManager.init(mContext, mGemReportHelper, tcpDetectServers, udpDetectServers);

            // 在工作线程中开始网络测速
            postSafeInWorkHandler(new Runnable() {
                // The channel comes from the "up_protocol" strategy value and defaults to "down".
                @Override
                public void run() {
                    // 获取探测的通道
                    String detectChannel = mCCStrategyTemplate.getString("up_protocol", "down", "down");
                    // 开始网络测速分析
                    SpeedTestManager.startTest(detectChannel);
                }
            });

            // 连通性测试
            new ConnectivityTester(mCCStrategyTemplate, mGemReportHelper).testConnectivity();
        } catch (Exception e) {
            GPMLogger.e("[GemModule] init4Biz: exception:" + e);
        }
    }

    /**
     * Order of lookup: the field, then the "openid" preference, then "UNKNOWN". With no context,
     * "UNKNOWN" is cached and stays until setOpenId replaces it.
     */
    public String getOpenId() {
        if (mOpenId == null) {
            if (mContext == null) {
                mOpenId = "UNKNOWN";
            } else {
                SharedPreferences sharedPreferences = mContext.getSharedPreferences("tri_cfg", ContextWrapper.MODE_PRIVATE);
                mOpenId = sharedPreferences.getString("openid", "UNKNOWN");
            }
        }

        return mOpenId;
    }

    /**
     * Every task runs on the one gem-work thread in posting order, which several methods rely on
     * to sequence the collector's create, save and end.
     */
    public void postSafeInWorkHandler(final Runnable runnable) {
        if (mWorkHandler != null) {
            mWorkHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Catching Throwable stops one failing task from ending the looper, which
                    // would halt every later task.
                    try {
                        runnable.run();
                    } catch (Throwable throwable) {
                        GPMLogger.e("[GemModule] postSafeInWorkHandler: exception:" + throwable);
                    }
                }
            });
        }
    }
}
