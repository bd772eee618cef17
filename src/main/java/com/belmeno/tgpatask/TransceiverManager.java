/*
 * Singleton that holds the SDK's shared state (identity fields, the base host config and the cloud
 * control config) and runs network tasks. Either init or initByXid must run before start. Each
 * stores the application context, seeds the queue with an AutoInitTask, brings up the reporting,
 * cache and thread-pool singletons, and fetches cloud control on a background thread. start then
 * launches one worker thread that repeatedly takes the first pending task from a copy of the
 * queue, runs it, reports it and drops it from the cache. localTaskApi separately parses a JSON
 * request and sends it to a local probe or monitor, but only if the cloud control config enables
 * that type and command.
 */
package com.belmeno.tgpatask;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.command.autotask.AutoInitTask;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.SceneID;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.json.BaseConfig;
import com.belmeno.tgpatask.transceivertool.json.ControlConfig;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.local.CustomPipe;
import com.belmeno.tgpatask.transceivertool.local.IcmpDetect;
import com.belmeno.tgpatask.transceivertool.local.LocalDns;
import com.belmeno.tgpatask.transceivertool.local.NetLatencyMonitor;
import com.belmeno.tgpatask.transceivertool.local.QosService;
import com.belmeno.tgpatask.transceivertool.local.UdpDetect;
import com.belmeno.tgpatask.transceivertool.local.UploadFile;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.BaseStationManager;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LocationUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.NetUtil;
import com.belmeno.tgpatask.transceivertool.util.NetworkChangeMonitor;
import com.belmeno.tgpatask.transceivertool.util.TaskCacheManager;
import com.belmeno.tgpatask.transceivertool.util.ThreadPoolManager;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most methods that change the queue or the worker thread synchronize on this one instance, so the
 * worker's helper calls share a lock with start, stop, addTaskList and setTaskConfig.
 */
public class TransceiverManager {

    /**
     * Used as the log tag for both android.util.Log and LogUtil output.
     */
    private final String tag = "ENQSDK";

    //任务队列
    private ArrayList<TNetCommandTask> taskList = new ArrayList<>();
    /**
     * Holds the host written by init or initByXid; getCloudControl builds its request address from
     * it.
     */
    private BaseConfig baseConfig;
    /**
     * Filled by parseCloudConfig; its flags gate start, stop and every branch of localTaskApi, so
     * until cloud control arrives those calls see the defaults from its constructor.
     */
    private ControlConfig controlConfig;
    /**
     * Stays empty until init; init treats a length above 1 as "already initialised", so a
     * one-character id does not block a second init.
     */
    public String openid = "";
    public String version = getVersion();
    public String appid = "";
    /**
     * Set only by initByXid; init reads its length to choose the reported initMethod.
     */
    public String xid = "";
    /**
     * This and netaccesstype are refreshed after every task by refreshNetworkInfo.
     */
    public String netprottype = "";
    public String netaccesstype="";
    public String localDns4=null;
    public String localDns6=null;
    public String localIp4 = null;
    public String localIp6 = null;
    public String randomUrl=null;
    /**
     * Application context; initByXid uses non-null as its repeat-init test, and start and
     * localTaskApi refuse to run while it is null.
     */
    private Context mContext = null;
    /**
     * rebuildTaskList refuses to rebuild until 10 seconds after this millisecond timestamp.
     */
    public long lastQueryTaskCloudTime = 0;
    /**
     * Default callback for the one-argument localTaskApi; registerCallback sets it once.
     */
    public VmpCallback signalPipeCallback = null;
    /**
     * The current worker; a worker loop keeps running only while this still points to itself.
     */
    private Thread mThread = null;
    /**
     * Volatile because start, stop and setTaskConfig write it under the lock, while the worker
     * loop reads it without the lock.
     */
    private volatile boolean runningFlag = false;
    /**
     * Starts as the START id, becomes MAIN_UI after init or START after initByXid, and is passed
     * into every AutoInitTask created here.
     */
    public String scene;


    /**
     * Private so that the holder class below creates the only instance.
     */
    private TransceiverManager() {
        scene = SceneID.START.getSceneID();
        baseConfig = new BaseConfig();
        controlConfig = new ControlConfig();
    }

    public ControlConfig getControlConfig() {
        return controlConfig;
    }

