package com.tencent.slugsdk.minprogram;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.tencent.slugsdk.util.SlugUtil;

/**
 * The back button over a remote page: the word "返回" on a round-cornered patch that darkens while
 * pressed; a click, or performClick, goes to the callback. The statics act on the latest button
 * built: the page hides or shows it, and each page start shows it again after SHOW_DELAY ms.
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
        background.addState(new int[]{android.R.attr.state_pressed}, patch(context, 0xE0000000));
        background.addState(new int[0], patch(context, 0x80000000));
        setBackground(background);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onClick(v);
            }
        });
    }

    public static GradientDrawable patch(Context context, int color) {
        GradientDrawable patch = new GradientDrawable();
        patch.setColor(color);
        patch.setCornerRadius(SlugUtil.dp2px(context, 8));
        return patch;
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
