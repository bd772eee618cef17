/*
 * Starts a background service that fetches SDK configuration once per service instance and, when
 * caching is enabled, starts offline package downloads. initService builds an encoded config URL
 * through whichever of two MSDK classes can be called by reflection, and passes it in the
 * "encodeConfigUrl" extra. onCreate publishes the instance and the application context in static
 * fields. onStartCommand then creates SlugConfig and constructs SlugLoadConfig, which runs the GET
 * request with retries on a pool thread and parses the JSON reply into SlugConfig. After saving
 * it, it either stops the service or hands the same pool to SlugDowndoadCache.
 */
package com.tencent.slugsdk.config;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import com.tencent.slugsdk.cache.SlugDowndoadCache;
import com.tencent.slugsdk.minprogram.MinProgramUtil;
import com.tencent.slugsdk.util.SlugFile;
import com.tencent.slugsdk.util.SlugLog;
import com.tencent.slugsdk.util.SlugUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * sdk 配置 Service
 */
public class SlugConfigService extends Service {
    private static final String TAG = "SlugConfigService";
    /**
     * Set in onCreate so that the static stopService can stop the running instance; it stays null
     * until the service has been created.
     */
    private static Service service;          //SlugConfigService
    /**
     * Application context captured in onCreate; onStartCommand and SlugLoadConfig read it later,
     * after onCreate has run.
     */
    private static Context context;          //上下文
    /**
     * Guards onStartCommand so that repeated startService calls on a live instance do not load the
     * config again; only a newly created instance starts with it false.
     */
    private boolean inited = false;          //是否初始化过了

    public SlugConfigService() {
        super();
    }

