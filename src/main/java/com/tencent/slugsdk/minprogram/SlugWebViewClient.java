/*
 * Routes navigation, error and resource-loading callbacks of a Tencent X5 WebView that shows a
 * mini program page inside SlugMiniProgramActivity. shouldOverrideUrlLoading sorts each link.
 * Local mini program files open as a new SlugWebViewFragment stacked on the activity, and https
 * links whose host has no dot start a new SlugMiniProgramActivity. On CDN pages, other https links
 * load in place; any remaining web, file or about:blank link is blocked, and other schemes go to
 * the system as a browsable intent. Resource requests pass through getSourceResponse, which
 * answers file URLs outside the current app's directory with an empty page, while page callbacks
 * drive LoadingView, BackButton and a one-time onPageShow broadcast.
 */
package com.tencent.slugsdk.minprogram;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.tencent.slugsdk.util.SlugLog;
import com.tencent.slugsdk.util.SlugUtil;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SlugWebViewClient extends WebViewClient {

    private static final String PREABOUTBLANK = "about:blank";
    private static final String PREHTTP = "http:";
    private static final String PREHTTPS = "https:";
    private static final String PREFIX_FILE = "file:";
    private static final String CATEGORY_BROWSABLE = "android.intent.category.BROWSABLE";
    private SlugMiniProgramActivity activity;
    private static final String TAG = "SlugWebViewClient";
    /**
     * When true, https links that are not mini program links load inside this WebView instead of
     * being blocked.
     */
    private boolean isCDNPage = false;
    /**
     * Set on the first finished load so onPageShow is broadcast once per client, not for later
     * navigations.
     */
    private boolean onPageShowed = false;
    /**
     * Error code excluded from the error dialog in both onReceivedError overloads.
     */
    private static final int ERRORCODE_999 = -999;

    public SlugWebViewClient(SlugMiniProgramActivity activity, boolean isCDNPage) {
        this.activity = activity;
        this.isCDNPage = isCDNPage;
    }

    /**
     * Acts only below API 23, leaving 23 and above to the request-based overload. There, any error
     * code except -999 shows the dialog with the code as its text.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        try {
            if (Build.VERSION.SDK_INT < 23) {
                if (ERRORCODE_999 != errorCode) {
                    LoadingView.showErrorDialog(String.valueOf(errorCode));
                }
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    /**
     * Only main-frame failures raise the dialog, so a failing image or script does not interrupt
     * the page.
     */
    @TargetApi(value = 23)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        try {
            //前面覆盖了方法，所以这里肯定是>=23的,所以不用判断Build.VERSION.SDK_INT
            if(request.isForMainFrame()) {
                int errorCode = error.getErrorCode();
                if (ERRORCODE_999 != errorCode) {
                    LoadingView.showErrorDialog(String.valueOf(errorCode));
                }
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    /**
     * True tells the WebView to skip the load because this method handled or blocked the URL, and
     * false lets the WebView load it itself. A null or empty URL is swallowed with true, and any
     * unexpected exception falls back to false.
     */
    @SuppressLint({"WrongConstant", "RestrictedApi"})
    @TargetApi(value = 4)
    @Override
    public boolean shouldOverrideUrlLoading(WebView webview, String url) {
        try {
            if (url == null || "".equals(url)){
                return true;
            }

            // This trimmed, lower-cased copy serves only for scheme matching. The original url is
            // still used for parsing and passing on, so the case of path and query is kept.
            String tempUrl = url.trim().toLowerCase();
            SlugLog.i(TAG, "url:" + url);

            //针对非http或者https开头的链接，需要引起app跳转
            if (tempUrl.startsWith(PREFIX_FILE) || tempUrl.startsWith(PREHTTP)||tempUrl.startsWith(PREHTTPS) ||tempUrl.startsWith(PREABOUTBLANK)) {
                //有的地址虽然是https或者file开头，但是需要在小程序内打开，这里要判断
                boolean isMiniProgram = false ;
                Uri myUri = Uri.parse(url);
                String path = myUri.getPath();
                if(myUri.getAuthority() != null && myUri.getAuthority().indexOf(".") == -1){
                    isMiniProgram = true;
                }
                SlugLog.i(TAG,"getAuthority:"+myUri.getAuthority()+";path:"+myUri.getPath());
                // Local pages must lie under the configured mini program root, checked
                // case-sensitively on canonical paths. File URLs anywhere else fall through to the
                // unsupported branch and are blocked.
                if (tempUrl.startsWith(PREFIX_FILE) &&SlugUtil.strNotEmpty(MinProgramConfig.localminiprogramDir)&&isUnderDir(path, MinProgramConfig.localminiprogramDir, false)) {//本地小程序页面，在新的fragment中打开
                    File localFile = new File(path);
                    //本地文件不存在则提示加载失败
                    if(!localFile.exists()){
                        SlugLog.e(TAG,"localFile not exists, localPath："+path);
                        activity.dialog.alert("提示", "页面加载失败", new  MinProgramDialog.dialogAlertCallback(){
                            @Override
                            public void callback() {
                            }
                        });
                        return true;
                    }

                    FragmentManager fragmentManager = activity.getSupportFragmentManager();
                    // Once the activity holds 10 valid fragments, the new page is refused with an
                    // alert instead of being stacked.
                    if (activity.getValidFragments().size() >= 10) {
                        SlugLog.e(TAG, "页面数量已达上限，打开失败");
                        activity.dialog.alert("提示", "页面数量已达上限，打开失败", new  MinProgramDialog.dialogAlertCallback(){
                            @Override
                            public void callback() {
                                //Do nothing.
                            }
                        });
                        return true;
                    }
                    // Lets the current top page react to being covered before the new fragment is
                    // added. Failures here, including a missing top fragment, are only logged so
                    // the new page still opens.
                    try {
                        SlugLog.i(TAG, "start set top fragment logic report or video and so on!");
                        SlugWebViewFragment lastFragment = activity.getTopFragment();
                        lastFragment.computedTopFragmentLogic(true);
                    } catch (Exception e) {
                        SlugLog.e(TAG, e);
                    }
                    SlugWebViewFragment slugWebViewFragment = new SlugWebViewFragment();
                    slugWebViewFragment.init(activity, url);
                    Resources res = activity.getResources();
                    String pkgName = activity.getPackageName();
                    // Animation ids are looked up by name at runtime. getIdentifier returns 0 for
                    // an absent resource, which leaves that side of the transition unanimated.
                    int translate_in = res.getIdentifier("slugsdk_translate_in", "anim", pkgName);
                    int translate_out = res.getIdentifier("slugsdk_translate_out", "anim", pkgName);
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.setCustomAnimations(translate_in, translate_out);
                    ft.add(3, slugWebViewFragment, "fragmentTag");
                    ft.commit();
                } else if (tempUrl.startsWith(PREHTTPS) && isMiniProgram) {
                    // Passes the original URL in the "url" extra and slides the new activity up
                    // over the current one.
                    Intent intent = new Intent();
                    intent.putExtra("url", url);
                    intent.setClass(activity, SlugMiniProgramActivity.class);
                    activity.startActivity(intent);
                    Resources res = activity.getResources();
                    String pkgName = activity.getPackageName();
                    int translate_up = res.getIdentifier("slugsdk_translate_up", "anim", pkgName);
                    int translate_none = res.getIdentifier("slugsdk_translate_none", "anim", pkgName);
                    activity.overridePendingTransition(translate_up, translate_none);
                }  else if (tempUrl.startsWith(PREHTTPS) && isCDNPage){
                    //如果是https开头并且是cdn下载的页面
                    SlugLog.i(TAG, "isCDNPage");
                    return false;
                }
                else {
                    //剩余其他地址不支持打开
                    SlugLog.i(TAG, "不支持打开该地址");
                    return true;
                }
            } else {
                try {
                    // Adding BROWSABLE and clearing component and selector limit the launch to
                    // activities that accept browser-style intents chosen by intent resolution,
                    // rather than a component named inside the URL.
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    // 只允许可被浏览器调起的组件
                    intent.addCategory(CATEGORY_BROWSABLE);
                    // 不允许指定具体组件
                    intent.setComponent(null);
                    // 针对Android 4.0及以上版本添加
                    if (Build.VERSION.SDK_INT >= 15) {
                        intent.setSelector(null);
                    }
                    activity.startActivity(intent);
                } catch (Exception e) {
                    SlugLog.e(TAG, e);
                }
               // Returns true even when parsing or launching fails, so the WebView never tries to
               // load the custom scheme itself.
               return true;
            }

        } catch (Exception e) {
            SlugLog.e(TAG, e);
            return false;
        }

        // Reached after opening a fragment or activity; true keeps the current WebView on its
        // page.
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        try {
            if(!onPageShowed){
                // 首次加载完成时发送onPageShow广播
                onPageShowed=true;
                SlugUtil.sendLocalBroadcast("onPageShow", activity);
            }
            // The loading indicator is dismissed after every finished load, not only the first.
            LoadingView.cancel();
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        try {
            // Runs at the start of every navigation, including those let through by
            // shouldOverrideUrlLoading returning false.
            BackButton.showDelayed();
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
        try {
            // Null lets the WebView fetch the resource normally; only file URLs outside the app
            // directory get a replacement.
            return getSourceResponse(url);
        } catch (Exception e) {
            SlugLog.e(TAG, "" + e.getMessage() + ";" + "shouldInterceptRequest error");
        }
        return null;
    }


    @TargetApi(21)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
        try {
            // This newer overload takes the URL from the request object and applies the same
            // check.
            String url = request.getUrl().toString();
            return getSourceResponse(url);
        } catch (Exception e) {
            SlugLog.e(TAG, "" + e.getMessage() + ";" + "shouldInterceptRequest error");
        }
        return null;
    }

    /**
     * 如果该请求指向小程序目录以外的本地文件，则返回空内容的页面，否则不拦截
     *
     * @param url
     */
    private WebResourceResponse getSourceResponse(String url) {
        ByteArrayInputStream bis = null;
        try {
            if(SlugUtil.strIsEmpty(url)){
                return null;
            }
            String lowerUrl = url.toLowerCase();
            // The app directory is the configured root plus the activity's app id; for example,
            // root /sdcard/mp and id app1 give /sdcard/mp/app1. That is narrower than the root
            // checked in shouldOverrideUrlLoading.
            String minprogramDir =MinProgramConfig.localminiprogramDir+ File.separator+activity.miniProgramAppid;
            //如果该请求是指向小程序目录以外的本地文件的
            if(lowerUrl.startsWith(PREFIX_FILE) && !isUnderDir(Uri.parse(url).getPath(), minprogramDir, true)){
                SlugLog.i(TAG,"request file should be in minprogram dir, minprogramDir:"+minprogramDir);
                //返回空内容
                String content ="";
                bis = new ByteArrayInputStream(content.getBytes("UTF-8"));
                Map<String, String> userHeader=new HashMap<String, String>();
                userHeader.put("server","minprogram");
                // The blocked request is answered with a 200 text/html response with no body and a
                // server header of "minprogram", so the page receives an empty result instead of a
                // load error.
                return new WebResourceResponse("text/html","UTF-8",200,"ok",userHeader,bis);
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (Exception e) {
                    SlugLog.e(TAG, e);
                } finally {
                    bis = null;
                }
            }
        }
        return null;

    }

    /**
     * Tells whether path is dir itself or lies inside it, after resolving both to canonical form
     * without . or .. segments. Both get a trailing separator before the prefix test. With dir
     * /data/mp, the path /data/mp/a.html becomes /data/mp/a.html/ and matches base /data/mp/,
     * while /data/mpx/a.html fails at the ninth character instead of matching as a plain string
     * prefix. Null input or an IOException gives false.
     */
    private static boolean isUnderDir(String path, String dir, boolean ignoreCase) {
        if (path == null || dir == null) {
            return false;
        }
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            if (!target.endsWith(File.separator)) {
                target = target + File.separator;
            }
            return target.regionMatches(ignoreCase, 0, base, 0, base.length());
        } catch (IOException e) {
            SlugLog.e(TAG, e);
            return false;
        }
    }
}
