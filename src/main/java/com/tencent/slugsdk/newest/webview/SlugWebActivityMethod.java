/*
 * Static helpers that an activity calls from its own lifecycle callbacks to host one full-screen
 * web page. onCreateMethod reads the URL from the intent or from saved state and finishes the
 * activity for file: URLs. Otherwise it builds a SlugLayout, a SlugWebView, the loading view and a
 * back button, attaches the chrome and web view clients, loads the page, arms a 60-second timeout
 * and starts orientation tracking. Later lifecycle helpers forward to the stored web view, chrome
 * client or back button only when it exists. Every reference lives in a static field, so another
 * onCreateMethod call overwrites them, and onDestroyMethod releases and nulls them.
 */
package com.tencent.slugsdk.newest.webview;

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

public class SlugWebActivityMethod {

    private static final String TAG = "SlugWebActivityMethod";

    private static final String KEY_INGAMEORIENT = "ingameorient";
    private static final String KEY_URL = "url";
    private static final int TIMEOUT = 60 * 1000;

    /**
     * Static so that every lifecycle helper can reach the same web view. It is null before
     * onCreateMethod succeeds and after onDestroyMethod.
     */
    private static SlugWebView webView;

    private static SlugLayout layout;

    private static Handler handler;

    private static boolean notchScreen;

    /**
     * Package-visible, and written to the saved state by onSaveInstanceStateMethod so that a
     * recreated activity can reload the same page.
     */
    static String homePage;

    private static Activity webViewActivity;
    private static Context webViewContext;

    private static OrientationEventListener orientationListener;
    private static SlugWebChromeClient chromeClient;
    private static BackButton uiLayer;

    public static void onCreateMethod(Intent intent, Activity activity, Context context,
                                      Bundle savedInstanceState) {
        try {

            webViewActivity = activity;
            webViewContext = context;

            /**
             *  获取homepage
             */
            homePage = intent.getStringExtra(KEY_URL);
            // Saved state is used only when the intent has no URL. If both are missing,
            // homePage.trim() below throws NullPointerException, and the outer catch reports the
            // error and finishes the activity.
            if(homePage == null && savedInstanceState != null) {
                homePage = savedInstanceState.getString(KEY_URL);
            }

            /************在此检查homepage; 暂不支持file协议*****************/
            if (homePage.trim().toLowerCase(Locale.ROOT).startsWith("file:")) {
                SlugLog.e(TAG, "不支持file协议，url:" + homePage);
                SlugReport.reportInNewThread("不支持file协议 url:"+homePage);
                activity.finish();
            }
            else {
                SlugLog.i(TAG, "homePage:" + homePage);

                /******************************生成layout******************************************/
                layout = new SlugLayout(activity);
                // Kept so that onConfigurationChangedMethod recomputes the web view params only on
                // notch screens.
                notchScreen = SlugNotchScreen.isNotchScreen(context);
                /******************************生成webview******************************************/
                webView = new SlugWebView(activity);
                webView.setBackgroundColor(layout.getBackgroundColor());
                // The web view is added first. The loading view and back button are added later
                // and are therefore drawn above it in the RelativeLayout.
                layout.addViewForLayoutParams(webView);
                /**************添加加载页面********************************************************************/
                LoadingView loadingView = new LoadingView(activity);
                loadingView.addViewToGroup(layout);
                LoadingView.start();
                /**************添加backbutton******************************************************************/
                uiLayer = new BackButton(context, new BackButton.Callback() {
                    // With no web view or no history, the back action closes the activity.
                    // Otherwise it sends the onBackPressed local broadcast, which VideoManager's
                    // receiver handles, and then navigates back one page.
                    public void onClick(View v) {
                        try {
                            SlugLog.i(TAG, "start BackButton onClick");
                            if (webView == null || !webView.canGoBack()) {
                                SlugLog.i(TAG, "webView close");
                                activity.finish();
                            } else {
                                SlugLog.i(TAG, "webView go back");
                                SlugUtil.sendLocalBroadcast("onBackPressed", activity);
                                webView.goBack();
                            }
                        } catch (Exception ex) {
                            SlugLog.e(TAG, ex);
                        }
                    }
                });
                uiLayer.addViewToGroup(layout);
                layout.setLayoutToContentView();
                try {
                    // Keeps the display awake while the page is shown. A failure is only logged,
                    // and setup continues.
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } catch (Exception e) {
                    SlugLog.e(TAG, e.getMessage());
                }

                // The chrome client receives the layout and notch height, and the same instance
                // later takes activity results and orientation changes.
                chromeClient = new SlugWebChromeClient(activity, layout, SlugNotchScreen.getNotchHeight(context));
                webView.setWebChromeClient(chromeClient);
                webView.setWebViewClient(new SlugWebViewClient(activity));
                webView.loadUrl(homePage);

                // new Handler() binds to the calling thread's looper, so the timeout runs on the
                // thread that called onCreateMethod.
                handler = new Handler();
                // After 60,000 ms the error dialog is requested with "加载超时". The callback stays
                // queued until onDestroyMethod clears this handler's messages.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LoadingView.showErrorDialog("加载超时");
                    }
                }, TIMEOUT);

