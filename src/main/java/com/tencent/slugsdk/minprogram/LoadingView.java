/*
 * Shows a spinning image while a page loads and reports load failures, all through static methods
 * that act on the most recently constructed LoadingView held in a shared static field. start
 * builds one endless rotation animator on first use and marks the view as loading; cancel stops it
 * and hides the view. showError only acts while loading: it stops the spinner and shows a blocking
 * dialog that ends the host activity. After destroy clears the shared reference, start, cancel and
 * showErrorDialog do nothing and isLoading returns false.
 */
package com.tencent.slugsdk.minprogram;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.KeyEvent;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.tencent.slugsdk.util.SlugLog;
import com.tencent.slugsdk.util.SlugUtil;

public class LoadingView extends ImageView {
    private final static String TAG = "LoadingView";

    private final static String TITLE = "提示";
    private final static String MESSAGE = "页面加载失败，请尝试重新打开 ";
    private final static String OK = "确定";

    private Activity ctx;
    /**
     * Each constructor call replaces this reference, so the static methods always target the
     * newest view.
     */
    private static LoadingView instance;
    /**
     * True between start and cancel; showError uses it to decide whether a failure should be
     * reported at all.
     */
    private boolean loading;

    private ObjectAnimator animator;

    public LoadingView(Activity activity) {
        super(activity);
        try {
            ctx = activity;
            instance = this;
            setImageDrawable(SlugUtil.getDrawableResource(ctx, "slugsdk_loading"));
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void start() {
        if (instance != null) {
            try {
                SlugLog.i(TAG, "start loading start");
                // The animator is built once per view and reused, so repeated start calls restart
                // the same rotation rather than stacking animators.
                if (instance.animator == null) {
                    ObjectAnimator anim = new ObjectAnimator();
                    anim.setPropertyName("rotation");
                    anim.setTarget(instance);
                    // One full turn every 900 ms, restarted endlessly at constant speed until
                    // cancel runs.
                    anim.setFloatValues(0, 360);
                    anim.setDuration(900);
                    anim.setRepeatMode(ObjectAnimator.RESTART);
                    anim.setRepeatCount(ObjectAnimator.INFINITE);
                    anim.setInterpolator(new LinearInterpolator());
                    instance.animator = anim;
                }
                instance.animator.start();
                instance.loading = true;
                instance.setVisibility(VISIBLE);
            } catch (Exception e) {
                SlugLog.e(TAG, e);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void cancel() {
        try {
            // If start was never run there is no animator, and the view is left as it is rather
            // than hidden.
            if (instance != null && instance.animator != null) {
                try {
                    // Only a running animation is cancelled; the flag and visibility are reset
                    // either way.
                    if (instance.loading) {
                        instance.animator.cancel();
                    }
                    instance.loading = false;
                    instance.setVisibility(INVISIBLE);
                } catch (Exception e) {

                }
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    public static void showErrorDialog(String msg) {
        try {
            if (instance != null) {
                instance.showError(msg);
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    public static boolean isLoading() {
        return instance == null ? false : instance.loading;
    }

    public static void destroy() {
        try {
            cancel();
            // Clearing the reference after cancel makes later static calls no-ops until a new
            // LoadingView is constructed.
            instance = null;
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }

    private void showError(String msg) {
        try {
            // Errors that arrive while nothing is loading are dropped; because cancel clears the
            // flag just below, a second error after the dialog is up does nothing.
            if (loading) {
                cancel();
                try {
                    AlertDialog.Builder b = new AlertDialog.Builder(ctx);
                    // The caller's msg is appended to the fixed message, and with cancelable off
                    // the OK button is the way to close it, which finishes the activity.
                    b.setTitle(TITLE).setMessage(MESSAGE + msg)
                            .setPositiveButton(OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ctx.finish();
                                }
                            }).setCancelable(false).create().show();
                    b.setOnKeyListener(new DialogInterface.OnKeyListener() {// 监听按键
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode,
                                KeyEvent event) {
                            return true;
                        }
                    });
                } catch (Exception e) {
                    SlugLog.e(TAG, e);
                    // If the dialog can't be built, the activity is finished directly instead.
                    ctx.finish();
                }
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }
    }
}