    /**
     * Holder idiom: the JVM creates INSTANCE once, the first time getInstance touches this class,
     * and that creation is thread-safe.
     */
    private static class TaskManagerInstance {
        private final static TransceiverManager INSTANCE = new TransceiverManager();
    }

    public static TransceiverManager getInstance() {
        return TaskManagerInstance.INSTANCE;
    }

    /**
     * Clearing runningFlag does not kill a running worker; its loop exits at its next condition
     * check. The queue is then reset to a single AutoInitTask before the host JSON is parsed.
     */
    public synchronized void setTaskConfig(String configurationJson) {
        runningFlag = false;
        taskList.clear();//先清理任务
        HashMap<String, String> extra = new HashMap<>();
        // Index -1 makes addTaskList append.
        addTaskList(-1, new AutoInitTask("sdk", 0, "sdk", extra, scene));
        baseConfig.parseJson(configurationJson);

    }

    public BaseConfig getBaseConfig() {
        return baseConfig;
    }

    /**
     * Not synchronized; only tasks created after the change pick up the new scene.
     */
    public void updateScene(String scene) {
        this.scene = scene;
    }

    /**
     * Rejects null or empty openId, baseHost or context, and returns early on a repeat call, so
     * nothing is re-initialised.
     */
    public synchronized void init(String openId, String baseHost, Context context) {
        if (this.openid.length() > 1) {
            Log.i(tag, "repeat init,so quit");
            return;
        }
        if (context == null || openId == null || baseHost == null || openId.length() == 0 || baseHost.length() == 0) {
            Log.e(tag, " invalid params");
            return;
        }
        // The stored context is the application context, which later calls such as
        // refreshNetworkInfo and the background threads reuse.
        mContext = context.getApplicationContext();
        this.openid = openId;
        appid = mContext.getPackageName();
        scene = SceneID.MAIN_UI.getSceneID();


        try {

            // This local variable hides the baseConfig field; it only carries the host into
            // setTaskConfig, which parses it into the field.
            JSONObject baseConfig = new JSONObject();
            baseConfig.put("host", baseHost);
            setTaskConfig(baseConfig.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Verbose logging is switched on only when LogUtil.checkDebugLogFile returns true for the
        // path formed as exFileDir/ENQSDK/enq.log.
        String exPath = FileUtil.getExFileDir(mContext);
        String enqLogFile = String.format("%s/ENQSDK/%s", exPath, "enq.log");
        boolean ok = LogUtil.checkDebugLogFile(enqLogFile);
        if (ok) {
            LogUtil.d(tag, "found log file. logfile path: " + enqLogFile);
            LogUtil.setLevel(Log.VERBOSE);
        }
        // These singletons are initialised before any task is queued or reported.
        ReportBase.getInstance().init();
        TaskCacheManager.getInstance().init();
        ThreadPoolManager.getInstance().init();
        initBuglyShareInfo();
        // setTaskConfig normally leaves one task already; this adds one only if the queue is still
        // empty, for example when building the JSON threw and setTaskConfig was skipped.
        if (taskList.size() == 0) {
            HashMap<String, String> extra = new HashMap<>();
            addTaskList(-1, new AutoInitTask("sdk", 0, "sdk", extra, scene));
        }

        LogUtil.i(tag, String.format("init over:version=%s,url=%s,xid=%s,openid=%s,appid=%s,scene=%s",
                getVersion(), getBaseConfig().getHost(), xid, openid, appid, scene));
        //获取云控
        getCloudControl();
        HashMap<String, String> extra = new HashMap<>();


        //原始启动：  xid>3 start_up,mainUI
        //原始启动：  xid<3 mainUI
        if (xid.length() < 3) {
            extra.put("initMethod", SceneID.MAIN_UI.getSceneID());
        } else {
            extra.put("initMethod", String.format("%s,%s", SceneID.START.getSceneID(), SceneID.MAIN_UI.getSceneID()));
        }
        ReportBase.getInstance().report2Tdm("init", extra);
    }

    /**
     * Unlike init, this treats a non-null mContext as "already initialised", requires baseHost to
     * be at least 3 characters, and leaves openid unchanged.
     */
    public synchronized void initByXid(String xid, String baseHost, Context context) {
        if (mContext != null) {
            Log.i(tag, "repeat init,so quit ");
            return;
        }
        if (context == null || xid.length() == 0 || baseHost == null || baseHost.length() < 3) {
            Log.e(tag, "invalid params");
            return;
        }
        mContext = context.getApplicationContext();

        this.xid = xid;
        appid = mContext.getPackageName();
        // The scene is START here, so the seeded AutoInitTask carries the START id rather than
        // MAIN_UI.
        scene = SceneID.START.getSceneID();

        try {

            JSONObject baseConfig = new JSONObject();
            baseConfig.put("host", baseHost);
            setTaskConfig(baseConfig.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        String exPath = FileUtil.getExFileDir(mContext);
        String enqLogFile = String.format("%s/ENQSDK/%s", exPath, "enq.log");
        boolean ok = LogUtil.checkDebugLogFile(enqLogFile);
        if (ok) {
            LogUtil.d(tag, "found log file. logfile path: " + enqLogFile);
            LogUtil.setLevel(Log.VERBOSE);
        }
        ReportBase.getInstance().init();
        TaskCacheManager.getInstance().init();
        ThreadPoolManager.getInstance().init();
        initBuglyShareInfo();

        if (taskList.size() == 0) {
            HashMap<String, String> extra = new HashMap<>();
            addTaskList(-1, new AutoInitTask("sdk", 0, "sdk", extra, scene));
        }

        LogUtil.i(tag, String.format("init over:version=%s,url=%s,xid=%s,openid=%s,appid=%s,scene=%s",
                getVersion(), getBaseConfig().getHost(), xid, openid, appid, scene));
        //获取云控
        getCloudControl();

        HashMap<String, String> extra = new HashMap<>();


        //原始启动：  xid>3 start_up,mainUI
        //原始启动：  xid<3 mainUI
        extra.put("initMethod", SceneID.START.getSceneID());
        ReportBase.getInstance().report2Tdm("init", extra);

    }

    /**
     * The copy lets the worker walk the tasks outside the lock, while addTaskList or setTaskConfig
     * may change the real list without breaking that iteration.
     */
    private synchronized ArrayList<TNetCommandTask> snapshotTaskList() {
        return new ArrayList<>(taskList);
    }

    private synchronized int getUnExecuteTaskNum() {
        int num = 0;
        for (TNetCommandTask taskItem : taskList) {
            if (taskItem.status == TaskStatus.TODO.getKey() || taskItem.status == TaskStatus.DOING.getKey()
                    || taskItem.status == TaskStatus.REDO.getKey()) {
                ++num;
            }
        }
        return num;
    }

    /**
     * The first non-null callback wins; later registrations are logged and ignored, and there is
     * no way to replace or clear it.
     */
    public synchronized void registerCallback(VmpCallback callback) {
        if (callback != null) {
            if (signalPipeCallback == null) {
                signalPipeCallback = callback;
                LogUtil.d(tag, "success");
            } else {
                LogUtil.d(tag, "failed,repeat registe");
            }
        } else {
            LogUtil.d(tag, "failed,callback is null");
        }

    }

    /**
     * Clears the list under the lock; the worker walks a copy of it.
     */
    private synchronized void rebuildTaskList() {
        // A rebuild happens only when nothing is pending, the list has at most 100 entries, and 10
        // seconds have passed. If it is refused, the worker just continues with the existing list.
        int unexecuteNum = getUnExecuteTaskNum();
        if (unexecuteNum > 0) {
            LogUtil.d(tag, String.format(Locale.getDefault(), "failed, unexecuteTaskNum(%d) is not 0", unexecuteNum));
        } else if (taskList.size() > 100) {
            LogUtil.d(tag, String.format(Locale.getDefault(), "failed, tasklist size(%d) is too long", taskList.size()));
        } else {
            long current = System.currentTimeMillis();
            // Example: last=1000 and current=9000 give nextTime=11000, which is greater than 9000,
            // so the rebuild is refused for another 2000 ms.
            long nextTime = lastQueryTaskCloudTime + 10 * 1000;//访问间隔设为10秒
            if (nextTime > current) {
                LogUtil.d(tag, String.format(Locale.getDefault(), "failed, query too frequently; last is %d, current is %d, min is %d",
                        lastQueryTaskCloudTime, current, 10 * 1000));
            } else {
                HashMap<String, String> extra = new HashMap<>();
                taskList.clear();
                // Adds to the list directly instead of through addTaskList, because this method
                // already holds the lock.
                taskList.add(new AutoInitTask("sdk", 0, "sdk", extra, scene));
                LogUtil.i(tag, "success");

            }

        }
    }

    /**
     * Fixed version string; the version field is also filled from it during construction.
     */
    public String getVersion() {
        return "1.1.1.1";
    }

    public int getVersionCode() {
        return 11;
    }

    /**
     * Returns -1 when cloud control disables tasks, and 0 after signalling the worker and
     * unregistering the monitors. Interrupt only asks the thread to stop; the loop actually leaves
     * on its next runningFlag check.
     */
    public synchronized int stop() {
        int iRet = 1;
        if (!controlConfig.getTaskAvailable()) {
            LogUtil.e(tag, "sdkValidable is false");
            iRet = -1;
        } else {
            runningFlag = false;
            if (mThread != null) {
                try {

                    if (mThread.isAlive()) {
                        mThread.interrupt();
                        LogUtil.e(tag, String.format("任务线程被强制终止,alive:%s,interrupt:%s", mThread.isAlive(), mThread.isInterrupted()));
                    } else {
                        LogUtil.e(tag, "任务线程已经自动退出");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    LogUtil.e(tag, String.format("任务线程终止异常:%s", ex.toString()));
                    // Returns 1 from this path, so the monitors registered by start stay
                    // registered.
                    return iRet;
                }

            } else {
                LogUtil.e(tag, "任务线程并没有被开启");
            }
            BaseStationManager.getInstance().unregister();
            NetworkChangeMonitor.getInstance().unregister();
            iRet = 0;
        }
        return iRet;
    }

    /**
     * Returns -1 when cloud control disables tasks, when not initialised, or when thread creation
     * throws; otherwise it returns 0. Location refresh and monitor registration happen on every
     * successful call, even if no new worker is started.
     */
    public synchronized int start() {

        int iRet = -1;
        if (!controlConfig.getTaskAvailable()) {
            LogUtil.e(tag, "releaseTask关闭");
        } else {
            if (mThread != null) {
                LogUtil.e(tag, "mThread is not null; mThread.isAlive:" + mThread.isAlive());
            } else {
                LogUtil.e(tag, "mThread is null");
            }
            // An empty queue or a null context means neither init nor initByXid has completed.
            if (taskList.size() == 0 || mContext == null || openid == null || appid == null) {
                LogUtil.e(tag, "please init first!");
            } else {
                LocationUtil.refreshLocation(mContext);
                BaseStationManager.getInstance().register();
                NetworkChangeMonitor.getInstance().register();
                try {

                    // At most one worker thread runs at a time. If it is still alive and not
                    // stopped, nothing new is started and 0 is still returned. A worker still
                    // finishing its task after stop() is replaced, and ends after that task.
                    if (mThread == null || !mThread.isAlive() || !runningFlag) {
                        runningFlag = true;
                        mThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Runs on the worker thread before the loop; if the rebuild is
                                // refused, the loop works through whatever tasks are already
                                // pending.
                                rebuildTaskList();
                                // The identity check makes an older worker, replaced by a later
                                // start(), leave without touching the queue again.
                                while (runningFlag && getUnExecuteTaskNum() > 0 && mThread == Thread.currentThread()) {
                                    // Each pass handles only the first pending task in a fresh
                                    // copy and then breaks, so tasks added meanwhile and status
                                    // changes are seen on the next pass. A task whose status stays
                                    // pending is picked again.
                                    for (TNetCommandTask taskItem : snapshotTaskList()) {
                                        if (taskItem.status == TaskStatus.TODO.getKey() || taskItem.status == TaskStatus.DOING.getKey()
                                                || taskItem.status == TaskStatus.REDO.getKey()) {
                                            // If any of these checks fails the task is not
                                            // executed, but it is still reported and deleted from
                                            // the cache below.
                                            if (taskItem.checkState() && taskItem.checkExecuteNum() && taskItem.checkPramaResult()) {
                                                taskItem.executeTask();
                                            }
                                            taskItem.reportResult();
                                            TaskCacheManager.getInstance().delTask(String.valueOf(taskItem.taskID));//从缓存中删除任务
                                            refreshNetworkInfo();
                                            break;//重新遍历任务
                                        }
                                    }
                                }

                            }
                        }, "tranceiverTask");
                        // An uncaught exception only ends this worker and is logged; runningFlag
                        // stays true, and the next start() replaces the dead thread because
                        // isAlive is false.
                        mThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                            @Override
                            public void uncaughtException(Thread t, Throwable e) {
                                LogUtil.e(tag, String.format("任务线程运行出现异常:%s", e.toString()));
                            }
                        });
                        mThread.start();
                        LogUtil.e(tag, "任务线程已经被开启" + mThread.getState().toString());
                    }
                    iRet = 0;
                } catch (Exception e) {
                    // Resets the flag so that a later start() is not blocked, and leaves the
                    // return value at -1.
                    runningFlag = false;
                    LogUtil.e(tag, String.format("任务线程开启出现异常%s", e.toString()));
                }
            }
        }
        return iRet;
    }

