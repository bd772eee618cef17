/*
 * Bridges a web page and the host app. The page calls prompt() with a JSON string. onJsPrompt
 * reads its "method" name, finds that name's position in METHODS and runs the prompt* handler in
 * the matching switch case. The handler's string return value goes back to the page through
 * JsPromptResult.confirm. Unknown names, off-origin pages and parse failures fall back to a native
 * text-input dialog. The class also shows alert/confirm as non-cancelable dialogs and runs file
 * choosing through the host Activity, holding the page callback until onActivityResult delivers
 * the picked file. Orientation changes are forwarded to the VideoManager built in the constructor.
 */
package com.tencent.slugsdk.stable.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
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
 * 本类主要功能是处理js环境的一系列操作
 *
 */

public class SlugWebChromeClient extends WebChromeClient {

    private static final String TAG = "SlugWebChromeClient";

    /**
     * Broadcast action for the launcher's legacy shortcut install; promptAddShortcut sends it with
     * KEY_DUPLICATE set to false so a second identical shortcut is not requested.
     */
    private static final String INTENT_INSTALLSHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
    private static final String KEY_DUPLICATE = "duplicate";
    private static final String INTENT_CHOOSEFILES = "Choose files";
    private static final String TITLE = "提示";
    private static final String INTENT_TYPE = "*/*";

    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them to decide
     * which stored callback to complete: 111 for the Uri[] callback, 110 for the single-Uri
     * callback.
     */
    private static final int FILE_CHOOSER_ANDROID5 = 111;
    private static final int FILE_CHOOSER_ANDROID4 = 110;


    /**
     * Host activity used to start intents, send broadcasts, query the PackageManager and finish
     * the page; every handler and the file chooser depend on it.
     */
    private Activity ctx;
    private SlugLayout layout;
    private VideoManager videoManager;
    /**
     * Pending single-file callback from openFileChooser, held until onActivityResult hands it a
     * Uri or null and then clears it.
     */
    private ValueCallback<Uri> uploadFile;

    /**
     * A name's position here is its case number in onJsPrompt's switch, so reordering or inserting
     * names shifts every handler after it; e.g. "getDeviceInfo" at position 4 reaches
     * promptGetDeviceInfo. Position 0 and names not listed both map to 0 and get the plain prompt
     * dialog.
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
    /**
     * Pending multi-file callback from onShowFileChooser, completed and cleared in
     * onActivityResult under request code 111.
     */
    private ValueCallback<Uri[]> filePathCallback;

