/*
 * Connects a web page in the SDK's WebView to native code through the JavaScript prompt channel.
 * onJsPrompt parses the prompt text as JSON, finds its "method" in METHODS, and passes the object
 * to one promptXxx handler; the handler's string return becomes the prompt's value. Alerts,
 * confirms and prompts that are not bridge calls are shown as non-cancelable native dialogs.
 * Handlers work on the hosting SlugMiniProgramActivity (ctx), this client's WebView and the
 * activity's fragment stack to navigate, report events, share or open other apps. Slow handlers do
 * their network work on a new thread and answer later by evaluating JavaScript on the UI thread,
 * and file-chooser callbacks wait in fields until onActivityResult delivers the chosen Uri.
 */
package com.tencent.slugsdk.minprogram;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.RequiresApi;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.widget.EditText;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.slugsdk.config.SlugConfig;
import com.tencent.slugsdk.util.SlugDevice;
import com.tencent.slugsdk.util.SlugException;
import com.tencent.slugsdk.util.SlugLog;
import com.tencent.slugsdk.util.SlugNetWork;
import com.tencent.slugsdk.util.SlugNotchScreen;
import com.tencent.slugsdk.util.SlugShare;
import com.tencent.slugsdk.util.SlugUtil;
import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance is built for one fragment and its WebView. curFragment supplies the origin that
 * bridge calls are checked against, and webView receives callback ids and evaluated scripts. ctx
 * is the activity that owns the fragment stack, the dialog helper and the mini program app id.
 */
public class SlugWebChromeClient extends WebChromeClient {
    private static final String TAG = "SlugWebChromeClient";

    /**
     * Obtained from VideoManager.getVideManager(ctx) in the constructor. It is read by
     * getVideoManager, by the play and resize handlers' null checks, and by onOrientationChanged.
     */
    private VideoManager videoManager;
    private SlugMiniProgramActivity ctx;
    private SlugWebView webView;
    /**
     * The fragment this client belongs to. Its pageUrl is the origin compared against each
     * prompt's url in onJsPrompt. promptCustomReport declares a local variable with the same name
     * that refers to the top fragment instead.
     */
    private SlugWebViewFragment curFragment;

    public SlugWebChromeClient(SlugMiniProgramActivity ctx, SlugWebView webView,SlugWebViewFragment fragment) {
        super();

        // All four assignments share one try block. If VideoManager.getVideManager throws, webView
        // and curFragment stay null. Later prompts then throw on curFragment.pageUrl, the
        // exception is caught, and they end in the plain prompt dialog.
        try {
            this.ctx = ctx;
            this.videoManager = VideoManager.getVideManager(ctx);
            this.webView = webView;
            this.curFragment = fragment;
        }catch (Exception ex){
            SlugLog.e(TAG,ex);
        }
    }

