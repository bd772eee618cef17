/*
 * Implements the Java side of a performance-monitoring module. Each public call is checked against
 * a cloud-control strategy, and scene, tag, value and frame data are forwarded to native code
 * through GPMNativeHelper. initContext must run first: it resolves the strategy, builds the
 * polling, receiver, memory-trim and thermal helpers, registers them for lifecycle callbacks and
 * starts native monitoring. Only then does it set the init flag that validCheck requires. Scene
 * calls form a sequence: markLevelLoad opens a scene and gives it an index, markLevelLoadCompleted
 * and the tag methods report against that index, and markLevelFin closes it.
 */
package com.tencent.gcloud.gpm.apm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import com.tencent.gcloud.gpm.cloudcontrol.APMCCStrategy;
import com.tencent.gcloud.gpm.jni.GPMNativeHelper;
import com.tencent.gcloud.gpm.portal.SessionState;
import com.tencent.gcloud.gpm.qcc.QccAgent;
import com.tencent.gcloud.gpm.receiver.ReceiverMgr;
import com.tencent.gcloud.gpm.reporter.TDMReportExecStatusHelper;
import com.tencent.gcloud.gpm.service.ServiceAgent;
import com.tencent.gcloud.gpm.stepevent.StepEventPortal;
import com.tencent.gcloud.gpm.template.CCStrategyTemplate;
import com.tencent.gcloud.gpm.template.GPMModuleTemplate;
import com.tencent.gcloud.gpm.utils.DeviceInfoHelper;
import com.tencent.gcloud.gpm.utils.FileUtil;
import com.tencent.gcloud.gpm.utils.GPMLogger;
import com.tencent.gcloud.gpm.utils.WeSightConnection;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.Semaphore;

/**
 * Per-instance state tracks one scene at a time. mCurrentSceneName is non-null only between
 * markLevelLoad and markLevelFin. mTagStack holds the nested tags opened by beginTag.
 * mBackwardStartIdx is the index that every native levelControl call for the scene carries.
 */