    /**
     * Returns without starting anything when cont is null or when no non-empty encoded URL could
     * be obtained; any other exception is logged rather than thrown to the caller.
     */
    public static void initService(Context cont) {
        try {
            SlugLog.i(TAG, "start initService()");
            if (cont == null) {
                SlugLog.e(TAG, "content is null");
                return;
            }

            String encodeUrl = "";
            try {
                SlugLog.i(TAG, "start msdk WGPlatform");
                // First choice: the static WGPlatform.WGGetEncodeUrl, invoked with a null receiver
                // on the preload URL after SlugUtil.serverUrl. Any failure here, including the
                // class being absent, falls through to the second class.
                Class clazz = Class.forName("com.tencent.msdk.api.WGPlatform");
                Method m = clazz.getDeclaredMethod("WGGetEncodeUrl", new Class[]{String.class});
                encodeUrl = (String) m.invoke(null, SlugUtil.serverUrl("https://preload.example/mini_program/api/v1/preload"));
            } catch (Exception e) {
                try {
                    SlugLog.i(TAG, "start msdk WGPlatform");
                    // Fallback: the static MSDKWebView.getEncodeUrl with the same argument. It is
                    // tried only when the first call threw, not when it returned an empty string.
                    Class clazz = Class.forName("com.tencent.gcloud.msdk.api.webview.MSDKWebView");
                    Method m = clazz.getDeclaredMethod("getEncodeUrl", new Class[]{String.class});
                    encodeUrl = (String) m.invoke(null, SlugUtil.serverUrl("https://preload.example/mini_program/api/v1/preload"));
                } catch (Exception ex) {
                    SlugLog.e(TAG, ex.getMessage());
                }
            }
            if (SlugUtil.strIsEmpty(encodeUrl)) {
                SlugLog.e(TAG, "encodeUrl is null");
                return;
            }

            // The encoded URL reaches onStartCommand through this extra, which is read back under
            // the same key.
            Intent intent = new Intent(cont, SlugConfigService.class);
            intent.putExtra("encodeConfigUrl", encodeUrl);
            cont.startService(intent);
            SlugLog.i(TAG, "end initService()");
        } catch (Exception e) {
            SlugLog.e(TAG, e.getMessage());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    public void onCreate() {
        super.onCreate();
        try {
            SlugLog.i(TAG, "service onCreate()");

            // onCreate runs before onStartCommand, so these statics are set before SlugConfig and
            // SlugLoadConfig use the context.
            service = this;
            context = getApplicationContext();
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    /**
     * Every path returns the base class result. The config load happens at most once per instance
     * because inited is set before any work. A null intent is skipped without setting inited.
     */
    public int onStartCommand(android.content.Intent intent, int flags, int startId) {
        try {
            SlugLog.i(TAG, "start onStartCommand()");
            if (intent == null) {
                SlugLog.i(TAG, "onStartCommand intent is null");
                return super.onStartCommand(intent, flags, startId);
            } else if (this.inited) {
                SlugLog.i(TAG, "reinited onStartCommand()");
                return super.onStartCommand(intent, flags, startId);
            }
            // Set before loading, so a later failure does not make a second start retry the load.
            this.inited = true;

            //创建 SlugConfig
            SlugConfig.newSlugConfig(context);

            //加载配置
            try {
                // SlugConfig has already been created at this point, so it exists even when this
                // extra is missing and no download follows.
                String encodeConfigUrl = intent.getStringExtra("encodeConfigUrl");
                if (SlugUtil.strIsEmpty(encodeConfigUrl)) {
                    SlugLog.e(TAG, "encodeConfigUrl is null");
                    return super.onStartCommand(intent, flags, startId);
                }
                // The constructor schedules the download on a pool thread and returns at once; the
                // instance itself is not kept.
                new SlugLoadConfig(context, encodeConfigUrl);
            } catch (Exception e) {
                SlugLog.e(TAG, e);
            }

            SlugLog.i(TAG, "end onStartCommand()");
        } catch (Exception e) {
            SlugLog.e(TAG, e.getMessage());
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Does nothing until onCreate has run; SlugLoadConfig calls it from its worker thread after a
     * failure or when no caching is needed.
     */
    public static void stopService() {
        if (service != null) {
            service.stopSelf();
        }
    }

    /**
     * 加载配置
     */
    private class SlugLoadConfig {
        private static final String TAG = "SlugLoadConfig";
        private Context ctx;                    //上下文
        private String configUrl;               //配置url
        /**
         * Retry budget: the loop counts down from this value through zero, so a request that keeps
         * failing is attempted three times (2, 1, 0) before the service is stopped.
         */
        private final static int DOWNLOADCONFIGTIMES_MAX = 2;

        /**
         * Keys read from the "data" object, where a string value of "1" means true; ENABLE_CACHE
         * is also read as a boolean inside "mini_program".
         */
        private static final String NEW_VERSION = "newVersion";  //是否是新版本
        private static final String ENABLE_CACHE = "enableCache";
        private static final String ENABLE_REPORT = "enableReport";
        private static final String KEY_MAXAGE = "maxAge";

        private String localCacheDir;           //本地缓存目录

        /**
         * Created in downloadConfig and later handed to SlugDowndoadCache, so the config fetch and
         * the cache downloads share one pool.
         */
        private ThreadPoolExecutor threadPool;   //线程池

        /**
         * A null or empty URL stops the service at once. Otherwise the fetch is scheduled, and any
         * exception while scheduling also stops the service.
         */
        @TargetApi(8)
        private SlugLoadConfig(Context ctx, String configUrl) {
            try {
                SlugLog.i(TAG, "start SlugLoadConfig()");
                if (configUrl == null || "".equals(configUrl)) {
                    SlugLog.i(TAG, "configUrl is null");
                    stopService();
                    return;
                }
                this.ctx = ctx;
                this.configUrl = configUrl;
                downloadConfig();

                SlugLog.i(TAG, "end SlugLoadConfig()");
            } catch (Exception e) {
                SlugLog.e(TAG, e);
                stopService();
            }
        }

        /**
         * 解析 config
         */
        private boolean parseConfig(String data) {
            // Returns false for empty data, a nonzero code, or any JSON or number error, for
            // example a missing key (getString throws) or a maxAge of "abc". It returns true once
            // the flags are stored, whether or not cache downloads start.
            SlugLog.i(TAG, "start parseConfig()");
            SlugLog.i(TAG, "data:" + data);

            if (data == null || "".equals(data)) {
                SlugLog.e(TAG, "data is null");
                return false;
            }

            try {
                JSONObject json = new JSONObject(data);
                int code = json.getInt("code");   //错误码

                if (code != 0) {
                    SlugLog.e(TAG, "config parse failed, code is " + code);
                    return false;
                }

                JSONObject jsonData = json.getJSONObject("data");
                if (jsonData == null) {
                    SlugLog.e(TAG, "jsonData is null");
                    return false;
                }
                String enableCacheStr = jsonData.getString(ENABLE_CACHE);
                String enableReportStr = jsonData.getString(ENABLE_REPORT);
                String newVersionStr = jsonData.getString(NEW_VERSION);
                String maxAgeStr = jsonData.getString(KEY_MAXAGE);

                // Only the exact string "1" enables a flag, and "true" or "0" both give false.
                // Example: enableCache "1" with enableReport "0" gives caching on and reporting
                // off.
                boolean enableCache = (enableCacheStr != null && enableCacheStr.equals("1"));  //是否开启缓存
                boolean enableReport = (enableReportStr != null && enableReportStr.equals("1"));  //是否上报数据
                boolean newVersion = (newVersionStr != null && newVersionStr.equals("1"));
                int maxAge = 0;
                if (maxAgeStr != null) {
                    // Non-numeric text throws NumberFormatException, which sends control to the
                    // outer catch and a false result.
                    maxAge = Integer.parseInt(maxAgeStr);
                }

                // Marked as downloaded before pageRoute and saving, so a later exception in this
                // method leaves this flag set while parseConfig returns false.
                SlugConfig.getInstance().setConfigDownLoadSuccess(true);  //配置下载完成
                //设置配置信息
                SlugConfig.getInstance().setEnableCache(enableCache);
                SlugConfig.getInstance().setEnableReport(enableReport);
                SlugConfig.getInstance().setIsNewVersion(newVersion);
                SlugConfig.getInstance().setPreloadMaxAge(maxAge);

                //hippy PageRoute 配置
                try {
                    // pageRoute is optional: a missing or non-object value is logged, and the rest
                    // of the config is still applied.
                    SlugLog.i(TAG, "start hippy pageRoute");
                    JSONObject pageRoute = jsonData.getJSONObject("pageRoute");
                    SlugLog.i(TAG, "pageRoute:" + pageRoute.toString());
                    SlugConfig.getInstance().setPageRoute(pageRoute);
                } catch (Exception e) {
                    SlugLog.e(TAG, e);
                }

                //保存到本地
                SlugConfig.getInstance().saveSharedConfig();

                //是否开启离线缓存
                JSONObject miniProgramInfo = jsonData.optJSONObject("mini_program");
                // The mini_program block may be absent because optJSONObject is used. When it is
                // present, its enableCache must be boolean-compatible or getBoolean throws.
                boolean enableMinProgramCache = false;
                if (miniProgramInfo != null) {
                    enableMinProgramCache = miniProgramInfo.getBoolean(ENABLE_CACHE);
                }
                // Caching is skipped only when both the top-level flag and the mini_program flag
                // are off. The config has already been saved, so this still counts as success.
                if (!enableCache && !enableMinProgramCache) {
                    //不开启缓存，直接退出
                    stopService();
                    return true;
                }

                //创建缓存路径
                localCacheDir = SlugConfigService.getLocalCacheConfigPath(ctx);
                // The cache directory must exist or be creatable. On failure the service stops,
                // but true is still returned because the config itself was applied.
                File localFile = new File(localCacheDir);
                if (!localFile.exists() && !localFile.mkdirs()) {
                    SlugLog.i(TAG, "创建本地缓存目录失败：" + localCacheDir);
                    stopService();
                    return true;
                }
                //下载缓存
                new SlugDowndoadCache(ctx, threadPool, localCacheDir, jsonData);
            } catch (Exception e) {
                SlugLog.e(TAG, e);
                return false;
            }

            SlugLog.i(TAG, "end parseConfig()");
            return true;
        }

        /**
         * 下载配置，失败时重试
         */
        @TargetApi(9)
        private void downloadConfig() {
            SlugLog.i(TAG, "start downloadConfig()");

            try {
                // The pool has no core threads, at most six, idle threads that end after six
                // seconds, and an unbounded queue; the worker below is its first task.
                threadPool = new ThreadPoolExecutor(0, 6,
                        6L, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>());
                Runnable worker = new Runnable() {
                    @Override
                    public void run() {
                        // Each pass builds a fresh callback and issues one GET. A true result from
                        // requestGet ends the loop; otherwise the counter drops by one.
                        int downloadConfigTimes = DOWNLOADCONFIGTIMES_MAX;
                        while (downloadConfigTimes >= 0) {
                            SlugFile.RequestCallback requestCallback = new SlugFile.RequestCallback() {
                                @Override
                                @TargetApi(19)
                                public boolean callback(final InputStream inputStream) throws IOException {
                                    // Reads the whole body line by line, joining the lines without
                                    // separators, and returns parseConfig's verdict; read errors
                                    // are logged and give false.
                                    InputStreamReader inputStreamReader = null;
                                    BufferedReader bufferedReader = null;
                                    boolean result = false;

                                    try {
                                        SlugLog.i(TAG, "start downloadConfig callback");

                                        inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
                                        bufferedReader = new BufferedReader(inputStreamReader);

                                        String inputLine;
                                        StringBuilder resultData = new StringBuilder();
                                        while ((inputLine = bufferedReader.readLine()) != null) {
                                            resultData.append(inputLine);
                                        }
                                        result = parseConfig(resultData.toString());
                                    } catch (Exception e) {
                                        SlugLog.e(TAG, e);
                                    } finally {
                                        // Each of the three closes sits in its own try, so one
                                        // failing close does not skip the others.
                                        if (inputStream != null) {
                                            try {
                                                inputStream.close();
                                            } catch (Exception e) {
                                                SlugLog.e(TAG, e);
                                            }
                                        }
                                        if (inputStreamReader != null) {
                                            try {
                                                inputStreamReader.close();
                                            } catch (Exception e) {
                                                SlugLog.e(TAG, e);
                                            }
                                        }
                                        if (bufferedReader != null) {
                                            try {
                                                bufferedReader.close();
                                            } catch (Exception e) {
                                                SlugLog.e(TAG, e);
                                            }
                                        }
                                    }

                                    return result;
                                }

                                @Override
                                public String getParameter() {
                                    // Supplies request parameters built by MinProgramUtil; on an
                                    // exception, null is returned and passed on to requestGet.
                                    String requestParams = null;
                                    try {
                                        StringBuilder bud = new StringBuilder();
                                        requestParams = MinProgramUtil.getRequestParams(ctx, null, bud);
                                    } catch (Exception e) {
                                        SlugLog.e(TAG, e);
                                    }
                                    return requestParams;
                                }
                            };

                            if (SlugFile.requestGet(configUrl, requestCallback)) {
                                SlugLog.i(TAG, "downloadConfig success");
                                break;
                            } else {
                                // On the last attempt (counter 0) the service is stopped; the
                                // decrement then takes the counter to -1 and the loop exits.
                                if (downloadConfigTimes <= 0) {
                                    SlugLog.i(TAG, "downloadConfig failed");
                                    stopService();
                                }
                                downloadConfigTimes--;
                            }
                        }
                        SlugLog.i(TAG, "end downloadConfig()");
                    }
                };
                threadPool.execute(worker);
            } catch (Exception e) {
                // If the pool or worker cannot be set up, no request is made, so the service is
                // stopped here.
                SlugLog.e(TAG, "downloadConfig error " + e.getMessage());
                stopService();
            }
        }
    }

    /**
     * 获取离线包本地存放路径
     */
    public static String getLocalCacheConfigPath(Context context) {
        String localCacheDir = null;
        try {
            // Appends the downloads folder name and "ingameOfflinePackage" to the app's external
            // files directory, for example <external files dir>/Download/ingameOfflinePackage. It
            // returns null if building the path throws.
            localCacheDir = context.getExternalFilesDir(null) + "/" + Environment.DIRECTORY_DOWNLOADS + "/ingameOfflinePackage";
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }

        return localCacheDir;
    }

    public static void killProcessAndServer() {
        try {
            SlugLog.i(TAG, "start killProcessAndServer()");
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }
}