    /**
     * Returns the manager fetched in the constructor. The value is null if that lookup threw.
     */
    public VideoManager getVideoManager(){return this.videoManager;}

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        try{
            // Only ERROR-level console messages are logged, together with their line number and
            // source id. The return value is still whatever the base class decides, so logging
            // does not change how the message is handled.
            if(ConsoleMessage.MessageLevel.ERROR == consoleMessage.messageLevel())
                SlugLog.e(TAG,"--Exception--:" +consoleMessage.message() +  " -- from line "
                        + consoleMessage.lineNumber() + " of "
                        + consoleMessage.sourceId());
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
        return super.onConsoleMessage(consoleMessage);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

        try {
            // Returning true at the end tells the WebView that the alert is handled natively. The
            // page's alert() stays blocked until the OK button calls result.confirm().
            // setCancelable(false) keeps back presses and outside touches from closing the dialog
            // without resolving the result.
            AlertDialog.Builder b = new AlertDialog.Builder(view.getContext());
            b.setTitle(TITLE).setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                            // Releases the page's alert() call.
                            result.confirm();

                        }

                    }).setCancelable(false).create().show();
            b.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return true;
                }
            });
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
        return true;
    }


    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        try {
            AlertDialog.Builder b = new AlertDialog.Builder(view.getContext());
            // The page's confirm() returns true when OK calls result.confirm() and false when the
            // neutral Cancel button calls result.cancel(). The dialog cannot be cancelled, so the
            // user must choose one of the two.
            b.setTitle(TITLE).setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    }).setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.cancel();
                }
            }).setCancelable(false).create().show();
            b.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return true;
                }
            });
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
        return true;
    }

    /**
     * Each name's position in this array is its case label in onJsPrompt's switch; for example,
     * "navigateBack" is at index 25 and reaches promptNavigateBack. Inserting or removing an entry
     * moves every later name onto the wrong handler, so new names must be appended and given a
     * matching case. Index 0, "default", has no case, so it is treated like an unknown name and
     * falls through to the prompt dialog.
     */
    private static final String[] METHODS=new String[]{
            "default",
            "isAndroid",
            "getAccountType",
            "addShortcut",
            "getDeviceInfo",
            "getNetworkType",
            "closeWebview",
            "isPlatformInstalled",
            "sendToQQ",
            "sendToWeixinWithUrl",
            "hideUi",
            "showUi",
            "encrypt",
            "decrypt",
            "sendToGame",
            "supportVideoPlayer",
            "fullScreenPlay",
            "customPlay",
            "resizeCustomPlayer",
            "hideVideoPlayer",
            "hasNotchScreen",
            "hadInstalled",
            "openMiniProgram",
            "fetch",
            "navigateToMiniProgram",
            "navigateBack",
            "getNotchHeight",
            "navigateTo",
            "getGlobalData",
            "setGlobalData",
            "setStorage",
            "getStorage",
            "removeStorage",
            "clearStorage",
            "getLoginCode",
            "checkSession",
            "getUserInfo",
            "redirectTo",
            "navigateToH5",
            "onAppLaunch",
            "onAppShow",
            "onAppHide",
            "customReport",
            "getStorageInfo",
            "onPageShow",
            "onPageHide",
            "reLaunch"
    };

    private int getMethodIndex(String method) {
        try {
            // Linear scan with METHODS[i].equals(method), so a null method matches nothing and the
            // first equal entry wins. Unknown names, null and "default" all return 0. For example,
            // "fetch" returns 23 and "reLaunch" returns 46.
            for (int i = 0; i < METHODS.length; i++) {
                if (METHODS[i].equals(method)) {
                    return i;
                }
            }
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
        return 0;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
        // Bridge path: the page calls prompt() with a JSON string such as
        // {"method":"navigateBack","delta":"2"}. The handler's return is passed to result.confirm,
        // so the page's prompt() returns that string. Handlers that return null pass null to
        // confirm.
        try {
            // Called before the message is parsed, so every prompt, whether it is a bridge call or
            // not, triggers LoadingView.cancel().
            LoadingView.cancel();

            // Text that is not JSON makes the JSONObject constructor throw. A missing "method" key
            // makes getString throw. Both are caught below and end in the plain prompt dialog.
            JSONObject jsonObj = new JSONObject(message);
            SlugLog.i(TAG,"onJsPrompt json:" + jsonObj.toString());
            String method = jsonObj.getString("method");
            // A page on another origin than its fragment's own gets the plain prompt dialog.
            switch (SlugUtil.isSameOrigin(url, curFragment.pageUrl) ? getMethodIndex(method) : 0) {
                // Each case confirms the prompt with the handler's answer and returns at once, so
                // the dialog below is never shown for a matched method. Most handlers catch their
                // own exceptions and return a fallback string.
                case 1:
                    result.confirm(promptIsAndroid(jsonObj));
                    return true;
                case 2:
                    result.confirm(promptGetLoginAccountPlatformType(jsonObj));
                    return true;
                case 3:
                    result.confirm(promptAddShortcut(jsonObj));
                    return true;
                case 4:
                    result.confirm(promptGetDeviceInfo(jsonObj));
                    return true;
                case 5:
                    result.confirm(promptGetNetworkType(jsonObj));
                    return true;
                case 6:
                    result.confirm(promptCloseWebview(jsonObj));
                    return true;
                case 7:
                    result.confirm(promptIsInstalledApp(jsonObj));
                    return true;
                case 8:
                    result.confirm(promptSendToQQ(jsonObj));
                    return true;
                case 9:
                    result.confirm(promptSendToWeixin(jsonObj));
                    return true;
                case 10:
                    result.confirm(promptHideBackButton(jsonObj));
                    return true;
                case 11:
                    result.confirm(promptShowBackButton(jsonObj));
                    return true;
                case 12:
                    result.confirm(promptEncrypt(jsonObj));
                    return true;
                case 13:
                    result.confirm(promptDecrypt(jsonObj));
                    return true;
                case 14:
                    result.confirm(promptOpenActivity(jsonObj));
                    return true;
                case 15:
                    result.confirm(promptIsSupportVideoPlayer(jsonObj));
                    return true;
                case 16:
                    result.confirm(promptFullScreenPlayVideo(jsonObj));
                    return true;
                case 17:
                    result.confirm(promptPlayVideo(jsonObj));
                    return true;
                case 18:
                    result.confirm(promptResizeVideo(jsonObj));
                    return true;
                case 19:
                    result.confirm(promptHideVideo(jsonObj));
                    return true;
                case 20:
                    result.confirm(promptIsNotchScreen(jsonObj));
                    return true;
                case 21:
                    result.confirm(promptHadInstalled(jsonObj));
                    return true;
                case 22:
                    result.confirm(promptOpenMiniProgram(jsonObj));
                    return true;
                case 23:
                    result.confirm(promptFetch(jsonObj));
                    return true;
                case 24:
                    result.confirm(promptNavigateToMiniProgram(jsonObj));
                    return true;
                case 25:
                    result.confirm(promptNavigateBack(jsonObj));
                    return true;
                case 26:
                    result.confirm(promptGetNotchHeight(jsonObj));
                    return true;
                case 27:
                    result.confirm(promptNavigateTo(jsonObj));
                    return true;
                case 28:
                    result.confirm(promptGetGlobalData(jsonObj));
                    return true;
                case 29:
                    result.confirm(promptSetGlobalData(jsonObj));
                    return true;
                case 30:
                    result.confirm(promptSetStorage(jsonObj));
                    return true;
                case 31:
                    result.confirm(promptGetStorage(jsonObj));
                    return true;
                case 32:
                    result.confirm(promptRemoveStorage(jsonObj));
                    return true;
                case 33:
                    result.confirm(promptClearStorage(jsonObj));
                    return true;
                case 34:
                    result.confirm(promptGetLoginCode(jsonObj));
                    return true;
                case 35:
                    result.confirm(promptCheckSession(jsonObj));
                    return true;
                case 36:
                    result.confirm(promptGetUserInfo(jsonObj));
                    return true;
                case 37:
                    result.confirm(promptRedirectTo(jsonObj));
                    return true;
                case 38:
                    result.confirm(promptNavigateToH5(jsonObj));
                    return true;
                case 39:
                    result.confirm(promptOnAppLaunch(jsonObj));
                    return true;
                case 40:
                    result.confirm(promptOnAppShow(jsonObj));
                    return true;
                case 41:
                    result.confirm(promptOnAppHide(jsonObj));
                    return true;
                case 42:
                    result.confirm(promptCustomReport(jsonObj));
                    return true;
                case 43:
                    result.confirm(promptGetStorageInfo(jsonObj));
                    return true;
                case 44:
                    result.confirm(promptOnPageShow(jsonObj));
                    return true;
                case 45:
                    result.confirm(promptOnPageHide(jsonObj));
                    return true;
                case 46:
                    result.confirm(promptReLaunch(jsonObj));
                    return true;
            }
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }

        // Fallback dialog, reached when the switch value matched no case (0) or when anything
        // above threw. The EditText starts with the page's defaultValue. OK returns the typed text
        // and Cancel makes the page's prompt() return null.
        try {
            final EditText et = new EditText(view.getContext());
            et.setSingleLine();
            et.setText(defaultValue);
            AlertDialog.Builder b = new AlertDialog.Builder(view.getContext());
            b.setTitle(TITLE).setMessage(message).setView(et)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            result.confirm(et.getText().toString());
                        }
                    }).setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.cancel();
                }
            }).setCancelable(false).create().show();
            b.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return true;
                }
            });
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
        return true;
    }

    /********************IN PromptUI Method  Start****************************/
    /**
     * isAndroid
     */
    private String promptIsAndroid(JSONObject jsonObj) {
        // Answers "1" whatever the object holds, so a page can detect that it runs under this
        // native host.
        return String.valueOf(1);
    }
    /**
     * get login platform type
     */
    private String promptGetLoginAccountPlatformType(JSONObject jsonObj) {
        // Answers the configured login platform type as a decimal string, or null if reading the
        // configuration throws.
        try {
            int platForm = SlugConfig.getInstance().getLoginPlatformType();
            SlugLog.i(TAG,"getInstance:" +SlugConfig.getInstance());
            SlugLog.i(TAG,"platForm:"+platForm);
            return String.valueOf(platForm);
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
        return null;
    }

    /**
     * add short cut
     */
    private String promptAddShortcut(JSONObject jsonObj) {
        // Checks the inputs synchronously and answers "1" when name, imgUrl or url is empty. It
        // also answers "1" when any of them is missing, because getString throws and the outer
        // catch runs. "0" only means the background work was started: the icon download and the
        // broadcast happen later, and their failures are only logged.
        try {
            final String name = jsonObj.getString("name");
            final String imgUrl = jsonObj.getString("imgUrl");
            final String pageUrl = jsonObj.getString("url");
            if(name == null || "".equals(name)){
                return String.valueOf(1);
            }
            if(imgUrl == null || "".equals(imgUrl)){
                return String.valueOf(1);
            }
            if(pageUrl == null || "".equals(pageUrl)){
                return String.valueOf(1);
            }
            // The icon is fetched on a new thread because Android does not allow network I/O on
            // the main thread, and this method must return the prompt answer right away.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        URL url = new URL(imgUrl);
                        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                        Bitmap iconBitmap;
                        try {
                            // Connect timeout of 10 seconds and read timeout of 40 seconds. The
                            // nested finally blocks close the stream and then disconnect, even
                            // when decoding throws. BitmapFactory.decodeStream returns null for
                            // data it cannot decode, and that null is then put as the icon extra.
                            conn.setConnectTimeout(10000);
                            conn.setReadTimeout(40000);
                            InputStream is = conn.getInputStream();
                            try {
                                iconBitmap = BitmapFactory.decodeStream(is);
                            } finally {
                                is.close();
                            }
                        } finally {
                            conn.disconnect();
                        }
                        // The launch intent for the shortcut carries only the page URL as its
                        // data.
                        Intent shortcutIntent = new Intent();
                        shortcutIntent.setData(Uri.parse(pageUrl));
                        //创建快捷图标的动作
                        Intent addShortcutIntent = new Intent(INTENT_INSTALLSHORTCUT);
                        //设置 快捷方式是否重复
                        addShortcutIntent.putExtra(KEY_DUPLICATE, false);
                        //设置 快捷方式标题
                        addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
                        //设置 快捷方式图标
                        addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, iconBitmap);
                        //设置 快捷方式的Intent跳转内容
                        addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,shortcutIntent);
                        //发送广播
                        ctx.sendBroadcast(addShortcutIntent);
                    } catch (Exception ex) {
                        SlugLog.e(TAG, ex);
                    }
                }
            });
            // The thread is started without being kept, so nothing later waits for it or cancels
            // it.
            thread.start();
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
            // A failure before the thread starts, such as a missing JSON key, is reported to the
            // page as "1".
            return String.valueOf(1);
        }
        return  String.valueOf(0);
    }

    /**
     * get device info
     */
    private String promptGetDeviceInfo(JSONObject jsonObj) {
        // Delegates to SlugDevice.getDeviceInfo and answers null if it throws.
        try {
            return SlugDevice.getDeviceInfo(ctx);
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
        return null;
    }

    /**
     * get netWork type
     */
    private String promptGetNetworkType(JSONObject jsonObj) {
        // Answers the network type string from SlugNetWork, or null if the lookup throws.
        try {
            return SlugNetWork.getNetworkType(ctx);
        } catch (Exception ex) {
            SlugLog.e(TAG,ex);
        }
        return null;
    }

    /**
     * close web view
     */
    private String promptCloseWebview(JSONObject jsonObj) {
        // Finishes the whole hosting activity, not just this fragment. The page still receives "0"
        // because confirm runs right after finish is requested.
        ctx.finish();
        return String.valueOf(0);
    }
    /***
     * is installed wx or qq
     */
    private String promptIsInstalledApp(JSONObject jsonObj) {
        // platformType 1 checks the WX install flag and 2 checks the QQ install flag. Any other
        // value, a missing key or a thrown exception leaves the answer at "0", and "1" means
        // installed.
        String res = "0";
        try {
            int type = jsonObj.getInt("platformType");
            if (type == 1) {
                //wx
                boolean isWxInstall = SlugConfig.getInstance().isWxInstalled();
                if (isWxInstall) {
                    res = "1";
                }
            } else if (type == 2) {
                //qq
                if (SlugConfig.getInstance().isQqInstalled()) {
                    res = "1";
                }
            }
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
        return res;
    }

    /**
     * share to qq
     */
    private String promptSendToQQ(JSONObject json) {
        // The whole request object goes to SlugShare.sendToQQ. The answer is "0" whether or not
        // sharing started, and exceptions are only logged.
        try {
            SlugLog.i(TAG,"start promptSendToQQ");
            SlugShare.sendToQQ(json,ctx);
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
        return String.valueOf(0);
    }

    /**
     * share to wx
     */
    private String promptSendToWeixin(JSONObject json) {
        // Same contract as promptSendToQQ: the whole object goes to SlugShare.sendToWeixin, and
        // the page receives "0" in every case.
        try {
            SlugLog.i(TAG,"start promptSendToWeixin");
            SlugShare.sendToWeixin(json,ctx);
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
        return String.valueOf(0);
    }

    /**
     * hide back button
     */
    private String promptHideBackButton(JSONObject json) {
        // Calls the static BackButton.hide(); the page receives "0" whether or not the call
        // succeeded.
        try {
            BackButton.hide();
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
        return String.valueOf(0);
    }

    /**
     * show back button
     */
    private String promptShowBackButton(JSONObject json) {
        // Counterpart of promptHideBackButton, calling BackButton.show(); the answer is "0" in
        // every case.
        try {
            BackButton.show();
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
        return String.valueOf(0);
    }

    /**
     * encrypt
     */
    private String promptEncrypt(JSONObject jsonObject) {
        // Reads "data" and "key" and answers whatever SlugUtil.Encrypt returns. A missing field or
        // a thrown exception gives "0" instead.
        try {
            String data = jsonObject.getString("data");
            String key = jsonObject.getString("key");
            return  SlugUtil.Encrypt(data,key);
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }

        return String.valueOf(0);
    }

    /**
     * decrypt
     */
    private String promptDecrypt(JSONObject jsonObject) {
        // Mirror of promptEncrypt using SlugUtil.Decrypt, with the same "0" answer on a missing
        // field or an exception.
        try {
            String data = jsonObject.getString("data");
            String key = jsonObject.getString("key");
            return  SlugUtil.Decrypt(data,key);
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }

        return String.valueOf(0);
    }
    /**
     * openActivity
     */
    private String promptOpenActivity(JSONObject jsonObject) {
        // Requires a configured jump class name and a non-blank "data" string. The named activity
        // is started with "data" in the "routeInfo" extra, and then this activity is finished.
        // Every path answers "0", so a page can see success only through the change of activity.
        // An unknown class name makes Class.forName throw, and the exception is caught.
        try {
            SlugLog.d("initJumpClassget", "" + SlugConfig.getInstance());
            String className = SlugConfig.getInstance().getJumpClassName();
            if(className == null || "".equals(className)){
                return String.valueOf(0);
            }
            String data = jsonObject.getString("data");
            if (data == null || data.trim().length() == 0) {
                return String.valueOf(0);
            }
            Intent intent = new Intent(ctx, Class.forName(className));
            intent.putExtra("routeInfo", data);
            ctx.startActivity(intent);
            ctx.finish();
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
            return String.valueOf(0);
        }
        return String.valueOf(0);
    }

    /**
     * IsSupportedVideoPlayer
     */
    private String promptIsSupportVideoPlayer(JSONObject jsonObject) {
        try {
            return String.valueOf(0);
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
        return String.valueOf(0);
    }

    /**
     * FullScreenVideo Play
     */
    private String promptFullScreenPlayVideo(JSONObject jsonObject) {
        try {
            return String.valueOf(0);
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
        return String.valueOf(0);
    }

    /**
     * play Video
     */
    private String promptPlayVideo(JSONObject jsonObject) {
        try {
            if (jsonObject == null || videoManager == null) {
                return String.valueOf(0);
            }

        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
        return String.valueOf(0);
    }

    /**
     * resize Video
     */
    private String promptResizeVideo(JSONObject jsonObject) {
        try {
            if (jsonObject == null || videoManager == null) {
                return String.valueOf(0);
            }
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
        return String.valueOf(0);
    }

    /**
     * hide Video
     */
    private String promptHideVideo(JSONObject jsonObject) {
        return String.valueOf(0);
    }

    /**
     * Answers "1" when SlugNotchScreen reports a notch. It answers "0" otherwise or when the check
     * throws.
     */
    private String promptIsNotchScreen(JSONObject jsonObject) {
        String result = String.valueOf(0);
        try {
            if(SlugNotchScreen.isNotchScreen(ctx)){
                result = String.valueOf(1);
            }
        } catch ( Exception e ) {
            SlugLog.e(TAG, e);
        }
        return result;
    }

    /**
     * Answers "1" when checkUrlScheme finds an activity for the page's "urlScheme". A missing key
     * makes getString throw and leaves "0".
     */
    private String promptHadInstalled(JSONObject jsonObject) {
        String result = String.valueOf(0);
        try {
            String urlScheme = jsonObject.getString("urlScheme");
            if (checkUrlScheme(urlScheme)){
                result = String.valueOf(1);
            }
        } catch ( Exception e ) {
            SlugLog.e(TAG, e);
        }
        return result;
    }
    private String promptOpenMiniProgram(JSONObject jsonObject) {
        try {
            String id = jsonObject.getString("id");
            String path = jsonObject.getString("path");
            boolean isWXInstall = SlugConfig.getInstance().isWxInstalled();
            String appId = SlugConfig.getInstance().getWxAppId();
            // All four conditions must hold: WX is installed, an app id is configured, and "id"
            // and "path" are non-empty. Otherwise the values are only logged. The answer is "0" on
            // every path.
            if (isWXInstall && SlugUtil.strNotEmpty(appId) && SlugUtil.strNotEmpty(id)
                    && SlugUtil.strNotEmpty(path)){
                IWXAPI api = WXAPIFactory.createWXAPI(ctx, appId);
                WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                req.userName = id; // 填小程序原始id
                req.path = path;   //拉起小程序页面的可带参路径，不填默认拉起小程序首页
                try {
                    // The miniprogramType field is set through reflection instead of a direct
                    // assignment. If the field is missing or cannot be set, the error is logged
                    // and the request is still sent with that field unchanged.
                    Class cls = req.getClass();

                    Field field = cls.getDeclaredField("miniprogramType");

                    field.set(req, 0);
                } catch (Exception ex) {
                    SlugLog.e(TAG, "miniprogramType error" + ex.getMessage());
                }
                api.sendReq(req);
            } else {
                SlugLog.e(TAG, "openMiniProgram failed 参数:" + isWXInstall + "|" + appId + "|" + id + "|" + path);
            }
        } catch ( Exception e ) {
            SlugLog.e(TAG, e);
        }
        return String.valueOf(0);
    }

    private String promptFetch(JSONObject jsonObject) {
        return String.valueOf(1);
    }

    /**
     * Opens another mini program in a new SlugMiniProgramActivity and answers "1" once it is
     * started. It answers "0" for an invalid appId or on any exception.
     */
    private String promptNavigateToMiniProgram(JSONObject jsonObject) {
        String result = String.valueOf(0);
        try {
            SlugLog.i(TAG, "start promptNavigateToMiniProgram");
            String appId = jsonObject.getString("appId");
            String path = jsonObject.getString("path");
            if(path != null && !path.startsWith("/")){
                path = "/" + path;
            }
            String url = "https://" + appId + path;
            // appId must be one or more lowercase ASCII letters or digits. An appId with uppercase
            // letters, dots or other characters is refused before any activity starts, even though
            // url was already built above.
            String strPatten = "^[0-9a-z]+$";
            if(!Pattern.matches(strPatten, appId)){
                SlugLog.e(TAG, "appId 错误，appId：" + appId);
                result = String.valueOf(0);
                return result;
            }
            SlugLog.i(TAG, "url:" + url);
            Intent intent = new Intent();
            intent.putExtra("url",url);
            intent.setClass(ctx,SlugMiniProgramActivity.class);
            ctx.startActivity(intent);

            Resources resources = ctx.getResources();
            String packname = ctx.getPackageName();
            // getIdentifier returns 0 when an animation of that name is not in the package.
            // overridePendingTransition treats 0 as no animation, so missing resources do not stop
            // navigation.
            int translate_up_in = resources.getIdentifier("slugsdk_translate_up", "anim", packname);
            int translate_up_out = resources.getIdentifier("slugsdk_translate_none", "anim", packname);
            ctx.overridePendingTransition(translate_up_in,translate_up_out);

            result = String.valueOf(1);
        } catch ( Exception e ) {
            SlugLog.e(TAG, e);
        }
        return result;
    }

    private String promptNavigateBack(JSONObject jsonObject) {
        try {
            SlugLog.i(TAG, "start promptNavigateBack");
            // Defaults to going back one page. The value is read as a string and parsed, so an
            // unparsable "delta" is caught by the inner try and the default of 1 stays. For
            // example, {"delta":"3"} calls pageGoBack(3), and no range check is done here.
            int delta = 1;
            try {
                if (jsonObject.has("delta")){
                    String deltaStr = jsonObject.getString("delta");
                    delta = Integer.parseInt(deltaStr);
                }
            } catch (Exception ex) {
                SlugLog.e(TAG, ex);
            }
            ctx.pageGoBack(delta);
        } catch ( Exception e ) {
            SlugLog.e(TAG, e);
        }
        return String.valueOf(0);
    }

    private String promptGetNotchHeight(JSONObject jsonObject) {
        try {
            SlugLog.i(TAG, "start promptGetNotchHeight");
            // Answers the notch height as a decimal string only when a notch is reported, and "0"
            // otherwise or on an exception.
            if(SlugNotchScreen.isNotchScreen(ctx)) {
                return "" + SlugNotchScreen.getNotchHeight(ctx);
            }
        } catch ( Exception e ) {
            SlugLog.e(TAG, e);
        }
        return  String.valueOf(0);
    }

    /**
     * Pushes a new fragment that loads a local HTML file of the current mini program. It answers
     * "1" after the transaction is committed and "0" on every refusal or exception. Refusals are
     * an empty url, no configured local directory, a missing file or one outside the app's
     * directory, and ten or more open pages.
     */
    @SuppressLint("RestrictedApi")
    private String promptNavigateTo(JSONObject jsonObject) {
        try {
            SlugLog.i(TAG, "start promptNavigateTo");
            String url = jsonObject.getString("url");
            SlugLog.i(TAG, "promptNavigateTo url:" + url);
            if (SlugUtil.strIsEmpty(url)){
                return String.valueOf(0);
            }
            if (SlugUtil.strNotEmpty(MinProgramConfig.localminiprogramDir)) {
                // The page URL is split into path and encoded query. The file check uses only the
                // path, and the query is added back afterwards. For example, "pages/list?id=7"
                // resolves to <dir>/<appid>/pages/list.html, which is loaded as
                // <dir>/<appid>/pages/list.html?id=7.
                Uri mUri = Uri.parse(url);
                String queryStr = mUri.getEncodedQuery();
                String urlPath =  mUri.getPath();
                String abspath = MinProgramConfig.localminiprogramDir + File.separator +
                                 ctx.miniProgramAppid + File.separator + urlPath;
                // ".html" is appended only when it appears nowhere in the joined path, so a path
                // that already names an .html file is kept as it is.
                if (abspath.indexOf(".html") <= -1) {
                    abspath += ".html";
                }
                File htmlFile = new File(abspath);
                // The file must exist and its canonical path must lie inside <dir>/<appid>. A path
                // whose ".." segments climb out of the app's directory is refused even if that
                // file exists.
                boolean isFileExist = htmlFile.exists() && isInsideDir(MinProgramConfig.localminiprogramDir
                                 + File.separator + ctx.miniProgramAppid, abspath);
                if (!isFileExist){
                    SlugLog.e(TAG, "页面加载失败");
                    ctx.dialog.alert("提示", "页面加载失败", new MinProgramDialog.dialogAlertCallback() {
                        @Override
                        public void callback() {
                        }
                    });
                    return String.valueOf(0);
                }
                if (SlugUtil.strNotEmpty(queryStr)) {
                    abspath = abspath + "?" + queryStr;
                }

                FragmentManager fm = ctx.getSupportFragmentManager();
                // The stack is capped at ten valid fragments. At the cap the user sees an alert
                // and the page receives "0".
                if (ctx.getValidFragments().size() >= 10) {
                    SlugLog.e(TAG, "页面数量已达上限，打开失败");
                    ctx.dialog.alert("提示", "页面数量已达上限，打开失败", new MinProgramDialog.dialogAlertCallback() {
                        @Override
                        public void callback() {
                        }
                    });
                    return String.valueOf(0);
                }
                // The current top fragment runs computedTopFragmentLogic(true) before the new page
                // covers it. A failure there is logged and does not stop the navigation.
                try {
                    SlugLog.i(TAG,"start set top fragment logic report or video and so on!");
                    SlugWebViewFragment  fragment = ctx.getTopFragment();
                    fragment.computedTopFragmentLogic(true);
                }catch (Exception ex) {
                    SlugLog.e(TAG,ex);
                }
                SlugWebViewFragment fragmentNew = new SlugWebViewFragment();
                fragmentNew.init(ctx, abspath);

                Resources resources = ctx.getResources();
                String packname = ctx.getPackageName();
                int translate_up_in = resources.getIdentifier("slugsdk_translate_in", "anim", packname);
                int translate_up_out = resources.getIdentifier("slugsdk_translate_out", "anim", packname);
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.setCustomAnimations(translate_up_in, translate_up_out);
                // The fragment is added on top of the existing ones under the shared tag
                // "fragmentTag", so the tag does not identify one page. The animations set just
                // above apply to this add.
                fragmentTransaction.add(3, fragmentNew,"fragmentTag");
                fragmentTransaction.commit();
            }else {
                SlugLog.e(TAG, "页面加载失败");
                ctx.dialog.alert("提示", "页面加载失败", new MinProgramDialog.dialogAlertCallback() {
                    @Override
                    public void callback() {
                    }
                });
                return String.valueOf(0);
            }
        }catch (Exception ex){
            SlugLog.e(TAG,ex);
            return String.valueOf(0);
        }
        return  String.valueOf(1);
    }

    private String promptGetGlobalData(JSONObject jsonObject) {
        return null;
    }

    private String promptSetGlobalData(JSONObject jsonObject) {
        return String.valueOf(0);
    }

    private String promptSetStorage(JSONObject jsonObject) {
        return String.valueOf(0);
    }

    private String promptGetStorage(JSONObject jsonObject) {
        return null;
    }

    private String promptRemoveStorage(JSONObject jsonObject) {
        return String.valueOf(0);
    }

    private String promptClearStorage(JSONObject jsonObject) {
        return String.valueOf(0);
    }
    

    private String promptGetStorageInfo(JSONObject jsonObject) {
        JSONObject resultJson = new JSONObject();
        return resultJson.toString();
    }

    /**
     * Stores the page's callback id on the WebView and replaces any earlier one, so only the
     * latest registration is kept. It answers "0" when "callbackId" is missing.
     */
    private String promptOnPageShow(JSONObject jsonObject) {
        try {
            SlugLog.i(TAG, "start promptOnPageShow");
            String callBackId = jsonObject.getString("callbackId");
            webView.onPageShowCallbackId = callBackId;
        } catch (Exception e) {
            SlugLog.e(TAG, e);
            return String.valueOf(0);
        }
        return String.valueOf(1);
    }

    /**
     * Same as promptOnPageShow but for the page-hide id, again keeping only the latest
     * registration.
     */
    private String promptOnPageHide(JSONObject jsonObject) {
        try {
            SlugLog.i(TAG, "start promptOnPageHide");
            String callBackId = jsonObject.getString("callbackId");
            webView.onPageHideCallbackId = callBackId;
        } catch (Exception e) {
            SlugLog.e(TAG, e);
            return String.valueOf(0);
        }
        return String.valueOf(1);
    }

    /**
     * Passes a non-empty url to ctx.reloadMinProgram. It answers "0" for an empty or missing url
     * or when the reload throws.
     */
    private String promptReLaunch(JSONObject jsonObject) {
        try {
            SlugLog.i(TAG, "start promptReLaunch");
            String url = jsonObject.getString("url");
            if (SlugUtil.strIsEmpty(url)){
                return String.valueOf(0);
            }
            ctx.reloadMinProgram(url);
        } catch (Exception e) {
            SlugLog.e(TAG, e);
            return String.valueOf(0);
        }
        return String.valueOf(1);
    }

    /**
     * Answers "1" at once, even when callbackId is missing. The login code reaches the page later
     * through the JavaScript callback registered under callbackId.
     */
    private String promptGetLoginCode(JSONObject jsonObject) {
        try {
            SlugLog.i(TAG, "start promptGetLoginCode");
            final String callbackId = jsonObject.getString("callbackId");
            SlugLog.i(TAG, "promptGetLoginCode, callbackId:" + callbackId);
            // JSONObject.quote turns the id into a quoted, escaped string literal, for example
            // cb_7 becomes "cb_7". That keeps the id a single string key inside the generated
            // script.
            final String callbackKey = JSONObject.quote(callbackId);
            // The GET request runs on a new thread. Its callbacks read the response there and
            // switch to the UI thread only to evaluate the script.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String baseURL = SlugUtil.serverUrl("https://app.minigame.example/mini_program/api/v1/code");
                        SlugUtil.request(baseURL, "GET", null, new SlugUtil.RequestCallback() {
                            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                            @Override
                            public void successCallback(InputStream inputStream) throws IOException, SlugException {
                                InputStreamReader inputStreamReader = null;
                                BufferedReader bufferedReader = null;
                                try {
                                    SlugLog.i(TAG, "start promptGetLoginCode successCallback");
                                    inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
                                    bufferedReader = new BufferedReader(inputStreamReader);
                                    String inputLine;
                                    StringBuilder callResult = new StringBuilder();
                                    // readLine drops line breaks, so a response spread over
                                    // several lines is joined into one string before it is used.
                                    while ((inputLine = bufferedReader.readLine()) != null) {
                                        callResult.append(inputLine);
                                    }
                                    final String result = callResult.toString();
                                    ctx.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The response body is spliced in as a JavaScript
                                            // expression, so it must be a valid JSON value for the
                                            // callback to run. The script calls
                                            // customBrowserInterface.callbackIds[key] only if that
                                            // entry exists and then deletes it, so each id is
                                            // answered at most once.
                                            webView.evaluateJavascript("javascript:;if(customBrowserInterface && customBrowserInterface.callbackIds && customBrowserInterface.callbackIds[" + callbackKey + "]){customBrowserInterface.callbackIds[" + callbackKey + "](" + result + "); delete customBrowserInterface.callbackIds[" + callbackKey + "];}", new ValueCallback<String>() {
                                                @Override
                                                public void onReceiveValue(String s) {
                                                    SlugLog.i(TAG, "onReceiveValue:" + s);
                                                }
                                            });
                                        }
                                    });
                                } catch (Exception ex) {
                                    SlugLog.e(TAG, ex);
                                    // A failure while reading or posting the response takes the
                                    // failure path, so the page's callback receives an empty
                                    // string instead of waiting forever.
                                    failedCallback(ex.getMessage());
                                } finally {
                                    // Each close has its own try block so that a failure closing
                                    // one reader does not skip closing the other.
                                    try {
                                        if (inputStreamReader != null) {
                                            inputStreamReader.close();
                                        }
                                    } catch (Exception ex) {
                                        SlugLog.e(TAG, ex);
                                    }
                                    try {
                                        if (bufferedReader != null) {
                                            bufferedReader.close();
                                        }
                                    } catch (Exception ex) {
                                        SlugLog.e(TAG, ex);
                                    }
                                }

                            }

                            @Override
                            public void failedCallback(String error) {
                                SlugLog.e(TAG, "promptGetLoginCode failedCallback message:" + error);
                                ctx.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Failure answer: the same callback is called with an
                                        // empty string and then removed.
                                        webView.evaluateJavascript("javascript:;if(customBrowserInterface && customBrowserInterface.callbackIds && customBrowserInterface.callbackIds[" + callbackKey + "]){customBrowserInterface.callbackIds[" + callbackKey + "](\"\"); delete customBrowserInterface.callbackIds[" + callbackKey + "];}", new ValueCallback<String>() {
                                            @Override
                                            public void onReceiveValue(String s) {
                                                SlugLog.i(TAG, "onReceiveValue:" + s);
                                            }
                                        });
                                    }
                                });
                            }

                            @Override
                            public String getParameter() throws IOException, SlugException {
                                try {
                                    SlugLog.i(TAG, "start getParameter");
                                    // Request parameters start as "mp_appid=<appid>&" and are
                                    // completed by MinProgramUtil.getRequestParams. If building
                                    // them throws, null is returned as the parameter string.
                                    String partName = "&";
                                    StringBuilder content = new StringBuilder();
                                    content.append("mp_appid=").append(ctx.miniProgramAppid).append(partName);
                                    return MinProgramUtil.getRequestParams(ctx, ctx.miniProgramAppid, content);
                                } catch (Exception e) {
                                    SlugLog.e(TAG, e);
                                }
                                return null;
                            }
                        });
                    } catch (Exception ex) {
                        SlugLog.e(TAG, ex);
                    }

                }
            });
            thread.start();
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
        return String.valueOf(1);
    }

    private String promptCheckSession(JSONObject jsonObject) {
        try {
            // the session is always reported as valid
        } catch (Exception e) {
            SlugLog.e(TAG, e);
            return String.valueOf(1);
        }
        return String.valueOf(1);
    }

    /**
     * Follows the same flow as promptGetLoginCode, including the immediate "1", the background GET
     * and the callback script. Only the endpoint and the log text differ, so a change to one
     * callback script must be made in both methods.
     */
    private String promptGetUserInfo(JSONObject jsonObject) {
        try {
            SlugLog.i(TAG, "start promptGetUserInfo");
            final String callbackId = jsonObject.getString("callbackId");
            SlugLog.i(TAG, "promptGetUserInfo, callbackId:" + callbackId);
            final String callbackKey = JSONObject.quote(callbackId);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String baseURL = SlugUtil.serverUrl("https://app.minigame.example/mini_program/api/v1/user_info");
                        SlugUtil.request(baseURL, "GET", null, new SlugUtil.RequestCallback() {
                            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                            @Override
                            public void successCallback(InputStream inputStream) throws IOException, SlugException {
                                InputStreamReader inputStreamReader = null;
                                BufferedReader bufferedReader = null;
                                try {
                                    SlugLog.i(TAG, "start promptGetUserInfo successCallback");
                                    inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
                                    bufferedReader = new BufferedReader(inputStreamReader);
                                    String inputLine;
                                    StringBuilder callResult = new StringBuilder();
                                    while ((inputLine = bufferedReader.readLine()) != null) {
                                        callResult.append(inputLine);
                                    }
                                    final String result = callResult.toString();
                                    ctx.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            webView.evaluateJavascript("javascript:;if(customBrowserInterface && customBrowserInterface.callbackIds && customBrowserInterface.callbackIds[" + callbackKey + "]){customBrowserInterface.callbackIds[" + callbackKey + "](" + result + "); delete customBrowserInterface.callbackIds[" + callbackKey + "];}", new ValueCallback<String>() {
                                                @Override
                                                public void onReceiveValue(String s) {
                                                    SlugLog.i(TAG, "onReceiveValue:" + s);
                                                }
                                            });
                                        }
                                    });
                                } catch (Exception ex) {
                                    SlugLog.e(TAG, ex);
                                    failedCallback(ex.getMessage());
                                } finally {
                                    try {
                                        if (inputStreamReader != null) {
                                            inputStreamReader.close();
                                        }
                                    } catch (Exception ex) {
                                        SlugLog.e(TAG, ex);
                                    }
                                    try {
                                        if (bufferedReader != null) {
                                            bufferedReader.close();
                                        }
                                    } catch (Exception ex) {
                                        SlugLog.e(TAG, ex);
                                    }
                                }

                            }

                            @Override
                            public void failedCallback(String message) {
                                SlugLog.e(TAG, "promptGetUserInfo failedCallback message:" + message);
                                ctx.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        webView.evaluateJavascript("javascript:;if(customBrowserInterface && customBrowserInterface.callbackIds && customBrowserInterface.callbackIds[" + callbackKey + "]){customBrowserInterface.callbackIds[" + callbackKey + "](\"\"); delete customBrowserInterface.callbackIds[" + callbackKey + "];}", new ValueCallback<String>() {
                                            @Override
                                            public void onReceiveValue(String s) {
                                                SlugLog.i(TAG, "onReceiveValue:" + s);
                                            }
                                        });
                                    }
                                });
                            }

                            @Override
                            public String getParameter() throws IOException, SlugException {
                                try {
                                    SlugLog.i(TAG, "start getParameter");
                                    String partName = "&";
                                    StringBuilder content = new StringBuilder();
                                    content.append("mp_appid=").append(ctx.miniProgramAppid).append(partName);
                                    return MinProgramUtil.getRequestParams(ctx, ctx.miniProgramAppid, content);
                                } catch (Exception e) {
                                    SlugLog.e(TAG, e);
                                }
                                return null;
                            }
                        });
                    } catch (Exception ex) {
                        SlugLog.e(TAG, ex);
                    }

                }
            });
            thread.start();
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
        return String.valueOf(1);
    }

    /**
     * Replaces the content of the top fragment instead of pushing a new one, so the ten-page cap
     * in promptNavigateTo does not apply here. The file is resolved and checked exactly as in
     * promptNavigateTo. It answers "1" once the replacement is attempted, even if the load or the
     * report in the inner block throws.
     */
    private String promptRedirectTo(JSONObject jsonObject) {
        try {
            SlugLog.i(TAG, "start promptRedirectTo");
            String url = jsonObject.getString("url");
            SlugLog.i(TAG, "promptRedirectTo url:" + url);
            if (SlugUtil.strIsEmpty(url)){
                return String.valueOf(0);
            }
            if (SlugUtil.strNotEmpty(MinProgramConfig.localminiprogramDir)) {
                Uri mUri = Uri.parse(url);
                String queryStr = mUri.getEncodedQuery();
                String urlPath =  mUri.getPath();
                String abspath = MinProgramConfig.localminiprogramDir + File.separator
                                 + ctx.miniProgramAppid + File.separator + urlPath;
                if (abspath.indexOf(".html") <= -1) {
                    abspath += ".html";
                }
                File htmlFile = new File(abspath);
                boolean isFileExist = htmlFile.exists() && isInsideDir(MinProgramConfig.localminiprogramDir
                                 + File.separator + ctx.miniProgramAppid, abspath);
                if (!isFileExist){
                    SlugLog.e(TAG, "页面加载失败");
                    ctx.dialog.alert("提示", "页面加载失败", new MinProgramDialog.dialogAlertCallback() {
                        @Override
                        public void callback() {
                        }
                    });
                    return String.valueOf(0);
                }
                if (SlugUtil.strNotEmpty(queryStr)) {
                    abspath = abspath + "?" + queryStr;
                }
                // Without a top fragment there is nothing to replace, so the user sees an alert
                // and the page receives "0".
                SlugWebViewFragment sf = ctx.getTopFragment();
                if (null == sf){
                    SlugLog.e(TAG, "页面加载失败");
                    ctx.dialog.alert("提示", "页面加载失败", new MinProgramDialog.dialogAlertCallback() {
                        @Override
                        public void callback() {
                        }
                    });
                    return String.valueOf(0);
                }
                try {
                    sf.isReplacePage = true;
                    // Elapsed time on the old page is measured with uptimeMillis. A start time of
                    // 0 counts as no time. For example, a start of 5000 and a current value of
                    // 8000 give 3000, which is added to replacePageStayTime and reported as
                    // stay_duration.
                    long tNowTime = 0;
                    if (sf.pageShowStartTime == 0) {
                        tNowTime = 0;
                    } else {
                        tNowTime = SystemClock.uptimeMillis() - sf.pageShowStartTime;
                    }
                    sf.replacePageStayTime += tNowTime;
                    // report old page leavePage
                    String oldPagePath = sf.getPagePath();
                    // The leave event is built before the new page loads, so it carries the old
                    // path and the accumulated stay time. time is Unix seconds.
                    JSONObject leavePage = new JSONObject();
                    leavePage.put("appid", ctx.miniProgramAppid);
                    leavePage.put("event", "leave_page");
                    leavePage.put("time", System.currentTimeMillis() / 1000);
                    leavePage.put("page", oldPagePath);
                    leavePage.put("stay_duration", sf.replacePageStayTime);

                    // This order matters: replacePageStayTime is reset only after its value went
                    // into leavePage. pageStayTime keeps the running total, and the show clock
                    // restarts for the new content.
                    sf.webViewLoadPage(abspath);
                    sf.replacePageStayTime = 0;
                    sf.pageStayTime += tNowTime;
                    sf.pageShowStartTime = SystemClock.uptimeMillis();
                    // Read after webViewLoadPage so it reflects the new page. Reading it earlier
                    // would report the old path twice.
                    String newPagePath = sf.getPagePath();
                    // report visit page
                    SlugLog.i(TAG, "start report leave page, visit page");
                    JSONArray resJson = new JSONArray();
                    JSONObject visitPage = new JSONObject();
                    visitPage.put("appid", ctx.miniProgramAppid);
                    visitPage.put("event", "visit_page");
                    visitPage.put("time", System.currentTimeMillis() / 1000);
                    visitPage.put("page", newPagePath);
                    visitPage.put("prev_page", oldPagePath);

                    resJson.put(leavePage);
                    resJson.put(visitPage);
                    // The leave and visit events are sent together in one array, leave first, with
                    // the old path repeated as prev_page.
                    MinProgramReport.report(resJson, ctx);

                } catch (Exception ex) {
                    SlugLog.e(TAG, ex);
                }
                return String.valueOf(1);
            }else {
                SlugLog.e(TAG, "页面加载失败");
                ctx.dialog.alert("提示", "页面加载失败", new MinProgramDialog.dialogAlertCallback() {
                    @Override
                    public void callback() {
                    }
                });
                return String.valueOf(0);
            }

        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
        return String.valueOf(0);
    }

    /**
     * Pushes a fragment that loads a remote HTTPS page, with the login info appended to its query.
     * It answers "1" after commit and "0" for an empty or non-HTTPS url, at the ten-page cap, or
     * on an exception.
     */
    private String promptNavigateToH5(JSONObject jsonObject) {
        String result = String.valueOf(0);
        try {
            SlugLog.i(TAG, "start promptNavigateToH5");
            String url = jsonObject.getString("url");
            if (SlugUtil.strIsEmpty(url)){
                SlugLog.e(TAG, "url is empty");
                return String.valueOf(0);
            }
            SlugLog.i(TAG, "url:" + url);
            // The check ignores case, so "HTTPS:" passes, and any other scheme is refused before
            // the stack is touched.
            if (!url.toLowerCase().startsWith("https:") ) {
                SlugLog.e(TAG, "url is error");
                return String.valueOf(0);
            }
            FragmentManager fm = ctx.getSupportFragmentManager();
            if (ctx.getValidFragments().size() >= 10 ) {
                SlugLog.e(TAG,"页面数量已达上限，打开失败");
                ctx.dialog.alert("提示", "页面数量已达上限，打开失败", new MinProgramDialog.dialogAlertCallback() {
                    @Override
                    public void callback() {
                    }
                });
                return result;
            }
            try {
                SlugLog.i(TAG,"start set top fragment logic report or video and so on!");
                SlugWebViewFragment  fragment = ctx.getTopFragment();
                fragment.computedTopFragmentLogic(true);
            }catch (Exception ex) {
                SlugLog.e(TAG,ex);
            }
            // The separator depends on whether a "?" appears anywhere in the url. An existing
            // query gets "&", and a url without one gets "?".
            String start = "?";
            if (url.indexOf("?") > -1) {
                start = "&";
            }
            Uri mUri = Uri.parse(url);
            String protocol = mUri.getScheme();
            // The encoded scheme-specific part excludes the "#" anchor, so the login info goes
            // into the query. The anchor is added back after it. For example, scheme:part?a=1#top
            // becomes scheme:part?a=1&<login info>#top.
            url = mUri.getEncodedSchemeSpecificPart();
            url = protocol + ":" + url + start + MinProgramConfig.msdkLoginInfo;
            String anchor = mUri.getEncodedFragment();
            if (SlugUtil.strNotEmpty(anchor)) {
                url += "#" + anchor;
            }
            SlugLog.i(TAG, "URL:" + url);
            SlugWebViewFragment fragmentNew = new SlugWebViewFragment();
            // The flag is set before init so the new fragment has it when it loads the url.
            fragmentNew.isCDNPage = true; // 当前页面是CDN页面
            fragmentNew.init(ctx, url);

            Resources resources = ctx.getResources();
            String packname = ctx.getPackageName();
            int translate_up_in = resources.getIdentifier("slugsdk_translate_in", "anim", packname);
            int translate_up_out = resources.getIdentifier("slugsdk_translate_out", "anim", packname);
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.setCustomAnimations(translate_up_in, translate_up_out);
            fragmentTransaction.add(3, fragmentNew, "fragmentTag");
            fragmentTransaction.commit();

            result = String.valueOf(1);
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
        return result;
    }

    private String promptOnAppLaunch(JSONObject jsonObject) {
        try {
            SlugLog.i(TAG, "start promptOnAppLaunch");
            String callBackId = jsonObject.getString("callbackId");
            // Only the first registration is kept, and later calls answer "1" without replacing
            // the id. The "onAppLaunch" local broadcast is sent only when exactly one valid
            // fragment exists, that is, from the first page.
            if (webView.onAppLaunchCallbackId == null) {
                webView.onAppLaunchCallbackId = callBackId;
                List<SlugWebViewFragment> lst = ctx.getValidFragments();
                if (lst.size() == 1) {
                    SlugUtil.sendLocalBroadcast("onAppLaunch", ctx);
                }
            }
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
            return String.valueOf(0);
        }
        return String.valueOf(1);
    }

    private String promptOnAppShow(JSONObject jsonObject) {
        try {
            SlugLog.i(TAG, "start promptOnAppShow");
            String callBackId = jsonObject.getString("callbackId");
            // The first registration also sends the "onAppShow" broadcast when only one valid
            // fragment exists. Later calls replace the id without broadcasting.
            if (webView.onAppShowCallbackId == null) {
                webView.onAppShowCallbackId = callBackId;
                List<SlugWebViewFragment> lst = ctx.getValidFragments();
                if (lst.size() == 1) {
                    SlugUtil.sendLocalBroadcast("onAppShow", ctx);
                }
            } else {
                webView.onAppShowCallbackId = callBackId;
            }
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
            return String.valueOf(0);
        }
        return String.valueOf(1);
    }

    private String promptOnAppHide(JSONObject jsonObject) {
        try {
            SlugLog.i(TAG, "start promptOnAppHide");
            String callBackId = jsonObject.getString("callbackId");
            // Unlike launch and show, every call replaces the hide id, and no broadcast is sent.
            webView.onAppHideCallbackId = callBackId;
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
            return String.valueOf(0);
        }
        return String.valueOf(1);
    }

    /**
     * Name of the last event this client reported, sent as prev_user_event with the next one. It
     * starts empty and belongs to this instance, so each fragment's client keeps its own sequence.
     */
    private String prevUserEvent = "";
    private final String PREHTTPS = "https:";
    /**
     * Sends one "custom" report for the page's "event", with optional "reserve1". It answers "0"
     * only when event is empty or absent. Any later failure is logged and still answers "1", and
     * in that case no report is sent and prevUserEvent keeps its old value.
     */
    private String promptCustomReport(JSONObject jsonObject) {
        try {
            SlugLog.i(TAG, "start promptCustomReport");
            String userEvent = "";
            String reserve1 = "";
            if (jsonObject.has("event")) {
                userEvent = jsonObject.getString("event");
            }
            if (jsonObject.has("reserve1")) {
                reserve1 = jsonObject.getString("reserve1");
            }
            if (SlugUtil.strIsEmpty(userEvent)) {
                SlugLog.e(TAG, "promptCustomReport failed event is null");
                return String.valueOf(0);
            }
            String brand = SlugDevice.getDeviceBrand();
            String device = SlugDevice.getDeviceModel();
            String systemVersion = SlugDevice.getSystemVersion();
            // The network type is compared, ignoring case, with "wifi". The result decides the ip
            // field below.
            boolean isWifi = SlugNetWork.getNetworkType(ctx).toLowerCase().equals("wifi")
                             ? true : false;
            // Uses the activity's top fragment for the page path, not the fragment this client was
            // built for. When there is none, the page is sent as an empty string.
            SlugWebViewFragment curFragment = ctx.getTopFragment();
            JSONArray resJson = new JSONArray();
            JSONObject customReport = new JSONObject();
            customReport.put("appid", ctx.miniProgramAppid);
            customReport.put("event", "custom");
            customReport.put("time", System.currentTimeMillis() / 1000);
            customReport.put("user_event", userEvent);
            customReport.put("page",  null == curFragment ? "" : curFragment.getPagePath());
            customReport.put("device", "Android|" + brand +  "|" + device + "|" + systemVersion);
            // On Wi-Fi the ip field is empty. Otherwise SlugUtil.getHostIp supplies it.
            customReport.put("ip", isWifi ? "" : SlugUtil.getHostIp());
            customReport.put("prev_user_event", prevUserEvent);
            customReport.put("reserve1", reserve1);
            resJson.put(customReport);
            MinProgramReport.report(resJson, ctx);
            // Updated only after the report call returns, so a report that throws does not advance
            // the event chain.
            prevUserEvent = userEvent;
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
        return String.valueOf(1);
    }

    private boolean checkUrlScheme(String urlScheme) {
        boolean result = false;
        // An empty or null scheme returns false without querying the package manager.
        if (urlScheme == null || urlScheme.equals("")) {
            return false;
        }
        try {
            Uri uri = Uri.parse(urlScheme);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // The scheme counts as handled when at least one activity resolves an ACTION_VIEW
            // intent for it. Parse or query failures give false.
            List<ResolveInfo> list = ctx.getPackageManager().queryIntentActivities(intent, 0);
            if (!list.isEmpty()) {
                result = true;
            }
        } catch (Exception e) {
            SlugLog.e(TAG, "checkUrlScheme:" + e.getMessage());
            result = false;
        }
        return result;
    }

    private boolean isInsideDir(String dir, String path) {
        try {
            // Canonical paths resolve "." and ".." and symbolic links before comparing. The
            // trailing separator keeps a sibling such as app10 from matching base app1. For
            // example, dir /d/app1 and path /d/app1/../app10/x.html give /d/app10/x.html, which
            // does not start with /d/app1/, so the result is false.
            String base = new File(dir).getCanonicalPath() + File.separator;
            return new File(path).getCanonicalPath().startsWith(base);
        } catch (IOException ex) {
            SlugLog.e(TAG, ex);
            // A path that cannot be made canonical is treated as outside the directory.
            return false;
        }
    }

    /********************IN PromptUI Method  End****************************/

    private static final String TITLE="提示";
    private static final String INTENT_TYPE = "*/*";
    private static final String INTENT_CHOOSEFILES = "Choose files";
    /**
     * Launcher broadcast action used by promptAddShortcut. KEY_DUPLICATE is the extra name sent
     * with false on that broadcast.
     */
    private static final String INTENT_INSTALLSHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
    private static final String KEY_DUPLICATE = "duplicate";
    /**
     * Request codes that tell onActivityResult which pending callback to answer. The two must stay
     * different.
     */
    private static final int  FILE_CHOOSER_ANDROID4 = 110;
    private static final int  FILE_CHOOSER_ANDROID5 = 111;

    /**
     * Pending callbacks from onShowFileChooser and openFileChooser. Each is cleared after it
     * receives one result, and a new chooser request overwrites any pending one.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private ValueCallback<Uri> uploadFile;

    /**
     * Opens a chooser for any openable content type. Because it starts through ctx, the result
     * goes to the activity, which has to forward it to onActivityResult below with the same
     * request code for the page's callback to fire.
     */
    private void startActivityForResult(int intentCode) {
        try {
            Intent intent = new Intent(
                    Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(INTENT_TYPE);
            ctx.startActivityForResult(
                    Intent.createChooser(intent, INTENT_CHOOSEFILES),
                    intentCode);
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }

    /**
     * A cancelled chooser or a null intent delivers null, so the page is still answered. Only
     * intent.getData() is read. Request codes other than the two chooser codes are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case FILE_CHOOSER_ANDROID4:
                try {
                    if (uploadFile != null) {
                        Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
                        uploadFile.onReceiveValue(result);
                        // Clearing the field ensures a callback is answered only once, even if
                        // another result with the same code arrives.
                        uploadFile = null;
                    }
                } catch (Exception ex) {
                    SlugLog.e(TAG, ex);
                }
                break;
            case FILE_CHOOSER_ANDROID5:
                try {
                    if (filePathCallback != null) {
                        Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
                        // The newer callback expects an array, so a single Uri is wrapped in one,
                        // and null stays null.
                        filePathCallback.onReceiveValue(result == null ? null : new Uri[]{result});
                        filePathCallback = null;
                    }
                } catch (Exception ex) {
                    SlugLog.e(TAG, ex);
                }
                break;
        }
    }

    /**
     * Older entry point: the callback is stored and the chooser is opened with the request code
     * FILE_CHOOSER_ANDROID4.
     */
    @Override
    public void openFileChooser(ValueCallback<Uri> uploadFile,
                                String acceptType, String captureType) {

        try {
            this.uploadFile = uploadFile;
            startActivityForResult(FILE_CHOOSER_ANDROID4);
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }

    /**
     * Returning true tells the WebView that this client will call filePathCallback, which happens
     * in onActivityResult for FILE_CHOOSER_ANDROID5.
     */
    @Override
    public boolean onShowFileChooser(WebView webView,
                                     ValueCallback<Uri[]> filePathCallback,
                                     WebChromeClient.FileChooserParams fileChooserParams) {

        try {
            this.filePathCallback = filePathCallback;
            startActivityForResult( FILE_CHOOSER_ANDROID5);
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
        return true;
    }

    /**
     * Forwards the new orientation value to the video manager when one exists, and logs any
     * failure.
     */
    public void onOrientationChanged(int newConfig) {
        try {
            if (videoManager != null)
                videoManager.orienChanged(newConfig);
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }
}