@SuppressLint("NewApi")
public class ApmModule extends GPMModuleTemplate {
    // //////////////////////////////////////////////////////////////////////////////
    // ///////////////////////////////// STATIC /////////////////////////////////
    // //////////////////////////////////////////////////////////////////////////////
    // Private static members
    private static long mStartUpTIme = 0;
    /**
     * Starts with zero permits, so the thread started by startUpFinish blocks in acquire until
     * initContext releases a permit on its success path. Being static, it is shared by all
     * instances: each successful initContext adds one permit and each startUpFinish thread
     * consumes one.
     */
    private static Semaphore mInitSem = new Semaphore(0);
    // Public static methods
    public static void startUpFinish() {
        // Recorded on the caller's thread before the worker starts, so it marks when startUpFinish
        // was called, not when init finished. Thread.start guarantees the worker sees this write.
        mStartUpTIme = SystemClock.elapsedRealtime();
        
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                long processStartElapsed = 0;
                try {
                    // The process start time needs API 24. Below API 24 it stays 0, and native
                    // then receives 0.
                    if (Build.VERSION.SDK_INT >= 24) {
                        // Both values use SystemClock's elapsed-realtime base, so their difference
                        // is the time from process start to the startUpFinish call.
                        processStartElapsed = android.os.Process.getStartElapsedRealtime();
                    }
                    
                    // 等待初始化完成
                    mInitSem.acquire();
                    
                    // Reached only once a permit is available. An interrupt while waiting lands in
                    // the catch below, and the timing is then never posted.
                    GPMNativeHelper.postStartUpTime(mStartUpTIme, processStartElapsed);
                } catch (Exception e) {
                    GPMLogger.e("post startUpTime error: " + e.getMessage());
                }
            }
        };
        
        // A separate thread is used because acquire can block for as long as initialization takes,
        // which would otherwise stall the caller.
        Thread bootThread = new Thread(runnable);
        bootThread.setName("APM-startUpFinishThread");
        bootThread.start();
    }
    
    
    // //////////////////////////////////////////////////////////////////////////////
    // /////////////////////////////////// MEMBER //////////////////////////////
    // //////////////////////////////////////////////////////////////////////////////
    // Private Members
    // 用户openId
    private String mOpenId = null;
    // APM CloudControl 策略引用
    private APMCCStrategy mAPMCCStrategy = null;
    // 场景编号，以30000开始，每markLevelLoad自动累加1
    private int mForwardStartIdx = 30000;
    /**
     * markLevelLoad copies the forward counter here and then increments the forward one, so the
     * first scene gets 30000, the second 30001, and so on. The value is kept after markLevelFin.
     */
    private int mBackwardStartIdx = mForwardStartIdx;
    // 当前场景名称
    private String mCurrentSceneName = null;
    // 场景加载完成标志
    private boolean mIsLevelLoaded = false;
    // 场景结束标志
    private boolean mIsLevelFin = false;
    // 设置的画质
    private int mFusionQuality = 0;
    // QCC 代理
    private QccAgent mQccAgent = null;
    // Gpu信息Native是否设置
    private boolean mIsGpuInfoNativeSet = false;
    // 标记栈
    private Stack<String> mTagStack = new Stack<String>();
    // 轮询器
    private Routine mRoutine = null;
    // 接收器管理器
    private ReceiverMgr mReceiverMgr = null;
    // 降级管理器
    private TrimMemMgr mTrimMemMgr = null;
    //Step 关联事件入口
    private StepEventPortal mStepPortal = null;
    // 初始化标记
    private boolean mApmModelInit = false;
    // 重复初始化标记
    private boolean mApmModelDuplicateInit = false;
    
    //是否bugly已经设置
    private boolean mBuglySet = false;
    
    //服务端同步信息
    private long mSyncServerTime = 0;
    /**
     * Local wall-clock time in seconds (milliseconds divided by 1000), captured when
     * syncServerTime is called and sent to native together with the server time.
     */
    private long mSyncLocalTime = 0;
	
	//TDMServiceAgent 对象
	private ServiceAgent mServiceAgent = new ServiceAgent();

    // 移动热状态管理器
    private ThermalStatusMgr mThermalStatusMgr = null;

    //场景加载的时间戳
    private long mSceneLoadTimestamp = 0;
    /**
     * Milliseconds between markLevelLoad and markLevelLoadCompleted for the current scene,
     * truncated to int. For example, a load at 1000 ms and completion at 4500 ms give 3500. Each
     * markLevelLoad resets it to 0.
     */
    private int mSceneLoadTime = 0;

    // //////////////////////////////////////////////////////////////////////////////
    // /////////////////////////////////// METHOD //////////////////////////////
    // //////////////////////////////////////////////////////////////////////////////
    // Constuctor
    public ApmModule(String moduleName, String appId, CCStrategyTemplate cc, TDMReportExecStatusHelper reporter, SessionState sessionState, DeviceInfoHelper helper) {
        // Fields used below such as mContext, mCCStrategyTemplate, mSessionState and
        // mDeviceInfoHelper are not declared in this class; they are inherited.
        super(moduleName, appId, cc, reporter, sessionState, helper);
    }
    
    /**
     * Creates or truncates an empty file named tri_init in the app's private files directory by
     * opening it for writing and closing it at once. A FileNotFoundException is swallowed so that
     * init continues.
     */
    private void preCreateFile() {
    	//预创建 tri_init 文件
    	FileOutputStream fos = null;
    	try {
			fos = mContext.openFileOutput("tri_init" , Context.MODE_PRIVATE); 
			if(fos == null) {
				return;
			}
		} catch (FileNotFoundException e) {
			
		}finally {
			// The close sits in finally so the descriptor is released on every path, including the
			// early return.
			try {
				if(fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return;
    }
    
    // ValidCheck
    private boolean validCheck(String funcName, String tagName) {
        // Returns true only when the strategy is set, initContext has completed, and the strategy
        // enables the feature named by tagName. The checks run in this order, so the strategy is
        // never dereferenced while null. funcName appears only in log text.
        boolean valid = false;
        // CloudControl 未初始化
        if (mAPMCCStrategy == null) {
            GPMLogger.e("funcname: " + funcName + " cc is null");
        }
        // APM 模块未初始化
        else if (mApmModelInit == false) {
            GPMLogger.e("APM module inited failed");
        }
        // 查询CC，模块是否有效
        else if (mAPMCCStrategy.isFeatureEnabled(tagName) == false) {
            // A disabled feature is logged at verbose level, unlike the two error cases above.
            GPMLogger.v("funcname: " + funcName + " disabled by qcc");
        }
        // 模块有效
        else {
            valid = true;
        }
        return valid;
    }
    
    // postDyeingEvent
    @Override
    public void postDyeingEvent(int key, String info) {
        String funcname = "postDyeingEvent";
        // info is normalized before the native call. Null, all-whitespace and exactly "NA" become
        // null; anything else is passed untrimmed. For example, "  " and "NA" become null, but "
        // NA " is passed as " NA " because only the emptiness test trims.
        if (validCheck(funcname, "POST_EVENT")) {
            // 调用Native
            GPMNativeHelper.postEvent(key, info != null ? (info.trim().length() != 0 ? (info.equals("NA") ? null : info) : null) : null);
        }
    }
    
    // 修改bugly的配置
    private void buglyShare() {
        // The preference key and value are opaque strings. A missing entry reads as "N/A", which
        // also triggers the write. mBuglySet becomes true only after a write, so once a write
        // happens, later calls skip all work.
        if(mContext != null && !mBuglySet) {
            SharedPreferences buglysettings = null;
            buglysettings = mContext.getSharedPreferences("BuglySdkInfos", 0);
            if(buglysettings == null) {
                return;
            }
            String buglyIden = buglysettings.getString("b563002ef4", "N/A");
            // 单独版本时修改bugly的配置
            if(buglyIden == null || buglyIden.equals("N/A") || !buglyIden.equals("8.0.6.2.2.3")) {
                // 成功获取到配置再做处理
                SharedPreferences.Editor editor = buglysettings.edit();
                editor.putString("b563002ef4", "8.0.6.2.2.3");
                // commit writes synchronously, so the preferences file holds the new value before
                // initContext continues.
                editor.commit();
                // The enclosing check requires false here, so this toggle always sets it to true.
                mBuglySet = !mBuglySet;
            }
        }
    }
    // Init缓存OpenId
    private void initCachedOpenId() {

        // If setOpenId ran before initContext, mOpenId is persisted again. Otherwise the last
        // persisted id, or Constant.APM_USERNAME_DEFAULT_VALUE when none was stored, is handed to
        // native. The two branches are exclusive because mOpenId does not change between them.
        if (mOpenId != null) {
            SharedPreferences settings = mContext.getSharedPreferences("apm_cfg", 0);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putString(Constant.APM_USER_NAME_KEY, mOpenId);
                    editor.commit();
                }
            }
        }

        // 如果当前未登录，调取上次openId
        if (mOpenId == null) {
            SharedPreferences settings = mContext.getSharedPreferences("apm_cfg", 0);
            if (settings != null) {
                String defaultUserId = settings.getString(Constant.APM_USER_NAME_KEY, Constant.APM_USERNAME_DEFAULT_VALUE);
                GPMLogger.d("retrive last login name : " + defaultUserId);
                if (defaultUserId != null) {
                    // Only the no-id branch calls native, since setOpenId has already passed any
                    // non-null mOpenId to native.
                    GPMNativeHelper.setOpenId(defaultUserId);
                }
            }
        }
    }
    // 手动开启Verbose log
    private static void manualOpenVerboseMode() {
        // Enables both debug and verbose logging on the Java logger and on the native side
        // together, so both layers log at the same level.
        GPMLogger.v("verbose mode");
        GPMLogger.enableDebugMode();
        GPMLogger.enableVerboseMode();
        GPMNativeHelper.enableDebugMode();
        GPMNativeHelper.enableVerboseMode();
    }
	
    // 检查Verbose log
    private static void checkVerboseMode() {
        // A marker file at this fixed device path switches verbose logging on. Only its existence
        // is checked, not its contents.
        File file = new File("/data/local/tmp/__apmtmode");
        if (file != null && file.exists()) {
            manualOpenVerboseMode();
        }
    }
    private void doCheckVerboseMode(Context context) {
        // The app-private marker named Constant.APM_T_MODE is checked first. The device-path
        // marker is consulted only when that one is absent. Either one enables the same verbose
        // mode.
        File transparentModeFile = context.getFileStreamPath(Constant.APM_T_MODE);
        if (transparentModeFile != null && transparentModeFile.exists()) {
            manualOpenVerboseMode();
        } else {
            checkVerboseMode();
        }
    }
	// 同步服务器时间
	@Override
	public void syncServerTime(long serverTime) {
        mSyncServerTime = serverTime;
        // Only the local time is converted to seconds; serverTime is stored and passed to native
        // unchanged.
        mSyncLocalTime = (System.currentTimeMillis() / 1000L);
        GPMNativeHelper.syncServerTime(mSyncServerTime, mSyncLocalTime);
    }

	// 初始化上下文
    @Override
    public int initContext(String appId, String engine, boolean debug) {
        //重复初始化返回-1
        if(mApmModelDuplicateInit) {
            // initContext returns -1 on any call after the first, 10003 when cloud control
            // disables the module or the INIT feature, and 0 on success. The duplicate flag is set
            // before those checks, so even a call that returned 10003 makes later retries return
            // -1.
            return -1;
        }
        else {
            // 通知Bugly进行共享
            buglyShare();

            // 赋值已经进入初始化
            mApmModelDuplicateInit = !mApmModelDuplicateInit;

            // QCC 代理
            if(mQccAgent == null) {
                // Created before the cloud-control checks, so checkDCLSByQcc can reach it even
                // when init later returns 10003.
                mQccAgent = new QccAgent(mContext, appId, mDeviceInfoHelper);
            }

            // Runs before enableDebugMode, so a marker file can turn on verbose logging even when
            // debug is false.
            doCheckVerboseMode(mContext);

            if (debug) {
                enableDebugMode();
            }

            // 预创建 tri_init 文件
            preCreateFile();

            // GPU info is read here with true and again in the first markLevelLoad with false. A
            // failure in the native call is logged and does not stop init.
            EngineMetaInfoHandler.GpuInfo gpuInfo = EngineMetaInfoHandler.getGpuInfo(mContext, true);
            try {
                GPMNativeHelper.nativeSetGfxInfo(
                        gpuInfo.getVendor(),
                        gpuInfo.getRender(),
                        gpuInfo.getVersion()
                );
            } catch(Exception e1) {
                GPMLogger.e("NativeSetGfxInfo Error");
            }
            
            // The template must be an APMCCStrategy, because every later step in this method
            // dereferences mAPMCCStrategy.
            if (mCCStrategyTemplate instanceof APMCCStrategy) {
                mAPMCCStrategy = (APMCCStrategy) mCCStrategyTemplate;
            }
            
            //发送开机包
            if (mAPMCCStrategy.isFeatureEnabled("LAUNCH_MSG")) {
                // The startup packet goes out on its own thread so the network lookup and send do
                // not block init. It is sent before the module switch below is checked, so it can
                // go out even when init then returns 10003.
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Random randomGen = new Random();
                            GPMNativeHelper.packetAndSendByTDM("apm_startup", 0, 0, 0, "NA",
                                    NetworkUtil.getNetworkState(mContext), System.currentTimeMillis(), 0, randomGen.nextInt(), mSessionState.getSessionId(), mSessionState.getUniversalSessionId(),
                                    mSessionState.getUniversalSessionId(), "NA");
                        } catch (Exception e) {
                            GPMLogger.e("SendbootMsg error: " + e.getMessage());
                        }
                    }
                };

                Thread bootThread = new Thread(runnable);
                bootThread.setName("APM-startupThread");
                bootThread.start();
            }
            
            
            // CloudControl 决策system开关
            if (!mAPMCCStrategy.checkModuleEnabled()) {
                GPMLogger.e("disabled by CC Strategy, init failed");
                // The fourth argument is 1 here and 2 for the INIT check below, so the two failure
                // causes reach native as distinct values.
                GPMNativeHelper.postFunctionStatus("InitContext", "", 1, 1, "DisabledByCC", 0);
                // getErrorMsg has no case for 10003, so passing it there yields "unknown error:
                // 10003".
                return 10003;
            }
            // CloudControl 决策分模块开关
            if (!mAPMCCStrategy.isFeatureEnabled("INIT")) {
                GPMLogger.e("init disabled by CC strategy, init failed");
                GPMNativeHelper.postFunctionStatus("InitContext", "", 1, 2, "DisabledByCC", 0);
                return 10003;
            }
            
            // 版本打印
            GPMLogger.v("APM SDK VERSION: 806");
            
            // 应用缓存清理
            FileUtil.cleanSpace(mContext);
            
            // 初始化缓存OpenId
            initCachedOpenId();
            
            // 接收器管理器
            if (mReceiverMgr == null) {
                // Each helper is built only while null. Because a second initContext returns -1
                // early, these run at most once per instance.
                mReceiverMgr = new ReceiverMgr();
                mReceiverMgr.registerStatusReceiver(mContext);
            }
            
            // 轮询器
            if (mRoutine == null) {
                mRoutine = new Routine(mContext, mAPMCCStrategy);
            }
            
            // 降级管理器
            if (mTrimMemMgr == null) {
                mTrimMemMgr = new TrimMemMgr(mContext, mAPMCCStrategy);
            }

            // 移动热状态管理器
            if(mThermalStatusMgr == null) {
                mThermalStatusMgr = new ThermalStatusMgr(mContext, mAPMCCStrategy);
            }

            // 生命周期管理
            List<ActivityStatusChangedInterface> notificationList = new ArrayList<ActivityStatusChangedInterface>();
            // All four helpers must already exist, since the list takes their current references.
            // Listeners are registered in the order polling routine, receiver manager, memory-trim
            // manager, thermal manager.
            notificationList.add(mRoutine);
            notificationList.add(mReceiverMgr);
            notificationList.add(mTrimMemMgr);
            notificationList.add(mThermalStatusMgr);
            
            LifeCycleMgr.registerLifeCycle(mContext, notificationList);
            
            // 开启轮询
            mRoutine.start();
            // Native monitoring is started only after the polling routine has been started.
            GPMNativeHelper.startNativeMonitoring();
            
            GPMLogger.i("APM INIT SUCCESSED");
            // Only from this point do validCheck-gated methods pass. Earlier calls, including
            // scene marks, are dropped with an error log.
            mApmModelInit = !mApmModelInit;
            int ret = 0;

            // Released after the init flag is set, so the startUpFinish worker posts timing only
            // once the module is usable. The failure returns above never reach this release.
            mInitSem.release();

            //初始化TDM上报代理对象
            mServiceAgent.init(mContext,mAPMCCStrategy);

            // ret is 0 here, the success code.
            return ret;
        }
    }

    /**
     * Enables debug mode on both the Java logger and native. Unlike manualOpenVerboseMode, it
     * leaves verbose logging off.
     */
    @Override
    public void enableDebugMode() {
        GPMLogger.enableDebugMode();
        GPMNativeHelper.enableDebugMode();
    }

    /**
     * Does nothing; the zone and room ids are dropped.
     */
    @Override
    public void setServerInfo(String zoneId,String roomId) { }

    /*
     * 方法名： markLevelLoad 描 述：表明已经进入了场景的加载阶段
     * String     场景名称
     */
    @Override
    public void markLevelLoad(String sceneName) {
        // Order matters in markLevelLoad. A repeated name for a still-open scene is dropped before
        // any scene state changes. An open scene is then closed through markLevelFin. Finally the
        // index advances, and native receives levelControl with 1, the stored quality, the scene
        // name and the match UUID.
        if (validCheck("markLevelLoad", "MARK_LEVEL_LOAD")) {
            // 生成UUID
            UUID matchUuid = UUID.randomUUID();
            // Runs before the repeat filter below, so even a filtered repeat replaces the
            // connection's match id with a new UUID.
            WeSightConnection.setConnectionUUids(mSessionState.getUniversalSessionId(), mSessionState.getSessionId(), matchUuid.toString());
            
            // 清空Tag栈
            if (mTagStack != null) {
                // Tags left open from the previous scene are discarded without any endTag reaching
                // native.
                mTagStack.clear();
            }
            
            // GPU info is sent to native once per instance, on the first accepted scene; later
            // scenes skip it.
            if (!mIsGpuInfoNativeSet) {
                EngineMetaInfoHandler.GpuInfo gpuInfo = EngineMetaInfoHandler.getGpuInfo(mContext, false);
                GPMNativeHelper.nativeSetGfxInfo(
                        gpuInfo.getVendor(),
                        gpuInfo.getRender(), 
                        gpuInfo.getVersion()
                );
                
                // 调试日志
                GPMLogger.d(gpuInfo.getVendor() + " " 
                        + gpuInfo.getRender() + "  " 
                        + gpuInfo.getVersion() 
                        );
                
                mIsGpuInfoNativeSet = true;
            }
            
            // A scene is open while the name is set and mIsLevelFin is false, and the same name
            // then counts as a repeat. For example, load("A") followed by load("A") drops the
            // second call. load("A"), fin, load("A") is accepted because fin clears the name.
            if ((mCurrentSceneName != null) && (sceneName.equals(mCurrentSceneName)) && !mIsLevelFin) {
                GPMLogger.e("MarkLevelLoad: scene name is the same, " + "sceneName : " + mCurrentSceneName);
                GPMLogger.dispatch(-1, "markLevelLoad repeated: " + sceneName + ", filtered");
                return;
            }
            
            if (mCurrentSceneName != null) {
                // markLevelFin clears mCurrentSceneName and sets mIsLevelFin; the resets below
                // prepare the flags for the new scene.
                markLevelFin();
                GPMLogger.dispatch(0,
                        "markLevelLoad without markLevelFin: " + sceneName + " , auto markLevelFin");
            }
            
            // 重置标志位
            mIsLevelFin = false;
            
            // 重置标志位
            mIsLevelLoaded = false;
            
            // 空场景
            if (sceneName.length() == 0) {
                // The substitution happens after the repeat check, which compared the raw empty
                // name. So two consecutive empty names are not filtered: "" differs from the
                // stored "A_DEF_NULL_", and the first scene is auto-closed and reopened.
                sceneName = "A_DEF_NULL_";
            }
            
            // 刷新场景名字
            mCurrentSceneName = sceneName;

            //配置当前场景名称
            mReceiverMgr.setCurrentSceneName(mCurrentSceneName);
            
            // 刷新场景Seg
            mBackwardStartIdx = mForwardStartIdx;
            
            // 场景seg累加
            mForwardStartIdx++;
            
            // 获取网络类型
            int networkType = NetworkUtil.getNetworkState(mContext);
            
            // 设置NetworkType
            GPMNativeHelper.setNativeNetworkType(networkType);
            
            // 通知场景情况
            GPMNativeHelper.levelControl(mBackwardStartIdx, 1, mFusionQuality, sceneName, matchUuid.toString());

            // 场景切换时读一次低内存监控信息
            if (mAPMCCStrategy != null && mAPMCCStrategy.isFeatureEnabled("LOW_MEM_STATE_REPORT")) {
                // Low-memory data is read only at scene switches, and only when the
                // LOW_MEM_STATE_REPORT feature is enabled.
                GPMNativeHelper.readLowMemInfoMmap();
            }

            // 通知已进入加载场景状态
            GPMLogger.i( "MarkLevelLoad, Level : " + sceneName);
            
            // 轮询Mark
            if (mRoutine != null) {
                mRoutine.markLevel();
            }

            // 更新场景加载的时间戳
            mSceneLoadTimestamp = System.currentTimeMillis();
            // Reset so the previous scene's value is not kept until markLevelLoadCompleted
            // recomputes it.
            mSceneLoadTime = 0;
            
            GPMLogger.dispatch(0, "markLevelLoad: " + sceneName);
        }
    }

    /*
     * 方法名： markLevelloadCompleted 描述：场景加载完成，进入fighting
     */
    @Override
    public void markLevelLoadCompleted() {
        // Accepted at most once per open scene: it needs a scene set by markLevelLoad and
        // mIsLevelLoaded false. Both markLevelLoad and markLevelFin reset that flag. It reports 2
        // under the scene's index, with 0 and an empty UUID.
        if (validCheck("markLevelLoadCompleted", "MARK_LEVEL_LOAD_COMPLETED")) {
            // 场景还未标志
            if (mCurrentSceneName == null) {
                GPMLogger.e("MarkLevelloadCompleted: " + " no current scene marked");
                if (GPMLogger.isDebugMode()) {
                    GPMLogger.dispatch(-1, "MarkLevelloadCompleted: " + " no current scene marked");
                }
                return;
            }
            
            // 场景已经标记为LevelLoaded
            if (mIsLevelLoaded) {
                GPMLogger.e("MarkLevelloadCompleted: " + " the current level is loaded, " + mCurrentSceneName);
                if (GPMLogger.isDebugMode()) {
                    GPMLogger.dispatch(-1, "MarkLevelloadCompleted: " + " the current level is loaded, " + mCurrentSceneName);
                }
                return;
            }
            
            // 标记场景已经LevelLoaded
            mIsLevelLoaded = true;
            
            // 通知场景情况
            GPMNativeHelper.levelControl(mBackwardStartIdx, 2, 0, mCurrentSceneName, "");
            // Measured from the timestamp taken by the matching markLevelLoad.
            mSceneLoadTime = (int)(System.currentTimeMillis() - mSceneLoadTimestamp);
            if (GPMLogger.isDebugMode()) {
                GPMLogger.dispatch(0, "MarkLevelloadCompleted: " + " " + mCurrentSceneName);
            }
        }
        
    }

    /*
     * 方法名： markLevelFin 描述： 唤醒轮询，进入场景结束阶段 
     */
    @Override
    public void markLevelFin() {
        // Needs an open scene. It sends 3 with the current network type in the slot where
        // markLevelLoad passes quality, then calls endScene, then clears the scene name. Without a
        // scene name, postNetLatency, beginTag and beginExtTag stop forwarding until the next
        // markLevelLoad. The tag stack and mBackwardStartIdx are left as they are, so endTag can
        // still pop a leftover tag and report it under the closed scene's index.
        if (validCheck("markLevelFin", "MARK_LEVEL_FIN")) {
            // 若当前未标记场景
            if (mCurrentSceneName == null) {
                GPMLogger.e("markLevelFin, no scene marked");
                GPMLogger.dispatch(-1, "markLevelFin, no scene marked");
                return;
            }
            
            
            // 标志场景已经end
            mIsLevelFin = true;
            
            // 重置场景开始标志
            mIsLevelLoaded = false;
            
            // 获取当前网络类型
            int networkType = NetworkUtil.getNetworkState(mContext);
            
            // 通知场景end状况
            GPMNativeHelper.levelControl(mBackwardStartIdx, 3, networkType, mCurrentSceneName, "");
            
            
            // 通知已退出到主界面状态
            GPMLogger.i("markLevelFin, Level : " + mCurrentSceneName + " " + networkType);
            
            // 通知native层该场景已经结束，可向下一场景切换
            GPMNativeHelper.endScene();
            
            // Copied before the name is cleared, only for the final dispatch message.
            String tempName = mCurrentSceneName;
            
            // 重置场景名称
            mCurrentSceneName = null;

            //配置当前场景名称
            mReceiverMgr.setCurrentSceneName(null);
            
            // 唤醒轮询
            if (mRoutine != null) {
                mRoutine.markLevelFin();
            }
            
            GPMLogger.dispatch(0, "markLevelFin, sceneName: " + tempName);
        }
    }

    /*
     * 方法名：  setOpenId 描述：设置用户openId
     */
    @Override
    public void setOpenId(String openId) {
        // A null id is ignored entirely. Otherwise the id is kept in memory and persisted under
        // Constant.APM_USER_NAME_KEY in "apm_cfg", so initCachedOpenId can restore it on a later
        // start. It is also passed to native. There is no validCheck gate, so this works before
        // initContext; if mContext is null, only the preference write is skipped.
        if (openId != null) {
            // APM记录当前用户姓名
            mOpenId = openId;
            if (mContext != null) {
                SharedPreferences settings = mContext.getSharedPreferences("apm_cfg", 0);
                // 持久化用户姓名
                if (settings != null) {
                    SharedPreferences.Editor editor = settings.edit();
                    if (editor != null) {
                        editor.putString(Constant.APM_USER_NAME_KEY, mOpenId);
                        editor.commit();
                    }
                }
            }
            
            // 通知Native层的openId变化
            GPMNativeHelper.setOpenId(openId);
            
            // 调试日志
            if (GPMLogger.isDebugMode()) {
                GPMLogger.dispatch(0, "setOpenId: " + openId);
            }
        }
    }

    /*
     * 方法名： setQulaity 描述：设置画质等级
     */
    @Override
    public void setQulaity(int quality) {
        // 保存用户选择画质
        mFusionQuality = quality;
        
        // 通知Native层画质变化
        GPMNativeHelper.setQuality(quality);
        
    }

    /**
     * Ignores both arguments and returns at once.
     */
    @Override
    public void postEvent(String eventName, Map<String, String> eventParams) {
        return;
    }
    /*
     *	postStepEvent
     */
    @Override
    public void postStepEvent(String eventCategory, int stepId, int status, int code, String msg, String extraKey, boolean authorize, boolean finish) {
        // 检查模块决策
        if (validCheck("postStepEvent", "POST_STEP_EVENT")) {
            // The portal is created lazily on first use and shared with linkStepEventSession, so
            // whichever of the two runs first creates it.
            if(mStepPortal == null) {
                mStepPortal = new StepEventPortal(mContext, mSessionState);
            }
	          mStepPortal.postStepEvent(eventCategory,stepId,status,code,msg,extraKey);
        }
    }

    @Override
    public void linkStepEventSession(String category) {
        // 检查模块决策
        if (validCheck("linkStepEventSession", "POST_STEP_EVENT")) {
            if(mStepPortal == null) {
                mStepPortal = new StepEventPortal(mContext, mSessionState);
            }
            
            if (mStepPortal != null) {
                mStepPortal.linkSession(category);
            } else {
                GPMLogger.e("linkStepEventSession error, portal is null");
            }
            
        }
    }

    /*
     * 方法名： postCoordinates 描述：记录视角六元数
     */
    @Override
    public void postCoordinates(float x, float y, float z, float pitch, float yaw, float roll) {
        // 检查模块决策
        if (validCheck("postCoordinates", "POST_TRACK_STATE")) {
            // Gated by the POST_TRACK_STATE feature; there is no scene requirement.
            GPMNativeHelper.postCoordinates(x, y, z, pitch, yaw, roll);
        }
    }

    /*
     * 方法名： checkDCLSByQcc 描述：通过 QCC 检查机型档位
     * 返回值： QCC 指定的值，不可用时为 -1
     */
    @Override
    public int checkDCLSByQcc(String configName, String vendor, String renderer) {
        // Returns -1 when the strategy is missing, when DEF_DCLS is off, or when initContext has
        // not yet created the QCC agent. Otherwise the agent's result is returned as is. The init
        // flag is not checked, so this works after an init that returned 10003.
        int ret = -1;
        // 检查引用
        if (mAPMCCStrategy == null) {
            GPMLogger.e("checkDCLSByQcc: cc is null");
        }
        else if (mAPMCCStrategy.isFeatureEnabled("DEF_DCLS") == false) {
            GPMLogger.e("checkDCLSByQcc: disabled by qcc");
        }
        
        // 调用 QCC 代理
        else if (mQccAgent != null) {
            ret = mQccAgent.checkDCLSByQcc(configName, vendor, renderer);
        }
        return ret;
    }

    /*
     * 方法名： checkDCLSByQccSync 描述：通过 QCC 同步检查机型档位
     * 返回值： QCC 指定的值，不可用时为 -1
     */
    @Override
    public int checkDCLSByQccSync(String configName, String vendor,
            String renderer) {
        // Same gating as checkDCLSByQcc, and the same log text, but it calls the agent's Sync
        // variant.
        int ret = -1;
        // 检查引用
        if (mAPMCCStrategy == null) {
            GPMLogger.e("checkDCLSByQcc: cc is null");
        } else if (mAPMCCStrategy.isFeatureEnabled("DEF_DCLS") == false) {
            GPMLogger.e("checkDCLSByQcc: disabled by qcc");
        }

        // 调用 QCC 代理
        else if (mQccAgent != null) {
            ret = mQccAgent.checkDCLSByQccSync(configName, vendor, renderer);
        }
        return ret;
    }

    /*
     * 方法名： postFrame 描述：每帧上报帧时间
     * 返回值： 无
     */
    @Override
    public void postFrame(float deltaTime) {
        // Forwarded on every call, with no feature, init or scene check.
        GPMNativeHelper.postFrame(deltaTime);
    }

    /*
     * 方法名： postNetLatency 描述：上报网络延迟，需已标记场景
     * 返回值： 无
     */
    @Override
    public void postNetLatency(int latency) {
        // Gated only by an open scene and never checked against cloud control. Because
        // markLevelLoad itself needs validCheck, no latency can be forwarded before initContext
        // succeeds.
        if (mCurrentSceneName == null) {
            GPMLogger.d("postNetLatency, no scene marked");
            return;
        }
        GPMNativeHelper.postNTL(latency);
        if (GPMLogger.isDebugMode()) {
            GPMLogger.dispatch(0, "Post NetworkLatency " + latency);
        }
        
    }

    /*
     * 方法名： postValueF 描述：以float型记录一个特征数值
     * 返回值： 无
     */
    @Override
    public void postValueF(String category, String key, float value1) {
        // All postValueF, postValueI and postValueS overloads share the POST_VALUE_XX switch; each
        // arity maps to its own native function.
        if (validCheck("postValueF", "POST_VALUE_XX")) {

            GPMNativeHelper.postValue1F(category, key, value1);
        }
    }

    @Override
    public void postValueF(String category, String key, float value1, float value2) {
        if (validCheck("postValueF", "POST_VALUE_XX")) {
            GPMNativeHelper.postValue2F(category, key, value1, value2);
        }
    }

    @Override
    public void postValueF(String category, String key, float value1, float value2, float value3) {
        if (validCheck("postValueF", "POST_VALUE_XX")) {
            GPMNativeHelper.postValue3F(category, key, value1, value2, value3);
        }
    }

    /*
     * 方法名： postValueI 描述：以int型记录一个特征数值
     * 返回值： 无
     */
    @Override
    public void postValueI(String category, String key, int value1) {
        if (validCheck("postValueI", "POST_VALUE_XX")) {

            GPMNativeHelper.postValue1I(category, key, value1);
        }
    }

    @Override
    public void postValueI(String category, String key, int value1, int value2) {
        if (validCheck("postValueI", "POST_VALUE_XX")) {

            GPMNativeHelper.postValue2I(category, key, value1, value2);
        }
    }

    @Override
    public void postValueI(String category, String key, int value1, int value2, int value3) {
        if (validCheck("postValueI", "POST_VALUE_XX")) {

            GPMNativeHelper.postValue3I(category, key, value1, value2, value3);
        }
    }
    
    /*
     * 方法名： postValueS 描述：以String记录一个特征数值
     * 返回值： 无
     */
    @Override
    public void postValueS(String category, String key ,String value) {
        if (validCheck("postValueI", "POST_VALUE_XX")) {

            GPMNativeHelper.postValueS(category, key, value);
        }
    }
    
    @Override
    public void setEngineMetaInfo(int engine, String engineVersion, int graphicsApi, String vendor, String render, String version,
            int graphicsMemSize, int graphicsMT, int supportRendertargetCount, int isOpenGLES) {
        // Engine 1 maps to Unity, 2 to Unreal, and any other value to UnKnow; for example, 3 gives
        // UnKnow. There is no validCheck gate.
        EngineMetaInfoHandler.EngineType engineType = EngineMetaInfoHandler.EngineType.UnKnow;
        
        switch (engine) {
        case 1:
            engineType = EngineMetaInfoHandler.EngineType.Unity;
            break;
        case 2:
            engineType = EngineMetaInfoHandler.EngineType.Unreal;
            break;
        default:
            break;
        }
        // 通知Native
        EngineMetaInfoHandler.setEngineMetaInfo(engineType, engineVersion, graphicsApi, vendor, render, version, graphicsMemSize, graphicsMT, supportRendertargetCount ,isOpenGLES);
    }
    
    /*
     * 方法名： 描述：开始标记批量数据
     * 返回值： 无
     */
    @Override
    public void beginTupleWrap(String category) {
        // The tuple wrappers share the POST_VALUE_XX switch with the value methods, so disabling
        // it stops the wrappers and the values together.
        if (validCheck("postValueI", "POST_VALUE_XX")) {
            GPMNativeHelper.beginTupleWrap(category);
            // 调试日志
            if (GPMLogger.isDebugMode()) {
                GPMLogger.dispatch(0, "beginTupleWrap");
            }
        }
    }

    /*
     * 方法名： 描述：结束标记批量数据
     * 返回值： 无
     */
    @Override
    public void endTupleWrap() {
        if (validCheck("postValueI", "POST_VALUE_XX")) {
            GPMNativeHelper.endTupleWrap();
            
            // 调试日志
            if (GPMLogger.isDebugMode()) {
                GPMLogger.dispatch(0, "endTupleWrap");
            }
        }
    }

    /*
     * 方法名： 描述：记录目标帧率
     * 返回值： 无
     */
    @Override
    public void setTargetFramerate(int target) {
        GPMNativeHelper.setTargetFramerate(target);
    }

    /*
     * 方法名： 描述：记录预设的机型档位
     * 返回值： 无
     */
    @Override
    public void setDefinedDeviceClass(int deviceClass) {
        GPMNativeHelper.setDeviceClass(deviceClass);
    }

    @Override
    public void beginExtTag(String tagName) {
        String funcname = "beginExtTag";
        // Ext tags need an open scene, but they are not pushed on mTagStack, so they have no depth
        // limit or repeat check. The caller must pass the same name to endExtTag, which sends 16
        // and does not require an open scene; this method sends 15.
        if (validCheck(funcname, "EXT_TAG_FUNC")) {
            // 当前场景为空
            if (mCurrentSceneName == null) {
                GPMLogger.e("beginExtTag error, there's no scene been marked");
                return;
            }
            // tag名字为空
            if (tagName == null) {
                GPMLogger.e("AddTag ERROR, TagName is null");
                return;
            }

            GPMNativeHelper.levelControl(mBackwardStartIdx, 15, 0, tagName, "");
            GPMLogger.i("beginExtTag: " + tagName + " in Level " + mCurrentSceneName);
        }
    }

    @Override
    public void endExtTag(String tagName) {
        String funcname = "endExtTag";
        if (validCheck(funcname, "EXT_TAG_FUNC")) {
            // tag名字为空
            if (tagName == null) {
                GPMLogger.e("endExtTag ERROR, TagName is null");
                return;
            }

            // 通知Native层结束Tag
            GPMNativeHelper.levelControl(mBackwardStartIdx, 16, 0, tagName, "");

            // 调试日志
            if (GPMLogger.isDebugMode()) {
                GPMLogger.dispatch(0, "endTag");
            }
        }
    }

    @Override
    public void beginTag(String tagName) {
        String funcname = "beginTag";
        // A tag is accepted only with an open scene, a non-null name, room on the stack and a name
        // different from the current top. Each accepted tag is reported to native as 11.
        if (validCheck(funcname, "TAG_FUNC")) {
            // 当前场景为空
            if (mCurrentSceneName == null) {
                GPMLogger.e("AddTag ERROR, no current scene marked");
                if (GPMLogger.isDebugMode()) {
                    GPMLogger.dispatch(-1, "beginTagError, no scene marked");
                }
                return;
            }
            // tag名字为空
            if (tagName == null) {
                GPMLogger.e("AddTag ERROR, TagName is null");
                return;
            }
            // 超出栈最大上限
            if ((mTagStack.size()) >= Constant.MAX_NESTED_TAG) {
                GPMLogger.e("AddTag ERROR, reaches max limit 8, return");
                if (GPMLogger.isDebugMode()) {
                    GPMLogger.dispatch(-1, "AddTag ERROR, reaches max limit 8");
                }

                return;
            }
            // tag 名字与最近录入的Tag名称相同
            if (((mTagStack.size()) != 0) && (mTagStack.peek()).equals(tagName)) {
                GPMLogger.e("AddTag ERROR, equals the last TagName : " + tagName);
                if (GPMLogger.isDebugMode()) {
                    GPMLogger.dispatch(-1, "AddTag ERROR, equals the last TagName : " + tagName);
                }
                return;
            }
            // Push到栈
            mTagStack.push(tagName);

            // 通知Native层加入Tag
            GPMNativeHelper.levelControl(mBackwardStartIdx, 11, 0, tagName, "");

            GPMLogger.i("BeginTag: " + tagName + " in Level " + mCurrentSceneName);

            // 调试日志
            if (GPMLogger.isDebugMode()) {
                GPMLogger.dispatch(0, "BeginTag: " + tagName);
            }
        }
    }

    @Override
    public void endTag() {
        String funcname = "endTag";
        // Takes no name: it closes the most recently begun tag and sends its name with 13. No open
        // scene is required.
        if (validCheck(funcname, "TAG_FUNC")) {
            // Tag栈为空
            if (mTagStack.size() == 0) {
                GPMLogger.e("EndTag ERROR, there's no tag marked");
                if (GPMLogger.isDebugMode()) {
                    GPMLogger.dispatch(-1, "EndTag ERROR, there's no tag marked");
                }
                return;
            }
            // Pop栈
            String lastTag = mTagStack.pop();
            // 通知Native层结束Tag
            GPMNativeHelper.levelControl(mBackwardStartIdx, 13, 0, lastTag, "");

            // 调试日志
            if (GPMLogger.isDebugMode()) {
                GPMLogger.dispatch(0, "endTag");
            }
        }
    }

    /*
     * 方法名： setVersionIden 
     * 描述：设置版本标识，通知native层
     * 返回值： 无
     */
    @Override
    public void setVersionIden(String versionName) {
        // A null or empty name is only logged; it is still passed to native.
        if (versionName == null || versionName.isEmpty()) {
            GPMLogger.e("VersionName is NULL or is empty");
        }
        
        GPMNativeHelper.setRevisedVersion(versionName);
    }
    
    /*
     * 方法名：beignExclude 描述：标记排除区段开始，至 endExclude 结束
     * 返回值： 无
     */
    @Override
    public void beignExclude(){
        // Not gated; forwarded straight to native. It is paired with endExclude.
        GPMNativeHelper.beignExclude();
    }
    
    /*
     * 方法名：endExclude 
     * 描述：标记排除区段结束
     * 返回值： 无
     */
    @Override
    public void endExclude(){
        GPMNativeHelper.endExclude();
    }
    
    /*
     * 方法名： getErrorMsg 描述：获取状态码对应信息 返回值： 
     * String 状态码对应信息
     */
    @Override
    public String getErrorMsg(int errorCode) {
        // Pure lookup. 0 gives an empty string, each listed code gives fixed text, and anything
        // else gives "unknown error: " plus the code; for example, 999 gives "unknown error: 999".
        // initContext's own return values, -1 and 10003, fall to that default branch.
        String message;
        switch (errorCode) {
        case 0:
            message = "";
            break;
        case 100:
            message = "MarkLevelLoad, AppId is null";
            break;
        case 101:
            message = "MarkLevelLoad, context is null";
            break;
        case 102:
            message = "MarkLevelLoad, SceneName is null";
            break;
        case 103:
            message = "MarkLevelLoad, CC disabled";
            break;
        case 104:
            message = "MarkLevelLoad, Same scene name";
            break;
        case 110:
            message = "MarkLevelLoadCompleted, AppId is null";
            break;
        case 111:
            message = "MarkLevelLoadCompleted, apm disabled";
            break;
        case 112:
            message = "MarkLevelloadCompleted, no scene set";
            break;
        case 113:
            message = "MarkLevelloadCompleted, current level is loaded";
            break;
        case 120:
            message = "MarkLevelFin, appid is null";
            break;
        case 121:
            message = "MarkLevelFin, apm disabled";
            break;
        case 122:
            message = "MarkLevelFin, no scene set";
            break;
        case 123:
            message = "MarkLevelFin, context is null";
            break;
        case 130:
            message = "InitContext, init more than once";
            break;
        case 131:
            message = "InitContext, context is null";
            break;
        case 132:
            message = "InitContext, CC disabled";
            break;
        case 133:
            message = "InitContext, exception occurred";
            break;
        default:
            message = "unknown error: " + errorCode;
            break;
        }
        
        return message;
    }

}
