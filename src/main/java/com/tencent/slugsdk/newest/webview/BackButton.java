/*
 * Places the shared back button in a page's layout, 16 dp in from the bottom-right corner.
 */
package com.tencent.slugsdk.newest.webview;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.tencent.slugsdk.util.SlugUtil;

/**
 * The page's back button, the mini program's (its look, click and statics), placed bottom right
 * of the page's layout.
 */
public class BackButton extends com.tencent.slugsdk.minprogram.BackButton {
    public BackButton(Context context, Callback callback) {
        super(context, callback);
    }

    /**
     * The corner rules take effect only when the view that SlugLayout gives is a RelativeLayout.
     */
    public void addViewToGroup(SlugLayout layout) {
        addToGroup(layout.getView());
    }

    /**
     * Protected so that the stable package's button can place itself the same way.
     */
    protected void addToGroup(ViewGroup group) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        int margin = SlugUtil.dp2px(getContext(), 16);
        params.setMargins(margin, margin, margin, margin);
        group.addView(this, params);
    }
}
