/*
 * Makes a floating panel that only covers its own content. The constructor adds
 * FLAG_NOT_TOUCH_MODAL, so touches outside the window go through to the windows behind it. Each
 * time the content changes, the container is measured against the screen size and the window is
 * set to wrap that content.
 */
package com.rallaria.pandora.srp.ui.component;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class NotFullScreenFloatPanel extends FloatPanel {
    public NotFullScreenFloatPanel(Context context) {
        super(context);

        WindowManager.LayoutParams layoutParams = getAttributes();
        if (layoutParams != null) {
            layoutParams.flags = layoutParams.flags |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        }
    }

    @Override
    protected void onContentChange() {
        View child = mViewContainer.getWrappedChild();
        ViewGroup.LayoutParams layoutParams = null;
        if (child != null) {
            layoutParams = child.getLayoutParams();
        }
        // A child with MATCH_PARENT is measured EXACTLY at the screen size on that axis. Any other
        // value, or a missing child or layout params, gets AT_MOST the screen size.
        int measureWidthSpec = View.MeasureSpec.AT_MOST, measureHeightSpec = View.MeasureSpec.AT_MOST;
        if (layoutParams != null) {
            if (layoutParams.width == ViewGroup.LayoutParams.MATCH_PARENT) {
                measureWidthSpec = View.MeasureSpec.EXACTLY;
            }
            if (layoutParams.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                measureHeightSpec = View.MeasureSpec.EXACTLY;
            }
        }
        mViewContainer.measure(View.MeasureSpec.makeMeasureSpec(mScreenWidth, measureWidthSpec),
                View.MeasureSpec.makeMeasureSpec(mScreenHeight, measureHeightSpec));

        WindowManager.LayoutParams attrs = getAttributes();
        // Set after measuring, so the window takes the container's measured size instead of
        // filling the screen.
        attrs.width = WindowManager.LayoutParams.WRAP_CONTENT;
        attrs.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }
}