    /**
     * If VideoManager creation throws, the error is only logged and videoManager stays null;
     * onOrientationChanged and the video handlers check for null before using it.
     */
    public SlugWebChromeClient(Activity ctx, SlugLayout layout, int margin) {
        try {

            this.ctx = ctx;
            this.layout = layout;
            videoManager = VideoManager.getVideManager(ctx, layout, margin);
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    public VideoManager getVideoManager() {
        return videoManager;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        try {
            // Only ERROR-level console messages are logged, with source and line, and the
            // superclass result is returned for every level.
            if (ConsoleMessage.MessageLevel.ERROR == consoleMessage.messageLevel()) {
                SlugLog.e(TAG, "--Exception--:" + consoleMessage.message() + " -- from line "
                        + consoleMessage.lineNumber() + " of "
                        + consoleMessage.sourceId());
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
        return super.onConsoleMessage(consoleMessage);
    }

    /**
     * Replaces the WebView's alert with a dialog that has just an OK button and cannot be
     * dismissed by touching outside, so the page's alert() returns only after OK calls
     * result.confirm(); returning true tells the WebView the alert has been handled.
     */
    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        try {

            AlertDialog.Builder dialog = new AlertDialog.Builder(view.getContext());
            dialog.setTitle(TITLE)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    result.confirm();
                                }
                            }).setCancelable(false).create().show();
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return true;
                }

            });
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
        return true;
    }

    /**
     * Same pattern as onJsAlert with a second button: OK calls confirm and Cancel calls cancel, so
     * the page's confirm() returns true or false according to the button pressed.
     */
    @Override
    public boolean onJsConfirm(WebView view, String url, String message,
                               final JsResult result) {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(view.getContext());
            dialog.setTitle(TITLE)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    result.confirm();
                                }
                            }).setNeutralButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            result.cancel();
                        }
                    }).setCancelable(false).create().show();
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return true;
                }

            });
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
        return true;
    }

    /**
     * Linear, case-sensitive search over METHODS that returns the first matching position. A null
     * or unknown name never matches and yields 0, the fallback case.
     */
    private int getMethodIndex(String fnKey) {
        try {
            for (int i = 0; i < METHODS.length; i++) {
                if (METHODS[i].equals(fnKey)) {
                    return i;
                }
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
        return 0;
    }

    /**
     * Every call returns true after resolving result exactly once, either with a handler's string
     * or through the dialog below. A message that is not a JSON object, or that has no "method"
     * string, throws inside the first try and drops to the dialog.
     */
    @Override
    public boolean onJsPrompt(WebView view, String url, String message,
                              String defaultValue, final JsPromptResult result) {
        try {
            // Runs before parsing, so the loading view is cancelled on every prompt, including
            // ones that end in the fallback dialog.
            LoadingView.cancel();
            final JSONObject json = new JSONObject(message);
            SlugLog.i(TAG, "onJsPrompt json:" + json.toString());
            String method = json.getString("method");
            // Pages on another origin than the one the game opened get the plain prompt dialog.
            int index = SlugUtil.isSameOrigin(url, SlugWebActivityMethod.homePage) ? getMethodIndex(method) : 0;
            // Each case number equals the METHODS index of the name it serves. Case 0 and default
            // leave the switch without confirming, so control continues to the dialog below.
            switch (index) {
                case 0:
                    break;
                case 1:
                    result.confirm(promptIsAndroid(json));
                    return true;
                case 2:
                    result.confirm(promptGetLoginAccountPlatformType(json));
                    return true;
                case 3:
                    result.confirm(promptAddShortcut(json));
                    return true;
                case 4:
                    result.confirm(promptGetDeviceInfo(json));
                    return true;
                case 5:
                    result.confirm(promptGetNetworkType(json));
                    return true;
                case 6:
                    result.confirm(promptCloseWebview(json));
                    return true;
                case 7:
                    result.confirm(promptIsInstalledApp(json));
                    return true;
                case 8:
                    result.confirm(promptSendToQQ(json));
                    return true;
                case 9:
                    result.confirm(promptSendToWeixin(json));
                    return true;
                case 10:
                    result.confirm(promptHideBackButton(json));
                    return true;
                case 11:
                    result.confirm(promptShowBackButton(json));
                    return true;
                case 12:
                    result.confirm(promptEncrypt(json));
                    return true;
                case 13:
                    result.confirm(promptDecrypt(json));
                    return true;
                case 14:
                    result.confirm(promptOpenActivity(json));
                    return true;
                case 15:
                    result.confirm(promptIsSupportVideoPlayer(json));
                    return true;
                case 16:
                    result.confirm(promptFullScreenPlayVideo(json));
                    return true;
                case 17:
                    result.confirm(promptPlayVideo(json));
                    return true;
                case 18:
                    result.confirm(promptResizeVideo(json));
                    return true;
                case 19:
                    result.confirm(promptHideVideo(json));
                    return true;
                case 20:
                    result.confirm(promptIsNotchScreen(json));
                    return true;
                case 21:
                    result.confirm(promptHadInstalled(json));
                    return true;
                case 22:
                    result.confirm(promptOpenMiniProgram(json));
                    return true;
                case 23:
                    result.confirm(promptFetch(json));
                    return true;
                case 24:
                    result.confirm(promptNavigateToMiniProgram(json));
                    return true;
                case 25:
                    result.confirm(promptUnitySendMessage(json));
                    return true;
                default:
                    break;
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }

        // Fallback prompt dialog, reached for index 0, for another origin, or when the dispatch
        // above threw. The EditText starts with the page's defaultValue. OK confirms with the
        // typed text and Cancel cancels.
        try {
            final EditText et = new EditText(view.getContext());
            et.setSingleLine();
            et.setText(defaultValue);
            AlertDialog.Builder dialog = new AlertDialog.Builder(view.getContext());

            dialog.setTitle(TITLE).setMessage(message).setView(et)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm(et.getText().toString());
                        }
                    }).setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    result.cancel();

                }
            }).setCancelable(false).create().show();
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return true;
                }

            });
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
        return true;
    }

    /**
     * Always answers "1", letting page script detect that it runs inside this Android bridge.
     */
    private String promptIsAndroid(JSONObject json) {
        return String.valueOf(1);
    }

    /**
     * Returns the configured login platform type as a decimal string, or null if reading the
     * config throws.
     */
    private String promptGetLoginAccountPlatformType(JSONObject json) {
        String ret = null;
        try {
            int platForm = SlugConfig.getInstance().getLoginPlatformType();
            SlugLog.i(TAG, "getInstance:" + SlugConfig.getInstance());
            SlugLog.i(TAG, "platForm:" + platForm);
            ret = String.valueOf(platForm);
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
        return ret;
    }

    /**
     * Needs non-empty "name", "imgUrl" and "url". A missing key makes getString throw and yields
     * "1", as do empty values. "0" is returned as soon as the download thread starts, before the
     * icon is fetched or the broadcast sent, so it does not report whether the shortcut was
     * created.
     */
    private String promptAddShortcut(JSONObject json) {
        try {
            // 获取传入的参数
            final String name = json.getString("name");
            final String imgUrl = json.getString("imgUrl");
            final String url = json.getString("url");

            if (name == null || "".equals(name)) {
                return String.valueOf(1);
            }

            if (imgUrl == null || "".equals(imgUrl)) {
                return String.valueOf(1);
            }

            if (url == null || "".equals(url)) {
                return String.valueOf(1);
            }

            // The icon download runs on its own thread because Android does not allow network I/O
            // on the main thread; the connect timeout is 10 s and the read timeout 40 s.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    HttpURLConnection httpURLConnection = null;
                    InputStream inputStream = null;
                    try {
                        // 从网络下载图片
                        URL imageUrl = new URL(imgUrl);
                        httpURLConnection =
                                (HttpURLConnection) imageUrl.openConnection();
                        httpURLConnection.setConnectTimeout(10000);
                        httpURLConnection.setReadTimeout(40000);

                        inputStream = httpURLConnection.getInputStream();
                        // decodeStream returns null for bytes it cannot decode as an image; the
                        // broadcast is still sent, with a null icon extra.
                        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);

                        // The shortcut's launch intent carries only the page URL as its data, with
                        // no action or component set here.
                        Intent mIntent = new Intent();
                        mIntent.setData(Uri.parse(url));
                        Intent msc = new Intent(INTENT_INSTALLSHORTCUT);
                        msc.putExtra(KEY_DUPLICATE, false);
                        msc.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
                        msc.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
                        msc.putExtra(Intent.EXTRA_SHORTCUT_INTENT, mIntent);
                        SlugWebChromeClient.this.ctx.sendBroadcast(msc);
                    } catch (Exception e) {
                        SlugLog.e(TAG, e);
                    } finally {
                        // The stream close has its own try so that a failure there is logged and
                        // disconnect() still runs.
                        try {
                            if (inputStream != null) {
                                inputStream.close();
                            }
                        } catch (Exception e) {
                            SlugLog.e(TAG, e);
                        }
                        if (httpURLConnection != null) {
                            httpURLConnection.disconnect();
                        }
                    }
                }
            }).start();

            return String.valueOf(0);
        } catch (Exception e) {
            SlugLog.e(TAG, e);
            return String.valueOf(1);
        }
    }

    /**
     * Returns whatever SlugDevice reports for this activity, or null when it throws.
     */
    private String promptGetDeviceInfo(JSONObject json) {
        String deviceInfo = null;
        try {
            deviceInfo = SlugDevice.getDeviceInfo(ctx);
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
        return deviceInfo;
    }

    /**
     * Returns the network type string from SlugNetWork, or null when it throws.
     */
    private String promptGetNetworkType(JSONObject json) {
        String networkType = null;
        try {
            networkType = SlugNetWork.getNetworkType(ctx);
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
        return networkType;
    }

    /**
     * Finishes the host activity. Because confirm is called right after this returns, the page
     * still receives "0".
     */
    private String promptCloseWebview(JSONObject json) {
        ctx.finish();
        return String.valueOf(0);
    }

    /**
     * platformType 1 checks the WeChat-installed flag in SlugConfig and 2 checks the QQ flag. Any
     * other value, a missing key or an error gives "0"; e.g. {"platformType":2} with QQ installed
     * gives "1".
     */
    private String promptIsInstalledApp(JSONObject json) {
        String ret = null;
        try {
            // 获取传入的参数
            int platformType = json.getInt("platformType");
            // 判断应用是否安装
            if (platformType == 1) {
                if (SlugConfig.getInstance().isWxInstalled()) {
                    ret = "1";
                } else {
                    ret = "0";
                }
            } else if (platformType == 2) {
                if (SlugConfig.getInstance().isQqInstalled()) {
                    ret = "1";
                } else {
                    ret = "0";
                }
            } else {
                ret = "0";
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
            ret = "0";
        }
        return ret;
    }

    /**
     * The whole JSON object is passed to SlugShare. The page gets "0" whether or not sharing
     * succeeds.
     */
    private String promptSendToQQ(JSONObject json) {
        try {
            SlugLog.i(TAG, "start promptSendToQQ");
            SlugShare.sendToQQ(json, ctx);
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
        return String.valueOf(0);
    }

    /**
     * Same contract as promptSendToQQ, using the WeChat share path; the page always gets "0".
     */
    private String promptSendToWeixin(JSONObject json) {
        try {
            SlugLog.i(TAG, "start promptSendToWeixin");
            SlugShare.sendToWeixin(json, ctx);
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
        return String.valueOf(0);
    }

    /**
     * Toggles the shared BackButton; the page always gets "0", even if hiding threw.
     */
    private String promptHideBackButton(JSONObject json) {
        try {
            BackButton.hide();
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
        return String.valueOf(0);
    }

    /**
     * Counterpart of promptHideBackButton; errors are logged and "0" is still returned.
     */
    private String promptShowBackButton(JSONObject json) {
        try {
            BackButton.show();
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
        return String.valueOf(0);
    }

    /**
     * Both "data" and "key" are required. A missing field or an exception in SlugUtil.Encrypt
     * yields "0" instead of null.
     */
    private String promptEncrypt(JSONObject json) {
        String result = null;
        try {
            String data = json.getString("data");
            String key = json.getString("key");

            result = SlugUtil.Encrypt(data, key);
        } catch (Exception e) {
            SlugLog.e(TAG, e);
            result = String.valueOf(0);
        }
        return result;
    }

    /**
     * Mirror of promptEncrypt with SlugUtil.Decrypt; any failure also yields "0".
     */
    private String promptDecrypt(JSONObject json) {
        String result = null;
        try {
            String data = json.getString("data");
            String key = json.getString("key");

            result = SlugUtil.Decrypt(data, key);
        } catch (Exception e) {
            SlugLog.e(TAG, e);
            result = String.valueOf(0);
        }
        return result;
    }

    /**
     * Needs a configured jump class name and a non-blank "data" string. It loads the class by
     * name, starts it with data in the "routeInfo" extra, then finishes this activity. Every path,
     * including success and a ClassNotFoundException, returns "0".
     */
    private String promptOpenActivity(JSONObject json) {
        try {
            SlugLog.d("initJumpClassget", SlugConfig.getInstance() + "");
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
        } catch (Exception e) {
            SlugLog.e(TAG, e);
            return String.valueOf(0);
        }
        return String.valueOf(0);
    }

    /**
     * The try body cannot throw, so this always returns "0".
     */
    private String promptIsSupportVideoPlayer(JSONObject json) {
        String ret = null;
        try {
            ret = String.valueOf(0);
        } catch (Exception e) {
            SlugLog.e(TAG, e);
            ret = String.valueOf(0);
        }
        return ret;
    }

    /**
     * Like promptIsSupportVideoPlayer, this always returns "0".
     */
    private String promptFullScreenPlayVideo(JSONObject json) {
        String ret = null;
        try {
            ret = String.valueOf(0);
        } catch (Exception e) {
            SlugLog.e(TAG, e);
            ret = String.valueOf(0);
        }
        return ret;
    }


    /**
     * Returns "0" whether or not json and videoManager are present; no player call is made here.
     */
    private String promptPlayVideo(JSONObject json) {
        try {
            if (json == null || videoManager == null)
                return String.valueOf(0);
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
        return String.valueOf(0);
    }

    /**
     * Same as promptPlayVideo: only null checks, and "0" on every path.
     */
    private String promptResizeVideo(JSONObject json) {
        try {
            if (json == null || videoManager == null)
                return String.valueOf(0);
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
        return String.valueOf(0);
    }

    /**
     * Returns "0" without reading json or touching videoManager.
     */
    private String promptHideVideo(JSONObject json) {
        return String.valueOf(0);
    }


    /**
     * "1" when SlugNotchScreen reports a notch for this activity, otherwise "0", including on
     * error.
     */
    private String promptIsNotchScreen(JSONObject json) {
        String ret = null;
        try {
            ret = SlugNotchScreen.isNotchScreen(ctx) ? String.valueOf(1) : String.valueOf(0);
        } catch (Exception e) {
            SlugLog.e(TAG, e);
            ret = String.valueOf(0);
        }
        return ret;
    }

    /**
     * Reads "urlScheme" and answers "1" if checkUrlScheme finds an activity for it. A missing key
     * throws and yields "0".
     */
    private String promptHadInstalled(JSONObject json) {
        String ret = null;
        try {
            String urlScheme = json.getString("urlScheme");
            ret = checkUrlScheme(urlScheme) ? String.valueOf(1) : String.valueOf(0);
        } catch (Exception e) {
            SlugLog.e(TAG, e);
            ret = String.valueOf(0);
        }
        return ret;
    }

    /**
     * Launches only when the WeChat-installed flag is set, an app id is configured and both "id"
     * and "path" are non-empty; otherwise it logs the four values and sends nothing. The page gets
     * "0" on every path, including a sent request.
     */
    private String promptOpenMiniProgram(JSONObject json) {
        try {
            //通用入参校验：ID PATH
            String miniProgramId = json.getString("id");
            String urlPath = json.getString("path");
            boolean isWxInstall = SlugConfig.getInstance().isWxInstalled();
            String appID = SlugConfig.getInstance().getWxAppId();
            if (isWxInstall && SlugUtil.strNotEmpty(appID) && SlugUtil.strNotEmpty(miniProgramId) && SlugUtil.strNotEmpty(urlPath)) {
                IWXAPI api = WXAPIFactory.createWXAPI(ctx, appID);
                WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                req.userName = miniProgramId; // 填小程序原始id
                req.path = urlPath;             //拉起小程序页面的可带参路径
                try {
                    // The type field is set by reflection. If it is absent or not writable, the
                    // exception is caught and logged and sendReq still runs. The int 0 is boxed
                    // here and unboxed by Field.set for an int field.
                    Field miniprogramType = req.getClass().getDeclaredField("miniprogramType");
                    miniprogramType.set(req, 0);
                } catch (Exception e) {
                    SlugLog.e(TAG, "miniprogramType error" + e.getMessage());
                }
                api.sendReq(req);
            } else {
                SlugLog.e(TAG, "openMiniProgram failed 参数:" + isWxInstall + "|" + appID + "|" + miniProgramId + "|" + urlPath);
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
        return String.valueOf(0);
    }

    /**
     * Returns "0" without reading json.
     */
    private String promptFetch(JSONObject json) {
        return String.valueOf(0);
    }

    private String promptNavigateToMiniProgram(JSONObject json) {
        String res = null;
        try {
            SlugLog.i(TAG, "start promptNavigateToMiniProgram");
            String appId = json.getString("appId");
            String path = json.getString("path");
            if (path != null && !path.startsWith("/")) {
                path = "/" + path;
            }

            String url = "https://" + appId + path;
            // appId must be one or more lowercase ASCII letters or digits. An empty, uppercase or
            // dotted id is refused with "0" before any intent is built.
            String regex = "^[0-9a-z]+$";
            boolean appIdRegex = Pattern.matches(regex, appId);
            if (!appIdRegex) {
                SlugLog.e(TAG, "appId 错误，appId：" + appId);
                res = String.valueOf(0);
                return res;
            }
            SlugLog.i(TAG, "url:" + url);
            Intent intent = new Intent();
            intent.putExtra("url", url);
            intent.setClass(ctx, SlugMiniProgramActivity.class);
            ctx.startActivity(intent);
            Resources resources = ctx.getResources();
            String packageName = ctx.getPackageName();
            // Animation ids are looked up by name at runtime. getIdentifier returns 0 when a name
            // is absent, and overridePendingTransition treats 0 as no animation.
            int in = resources.getIdentifier("slugsdk_translate_up", "anim", packageName);
            int out = resources.getIdentifier("slugsdk_translate_none", "anim", packageName);
            ctx.overridePendingTransition(in, out);
            res = String.valueOf(1);
        } catch (Exception e) {
            SlugLog.e(TAG, e);
            res = String.valueOf(0);
        }
        return res;
    }

    /**
     * Needs non-empty "gameObjectName" and "methodName", and a "message" key that may be empty. A
     * missing key throws and yields "0". On success this activity is finished and the message
     * forwarded, and the page gets "1".
     */
    private String promptUnitySendMessage(JSONObject json) {
        String res = null;
        try {
            SlugLog.i(TAG, json.toString());
            String gameObjectName = json.getString("gameObjectName");
            String methodName = json.getString("methodName");
            String message = json.getString("message");
            if (SlugUtil.strIsEmpty(gameObjectName) || SlugUtil.strIsEmpty(methodName)) {
                SlugLog.i(TAG, "promptUnitySendMessage gameObjectName:"
                        + gameObjectName + ";methodName:" + methodName);
                res = String.valueOf(0);
                return res;
            }
            //结束当前页面
            ctx.finish();
            try {
                SlugLog.i(TAG, "start unitysendmessage send message");
                SlugUtil.unitySendMessage(ctx, gameObjectName, methodName, message);
            } catch (Exception e) {
                SlugLog.e(TAG, e);
                res = String.valueOf(0);
                return res;
            }
            res = String.valueOf(1);
        } catch (Exception e) {
            SlugLog.e(TAG, e);
            res = String.valueOf(0);
        }

        return res;
    }

    /**
     * 检查是否注册urlScheme
     */
    private boolean checkUrlScheme(String url) {
        // Resolves an ACTION_VIEW intent for the URI and returns true when at least one activity
        // matches. A null or empty string, or any exception, gives false.
        boolean status = false;
        try {
            SlugLog.i(TAG, "scheme:" + url);
            if (url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                PackageManager pm = ctx.getPackageManager();
                List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
                status = !activities.isEmpty();
            }
        } catch (Exception e) {
            SlugLog.e(TAG, "checkUrlScheme:" + e.getMessage());
        }
        return status;
    }

    /**
     * Opens a system chooser for any openable content type. The result is delivered to ctx's
     * onActivityResult, so it reaches this class only if the host forwards the call to
     * onActivityResult below.
     */
    private void startActivityForResult(int requestCode) {
        try {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType(INTENT_TYPE);
            ctx.startActivityForResult(Intent.createChooser(i, INTENT_CHOOSEFILES), requestCode);
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    /**
     * A cancelled pick or missing intent delivers null, so the page's chooser is still completed.
     * Clearing the field afterwards makes a repeated result for the same code return early. Only
     * intent.getData() is read, so at most one Uri is delivered. Other request codes are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Uri result;
        switch (requestCode) {
            case FILE_CHOOSER_ANDROID4:
                try {
                    if (uploadFile == null)
                        return;
                    result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
                    uploadFile.onReceiveValue(result);
                    uploadFile = null;
                } catch (Exception e) {
                    SlugLog.e(TAG, e);
                }
                break;
            case FILE_CHOOSER_ANDROID5:
                try {
                    if (filePathCallback == null)
                        return;
                    result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
                    // The Uri[] callback receives a one-element array for a picked file or null
                    // when nothing was picked.
                    Uri[] results = (result != null ? new Uri[]{result} : null);
                    filePathCallback.onReceiveValue(results);
                    filePathCallback = null;
                } catch (Exception e) {
                    SlugLog.e(TAG, e);
                }
                break;
        }
    }

    /**
     * Stores the callback, replacing any earlier pending one, then launches the chooser under code
     * 110 so onActivityResult completes this single-Uri callback.
     */
    @Override
    public void openFileChooser(ValueCallback<Uri> uploadFile, String accept, String capture) {
        try {
            this.uploadFile = uploadFile;
            startActivityForResult(FILE_CHOOSER_ANDROID4);
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    /**
     * Stores the array callback and launches under code 111. Returning true tells the WebView that
     * this client will invoke filePathCallback itself.
     */
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        try {
            this.filePathCallback = filePathCallback;
            startActivityForResult(FILE_CHOOSER_ANDROID5);
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
        return true;
    }

    /**
     * Passes the new orientation to videoManager when the constructor managed to create it; the
     * host must call this, since nothing in this class does.
     */
    public void onOrientationChanged(int orientation) {
        try {
            if (videoManager != null)
                videoManager.orienChanged(orientation);
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }
}
