/*
 * Web view client for the hosted page. It shows LoadingView's error dialog for load failures,
 * keeps http, https and about:blank navigation inside the web view, blocks file: URLs, and hands
 * other schemes to a browsable activity. Each page start schedules the back button through
 * BackButton.showDelayed, and each page finish cancels the loading view. Both request-interception
 * overloads ask SlugGetLocalSource for a response and fall back to network loading when it returns
 * null.
 */
package com.tencent.slugsdk.newest.webview;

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

    private static final String PREFIX_FILE = "file:";

    private static final String PREHTTP = "http:";

    private static final String PREHTTPS = "https:";

    private static final String PREABOUTBLANK = "about:blank";

    private static final String CATEGORY_BROWSABLE = "android.intent.category.BROWSABLE";

    /**
     * Errors with this code never produce an error dialog in either onReceivedError overload.
     */
    private static final int ERRORCODE_999 = -999;

    private Context ctx;

    public SlugWebViewClient(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view,errorCode,description,failingUrl);
        try {
            // The legacy overload acts only below Android M and leaves newer platforms to the
            // request-based overload below.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                    && ERRORCODE_999 != errorCode) {
                LoadingView.showErrorDialog(String.valueOf(errorCode));
            }
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        try {
            // Failures of subresources such as images or scripts are ignored. Only the main
            // document triggers the dialog.
            if(request.isForMainFrame()){
                int errorCode = error.getErrorCode();
                if(ERRORCODE_999 != errorCode) {
                    LoadingView.showErrorDialog(String.valueOf(errorCode));
                }
            }
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }

    @SuppressLint("WrongConstant")
    @TargetApi(Build.VERSION_CODES.DONUT)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true stops the web view from loading the URL. Null, empty and file: URLs are
        // therefore swallowed silently.
        boolean res = true;
        try {
            if (url == null || "".equals(url)) {
                return res;
            }
            String temp = url.trim().toLowerCase();
            if (temp.startsWith(PREFIX_FILE)) {
                return res;
            }
            // Other schemes are handed to a browsable activity instead of the web view
            if (!temp.startsWith(PREHTTP) && !temp.startsWith(PREHTTPS) && !temp.startsWith(PREABOUTBLANK)) {
                try {
                    // URI_INTENT_SCHEME lets intent: URIs be parsed as intents. Clearing the
                    // component and selector means the system resolves the target, and the
                    // BROWSABLE category limits it to activities that accept links. If no activity
                    // matches, the exception is logged and true is still returned.
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    intent.addCategory(CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        intent.setSelector(null);
                    }
                    ctx.startActivity(intent);
                    return res;
                } catch (Exception e) {
                    SlugLog.e(TAG, e);
                    return res;
                }
            }
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
        // False lets the web view load http, https and about:blank URLs itself. This is also the
        // result when the outer try throws.
        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        try {
            LoadingView.cancel();
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        try {
            // Called for every page start, including redirects and back navigation, so the back
            // button display is scheduled each time.
            BackButton.showDelayed();
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
        WebResourceResponse res = null;
        try {
            // A null result, including one after an exception, makes the web view fetch the URL
            // normally.
            res = SlugGetLocalSource.getFilterSourceResponse(url,ctx);
        } catch (Exception ex) {
            SlugLog.e(TAG, ex.getMessage() + ";shouldInterceptRequest error");
        }
        return res;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        WebResourceResponse res = null;
        try {
            // Newer platforms call this overload, which extracts the URL string and applies the
            // same lookup as the string overload.
            String url = request.getUrl().toString();
            res = SlugGetLocalSource.getFilterSourceResponse(url,ctx);
        } catch (Exception ex) {
            SlugLog.e(TAG, ex.getMessage() + ";shouldInterceptRequest error");
        }
        return res;
    }
}
