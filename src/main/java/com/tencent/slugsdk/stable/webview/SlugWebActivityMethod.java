/*
 * Static implementation of a web activity's lifecycle callbacks, so an activity can forward its
 * onCreate, save-state, configuration, back, result, permission and destroy events here.
 * onCreateMethod builds everything: a SlugLayout holding the web view, a loading view and a back
 * button, the chrome and web view clients, a 60-second load timeout and, for sensor-oriented
 * activities, an orientation listener. The other callbacks act on the static references it stores,
 * and onDestroyMethod releases them and clears them all. Because this state is static, a second
 * onCreateMethod call replaces the first activity's references.
 */
package com.tencent.slugsdk.stable.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;

import com.tencent.slugsdk.util.SlugLog;
import com.tencent.slugsdk.util.SlugNotchScreen;
import com.tencent.slugsdk.util.SlugReport;
import com.tencent.slugsdk.util.SlugUtil;

import java.util.Locale;

/**
 * 网页Activity的公共方法
 */
public class SlugWebActivityMethod {

    private static final String TAG = "SlugWebActivityMethod";

    private static BackButton uiLayer;

    private static SlugWebView webView;

    private static Activity webViewActivity;

    private static Context webViewContext;

    private static Handler handler;

    /**
     * Delay in milliseconds before the timeout error dialog is requested; 60000 ms is 60 seconds.
     */
    private static final int TIMEOUT = 60000;

    static String homePage;

    private static SlugWebChromeClient chromeClient;

    private static final String KEY_URL = "url";

    private static SlugLayout layout;

    private static final String KEY_INGAMEORIENT = "ingameorient";

    private static OrientationEventListener orientationListener;

    private static boolean notchScreen;

