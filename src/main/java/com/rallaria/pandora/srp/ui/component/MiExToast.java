package com.rallaria.pandora.srp.ui.component;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

/**
 * Shows a view in a toast-type window, for devices (MIUI) where the panel has no overlay
 * permission. It stays until hide(); the duration only marks a short or long toast.
 */
public class MiExToast {
    public WindowManager.LayoutParams params = new WindowManager.LayoutParams();

    private final WindowManager mWindowManager;
    private View mView;
    private boolean mShowing;
    private int mDuration = Toast.LENGTH_SHORT;

    public MiExToast(Context context) {
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.format = PixelFormat.TRANSLUCENT;
        params.type = WindowManager.LayoutParams.TYPE_TOAST;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        params.gravity = Gravity.TOP | Gravity.LEFT;
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }

    public void setGravity(int gravity, int xOffset, int yOffset) {
        params.gravity = gravity;
        params.x = xOffset;
        params.y = yOffset;
        if (mShowing) {
            mWindowManager.updateViewLayout(mView, params);
        }
    }

    public void setView(View view) {
        mView = view;
    }

    public void show() {
        if (!mShowing && mView != null) {
            mWindowManager.addView(mView, params);
            mShowing = true;
        }
    }

    public void hide() {
        if (mShowing) {
            mWindowManager.removeView(mView);
            mShowing = false;
        }
    }
}
