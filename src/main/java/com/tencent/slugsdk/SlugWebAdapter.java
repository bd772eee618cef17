/*
 * Opens an in-game community page from a game, either in a web view or in a mini-program activity,
 * and passes the login details it can find to that page. Callers must first call
 * initSlugSDKConfig, which sets the shared static flag that openIngameCommunityByUrl checks. The
 * shorter openIngameCommunityByUrl overloads fill in null or false defaults and hand off to the
 * ten-argument version. That version checks its inputs and then calls the MSDK classes through
 * reflection, trying the WGPlatform API first and the MSDKWebView/MSDKLogin API next. It puts the
 * encoded URL, openid and platform into an Intent and starts the chosen activity.
 */
package com.tencent.slugsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import com.tencent.slugsdk.config.SlugConfigService;
import com.tencent.slugsdk.minprogram.SlugMiniProgramActivity;
import com.tencent.slugsdk.util.SlugLog;
import com.tencent.slugsdk.util.SlugUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class SlugWebAdapter {
    private static final String TAG = "SlugWebAdapter";

    /**
     * Process-wide gate shared by every open call; only the initSlugSDKConfig overloads set it,
     * and nothing shown resets it to false.
     */
    private static boolean initedService = false;
    private static boolean initedVideoParams = false;

    private static String videoAppKey;
    private static int videoPlatForm;
    private static String videoStdFrom;

    /**
     * 供游戏方调用，打开的页面是小世界的裸页面，游戏方可任意传入网页，网页组件会使用
     * MSDK的getEncodeUrl方法自动为满足SSO需要的拼参数，以便支持小世界使用qq或者是微信登录信息免登录
     *
     * @param currentActivity                 当前的Activity
     * @param url                             完整url路径
     * @param supportedOrientations           小世界支持的屏幕方向
     * @param qqAppid                         qqAppid
     * @param wxAppid                         wxAppid
     * @param className                       打开某个界面需要具体的某个activity
     * @param finishShouldSendMsgToGame       关闭界面是否需要告知游戏
     * @param webviewBackground               webview背景图地址
     * @param unityGameObjectName             告知unity游戏的场景下game object名
     * @param unityMethodName                 告知unity游戏某个方法
     */
    public static void openIngameCommunityByUrl(Activity currentActivity, String url, int supportedOrientations, String qqAppid, String wxAppid, String className, boolean finishShouldSendMsgToGame, String webviewBackground, String unityGameObjectName, String unityMethodName) {
        try {
            SlugLog.i(TAG, "start openIngameCommunityByUrl, url:" + url + ";supportedOrientations:" + supportedOrientations + ";qqAppid:" + qqAppid + ";wxAppid:" + wxAppid + ";className:" + className + ";finishShouldSendMsgToGame:" + finishShouldSendMsgToGame+ ";webviewBackground:" + webviewBackground+ ";gameObjectName:" + unityGameObjectName+ ";methodName:" + unityMethodName);
            // Each missing required argument logs an error and returns before any activity starts,
            // so the caller gets no exception or return value to detect the failure.
            if (SlugUtil.strIsEmpty(url)) {
                SlugLog.e(TAG, "url is empty");
                return;
            }
            if (SlugUtil.strIsEmpty(qqAppid)) {
                SlugLog.e(TAG, "qqAppid is empty");
                return;
            }
            if (SlugUtil.strIsEmpty(wxAppid)) {
                SlugLog.e(TAG, "wxAppid is empty");
                return;
            }
            SlugLog.i(TAG, "initedService："+initedService);
            if (!initedService) {
                SlugLog.e(TAG, "initSlugSDKConfig should be execute first");
                return;
            }
            url = url.replace(":////", "://");
            Uri uri = Uri.parse(url);
            // 域名中不含"."时按小程序打开
            boolean isMiniProgram = uri.getAuthority().indexOf(".") == -1;
            // Holds the caller's original query string, taken before any MSDK encoding, and stays
            // "" when the URL has none.
            String openPageInitParams = "";
            if (SlugUtil.strNotEmpty(uri.getEncodedQuery()) ) {
                openPageInitParams = uri.getEncodedQuery();
            }
            String encodeUrl = null;
            //调用msdk v3版本
            String openid="";
            int platform=0;
            // Any failure in this block, such as the class not being present, falls through to the
            // second reflective API. Values assigned before the failure (encodeUrl, openid) remain
            // unless that path overwrites them.
            try {
                SlugLog.i(TAG, "start msdk WGPlatform");
                // WGGetEncodeUrl
                Class<?> wgplatform = Class.forName("com.tencent.msdk.api.WGPlatform");
                Method wgGetEncodeUrl = wgplatform.getDeclaredMethod("WGGetEncodeUrl", String.class);
                encodeUrl = (String) wgGetEncodeUrl.invoke(null,url);
                SlugLog.i(TAG, "get msdk info v3");
                // WGGetLoginRecord
                Class<?> loginRetClass = Class.forName("com.tencent.msdk.api.LoginRet");
                // The empty LoginRet acts as an out-parameter that WGGetLoginRecord fills in
                // place; its fields are read only after the invoke.
                Object loginRet = loginRetClass.newInstance();
                Class<?> wgplatformRet = Class.forName("com.tencent.msdk.api.WGPlatform");
                Method wgGetLoginRecord = wgplatformRet.getDeclaredMethod("WGGetLoginRecord", loginRetClass);
                wgGetLoginRecord.invoke(null,loginRet);

                //获取loginRet.open_id
                Field openidField = loginRetClass.getField("open_id");
                //获取loginRet.platform
                Field platformField = loginRetClass.getField("platform");

                openid = (String) openidField.get(loginRet);
                SlugLog.i(TAG, "loginRet.open_id:" + openid);

                // The unboxing cast throws if the field holds null, which sends control into the
                // second API's path.
                platform = (Integer) platformField.get(loginRet);
                SlugLog.i(TAG, "loginRet.platform:" + platform);

            } catch (Exception v3e) {
                //调用msdk v5版本
                try {
                    SlugLog.i(TAG, "start msdk WGPlatform");
                    // getEncodeUrl
                    Class<?> msdkWebViewClass = Class.forName("com.tencent.gcloud.msdk.api.webview.MSDKWebView");
                    Method getEncodeUrl = msdkWebViewClass.getDeclaredMethod("getEncodeUrl", String.class);
                    encodeUrl = (String) getEncodeUrl.invoke(null, url);
                    SlugLog.i(TAG, "get msdk info v5");
                    // getLoginRet
                    Class<?> msdkLoginClass = Class.forName("com.tencent.gcloud.msdk.api.login.MSDKLogin");
                    Method getLoginRet = msdkLoginClass.getDeclaredMethod("getLoginRet");
                    Object loginRet = getLoginRet.invoke(null);

                    Class<?> msdkLoginRetClass = Class.forName("com.tencent.gcloud.msdk.api.login.MSDKLoginRet");
                    // 获取msdkLoginRet.openID
                    Field openIDField = msdkLoginRetClass.getDeclaredField("openID");
                    // 获取msdkLoginRet.channel
                    Field channelField = msdkLoginRetClass.getDeclaredField("channel");

                    openid = (String) openIDField.get(loginRet);
                    SlugLog.i(TAG, "loginRet.openID:" + openid);

                    String channel = (String) channelField.get(loginRet);
                    SlugLog.i(TAG, "loginRet.channel:" + channel);
                    // Maps the channel string, case-insensitively, to the same integers the first
                    // path reads directly: "wechat" gives 1, "qq" gives 2, and any other value
                    // leaves platform at 0.
                    if (channel != null) {
                        channel = channel.toLowerCase();
                        if(channel.equals("wechat")) {
                            platform = 1;
                        } else if (channel.equals("qq")) {
                            platform = 2;
                        } else {
                            SlugLog.i(TAG, "loginRet platform is " + channel);
                        }
                    } else {
                        SlugLog.e(TAG, "loginRet.channel is null");
                    }

                    SlugLog.i(TAG, "loginRet.platform:" + platform);
                } catch (Exception v5e) {
                    // Failure of both APIs is only logged; openid stays "" and platform 0 unless
                    // the first path set them, and the page still opens.
                    SlugLog.e(TAG, v5e.getMessage());
                }
            }

            //未获取到编码后的url时使用原url
            if (encodeUrl == null) {
                encodeUrl = url;
                SlugLog.e(TAG, "encodeUrl is null");
            }

            Uri encodeUri = Uri.parse(encodeUrl);
            String msdkLoginInfo = encodeUri.getEncodedQuery();

            Intent intent = new Intent();
            intent.putExtra("supportedOrientations", supportedOrientations);
            intent.putExtra("qqAppid", qqAppid);
            intent.putExtra("wxAppid", wxAppid);
            intent.putExtra("className", className);
            intent.putExtra("finishShouldSendMsgToGame", finishShouldSendMsgToGame);
            intent.putExtra("webviewBackground", webviewBackground);
            intent.putExtra("unityGameObjectName", unityGameObjectName);
            intent.putExtra("unityMethodName", unityMethodName);
            // Always true at this point, because the method already returned when the flag was
            // false.
            intent.putExtra("initedService", initedService);
            intent.putExtra("openid", openid);
            intent.putExtra("platform", platform);
            intent.putExtra("openPageInitParams", openPageInitParams);
            intent.putExtra("msdkLoginInfo", msdkLoginInfo);

            // Both branches pass the same URL; only the target activity class differs.
            if (isMiniProgram) {
                intent.putExtra("url", encodeUrl);
                intent.setClass(currentActivity, SlugMiniProgramActivity.class);
                SlugLog.i(TAG, "use miniProgram open page");
            } else {
                intent.putExtra("url", encodeUrl);
                intent.setClass(currentActivity, SlugWebActivity.class);
                SlugLog.i(TAG, "use webview open page");

            }
            // Set on every launch path, so receivers can tell this was opened through
            // openIngameCommunityByUrl.
            intent.putExtra("openIngame", true);
            currentActivity.startActivity(intent);
            // overridePendingTransition must follow startActivity to affect this launch.
            // getIdentifier returns 0 when the resource is missing, and a 0 id means no animation
            // for that side.
            if (isMiniProgram) {
                Resources resources = currentActivity.getResources();
                String packageName = currentActivity.getPackageName();
                int anim_translate_up = resources.getIdentifier("slugsdk_translate_up", "anim", packageName);
                int anim_translate_none = resources.getIdentifier("slugsdk_translate_none", "anim", packageName);
                currentActivity.overridePendingTransition(anim_translate_up, anim_translate_none);
            }
        } catch (Exception ex) {
            // Every exception, including a null currentActivity, ends here; the caller receives no
            // error.
            SlugLog.e(TAG, ex);
        }
    }

    /**
     * 供游戏方调用，打开的页面是小世界的裸页面，游戏方可任意传入网页，本方法用于unity游戏，网页组件会使用
     * MSDK的getEncodeUrl方法自动为满足SSO需要的拼参数，以便支持小世界使用qq或者是微信登录信息免登录
     *
     * @param currentActivity                 当前的Activity
     * @param url                             完整url路径
     * @param supportedOrientations           小世界支持的屏幕方向
     * @param qqAppid                         qqAppid
     * @param wxAppid                         wxAppid
     * @param unityGameObjectName             告知unity游戏的场景下game object名
     * @param unityMethodName                 告知unity游戏某个方法
     * @param webviewBackground               webview背景图地址
     */
    public static void openIngameCommunityByUrl(Activity currentActivity, String url, int supportedOrientations, String qqAppid, String wxAppid, String unityGameObjectName, String unityMethodName, String webviewBackground) {
        try {
            SlugLog.i(TAG,"start openIngameCommunityByUrl unity");
            // The called method catches its own exceptions, so this outer catch only sees failures
            // in the logging call.
            openIngameCommunityByUrl(currentActivity, url, supportedOrientations, qqAppid, wxAppid, null, false, webviewBackground, unityGameObjectName, unityMethodName);
        } catch(Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }


    /**
     * 供游戏方调用，打开的页面是小世界的裸页面，游戏方可任意传入网页，网页组件会使用
     * MSDK的getEncodeUrl方法自动为满足SSO需要的拼参数，以便支持小世界使用qq或者是微信登录信息免登录
     *
     * @param currentActivity                 当前的Activity
     * @param url                             完整url路径
     * @param supportedOrientations           小世界支持的屏幕方向
     * @param qqAppid                         qqAppid
     * @param wxAppid                         wxAppid
     * @param className                       打开某个界面需要具体的某个activity
     * @param finishShouldSendMsgToGame       关闭界面是否需要告知游戏
     * @param webviewBackground               webview背景图地址
     */
    public static void openIngameCommunityByUrl(Activity currentActivity, String url, int supportedOrientations, String qqAppid, String wxAppid, String className, boolean finishShouldSendMsgToGame, String webviewBackground) {
        try {
            SlugLog.i(TAG,"start openIngameCommunityByUrl normal");
            openIngameCommunityByUrl(currentActivity, url, supportedOrientations, qqAppid, wxAppid, className, finishShouldSendMsgToGame, webviewBackground, null, null);
        } catch(Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }

    /**
     * 供游戏方调用，打开的页面是小世界的裸页面，游戏方可任意传入网页，网页组件会使用
     * MSDK的getEncodeUrl方法自动为满足SSO需要的拼参数，以便支持小世界使用qq或者是微信登录信息免登录
     *
     * @param currentActivity                 当前的Activity
     * @param url                             完整url路径
     * @param supportedOrientations           小世界支持的屏幕方向
     * @param qqAppid                         qqAppid
     * @param wxAppid                         wxAppid
     */
    public static void openIngameCommunityByUrl(Activity currentActivity, String url, int supportedOrientations, String qqAppid, String wxAppid) {
        try {
            SlugLog.i(TAG,"openIngameCommunityByUrl simple");
            openIngameCommunityByUrl(currentActivity, url, supportedOrientations, qqAppid, wxAppid, null, false, null);
        }
        catch(Exception ex){
            SlugLog.e(TAG, ex);
        }
    }


    /**
     * 初始化SlugSDK的配置服务
     *
     * @param appContext      上下文
     */
    public static void initSlugSDKConfig(Context appContext, String appkey, int platform, String stdfrom) {
        try {
            SlugLog.i(TAG,  "initSlugSDKConfig USE_VIDEO_SDK");
            initedService = true;
            SlugConfigService.initService(appContext);
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }

    /**
     * Must run before any openIngameCommunityByUrl call. The flag is set before initService runs,
     * so it stays true even if initService throws, and that exception is only logged.
     */
    public static void initSlugSDKConfig(Context appContext) {
        try {
            SlugLog.i(TAG,  "initSlugSDKConfig");
            initedService = true;
            SlugConfigService.initService(appContext);
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }
}
