/*
 * Hosts a web page for the SDK by reading a URL from the launch intent or restored state, loading
 * the shared SlugConfig once, and handing lifecycle and system callbacks to one of two
 * SlugWebActivityMethod implementations, the newest or the stable one. The static newVersion flag
 * picks the implementation, and isNewVersion sets it from config before most callbacks. When the
 * activity is opened in-game, intent extras are copied into the SlugConfig singleton before any
 * web work starts: login and app ids, orientation, return target, Unity receiver and background
 * color. On destroy, the activity tells the game the page closed, either by a Unity message or by
 * starting the configured activity.
 */
package com.tencent.slugsdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.webkit.WebView;

import com.tencent.slugsdk.config.SlugConfig;
import com.tencent.slugsdk.minprogram.MinProgramConfig;
import com.tencent.slugsdk.newest.webview.SlugWebActivityMethod;
import com.tencent.slugsdk.util.SlugLog;
import com.tencent.slugsdk.util.SlugUtil;

public class SlugWebActivity extends Activity {
    private static final String TAG = "SlugWebActivity";
    /**
     * Static, so it is shared by every instance and keeps its last value between launches. It is
     * true until isNewVersion reads config. onBackPressed, finish, onStop, onRestart and onDestroy
     * use the stored value without refreshing it.
     */
    public static boolean newVersion = true; //webview使用新版本
    /**
     * Per-instance guard so isNewVersion creates and initialises SlugConfig only once. Later calls
     * return the cached flag.
     */
    private boolean initedConfig = false;
    private Activity activity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            SlugLog.i(TAG, "onCreate fn");
            Intent intent = getIntent();
            if (null == intent) {
                SlugLog.e(TAG, "onCreate: intent is null");
                finish();
                return;
            }

            // The intent extra wins. The restored bundle's "url" key is used only when the extra
            // is absent, for example when the system recreates the activity.
            String url = intent.getStringExtra("url");
            if (null == url && null != savedInstanceState) {
                url = savedInstanceState.getString("url");
            }

            // A null or empty URL ends the activity before config is loaded. The overridden finish
            // still dispatches using whatever newVersion currently holds.
            if (SlugUtil.strIsEmpty(url)) {
                SlugLog.e(TAG, "url is null");
                finish();
                return;
            }

            try {
                // Must run before SlugConfig.getInstance below, because the first call creates the
                // singleton. If creation failed, config may be null, which the in-game branch
                // checks.
                newVersion = isNewVersion();
            } catch (Exception e) {
                SlugLog.e(TAG, e.getMessage());
            }

            boolean openIngame = intent.getBooleanExtra("openIngame", false);
            // getQueryParameter throws on non-hierarchical URIs such as "mailto:x". That exception
            // reaches the outer catch, which finishes the activity.
            String orientParam = Uri.parse(url).getQueryParameter("ingameorient");
            SlugConfig config = SlugConfig.getInstance();
            if (openIngame) {
                if (null != config) {
                    MinProgramConfig.openPageInitParams = intent.getStringExtra("openPageInitParams");
                    MinProgramConfig.msdkLoginInfo = intent.getStringExtra("msdkLoginInfo");
                    config.setQqAppId(intent.getStringExtra("qqAppid"));
                    config.setWxAppId(intent.getStringExtra("wxAppid"));
                    config.setInitedService(intent.getBooleanExtra("initedService", false));
                    config.setOpenId(intent.getStringExtra("openid"));
                    config.setLoginPlatformType(intent.getIntExtra("platform", 0));
                    // Example: a URL ending "?ingameorient=2" gives 2. Without that parameter, the
                    // "supportedOrientations" extra is used, defaulting to 3. A non-numeric
                    // parameter throws NumberFormatException, which is caught by the outer handler
                    // and finishes the activity.
                    int orientation = 0;
                    if (SlugUtil.strNotEmpty(orientParam)) {
                        orientation = Integer.parseInt(orientParam);
                    } else {
                        orientation = intent.getIntExtra("supportedOrientations", 3);
                    }
                    config.setDefaultOrientation(orientation);
                    String className = intent.getStringExtra("className");
                    boolean ShouldSendMsgToGame = intent.getBooleanExtra("finishShouldSendMsgToGame", false);
                    // The return class and its send flag are stored only together. With an empty
                    // class name, values already in the singleton stay in place, and onDestroy
                    // reads them.
                    if(SlugUtil.strNotEmpty(className)) {
                        config.setJumpClassName(className);
                        config.setFinishShouldSendMsgToGame(ShouldSendMsgToGame);
                    }

                    String unityGameObjectName = intent.getStringExtra("unityGameObjectName");
                    String unityMethodName = intent.getStringExtra("unityMethodName");
                    // Both names are required because onDestroy sends the Unity message only when
                    // both are set.
                    if (SlugUtil.strNotEmpty(unityGameObjectName) && SlugUtil.strNotEmpty(unityMethodName)) {
                        config.setUnityGameObjectName(unityGameObjectName);
                        config.setUnityMethodName(unityMethodName);
                    }

                    // 设置背景色
                    try {
                        String webviewBackground = intent.getStringExtra("webviewBackground");
                        if (SlugUtil.strNotEmpty(webviewBackground)) {
                            SlugLog.i(TAG, "webviewBackground:" + webviewBackground);
                            config.setBackgroundColor(SlugUtil.HextoColor(webviewBackground));
                        } else {
                            SlugLog.i(TAG, "use default webviewBackground");
                            config.setBackgroundColor(config.getDefaultBackgroundColor());
                        }
                    } catch (Exception e) {
                        SlugLog.e(TAG, e);
                    }

                } else {
                    SlugLog.e(TAG, "SlugConfig.getInstance error");
                }

                // WebView.setDataDirectorySuffix throws if a WebView was already used in this
                // process, so this has to come before the delegate's onCreate builds the page.
                setWebviewDataDirectory();
            }

