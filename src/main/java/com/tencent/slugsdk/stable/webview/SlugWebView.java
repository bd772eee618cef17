package com.tencent.slugsdk.stable.webview;

import android.app.Activity;

/**
 * The page's web view, the same as the newest package's.
 */
public class SlugWebView extends com.tencent.slugsdk.newest.webview.SlugWebView {
    public SlugWebView(Activity activity) {
        super(activity);
    }
}