    /**
     * onCreate方法主体，需传入Intent，
     * Activity(onCreate(Bundle savedInstanceState)的Activity实例)，
     * Context(本类中使用的Context实例)，
     * Bundle(onCreate(Bundle savedInstanceState)中传入的实例)
     *
     * @param intent
     * @param activity
     * @param context
     * @param savedInstanceState
     */
    public static void onCreateMethod(Intent intent, Activity activity, Context context, Bundle savedInstanceState) {
        try {
            webViewActivity = activity;
            webViewContext = context;
            homePage = intent.getStringExtra(KEY_URL);
            // The intent extra wins, and saved state is read only when the extra is missing. If
            // both are absent, homePage is null and the trim below throws; the outer catch then
            // reports the error and finishes the activity.
            if (homePage == null && savedInstanceState != null) {
                homePage = savedInstanceState.getString(KEY_URL);
            }
            if (homePage.trim().toLowerCase(Locale.ROOT).startsWith("file:")) {
                SlugLog.e(TAG, "不支持file协议，url:" + homePage);
                SlugReport.reportInNewThread("不支持file协议 url:" + homePage);
                activity.finish();
                return;
            }

            SlugLog.i(TAG, "" + "homePage:" + homePage);
            layout = new SlugLayout(activity);
            notchScreen = SlugNotchScreen.isNotchScreen(context);
            //加载webview
            webView = new SlugWebView(activity);
            webView.setBackgroundColor(layout.getBackgroundColor());
            layout.addViewForLayoutParams(webView);
            LoadingView loadingView = new LoadingView(activity);
            loadingView.addViewToGroup(layout);
            LoadingView.start();
            //生成返回按钮
            uiLayer = new BackButton(context, new BackButton.Callback() {
                @Override
                public void onClick(View view) {
                    try {
                        SlugLog.i(TAG, "start BackButton onClick");
                        // When the page has history, back first sends a local broadcast that
                        // VideoManager receives for this activity to close any video, then
                        // navigates back. Without history it closes the activity.
                        if (webView != null && webView.canGoBack()) {
                            SlugLog.i(TAG, "webView go back");
                            // 广播通知VideoManager关闭视频
                            SlugUtil.sendLocalBroadcast("onBackPressed",activity);
                            webView.goBack();
                        } else {
                            SlugLog.i(TAG, "webView close");
                            activity.finish();
                        }
                    } catch (Exception e) {
                        SlugLog.e(TAG, e);
                    }
                }
            });
            uiLayer.addViewToGroup(layout);
            //加载view到布局
            layout.setLayoutToContentView();
            try{
                //设置界面常亮，防止界面熄灭
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Exception e){
                SlugLog.e(TAG, e.getMessage());
            }
            //处理webview界面属性
            chromeClient = new SlugWebChromeClient(activity, layout, SlugNotchScreen.getNotchHeight(context));
            webView.setWebChromeClient(chromeClient);
            webView.setWebViewClient(new SlugWebViewClient(activity));
            webView.loadUrl(homePage);
            //页面加载倒计时
            handler = new Handler();
            // This timeout is removed only in onDestroyMethod, so it still fires 60 s after
            // creation even when the page has loaded. What happens then is up to
            // LoadingView.showErrorDialog.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LoadingView.showErrorDialog("加载超时");
                }
            }, TIMEOUT);
            // 解决js重力感应横屏
            intiOrientationListener();
        } catch (Exception e) {
            SlugLog.e(TAG, e);
            SlugReport.reportInNewThread("acvitivy onCreate error ,message: " + e.getMessage() + ";url: " + homePage);
            // 网页加载异常时，自动关闭网页
            activity.finish();
        }
    }

    public static void onSaveInstanceStateMethod(Bundle outState) {
        if (outState != null) {
            try {
                SlugLog.d(TAG, "onSaveInstanceStateMethod start");
                // Lets onCreateMethod restore the same page when the recreating intent lacks the
                // URL extra.
                outState.putString(KEY_URL, homePage);
            } catch (Exception e) {
                SlugLog.e(TAG, e);
            }
        }
    }

    private static void intiOrientationListener() {
        try {
            if (webViewActivity != null && webViewContext != null) {
                // The listener is created only when the activity follows the sensor; with a fixed
                // orientation nothing is registered.
                if (webViewActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
                    // 监听设备方向改变
                    orientationListener = new OrientationEventListener(webViewContext) {
                        private boolean enterLandscape = false;
                        @Override
                        public void onOrientationChanged(int rotation) {
                            // rotation is -1 when the device lies flat and its orientation is
                            // unknown, so such readings are ignored.
                            if (rotation >= 0) {
                                // 偏离竖直方向（排除 350 - 10 及 170 - 190 区间）
                                if (rotation <= 350 && rotation >= 10 && ((rotation <= 170 || rotation >= 190))) {
                                    // 横屏处理
                                    if (rotation > 80 && rotation < 100 || rotation > 260 && rotation < 280) {
                                        // Landscape is reported only within 10 degrees of 90 or
                                        // 270. For example, 45 is tilted but not landscape and
                                        // changes nothing, while 85 sets the flag and notifies the
                                        // chrome client. Every later reading inside these bands
                                        // notifies it again.
                                        enterLandscape = true;
                                        chromeClient.onOrientationChanged(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                    }
                                } else if (enterLandscape) {
                                    // 从横屏切换回竖屏
                                    enterLandscape = false;
                                    SlugLog.d("orienChanged1", "test");
                                    // Portrait is reported once, on a reading of 351–9 or 171–189
                                    // degrees after landscape. For example, 5 after 90 notifies,
                                    // and a second 5 does not.
                                    chromeClient.onOrientationChanged(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                }
                            }
                        }
                    };
                    // 可检测到手机旋转
                    if (orientationListener.canDetectOrientation()) {
                        orientationListener.enable();
                    } else {
                        orientationListener.disable();
                    }
                }
            } else {
                SlugLog.e(TAG, "intiOrientationListener ERROR: webViewActivity " + webViewActivity + ";webViewContext " + webViewContext);
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    private static void removeHandler(Handler handler) {
        if (handler != null) {
            try {
                // A null token removes every pending callback and message on this handler,
                // including the load timeout.
                handler.removeCallbacksAndMessages(null);
            } catch (Exception e) {
                SlugLog.e(TAG, e);
            }
        }
    }

    /**
     * 将回调转交给chromeClient处理
     */
    public static void onActivityResultMethod(int requestCode, int resultCode, Intent data) {
        try {
            if (chromeClient != null) {
                chromeClient.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    /**
     * 将长按菜单回调转交给webView处理
     *
     * @param menu
     * @param v
     * @param menuInfo
     */
    public static void onCreateContextMenuMethod(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        try {
            if (webView != null) {
                webView.onCreateContextMenu(menu, v, menuInfo);
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    /**
     * 权限回调
     */
    public static void onRequestPermissionsResultMethod(int requestCode, String[] permissions, int[] grantResults) {
        try {
            if (webView != null) {
                webView.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }


    public static void onConfigurationChangedMethod(Configuration newConfig) {
        try {
            // Only on notch screens are the layout params reapplied after a configuration change,
            // so the web view takes the insets for the new orientation from
            // SlugLayout.getLayoutParams.
            if (notchScreen && (webView != null) && (layout != null)) {
                webView.setLayoutParams(layout.getLayoutParams());
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    public static void onBackPressedMethod() {
        try {
            if (uiLayer != null) {
                // Routes system back to the back button's performClick. Nothing happens if
                // onCreateMethod never built the button or onDestroyMethod has already cleared it.
                uiLayer.performClick();
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    public static void finishMethod() {

    }

    public static void onStopMethod() {

    }

    public static void onRestartMethod() {

    }

    /**
     * onDestroy回调
     */
    public static void onDestroyMethod() {
        try {
            LoadingView.destroy();
            // The orientation listener is disabled only when a web view exists. If onCreateMethod
            // failed before creating the web view, the listener, which is created last, was never
            // built.
            if (webView != null) {
                try {
                    if (orientationListener != null) {
                        if (orientationListener.canDetectOrientation()) {
                            orientationListener.disable();
                        }
                    }
                    webView.destroy();
                } catch (Exception e) {
                    SlugLog.e(TAG, e);
                }
            }
            if (handler != null) {
                removeHandler(handler);
            }

            // 移除返回按钮的延时任务
            if (BackButton.backButtonHandler != null) {
                removeHandler(BackButton.backButtonHandler);
            }
            // Clearing the static references releases the destroyed activity and its views. After
            // this, getWebView returns null and the null-guarded callbacks do nothing.
            webView = null;
            webViewActivity = null;
            webViewContext = null;
            layout = null;
            uiLayer = null;
            chromeClient = null;
            orientationListener = null;

        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    public static SlugWebView getWebView() {
        try {
            SlugLog.i(TAG, "start getWebView");
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
        return webView;
    }
}