            if (config != null) {
                // Config must exist because intiOrientation reads the default orientation from the
                // singleton when the URL gives none.
                intiOrientation(orientParam);
            }

            if (newVersion) {
                SlugWebActivityMethod.onCreateMethod(intent, this, this, savedInstanceState);
            } else {
                com.tencent.slugsdk.stable.webview.SlugWebActivityMethod.onCreateMethod(intent, this, this, savedInstanceState);
            }
        } catch (Exception e) {
            SlugLog.e(TAG, "onCreate:" + e.getMessage());
            finish();
        }
    }

    /**
     * Maps the orientation code to a sensor-based request. 2 gives portrait. 3 gives any sensor
     * orientation. Any other value, for example 0 or 1, gives landscape. Example: with no URL
     * parameter and an in-game launch without the extra, the default 3 is stored, so rotation
     * follows the sensor.
     */
    private void intiOrientation(String orientParam) {
        try {
            int activityOrient;
            if (SlugUtil.strIsEmpty(orientParam)) {
                activityOrient = SlugConfig.getInstance().getDefaultOrientation();
            } else {
                // Parse failures are caught below and only logged, leaving the activity's manifest
                // orientation in effect.
                activityOrient = Integer.parseInt(orientParam);
            }

            SlugLog.i(TAG, "activityOrient:" + activityOrient);
            // 根据支持的横竖屏方向设置强制横竖屏类型
            switch (activityOrient) {
                case 2:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    break;
                case 3:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    break;
                default:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    break;
            }
        } catch (Exception e) {
            SlugLog.e(TAG, "intiOrientation ERROR:" + e.getMessage());
        }
    }

    @TargetApi(Build.VERSION_CODES.P)
    private void setWebviewDataDirectory() {
        //支持 android 9.0 多进程：系统禁止不同进程的WebView使用同一个目录，
        //所以要将此进程的WebView目录区分开来。
        try {
            // Only processes whose name contains the in-game marker get the separate directory.
            // Other processes keep the default WebView directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                String processName = null;
                processName = Application.getProcessName();
                if (processName.contains("slugsdk_ingame_webview")) {
                    try {
                        WebView.setDataDirectorySuffix("slugsdk_ingame_webview");
                        SlugLog.i(TAG, "setDataDirectorySuffix");
                    } catch (Exception e) {
                        SlugLog.e(TAG, e.getMessage());
                    }
                }
            }

        } catch (Exception e) {
            SlugLog.e(TAG, e.getMessage());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            SlugLog.i(TAG, "onSaveInstanceState fn");
            // The super call and the delegate both receive the bundle, so both are skipped
            // together when it is null.
            if (outState != null) {
                super.onSaveInstanceState(outState);

                try {
                    // The flag is refreshed first so the saved state is written by the same
                    // implementation that restores it in onCreate.
                    newVersion = isNewVersion();
                } catch (Exception e) {
                    SlugLog.e(TAG, e.getMessage());
                }

                if (newVersion) {
                    SlugWebActivityMethod.onSaveInstanceStateMethod(outState);
                } else {
                    com.tencent.slugsdk.stable.webview.SlugWebActivityMethod.onSaveInstanceStateMethod(outState);
                }
            } else {
                SlugLog.e(TAG, "onSaveInstanceState error savedInstanceState is null");
            }

        } catch (Exception e) {
            SlugLog.e(TAG, "onSaveInstanceState error " + e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            SlugLog.i(TAG, "onActivityResult fn");
            try {
                // The result is delivered to the implementation selected by current config.
                // Exceptions from either implementation are logged and do not crash the activity.
                newVersion = isNewVersion();
            } catch (Exception e) {
                SlugLog.e(TAG, e.getMessage());
            }

            if (newVersion) {
                SlugWebActivityMethod.onActivityResultMethod(requestCode, resultCode, data);
            } else {
                com.tencent.slugsdk.stable.webview.SlugWebActivityMethod.onActivityResultMethod(requestCode, resultCode, data);
            }
        } catch (Exception e) {
            SlugLog.e(TAG, "onActivityResult error " + e.getMessage());
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The super call runs outside the try, so the base menu is always built before the
        // delegate adds entries.
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            SlugLog.i(TAG, "onCreateContextMenu fn");
            try {
                newVersion = isNewVersion();
            } catch (Exception e) {
                SlugLog.e(TAG, e.getMessage());
            }

            if (newVersion) {
                SlugWebActivityMethod.onCreateContextMenuMethod(menu, v, menuInfo);
            } else {
                com.tencent.slugsdk.stable.webview.SlugWebActivityMethod.onCreateContextMenuMethod(menu, v, menuInfo);
            }
        } catch (Exception e) {
            SlugLog.e(TAG, "onCreateContextMenu error " + e.getMessage());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            SlugLog.i(TAG, "onRequestPermissionsResult fn");
            try {
                // Permission results are handed to the delegate unchanged. The delegate is
                // expected to match requestCode against its own requests.
                newVersion = isNewVersion();
            } catch (Exception e) {
                SlugLog.e(TAG, e.getMessage());
            }

            if (newVersion) {
                SlugWebActivityMethod.onRequestPermissionsResultMethod(requestCode, permissions, grantResults);
            } else {
                com.tencent.slugsdk.stable.webview.SlugWebActivityMethod.onRequestPermissionsResultMethod(requestCode, permissions, grantResults);
            }
        } catch (Exception e) {
            SlugLog.e(TAG, "onRequestPermissionsResult error " + e.getMessage());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        // Called when declared configuration changes, such as rotation, arrive without recreating
        // the activity. The delegate adjusts the page in place.
        super.onConfigurationChanged(config);
        try {
            SlugLog.i(TAG, "onConfigurationChanged fn");
            try {
                newVersion = isNewVersion();
            } catch (Exception e) {
                SlugLog.e(TAG, e.getMessage());
            }

            if (newVersion) {
                SlugWebActivityMethod.onConfigurationChangedMethod(config);
            } else {
                com.tencent.slugsdk.stable.webview.SlugWebActivityMethod.onConfigurationChangedMethod(config);
            }
        } catch (Exception e) {
            SlugLog.e(TAG, "onConfigurationChanged error " + e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        try {
            SlugLog.i(TAG, "onBackPressed fn");
            // The broadcast goes out before the delegate acts, so listeners hear of the back press
            // even if the delegate then closes the page.
            SlugUtil.sendLocalBroadcast("onBackPressed", activity);
            if (newVersion) {
                SlugWebActivityMethod.onBackPressedMethod();
            } else {
                com.tencent.slugsdk.stable.webview.SlugWebActivityMethod.onBackPressedMethod();
            }
        } catch (Exception e) {
            SlugLog.e(TAG, "onBackPressed error " + e.getMessage());
        }

    }

    @Override
    public void finish() {
        // super.finish runs first so the activity is marked finishing even if the delegate throws.
        // This override can also run from the early exits in onCreate, before any config is
        // loaded.
        super.finish();
        try {
            SlugLog.i(TAG, "finish fn");
            if (newVersion) {
                SlugWebActivityMethod.finishMethod();
            } else {
                com.tencent.slugsdk.stable.webview.SlugWebActivityMethod.finishMethod();
            }
        } catch (Exception e) {
            SlugLog.e(TAG, "finish error " + e.getMessage());
        }

    }

    @Override
    protected void onStop() {
        // Like onBackPressed, this broadcasts to local listeners and then delegates, using the
        // stored flag.
        super.onStop();
        try {
            SlugLog.i(TAG, "onStop fn");
            SlugUtil.sendLocalBroadcast("onStop", activity);
            if (newVersion) {
                SlugWebActivityMethod.onStopMethod();
            } else {
                com.tencent.slugsdk.stable.webview.SlugWebActivityMethod.onStopMethod();
            }
        } catch (Exception e) {
            SlugLog.e(TAG, "onStop error " + e.getMessage());
        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        try {
            SlugLog.i(TAG, "onRestart fn");
            // Pairs with onStop: listeners get "onRestart" when the activity returns from the
            // stopped state.
            SlugUtil.sendLocalBroadcast("onRestart", activity);
            if (newVersion) {
                SlugWebActivityMethod.onRestartMethod();
            } else {
                com.tencent.slugsdk.stable.webview.SlugWebActivityMethod.onRestartMethod();
            }
        } catch (Exception e) {
            SlugLog.e(TAG, "onRestart error " + e.getMessage());
        }

    }

    @Override
    protected void onDestroy() {
        // Delegate cleanup and the game notification run before super.onDestroy, so the activity
        // is still usable as a Context for sending the message and starting the return activity.
        try {
            SlugLog.i(TAG, "onDestroy fn");
            SlugUtil.sendLocalBroadcast("onDestroy", activity);
            if (newVersion) {
                SlugWebActivityMethod.onDestroyMethod();
            } else {
                com.tencent.slugsdk.stable.webview.SlugWebActivityMethod.onDestroyMethod();
            }

            //通知游戏框架关闭了web页面。
            try {
                SlugLog.i(TAG, "start sendmessage to game");
                String unityGameObjectName = SlugConfig.getInstance().getUnityGameObjectName();
                String unityMethodName = SlugConfig.getInstance().getUnityMethodName();
                String className = SlugConfig.getInstance().getJumpClassName();
                boolean shouldSendMsgToGame = SlugConfig.getInstance().getFinishShouldSendMsgToGame();
                // A Unity message takes precedence. The intent route is used only when the Unity
                // names are missing and a class name was stored together with the send flag in
                // onCreate.
                if (SlugUtil.strNotEmpty(unityGameObjectName) && SlugUtil.strNotEmpty(unityMethodName)) {
                    try {
                        SlugLog.i(TAG, "start unitysendmessage close webview");
                        SlugUtil.unitySendMessage(activity, unityGameObjectName, unityMethodName, "close");
                    } catch (Exception e) {
                        SlugLog.e(TAG, e);
                    }
                } else if (SlugUtil.strNotEmpty(className) && shouldSendMsgToGame) {
                    SlugLog.i(TAG, "FinishShouldSendMsgToGame!");
                    // Class.forName throws if the class is not in the app. The enclosing catch
                    // logs this, and destruction continues.
                    Intent intent = new Intent(activity, Class.forName(className));
                    intent.putExtra("routeInfo", "close");
                    activity.startActivity(intent);
                }
            } catch (Exception e) {
                SlugLog.e(TAG, e);
            }

        } catch (Exception e) {
            SlugLog.e(TAG, "onDestroy error " + e.getMessage());
        }

        super.onDestroy();
    }

    /**
     * The first call creates SlugConfig for this activity, loads MSDK info and copies the SDK
     * version choice into the static flag. Only then is initedConfig set, so a call that throws
     * part way is retried next time. Every path returns the current value of newVersion, whether
     * it was just read or left over from before.
     */
    private boolean isNewVersion() {
        try {
            SlugLog.i(TAG, "isNewVersion fn");
            if (!initedConfig) {
                SlugConfig.newSlugConfig(this);
                SlugConfig.getInstance().initMsdkInfo();
                newVersion = SlugConfig.getInstance().isNewVersionSDK();
                initedConfig = true;

                SlugLog.i(TAG, "WxAppId:" +SlugConfig.getInstance().getWxAppId());
            }

            SlugLog.i(TAG, "isNewVersion:" + newVersion);
            return newVersion;
        } catch (Exception e) {
            SlugLog.e(TAG, "activity isNewVersion error " + e.getMessage());
        }

        return newVersion;
    }
}