    public Context getAppContext() {
        return mContext;
    }

    /**
     * -1 appends and a positive index inserts at that position; 0 and other negative values are
     * silently ignored. An index beyond the list size makes ArrayList throw
     * IndexOutOfBoundsException.
     */
    public synchronized void addTaskList(int index, TNetCommandTask taskItem) {
        if (index == -1) {
            taskList.add(taskItem);
        } else if (index > 0) {
            taskList.add(index, taskItem);
        }
    }

    /**
     * Not synchronized; the worker calls it after each task, and it reads mContext as set by init.
     */
    public void refreshNetworkInfo() {
        netaccesstype = NetUtil.getNetworkState(mContext);
        netprottype = NetUtil.getNetworkProtocol();
    }

    /**
     * Does nothing without a context, or when controlConfig already reports the SDK available.
     * Otherwise a local file at exFileDir/TGPA/.tgpacloud takes priority over the HTTP request,
     * and any exception on the thread is only printed.
     */
    private void getCloudControl() {

        if (mContext == null) {
            return;
        }
        if (controlConfig.getSDKAvailable()) {
            return;
        }

        String exPath = FileUtil.getExFileDir(mContext);
        String cloudFile = String.format("%s/%s", exPath, "TGPA/.tgpacloud");

        Thread cloudControlThread = new Thread(new Runnable() {

            private String cloud_ctrl = "cloudctrl/cloud_ctrl";

            @Override
            public void run() {

                try {
                    if (FileUtil.checkFileExsits(cloudFile)) {
                        LogUtil.i(tag, "get gtpacloud by file");
                        String controlRes = FileUtil.getStringFromFile(cloudFile);
                        parseCloudConfig(controlRes);
                    } else {
                        LogUtil.i(tag, "get tgpacloud by http");
                        HttpUtil httpClient = new HttpUtil();
                        // Connect and read timeouts are 3000 ms each, which bounds how long the
                        // HTTP path can block this thread.
                        httpClient.setConnectTimeout(3000);
                        httpClient.setReadTimeout(3000);
                        String pkg_name = mContext.getPackageName();
                        String manufacturer = Build.MANUFACTURER;
                        String model = ReportBase.getInstance().getModel();
                        String os_version = Build.VERSION.RELEASE;//Android版本
                        int os_sdk = Build.VERSION.SDK_INT;
                        String brand = Build.BRAND;
                        String pkg_version = mContext.getPackageManager().
                                getPackageInfo(mContext.getPackageName(), 0).versionName;
                        String device = Build.DEVICE;
                        String open_id = openid;
                        // The request address is built from the host stored by init, the https
                        // scheme and the cloud_ctrl path field.
                        String url = String.format("https://%s/%s", getBaseConfig().getHost(), cloud_ctrl);
                        // Each string value is URL-encoded as UTF-8, and String.valueOf turns a
                        // null into the text "null" before encoding. os_sdk is an int, so it is
                        // added without encoding.
                        String params = "sdk_type=task&" +
                                "plat_type=Android&" +
                                "pkg_name=" + URLEncoder.encode(String.valueOf(pkg_name), "UTF-8") + "&" +
                                "manufacturer=" + URLEncoder.encode(String.valueOf(manufacturer), "UTF-8") + "&" +
                                "model=" + URLEncoder.encode(String.valueOf(model), "UTF-8") + "&" +
                                "os_version=" + URLEncoder.encode(String.valueOf(os_version), "UTF-8") + "&" +
                                "os_sdk=" + os_sdk + "&" +
                                "brand=" + URLEncoder.encode(String.valueOf(brand), "UTF-8") + "&" +
                                "pkg_version=" + URLEncoder.encode(String.valueOf(pkg_version), "UTF-8") + "&" +
                                "device=" + URLEncoder.encode(String.valueOf(device), "UTF-8") + "&" +
                                "open_id=" + URLEncoder.encode(String.valueOf(open_id), "UTF-8");


                        String controlRes = httpClient.postForm(url, params);
                        parseCloudConfig(controlRes);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, "tranceiverControl");

        cloudControlThread.start();

    }

    /**
     * A null response is only logged. A parse failure is printed, but the task and QoS flags are
     * still read, from whatever state controlConfig is left in.
     */
    private void parseCloudConfig(String controlRes) {
        if (controlRes != null) {
            LogUtil.i(tag, String.format("controlRes=%s", controlRes));
            try {
                JSONObject controlObj = new JSONObject(controlRes);
                boolean ok = controlConfig.parseJson(controlObj);
                if (ok) {
                    LogUtil.i(tag, "parse control config ok");
                } else {
                    LogUtil.i(tag, "parse control config fail");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (controlConfig.getTaskAvailable()) {
                LogUtil.i(tag, "start enq task");
            }
            // QoS left running by an earlier run is torn down once QoS is known to be on.
            if (controlConfig.getQosAvailable()) {
                QosService.getInstance().clearHistoryQos();
            }
        } else {
            LogUtil.i(tag, "controlRes is null");
        }
    }

    /**
     * Uses the registered callback, which is null until registerCallback succeeds; with null,
     * failures are not delivered anywhere.
     */
    public void localTaskApi(String data) {
        localTaskApi(data, signalPipeCallback);
    }


    /**
     * Returns inside the try still run the finally block, so early rejections reach the callback
     * but skip the report below. The callback is used here only when errCode is non-zero; a
     * successful call sends it nothing from this method.
     */
    public void localTaskApi(String src, VmpCallback callback) {
        int invokeCode = 0;
        int errCode = ErrorCode.SUCCESS.getKey();
        String errMsg = "";
        String taskUuid = null;
        LocalTaskParam params = new LocalTaskParam();
        try {
            LogUtil.i(tag, "src param is \n" + src);
            JSONObject srcObj = new JSONObject(src);
            boolean ok = params.parseJson(srcObj);
            // A null context means neither init nor initByXid has run.
            if (!ok || mContext == null) {
                errCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                errMsg = "parse params failed or has not init";
                LogUtil.i(tag, "parse params failed or has not init");
                return;
            }
            // The UUID is created only after validation passes, and each executor receives it
            // together with the callback.
            taskUuid = CosSigUtil.getUUID();
            // The type comparison ignores case, but the cmd switch below does not. For example,
            // type "LocalTask" is accepted, while cmd "Ping" matches no case.
            if (params.type.compareToIgnoreCase("localTask") == 0) {
                if (!controlConfig.getLocalTaskAvailable()) {
                    LogUtil.i(tag, "localTaskApi 功能未打开");
                    errCode = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
                    errMsg = "config func is closed";
                    return;
                }
                boolean sdkConfigFuncOk = true;
                // The command must also appear in the cloud-configured list; a type that is
                // enabled with a command that is not listed is rejected.
                if (!controlConfig.getLocalTaskFuncList().contains(params.cmd)) {
                    sdkConfigFuncOk = false;
                }
                if (!sdkConfigFuncOk) {
                    LogUtil.i(tag, String.format("localTaskApi %s 功能未打开", params.cmd));
                    errCode = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
                    errMsg = "config is ok, but this func is closed";
                    return;
                }

                switch (params.cmd) {
                    case "ping":
                        IcmpDetect icmpDetect = new IcmpDetect();
                        invokeCode = icmpDetect.exceuteLocalTask(params, taskUuid, callback);
                        break;
                    case "udp":
                        UdpDetect udpDetect = new UdpDetect();
                        invokeCode = udpDetect.exceuteLocalTask(params, taskUuid, callback);
                        break;
                    case "qos":
                        // For qos, the action must be "start" or "stop" (ignoring case); anything
                        // else gives an invalid-parameter code.
                        if (params.action.compareToIgnoreCase("start") == 0) {
                            invokeCode = QosService.getInstance().startQosApp(params);
                        } else if (params.action.compareToIgnoreCase("stop") == 0) {
                            invokeCode = QosService.getInstance().stopQosApp(params);
                        } else {
                            invokeCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                        }
                        break;
                    case "dns":
                        LocalDns localDns = new LocalDns();
                        invokeCode = localDns.exceuteLocalTask(params, taskUuid, callback);
                        break;
                    case "log":
                        UploadFile uploadFile = new UploadFile();
                        invokeCode = uploadFile.exceuteLocalTask(params, taskUuid, callback);
                        break;
                    case "customepipe":
                        CustomPipe customPipe = new CustomPipe();
                        invokeCode = customPipe.exceuteLocalTask(params, taskUuid, callback);
                        break;
                    default:
                        invokeCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                        break;
                }
            } else if (params.type.compareToIgnoreCase("localMonitor") == 0) {
                if (!controlConfig.getLocalMonitorAvailable()) {
                    LogUtil.i(tag, "localMonitorApi 功能未打开");
                    errCode = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
                    errMsg = "config func is closed";
                    return;
                }
                boolean sdkConfigFuncOk = true;
                if (!controlConfig.getLocalMonitorFuncList().contains(params.cmd)) {
                    sdkConfigFuncOk = false;
                }
                if (!sdkConfigFuncOk) {
                    LogUtil.i(tag, String.format("localMonitorApi %s 功能未打开", params.cmd));
                    errCode = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
                    errMsg = "config is ok, but this func is closed";
                    return;
                }
                switch (params.cmd) {
                    case "icmp":
                    case "ping":
                        if (params.action.compareToIgnoreCase("start") == 0) {
                            invokeCode = NetLatencyMonitor.getInstance().start(params, callback);
                        } else if (params.action.compareToIgnoreCase("stop") == 0) {
                            // A stop leaves invokeCode at 0, so it is reported as success and no
                            // callback is sent.
                            NetLatencyMonitor.getInstance().stop();
                        } else {
                            invokeCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                        }

                        break;
                    default:
                        invokeCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                        break;
                }
            } else {
                // A type that is neither localTask nor localMonitor ends up here and is reported
                // as invalid.
                invokeCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }

            LogUtil.i(tag, String.format(Locale.getDefault(), "call localTask done:errorCode=%d", invokeCode));
            // Copying a non-zero invokeCode into errCode is what makes the finally block notify
            // the callback.
            if (invokeCode != 0) {
                errCode = invokeCode;
                errMsg = String.format(Locale.getDefault(), "invokeCode is %d", invokeCode);
            }

            // Every call that reaches dispatch is reported with the raw request and the invoke
            // code; the three execute fields are left empty here.
            HashMap<String, String> extra = new HashMap<>();
            extra.put("type", params.type);
            extra.put("cmd", params.cmd);
            extra.put("name", params.name);
            extra.put("action", params.action);
            extra.put("param", src);
            extra.put("taskUuid", taskUuid);
            extra.put("invokeCode", String.valueOf(invokeCode));
            extra.put("executeCode", "");
            extra.put("executeTime", "");
            extra.put("executeResult", "");
            ReportBase.getInstance().report2Tdm("localTaskApi", extra);
        } catch (Exception e) {
            e.printStackTrace();
            // An error code that was already set is kept; only an exception on an otherwise
            // successful path becomes an invalid-parameter error.
            if (errCode == ErrorCode.SUCCESS.getKey()) {
                errCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                errMsg = String.format("exception:%s", e.toString());
            }
        } finally {
            // The detail object is nested as a string, giving one key "localTaskApi" whose value
            // holds code, msg, param, cmd and empty data.
            if (callback != null && errCode != 0) {
                try {
                    JSONObject detailData = new JSONObject();
                    detailData.put("code", errCode);
                    detailData.put("msg", errMsg);
                    detailData.put("param", src);
                    detailData.put("cmd", params.cmd);
                    detailData.put("data", "");

                    JSONObject data = new JSONObject();
                    data.put("localTaskApi", detailData.toString());
                    callback.notifySystemInfo(data.toString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }


        }

    }


    /**
     * Writes the SDK version under a fixed key into a private SharedPreferences file (mode 0) on a
     * short-lived thread, so the init caller is not blocked. apply() then saves the change to disk
     * in the background.
     */
    private void initBuglyShareInfo() {
        if (getAppContext() == null) {
            LogUtil.i(tag, "please init first");
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SharedPreferences prefs = getAppContext().getSharedPreferences("BuglySdkInfos", 0);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("38862ab538", TransceiverManager.this.getVersion());
                    editor.apply();
                    LogUtil.i(tag, "write bugly shared info ok");
                } catch (Exception ex) {
                    ex.printStackTrace();
                    LogUtil.e(tag, "write bugly shared info err");
                }

            }
        }, "transceiverBuglyShared");
        thread.start();
    }


}
