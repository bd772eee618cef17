/*
 * Web view client that decides which URLs load inside the page, turns main-page load errors into
 * the loading view's error dialog, and serves requests from a local source when one matches. A
 * page start asks BackButton to show after its delay, and a page finish cancels the loading view.
 * Schemes other than web and blank pages are handed to other apps as intents.
 */
package com.tencent.slugsdk.stable.webview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import com.tencent.slugsdk.cache.SlugGetLocalSource;
import com.tencent.slugsdk.util.SlugLog;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class SlugWebViewClient extends WebViewClient {


    private static final String TAG = "SlugWebViewClient";

    private static final String CATEGORY_BROWSABLE = "android.intent.category.BROWSABLE";
    private static final String PREFIX_FILE = "file:";
    private static final String PREABOUTBLANK = "about:blank";
    private static final String PREHTTP = "http:";
    private static final String PREHTTPS = "https:";

    //webview加载网络资源未知的异常码
    private static final int ERRORCODE_999 = -999;

    //上下文
    private Context ctx;

    public SlugWebViewClient(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        try {
            // Only below API 23 does this overload act; from API 23 on, errors are handled by the
            // request-based overload.
            if (Build.VERSION.SDK_INT < 23) {
                if (ERRORCODE_999 == errorCode) {
                    // 未知异常屏蔽
                    return;
                }
                // The dialog text is the numeric code itself, for example -2 is shown as "-2".
                LoadingView.showErrorDialog(String.valueOf(errorCode));
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    @TargetApi(android.os.Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        try {
            // Only failures of the main page raise the dialog; errors for images, scripts and
            // other subresources are ignored.
            if (request.isForMainFrame()) {
                int errorCode = error.getErrorCode();
                if (ERRORCODE_999 == errorCode) {
                    // 未知异常屏蔽
                    return;
                }
                LoadingView.showErrorDialog(String.valueOf(errorCode));
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    @TargetApi(Build.VERSION_CODES.DONUT)
    @SuppressLint("WrongConstant")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        try {
            // Returning true stops the web view from loading the URL itself, and false lets it
            // load. Null or empty URLs are blocked.
            if (url == null || "".equals(url)) {
                return true;
            }
            String temp = url.trim().toLowerCase();
            if (temp.startsWith(PREFIX_FILE)) {
                return true;
            } else if (temp.startsWith(PREHTTP) || temp.startsWith(PREHTTPS) || temp.startsWith(PREABOUTBLANK)) {
                return false;
            } else {
                try {
                    // Any other scheme becomes an intent. A plain URI such as "tel:123" parses to
                    // a VIEW intent with that data, while an "intent:" URI supplies its own action
                    // and extras.
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    intent.addCategory(CATEGORY_BROWSABLE);
                    // Clearing the component and the selector drops any explicit target written
                    // into the URI, so the system picks a matching browsable activity instead.
                    intent.setComponent(null);
                    if (Build.VERSION.SDK_INT >= 15) {
                        intent.setSelector(null);
                    }
                    ctx.startActivity(intent);
                    return true;
                } catch (Exception e) {
                    SlugLog.e(TAG, e);
                    // If parsing fails or no activity can handle the intent, the error is logged
                    // and the URL is still kept out of the web view.
                    return true;
                }
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
            // An unexpected failure falls back to letting the web view load the URL.
            return false;
        }
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        try {
            LoadingView.cancel();
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        super.onPageStarted(webView, url, bitmap);
        try {
            // Every page start asks BackButton to appear after its delay.
            BackButton.showDelayed();
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
        WebResourceResponse webResourceResponse = null;
        try {
            // A null response, which is also returned when the lookup throws, makes the web view
            // fetch the URL normally.
            webResourceResponse = SlugGetLocalSource.getFilterSourceResponse(url, ctx);
        } catch (Exception e) {
            SlugLog.e(TAG, e.getMessage() + ";shouldInterceptRequest error");
        }
        return webResourceResponse;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        WebResourceResponse webResourceResponse = null;
        try {
            // Uses the same local lookup as the string overload, keyed by the request's URL
            // string.
            webResourceResponse = SlugGetLocalSource.getFilterSourceResponse(webResourceRequest.getUrl().toString(), ctx);
        } catch (Exception e) {
            SlugLog.e(TAG, e.getMessage() + ";shouldInterceptRequest error");
        }
        return webResourceResponse;
    }


}
