package com.tencent.slugsdk.minprogram;

import android.view.ContextMenu;
import android.view.View;
import android.webkit.WebSettings;

import com.tencent.smtt.sdk.WebView;

/**
 * The web view of one mini-program page. Local package pages need JS, DOM storage and file
 * access; MinProgramToJs is their bridge as customBrowserInterface, the object whose callbackIds
 * the SDK calls back. The callback ids that the page registers through the prompt bridge are
 * kept here.
 */
public class SlugWebView extends WebView {
    public String onPageShowCallbackId;
    public String onPageHideCallbackId;
    public String onAppLaunchCallbackId;
    public String onAppShowCallbackId;
    public String onAppHideCallbackId;

    public SlugWebView(SlugMiniProgramActivity activity) {
        super(activity);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        addJavascriptInterface(new MinProgramToJs(activity, this), "customBrowserInterface");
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
