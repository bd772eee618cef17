package com.tencent.slugsdk.stable.webview;

import android.content.Context;

/**
 * The page's back button, the same as the newest package's; its statics are shared with it.
 */
public class BackButton extends com.tencent.slugsdk.newest.webview.BackButton {
    public BackButton(Context context, Callback callback) {
        super(context, callback);
    }

    public void addViewToGroup(SlugLayout layout) {
        addToGroup(layout.getView());
    }
}
