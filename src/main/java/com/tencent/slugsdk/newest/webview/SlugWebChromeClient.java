/*
 * Bridges a web page in the WebView to native Android features by treating JavaScript prompt()
 * calls as commands. A page on the same origin as SlugWebActivityMethod.homePage sends a JSON
 * string whose "method" field is looked up in METHODS; that position picks a prompt handler, and
 * the handler's string becomes the value prompt() returns in the page. Unknown methods, other
 * origins and messages that are not JSON fall back to an ordinary input dialog, and alert() and
 * confirm() get native dialogs too. File picking runs through the host Activity: a chooser is
 * started with a request code, the pending callback is kept in a field, and the host must forward
 * onActivityResult here so the callback can be completed. Most handlers catch and log their own
 * exceptions and answer "0" or null instead of throwing into the WebView.
 */
package com.tencent.slugsdk.newest.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.EditText;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.slugsdk.config.SlugConfig;
import com.tencent.slugsdk.minprogram.SlugMiniProgramActivity;
import com.tencent.slugsdk.util.SlugDevice;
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

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Holds the host Activity, its layout and a VideoManager. Finishing, starting activities,
 * broadcasts and file choosers all go through ctx, so they act on that Activity.
 */
public class SlugWebChromeClient extends WebChromeClient {
    private static final String TAG = "SlugWebChromeClient";
    /**
     * Extra key sent with the value false on the install-shortcut broadcast, asking the launcher
     * not to add a second icon with the same name.
     */
    private static final String KEY_DUPLICATE = "duplicate";
    private static final String INTENT_CHOOSEFILES = "Choose files";
    /**
     * Launcher broadcast action used by promptAddShortcut. A broadcast returns nothing, so the
     * page never learns whether an icon was actually created.
     */
    private static final String INTENT_INSTALLSHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
    private static final String INTENT_TYPE = "*/*";
    private static final String TITLE = "提示";
    /**
     * The position of each name is its dispatch code in onJsPrompt's switch, so new names may only
     * be appended: inserting or reordering shifts every later case onto the wrong handler. For
     * example "fetch" sits at index 23 and reaches case 23. "default" at index 0 and any unknown
     * name both lead to the plain prompt dialog.
     */
    private static final String[] METHODS = {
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
            "unitySendMessage"
    };
    private Activity ctx;
    private SlugLayout layout;
    private VideoManager videoManager;
    /**
     * Pending callback from openFileChooser, completed under request code FILE_CHOOSER_ANDROID4.
     * Opening a second chooser before the result arrives replaces it, and onActivityResult sets it
     * back to null once it has been answered.
     */
    private ValueCallback<Uri> uploadFile;
    /**
     * Pending callback from onShowFileChooser, completed under FILE_CHOOSER_ANDROID5 with an
     * array, or with null when nothing was picked. It follows the same replace-and-clear rules as
     * uploadFile.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Request codes passed to ctx.startActivityForResult. The result goes to the Activity, which
     * must call onActivityResult below with these codes, or neither callback is ever answered.
     */
    private static final int FILE_CHOOSER_ANDROID4 = 110;
    private static final int FILE_CHOOSER_ANDROID5 = 111;

    /**
     * A failure here is only logged, so videoManager can stay null. That is why getVideoManager
     * callers and onOrientationChanged must expect null. The margin argument is used only to build
     * the VideoManager.
     */
    public SlugWebChromeClient(Activity ctx, SlugLayout layout, int margin) {
        try {
            this.ctx = ctx;
            this.layout = layout;
            this.videoManager = VideoManager.getVideManager(ctx, layout, margin);
        }
        catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }

    /**
     * May return null when VideoManager creation failed in the constructor.
     */
    public VideoManager getVideoManager() {
        return videoManager;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        try {
            // Only ERROR-level console messages are logged, with line and source. Everything is
            // still passed to super, so the default handling stays in place.
            if (ConsoleMessage.MessageLevel.ERROR == consoleMessage.messageLevel()) {
                SlugLog.e(TAG, "--Exception--:" + consoleMessage.message() + " -- from line "
                        + consoleMessage.lineNumber() + " of "
                        + consoleMessage.sourceId());
            }
        }
        catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
        return super.onConsoleMessage(consoleMessage);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setTitle(TITLE).setMessage(message)
                    .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                        public void onClick(
                                DialogInterface dialogInterface,
                                int i) {
                            result.confirm();
                        }
                    }).setCancelable(false).create().show();
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {

                    return true;
                }
            });
        }
        catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());

            builder.setTitle(TITLE).setMessage(message)
                    .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                        public void onClick(
                                DialogInterface dialogInterface,
                                int i) {
                            result.confirm();
                        }
                    }).setNeutralButton(android.R.string.cancel, new AlertDialog.OnClickListener() {
                        public void onClick(
                                DialogInterface dialogInterface,
                                int i) {
                            result.cancel();
                        }
                    }).setCancelable(false).create().show();
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {

                    return true;
                }
            });
        }
        catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
        return true;
    }

    /**
     * Linear search by exact, case-sensitive name. A name that is not listed, including null,
     * falls through to 0, which onJsPrompt treats as the plain dialog.
     */
    private int getMethodIndex(String method) {
        try {
            for (int i = 0; i < METHODS.length; i++) {
                if (METHODS[i].equals(method)) {
                    return i;
                }
            }
        }
        catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
        return 0;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, final String message, String defaultValue, final JsPromptResult result) {
        try {
            // Runs for every prompt, before parsing, so it also runs when the prompt turns out to
            // be an ordinary one.
            LoadingView.cancel();
            // A non-JSON message such as "Your name?" makes this throw JSONException, and so does
            // a missing "method" key in the next step. The catch below then leads to the plain
            // dialog.
            JSONObject json = new JSONObject(message);
            SlugLog.i(TAG, "onJsPrompt json:" + json.toString());

            final String method = json.getString("method");
            // Pages on another origin than the one the game opened get the plain prompt dialog.
            final int index = SlugUtil.isSameOrigin(url, SlugWebActivityMethod.homePage) ? getMethodIndex(method) : 0;
            // Every case from 1 to 25 confirms the result with its handler's string and returns at
            // once. Only index 0 breaks out to show the dialog, so no command ever also opens a
            // dialog.
            switch (index) {
                case 1:// isAndroid
                    result.confirm(promptIsAndroid(json));
                    return true;
                case 2:// getAccountType
                    result.confirm(promptGetLoginAccountPlatformType(json));
                    return true;
                case 3:// addShortcut
                    result.confirm(promptAddShortcut(json));
                    return true;
                case 4: // getDeviceInfo
                    result.confirm(promptGetDeviceInfo(json));
                    return true;
                case 5:// getNetworkType
                    result.confirm(promptGetNetworkType(json));
                    return true;
                case 6: //closeWebview
                    result.confirm(promptCloseWebview(json));
                    return true;
                case 7: //isPlatformInstalled
                    result.confirm(promptIsInstalledApp(json));
                    return true;
                case 8: // sendToQQ
                    result.confirm(promptSendToQQ(json));
                    return true;
                case 9: // sendToWeixinWithUrl
                    result.confirm(promptSendToWeixin(json));
                    return true;
                case 10: // hideUi
                    result.confirm(promptHideBackButton(json));
                    return true;
                case 11: // showUi
                    result.confirm(promptShowBackButton(json));
                    return true;
                case 12: // encrypt
                    result.confirm(promptEncrypt(json));
                    return true;
                case 13://decrypt
                    result.confirm(promptDecrypt(json));
                    return true;
                case 14://sendToGame
                    result.confirm(promptOpenActivity(json));
                    return true;
                case 15: // supportVideoPlayer
                    result.confirm(promptIsSupportVideoPlayer(json));
                    return true;
                case 16: // fullScreenPlay
                    result.confirm(promptFullScreenPlayVideo(json));
                    return true;
                case 17: // customPlay
                    result.confirm(promptPlayVideo(json));
                    return true;
                case 18: // resizeCustomPlayer
                    result.confirm(promptResizeVideo(json));
                    return true;
                case 19: // hideVideoPlayer
                    result.confirm(promptHideVideo(json));
                    return true;
                case 20: // 是否是刘海屏
                        result.confirm(promptIsNotchScreen(json));
                    return true;
                case 21: //根据urlScheme查询APP是不是安装了
                    result.confirm(promptHadInstalled(json));
                    return true;
                case 22: //打开小程序
                    result.confirm(promptOpenMiniProgram(json));
                    return true;
                case 23: // fetch
                    result.confirm(promptFetch(json));
                    return true;
                case 24: // navigateToMiniProgram
                    result.confirm(promptNavigateToMiniProgram(json));
                    return true;
                case 25: // unitySendMessage
                    result.confirm(promptUnitySendMessage(json));
                    return true;
                case 0://default
                default:
                    break;
            }
        }
        catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
        try {
            // Fallback prompt dialog. The single-line field is prefilled with the page's
            // defaultValue. OK returns the typed text to prompt(), and Cancel cancels, which makes
            // prompt() return null in the page.
            final EditText et = new EditText(view.getContext());
            et.setSingleLine();
            et.setText(defaultValue);
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setTitle(TITLE).setMessage(message).setView(et).setPositiveButton(android.R.string.ok, new AlertDialog
                    .OnClickListener() {

                public void onClick(DialogInterface dialogInterface, int i) {
                    result.confirm(et.getText().toString());
                }
            })
                    .setNeutralButton(android.R.string.cancel,
                            new AlertDialog.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialogInterface,
                                        int i) {
                                    result.cancel();
                                }
                            }).setCancelable(false).create().show();
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {

                    return true;
                }
            });
        }
        catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
        // Always true, so the WebView never adds its own prompt UI on top of this one, even when
        // building the dialog failed.
        return true;
    }

    /**
     * Returns the constant "1" whatever the JSON holds, so a page can check that it is running
     * inside this Android bridge.
     */
    private String promptIsAndroid(final JSONObject json) {
        return String.valueOf(1);
    }

    /**
     * Returns SlugConfig's login platform type as a decimal string. If SlugConfig throws, null is
     * returned and passed to result.confirm.
     */
    private String promptGetLoginAccountPlatformType(final JSONObject json) {
        String result = null;
        try {
            int platForm = SlugConfig.getInstance().getLoginPlatformType();
            SlugLog.i(TAG, "getInstance:" + SlugConfig.getInstance());
            SlugLog.i(TAG, "platForm:" + platForm);
            result = String.valueOf(platForm);
        }
        catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
        return result;
    }

    /**
     * Answers "1" when name, imgUrl or url is empty or missing; JSONObject.getString throws for a
     * missing key, and the catch turns that into "1" as well. "0" means only that the download
     * thread was started. Later download or broadcast failures are logged and never reach the
     * page.
     */
    private String promptAddShortcut(final JSONObject json) {
        try {
            final String name = json.getString("name");
            final String img = json.getString("imgUrl");
            final String url = json.getString("url");
            if (name == null || "".equals(name)) {
                return String.valueOf(1);
            }
            if (img == null || "".equals(img)) {
                return String.valueOf(1);
            }
            if (url == null || "".equals(url)) {
                return String.valueOf(1);
            }
            // The icon download runs on its own thread because Android does not allow network I/O
            // on the main thread, where prompt handlers run. The timeouts allow 10 s to connect
            // and 40 s to read.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        URL imageUrl = new URL(img);
                        HttpURLConnection conn = (HttpURLConnection)
                                imageUrl.openConnection();
                        conn.setConnectTimeout(10000);
                        conn.setReadTimeout(40000);
                        Bitmap bmp;
                        // The nested finally blocks close the stream and then disconnect, even
                        // when decoding fails.
                        try {
                            InputStream is = conn.getInputStream();
                            try {
                                bmp = BitmapFactory.decodeStream(is);
                            } finally {
                                is.close();
                            }
                        } finally {
                            conn.disconnect();
                        }
                        // The launcher starts this intent when the icon is tapped. It carries only
                        // the page URL as its data.
                        Intent shortcutIntent = new Intent();
                        shortcutIntent.setData(Uri.parse(url));

                        Intent addShortcutIntent = new Intent
                                (INTENT_INSTALLSHORTCUT);
                        addShortcutIntent.putExtra(KEY_DUPLICATE, false);
                        addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                                name);
                        addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON,
                                bmp);
                        addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
                                shortcutIntent);
                        ctx.sendBroadcast(addShortcutIntent);
                    } catch (Exception ex) {
                        SlugLog.e(TAG, ex);
                    }
                }
            }).start();
        }
        catch (Exception ex) {
            SlugLog.e(TAG, ex);
            return String.valueOf(1);
        }
        return String.valueOf(0);
    }

    /**
     * Returns SlugDevice's device-info string as is, or null if that call throws.
     */
    private String promptGetDeviceInfo(final JSONObject json) {
        String result = null;
        try {
            result = SlugDevice.getDeviceInfo(ctx);
        }
        catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
        return result;
    }

    /**
     * Returns SlugNetWork's network-type string as is, or null if that call throws.
     */
    private String promptGetNetworkType(final JSONObject json) {
        String result = null;
        try {
            result = SlugNetWork.getNetworkType(ctx);
        }
        catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
        return result;
    }

    /**
     * Finishes the host Activity, and with it this page. The "0" is still delivered, because
     * finish() only schedules the close.
     */
    private String promptCloseWebview(final JSONObject json) {
        ctx.finish();
        return String.valueOf(0);
    }

    /**
     * platformType 1 asks isWxInstalled and 2 asks isQqInstalled, answering "1" or "0". Any other
     * number gives "0"; for example 3 gives "0". A missing or non-integer value makes getInt
     * throw, which also gives "0".
     */
    private String promptIsInstalledApp(final JSONObject json) {
        String result = "0";
        try {
            int platformType = json.getInt("platformType");
            if (platformType == 1) {
                //wx
                if (SlugConfig.getInstance().isWxInstalled()) {
                    result = "1";
                } else {
                    result = "0";
                }
            } else if (platformType == 2) {
                //qq
                if (SlugConfig.getInstance().isQqInstalled()) {
                    result = "1";
                } else {
                    result = "0";
                }
            } else {
                result = "0";
            }
        }
        catch (Exception ex) {
            SlugLog.e(TAG, ex);
            result = "0";
        }
        return result;
    }

    /**
     * Passes the whole JSON to SlugShare. The page gets "0" whether the share started or threw.
     */
    private String promptSendToQQ(final JSONObject json) {
        try {
            SlugLog.i(TAG, "start promptSendToQQ");
            SlugShare.sendToQQ(json, ctx);
        }
        catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
        return String.valueOf(0);
    }

    /**
     * Same contract as promptSendToQQ, with SlugShare.sendToWeixin.
     */
    private String promptSendToWeixin(final JSONObject json) {
        try {
            SlugLog.i(TAG, "start promptSendToWeixin");
            SlugShare.sendToWeixin(json, ctx);
        }
        catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
        return String.valueOf(0);
    }

    /**
     * Reached by the "hideUi" command; it calls BackButton.hide() and always answers "0".
     */
    private String promptHideBackButton(final JSONObject json) {
        try {
            BackButton.hide();
        }
        catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
        return String.valueOf(0);
    }

    /**
     * Reached by the "showUi" command; it calls BackButton.show() and always answers "0".
     */
    private String promptShowBackButton(final JSONObject json) {
        try {
            BackButton.show();
        }
        catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
        return String.valueOf(0);
    }

    /**
     * Needs both "data" and "key". Whatever SlugUtil.Encrypt returns is sent back. A missing key,
     * or an exception from Encrypt, gives "0".
     */
    private String promptEncrypt(final JSONObject json) {
        String result = null;
        try {
            String data = json.getString("data");
            String key = json.getString("key");
            result = SlugUtil.Encrypt(data, key);
        }
        catch (Exception ex) {
            SlugLog.e(TAG, ex);
            result = String.valueOf(0);
        }
        return result;
    }

    /**
     * Mirror of promptEncrypt using SlugUtil.Decrypt, with the same "0" on a missing key or an
     * exception.
     */
    private String promptDecrypt(final JSONObject json) {
        String result = null;
        try {
            String data = json.getString("data");
            String key = json.getString("key");
            result = SlugUtil.Decrypt(data, key);
        }
        catch (Exception ex) {
            SlugLog.e(TAG, ex);
            result = String.valueOf(0);
        }
        return result;
    }

    /**
     * Handles "sendToGame". It does nothing when no jump class is configured or when "data" is
     * blank, for example "   ". Otherwise it loads the configured class by name, starts it with
     * "data" as the "routeInfo" extra and finishes this Activity. A class name that cannot be
     * loaded throws ClassNotFoundException and is logged. The page receives "0" on every path.
     */
    private String promptOpenActivity(final JSONObject json) {
        try {
            SlugLog.d("initJumpClassget", "" + SlugConfig.getInstance());
            String className = SlugConfig.getInstance().getJumpClassName();
            if (className == null || "".equals(className)) {
                return String.valueOf(0);
            }
            String data = json.getString("data");
            if (data == null || data.trim().length() == 0) {
                return String.valueOf(0);
            }
            Intent intent = new Intent(ctx, Class.forName(className));
            intent.putExtra("routeInfo", data);
            ctx.startActivity(intent);
            ctx.finish();

        }
        catch (Exception ex) {
            SlugLog.e(TAG, ex);
            return String.valueOf(0);
        }
        return String.valueOf(0);
    }

    /**
     * Answers "0" whatever the JSON holds.
     */
    private String promptIsSupportVideoPlayer(final JSONObject json) {
        String result = null;
        try {
            result = String.valueOf(0);
        }
        catch (Exception ex) {
            SlugLog.e(TAG, ex);
            result = String.valueOf(0);
        }
        return result;
    }

    private String promptFullScreenPlayVideo(final JSONObject json) {
        String result = null;
        try {
            result = String.valueOf(0);
        }
        catch (Exception ex) {
            SlugLog.e(TAG, ex);
            result = String.valueOf(0);
        }
        return result;
    }

    /**
     * Every branch answers "0"; videoManager is only checked for null and not called.
     */
    private String promptPlayVideo(final JSONObject json) {
        try {
            if (json != null) {
                if (videoManager != null) {
                    return String.valueOf(0);
                } else {
                    return String.valueOf(0);
                }
            } else {
                return String.valueOf(0);
            }
        }
        catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
        return String.valueOf(0);
    }

    private String promptResizeVideo(final JSONObject json) {
        try {
            if (json != null) {
                if (videoManager != null) {
                    return String.valueOf(0);
                } else {
                    return String.valueOf(0);
                }
            } else {
                return String.valueOf(0);
            }
        }
        catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
        return String.valueOf(0);
    }

    private String promptHideVideo(final JSONObject json) {
        return String.valueOf(0);
    }

    /**
     * Answers "1" when SlugNotchScreen reports a notch and "0" otherwise, including when the check
     * throws.
     */
    private String promptIsNotchScreen(final JSONObject json) {
        String result = null;
        try {

            if (SlugNotchScreen.isNotchScreen(ctx)) {
                result = String.valueOf(1);
            } else {
                result = String.valueOf(0);
            }
        }
        catch (Exception ex) {
            SlugLog.e(TAG, ex);
            result = String.valueOf(0);
        }
        return result;
    }

    /**
     * Reads "urlScheme", which is required; when it is missing getString throws and the answer is
     * "0". Otherwise the answer is "1" when checkUrlScheme finds an app for the scheme, else "0".
     */
    private String promptHadInstalled(final JSONObject json) {
        String result = null;
        try {
            String urlScheme = json.getString("urlScheme");
            if (checkUrlScheme(urlScheme)) {
                result = String.valueOf(1);
            } else {
                result = String.valueOf(0);
            }
        }
        catch (Exception ex) {
            SlugLog.e(TAG, ex);
            result = String.valueOf(0);
        }

        return result;
    }

    /**
     * Sends a mini-program launch request only when the SDK reports the app is installed and the
     * configured app id, "id" and "path" are all non-empty. Otherwise it logs the four values. The
     * page gets "0" in every case, whether a request was sent or not.
     */
    private String promptOpenMiniProgram(final JSONObject json) {
        try {
            String _userName = json.getString("id");
            String _path = json.getString("path");
            boolean installSuccess = SlugConfig.getInstance().isWxInstalled();
            String _wxAppid = SlugConfig.getInstance().getWxAppId();
            if (installSuccess && SlugUtil.strNotEmpty(_wxAppid) && SlugUtil.strNotEmpty(_userName)
                    && SlugUtil.strNotEmpty(_path)) {
                IWXAPI api = WXAPIFactory.createWXAPI(ctx, _wxAppid);
                WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                req.userName = _userName; // 填小程序原始id
                req.path = _path;  // 拉起小程序页面的可带参路径
                try {
                    // miniprogramType is set by reflection. If the field is missing or cannot be
                    // set, the failure is only logged and the request is still sent with the
                    // field's default.
                    Field filed = req.getClass().getDeclaredField("miniprogramType");
                    filed.set(req, 0);
                } catch (Exception e) {
                    SlugLog.e(TAG, "miniprogramType error" + e.getMessage());
                }
                api.sendReq(req);
            } else {
                SlugLog.e(TAG, "openMiniProgram failed 参数:" + installSuccess + "|" + _wxAppid + "|" + _userName + "|" + _path);
            }
        }
        catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
        return String.valueOf(0);
    }

    private String promptFetch(final JSONObject json) {
        return String.valueOf(0);
    }

    /**
     * Opens SlugMiniProgramActivity on a URL built from "appId" and "path". It answers "1" once
     * the activity is started, and "0" for a bad appId or any exception, including a missing key.
     */
    private String promptNavigateToMiniProgram(final JSONObject jsonObject) {
        String result = null;
        try {
            SlugLog.i(TAG, "start promptNavigateToMiniProgram");
            String appId = jsonObject.getString("appId");
            String urlPath = jsonObject.getString("path");
            if (null != urlPath && !urlPath.startsWith("/")) {
                urlPath = "/" + urlPath;
            }
            String url = "https://" + appId + urlPath;
            String regex = "^[0-9a-z]+$";
            // The URL is built before this check but used only after it passes. appId must be one
            // or more lowercase ASCII letters or digits, so "Ab1" or "a.b" is rejected with "0"
            // and nothing is started.
            boolean appIdPattern = Pattern.matches(regex, appId);
            if (!appIdPattern) {
                SlugLog.e(TAG, "appId 错误，appId：" + appId);
                return String.valueOf(0);
            }
            SlugLog.i(TAG, "url:" + url);
            Intent intent = new Intent();
            intent.putExtra("url", url);
            intent.setClass(ctx, SlugMiniProgramActivity.class);
            ctx.startActivity(intent);
            // The animations are found by resource name in the app's package. getIdentifier
            // returns 0 for a missing name, and 0 passed to overridePendingTransition means no
            // animation for that side. The call has to come right after startActivity to apply to
            // that transition.
            Resources resources = ctx.getResources();
            String packName = ctx.getPackageName();
            int anim_in = resources.getIdentifier("slugsdk_translate_up", "anim", packName);
            int anim_out = resources.getIdentifier("slugsdk_translate_none", "anim", packName);
            ctx.overridePendingTransition(anim_in, anim_out);

        }
        catch (Exception e) {
            result = String.valueOf(0);
            SlugLog.e(TAG, e);
            return result;
        }
        result = String.valueOf(1);
        return result;
    }

    /**
     * "gameObjectName", "methodName" and "message" must all be present, or getString throws and
     * the answer is "0". Empty object or method names also give "0". Otherwise it answers "1"
     * after SlugUtil.unitySendMessage returns without throwing.
     */
    private String promptUnitySendMessage(final JSONObject json) {
        String result = null;
        try {
            SlugLog.i(TAG, json.toString());
            String gameObjectName = json.getString("gameObjectName");
            String methodName = json.getString("methodName");
            String messageName = json.getString("message");
            if (SlugUtil.strIsEmpty(gameObjectName) || SlugUtil.strIsEmpty(methodName)) {
                SlugLog.i(TAG, "promptUnitySendMessage gameObjectName:" + gameObjectName + ";methodName:" + methodName);
                return String.valueOf(0);
            }
            // The Activity is finished before the message is sent. finish() only schedules
            // destruction, so ctx can still be passed to the call that follows.
            ctx.finish();
            try {
                SlugLog.i(TAG, "start unitysendmessage send message");
                SlugUtil.unitySendMessage(ctx, gameObjectName, methodName, messageName);
            } catch (Exception ex) {
                SlugLog.e(TAG, ex);
                result = String.valueOf(0);
                return result;
            }
            result = String.valueOf(1);
        }
        catch (Exception ex) {

            SlugLog.e(TAG, ex);
            result = String.valueOf(0);
            return result;
        }
        return result;
    }

    private boolean checkUrlScheme(String urlScheme) {
        boolean result = false;
        try {
            SlugLog.i(TAG, "scheme:" + urlScheme);
            if (urlScheme != null && !urlScheme.equals("")) {
                Uri uri = Uri.parse(urlScheme);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                List<ResolveInfo> appList = ctx.getPackageManager()
                        .queryIntentActivities(intent, 0);
                if (appList.isEmpty()) {
                    result = false;
                } else {
                    result = true;
                }
            } else {
                result = false;
            }
        }
        catch (Exception ex) {
            result = false;
            SlugLog.e(TAG, "checkUrlScheme:" + ex.getMessage());
        }
        return result;
    }

    private void startActivityForResult(int requestCode) {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(INTENT_TYPE);
            ctx.startActivityForResult(Intent.createChooser(intent, INTENT_CHOOSEFILES), requestCode);
        }
        catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }

    /**
     * The host Activity must call this from its own onActivityResult. Codes other than the two
     * chooser codes are ignored, so it is harmless to forward every result.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        try {
            switch (requestCode) {
                case FILE_CHOOSER_ANDROID4:
                    if (uploadFile != null) {
                        // A cancelled pick, or a result with no intent, gives null, which the old
                        // callback takes as "no file".
                        Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
                        uploadFile.onReceiveValue(result);
                        // Cleared after answering, so a repeated or late result for this code
                        // cannot complete the same callback twice.
                        uploadFile = null;
                    }
                    break;
                case FILE_CHOOSER_ANDROID5:
                    if (filePathCallback != null) {
                        Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
                        // The single chosen Uri is wrapped in a one-element array. null tells the
                        // WebView the pick was cancelled; without that answer, it would keep
                        // waiting on this chooser.
                        filePathCallback.onReceiveValue(result == null ? null : new Uri[]{result});
                        filePathCallback = null;
                    }
                    break;
            }
        }
        catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
        try {
            this.uploadFile = uploadFile;
            startActivityForResult(FILE_CHOOSER_ANDROID4);
        }
        catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        try {
            this.filePathCallback = filePathCallback;
            startActivityForResult(FILE_CHOOSER_ANDROID5);
        }
        catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
        return true;
    }

    /**
     * Called by the host, not the WebView. It passes the orientation to VideoManager.orienChanged
     * only when the constructor managed to create a VideoManager.
     */
    public void onOrientationChanged(int orientation) {
        try {
            if (videoManager != null) {
                videoManager.orienChanged(orientation);
            }
        }
        catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }
}