                // Called last because the listener needs webViewActivity and webViewContext, which
                // are set at the top of this method.
                intiOrientationListener();
            }
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
            // The report includes the URL where one was read, so failures can be matched to the
            // page that caused them.
            SlugReport.reportInNewThread("acvitivy onCreate error ,message: "+ex.getMessage() + ";url: " + homePage);
            activity.finish();
        }
    }

    public static void onSaveInstanceStateMethod(Bundle outState) {
        if(outState != null) {
            try {
                SlugLog.d(TAG, "onSaveInstanceStateMethod start");
                // Only the URL is saved. onCreateMethod reads it back when the recreating intent
                // lacks one.
                outState.putString(KEY_URL, homePage);
            } catch (Exception ex) {
                SlugLog.e(TAG, ex);
            }
        }
    }

    /**
     * A listener is created only when the activity requests SCREEN_ORIENTATION_SENSOR. Otherwise
     * orientation changes are not forwarded.
     */
    private static void intiOrientationListener() {
        try {
            if(webViewActivity != null && webViewContext != null) {
                if (webViewActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR) {

                    orientationListener = new OrientationEventListener(webViewContext) {
                        private boolean enterLandscape = false;

                        @Override
                        public void onOrientationChanged(int rotation) {
                            // Negative values, reported when the device lies flat, are ignored.
                            if (rotation >= 0) {
                                // Outside the near-portrait ranges around 0 and 180 degrees
                                if (rotation <= 350 && rotation >= 10 && (rotation <= 170 || rotation >= 190)) {
                                    // Landscape is reported only within 10 degrees of 90 or 270;
                                    // for example, 85 reports it and 45 reports nothing. Landscape
                                    // is sent again on every event inside those bands, but
                                    // portrait is sent only once, on return to within 10 degrees
                                    // of 0 or 180 after a landscape report.
                                    if (((80 < rotation && rotation < 100) || (260 < rotation && rotation < 280))) {
                                        enterLandscape = true;
                                        chromeClient.onOrientationChanged(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                    }
                                } else if (enterLandscape) {
                                    enterLandscape = false;
                                    SlugLog.d("orienChanged1", "test");
                                    chromeClient.onOrientationChanged(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                }
                            }
                        }
                    };
                    // The listener is enabled only when the device can detect orientation.
                    if (orientationListener.canDetectOrientation()) {
                        orientationListener.enable();
                    } else {
                        orientationListener.disable();
                    }
                }
            } else {
                SlugLog.e(TAG, "intiOrientationListener ERROR: webViewActivity " + webViewActivity + ";webViewContext " + webViewContext);
            }
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }

    /**
     * Passing null removes every pending callback and message on the handler, including the load
     * timeout.
     */
    private static void removeHandler(Handler handler) {
        if(handler != null) {
            try {
                handler.removeCallbacksAndMessages(null);
            } catch (Exception ex) {
                SlugLog.e(TAG, ex);
            }
        }
    }

    /**
     * Results reach the chrome client only between a successful onCreateMethod and
     * onDestroyMethod.
     */
    public static void onActivityResultMethod(int requestCode, int resultCode, Intent data) {
        try {
            if (chromeClient != null) {
                chromeClient.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }

    public static void onCreateContextMenuMethod(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        try {
            if(webView != null) {
                webView.onCreateContextMenu(menu, v, menuInfo);
            }
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }

    public static void onRequestPermissionsResultMethod(int requestCode, String[] permissions, int[] grantResults) {
        try {
            if(webView != null) {
                webView.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }

    public static void onConfigurationChangedMethod(Configuration newConfig) {
        try {
            if(notchScreen && webView != null && layout != null) {
                // Reapplies getLayoutParams so that the margin pair written follows the new
                // orientation.
                webView.setLayoutParams(layout.getLayoutParams());
            }
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }

    /**
     * Does nothing before onCreateMethod builds the back button or after onDestroyMethod clears
     * it.
     */
    public static void onBackPressedMethod() {
        try {
            if(uiLayer != null) {
                uiLayer.performClick();
            }
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }

    public static void finishMethod() {

    }

    public static void onStopMethod() {

    }

    public static void onRestartMethod() {
        
    }

    /**
     * The listener is disabled and the web view destroyed before the references are nulled.
     * Pending timeout callbacks and BackButton's static handler are also cleared, so nothing runs
     * against the destroyed views. Afterwards every static reference to the activity, context and
     * views is dropped.
     */
    public static void onDestroyMethod() {
        try {
            LoadingView.destroy();
            if(webView != null) {
                try {
                    if (orientationListener != null && orientationListener.canDetectOrientation()) {
                        orientationListener.disable();
                    }
                    webView.destroy();
                } catch (Exception ex) {
                    SlugLog.e(TAG, ex);
                }
            }
            if(handler != null) {
                removeHandler(handler);
            }
            if(BackButton.backButtonHandler != null) {
                removeHandler(BackButton.backButtonHandler);
            }
            webView = null;
            webViewActivity = null;
            webViewContext = null;
            layout = null;
            uiLayer = null;
            chromeClient = null;
            orientationListener = null;
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }

    /**
     * Returns null before onCreateMethod builds the web view and after onDestroyMethod clears it.
     */
    public static SlugWebView getWebView() {
        try {
            SlugLog.i(TAG, "start getWebView");
            return webView;
        } catch(Exception ex) {
            SlugLog.e(TAG, ex);
        }
        return webView;
    }
}
