// Stand-in for the X5 web view engine's view (com.tencent.smtt.sdk.WebView): a plain
// android.webkit.WebView. The page events of the system engine are handed to the X5-style
// clients set on it, with the X5 types in place of the system ones.
package com.tencent.smtt.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;

/**
 * Each X5-style client is wrapped in a system client. That client hands on this view instead of
 * the system one, and wraps system requests, dialog results and console lines in the X5
 * interfaces. The real X5 WebView is a FrameLayout around its own engine, not a subclass of
 * android.webkit.WebView.
 */
public class WebView extends android.webkit.WebView {
    public WebView(Context context) {
        super(context);
    }

    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback == null ? null : callback::onReceiveValue);
    }

    public void setWebViewClient(final WebViewClient client) {
        super.setWebViewClient(new android.webkit.WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
                return client.shouldOverrideUrlLoading(WebView.this, url);
            }

            @Override
            public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
                client.onPageStarted(WebView.this, url, favicon);
            }

            @Override
            public void onPageFinished(android.webkit.WebView view, String url) {
                client.onPageFinished(WebView.this, url);
            }

            @Override
            public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
                client.onReceivedError(WebView.this, errorCode, description, failingUrl);
            }

            // From Android 6.0 the system calls this form of onReceivedError. Because it is
            // overridden here, the older form above is reached only on earlier versions.
            @Override
            public void onReceivedError(android.webkit.WebView view, android.webkit.WebResourceRequest request,
                                        final android.webkit.WebResourceError error) {
                client.onReceivedError(WebView.this, request(request), error::getErrorCode);
            }

            @Override
            public android.webkit.WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, String url) {
                return client.shouldInterceptRequest(WebView.this, url);
            }

            @Override
            public android.webkit.WebResourceResponse shouldInterceptRequest(android.webkit.WebView view,
                                                                            android.webkit.WebResourceRequest request) {
                return client.shouldInterceptRequest(WebView.this, request(request));
            }
        });
    }

    public void setWebChromeClient(final WebChromeClient client) {
        super.setWebChromeClient(new android.webkit.WebChromeClient() {
            @Override
            public boolean onConsoleMessage(final android.webkit.ConsoleMessage message) {
                return client.onConsoleMessage(new ConsoleMessage() {
                    public MessageLevel messageLevel() { return MessageLevel.valueOf(message.messageLevel().name()); }
                    public String message() { return message.message(); }
                    public int lineNumber() { return message.lineNumber(); }
                    public String sourceId() { return message.sourceId(); }
                });
            }

            @Override
            public boolean onJsAlert(android.webkit.WebView view, String url, String message, android.webkit.JsResult result) {
                return client.onJsAlert(WebView.this, url, message, result(result));
            }

            @Override
            public boolean onJsConfirm(android.webkit.WebView view, String url, String message, android.webkit.JsResult result) {
                return client.onJsConfirm(WebView.this, url, message, result(result));
            }

            @Override
            public boolean onJsPrompt(android.webkit.WebView view, String url, String message, String defaultValue,
                                      android.webkit.JsPromptResult result) {
                return client.onJsPrompt(WebView.this, url, message, defaultValue, result(result));
            }

            @Override
            public boolean onShowFileChooser(android.webkit.WebView view, android.webkit.ValueCallback<Uri[]> callback,
                                             FileChooserParams params) {
                // the X5 clients here read no chooser parameters, so none are handed on
                return client.onShowFileChooser(WebView.this, callback::onReceiveValue, null);
            }
        });
    }

    private static WebResourceRequest request(final android.webkit.WebResourceRequest request) {
        return new WebResourceRequest() {
            public Uri getUrl() { return request.getUrl(); }
            public boolean isForMainFrame() { return request.isForMainFrame(); }
        };
    }

    private static JsPromptResult result(final android.webkit.JsResult result) {
        return new JsPromptResult() {
            public void confirm() { result.confirm(); }
            public void cancel() { result.cancel(); }
            public void confirm(String value) { ((android.webkit.JsPromptResult) result).confirm(value); }
        };
    }
}
