package com.tencent.slugsdk.newest.webview;

import android.app.Activity;
import android.view.ContextMenu;
import android.view.View;
import android.webkit.WebSettings;

import com.tencent.smtt.sdk.WebView;

/**
 * The page's web view, with JS and DOM storage on. Its id is the one that SlugLayout and
 * LoadingView place their views against. Pages reach the SDK through prompt(), answered by
 * SlugWebChromeClient, so no JS interface is added.
 */
public class SlugWebView extends WebView {
    private static final int WEBVIEW_ID = 1;

    public SlugWebView(Activity activity) {
        super(activity);
        setId(WEBVIEW_ID);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
    }

    /**
     * The activity hands its context menu here. Nothing registers the page for one, so there is
     * nothing to add.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    }

    /**
     * The activity hands permission results here. The page asks for none, so there is nothing to
     * do.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
