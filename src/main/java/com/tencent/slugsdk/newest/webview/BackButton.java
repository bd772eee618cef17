package com.tencent.slugsdk.newest.webview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.slugsdk.util.SlugUtil;

/**
 * The page's back button, bottom right: the word "返回" on a round-cornered patch that darkens while
 * pressed; a click, the back key (performClick) and the callback are one. The statics act on the
 * latest button built: the page hides or shows it, and each page start shows it again after
 * SHOW_DELAY ms.
 */
public class BackButton extends TextView {
    private static final int SHOW_DELAY = 1000;
    public static Handler backButtonHandler;
    private static BackButton instance;

    public BackButton(Context context, final Callback callback) {
        super(context);
        instance = this;
        backButtonHandler = new Handler(Looper.getMainLooper());
        setText("返回");
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        int padding = SlugUtil.dp2px(context, 12);
        setPadding(padding, padding / 2, padding, padding / 2);
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, com.tencent.slugsdk.minprogram.BackButton.patch(context, 0xE0000000));
        background.addState(new int[0], com.tencent.slugsdk.minprogram.BackButton.patch(context, 0x80000000));
        setBackground(background);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onClick(v);
            }
        });
    }

    public void addViewToGroup(SlugLayout layout) {
        addToGroup(layout.getView());
    }

    protected void addToGroup(ViewGroup group) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        int margin = SlugUtil.dp2px(getContext(), 16);
        params.setMargins(margin, margin, margin, margin);
        group.addView(this, params);
    }

    public static void show() {
        if (instance != null) {
            instance.setVisibility(VISIBLE);
        }
    }

    /**
     * Also drops a show still pending from a page start.
     */
    public static void hide() {
        SlugUtil.removeHandler(backButtonHandler);
        if (instance != null) {
            instance.setVisibility(GONE);
        }
    }

    public static void showDelayed() {
        if (backButtonHandler != null) {
            backButtonHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    show();
                }
            }, SHOW_DELAY);
        }
    }

    public interface Callback {
        void onClick(View v);
    }
}
