/*
 * Reads the screen's notch (display cutout) details and switches whether an activity's window may
 * draw into the cutout area. obtainNotch stores a fresh NotchInfo in a shared field, then posts
 * work to the decor view, which fills it and hands it to the callback. Each query picks the
 * platform cutout API on Android P and later, and the abstract *_O hooks on older releases, which
 * subclasses supply per manufacturer. Several P helpers log the manufacturer from the shared
 * NotchInfo, so they expect obtainNotch to have set that field first. Static helpers give status
 * bar height, dp-to-px conversion and the full display size.
 */
package com.tencent.wedo.Notch;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.tencent.wedo.DeviceUtils;

import java.util.List;

/**
 * 获取刘海信息的抽象类
 */
public abstract class AbstractNotch {
    /**
     * Shared by every query method: obtainNotchArgs fills it, and the P-level helpers read its
     * manufacturer for their log lines.
     */
    private NotchInfo notchInfo;
    protected final String TAG = "Notch";

    /**
     * 设厂商提供的 api实现
     *
     * @param activity 需要设置的界面
     */
    protected abstract void applyNotch_O(Activity activity);

    /**
     * 取消厂商提供的 api实现
     *
     * @param activity 需要设置的界面
     */
    protected abstract void disApplyNotch_O(Activity activity);

    /**
     * 厂商提供的 api实现
     *
     * @param activity 需要判断的界面
     * @return 是否刘海屏
     */
    protected abstract boolean isNotchEnable_O(Activity activity);

    /**
     * 厂商提供的 api实现
     *
     * @param activity 需要获取信息的页面
     * @return notch size
     */
    protected abstract int[] getNotchSize_O(Activity activity);

    /**
     * 获得刘海区的信息
     * 注意这个不是同步的
     *
     * @param activity         activity
     * @param onNotchCallBack callback
     */
    public void obtainNotch(final Activity activity, final NotchCallback onNotchCallBack) {
        // The posted task points this field back at the object created here before reading it,
        // so each callback receives the object of its own call.
        if (notchInfo != null) {
            notchInfo = null;
        }
        // A new object per call, so a callback never sees values written for a later call.
        final NotchInfo info = new NotchInfo();
        notchInfo = info;
        String manufacturer = DeviceUtils.getManufacturer();
        notchInfo.setManufacturer(manufacturer);

        // Posting to the decor view defers the work to the UI thread's queue, so the callback
        // always fires after obtainNotch has returned. By then the view may be attached and its
        // root window insets readable.
        activity.getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                notchInfo = info;
                obtainNotchArgs(activity, onNotchCallBack);
            }
        });
    }

    /**
     * 把是否有刘海屏，刘海区大小等信息记录在notchInfo
     *
     * @param activity         activity
     * @param onNotchCallBack callBack
     */
    private void obtainNotchArgs(Activity activity, NotchCallback onNotchCallBack) {
        // Any exception is only logged. The finally block still delivers notchInfo, so the
        // callback may get partial data: notchEnable true with sizes left at their defaults.
        try {
            // Notch detection runs again inside getNotchSize, so a device reported as notched here
            // can still yield a null size there.
            notchInfo.setNotchEnable(isNotchEnable(activity));

            if (notchInfo.isNotchEnable()) {
                int[] notchSize = getNotchSize(activity);
                int safeInsetBottom = getSafeInsetBottom(activity);
                int safeInsetRight = getSafeInsetRight(activity);
                int screenWidth = getScreenWidth(activity);
                int screenHeight = getScreenHeight(activity);
                // A null or wrong-length array aborts the rest through the catch block, and none
                // of the sizes, insets or screen dimensions computed above are stored.
                if (notchSize == null || notchSize.length != 2) {
                    throw new RuntimeException(notchInfo.getManufacturer() + " get notch args fail");
                }

                Log.i(TAG, notchInfo.getManufacturer() + " notch size: width:" + notchSize[0] + " height:" + notchSize[1]);
                notchInfo.setNotchWidth(notchSize[0]);
                notchInfo.setNotchHeight(notchSize[1]);
                notchInfo.setSafeInsetBottom(safeInsetBottom);
                notchInfo.setSafeInsetRight(safeInsetRight);
                notchInfo.setScreenWidth(screenWidth);
                notchInfo.setScreenHeight(screenHeight);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            if (onNotchCallBack != null) {
                onNotchCallBack.onNotchReady(notchInfo);
            }
        }
    }

    /**
     * 判断是否有刘海屏
     *
     * @param activity activity
     * @return 是否刘海屏
     */
    protected boolean isNotchEnable(Activity activity) {
        // Android P (API 28) and later use the platform cutout check; older releases defer to the
        // subclass hook.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
                isNotchEnable_P(activity) : isNotchEnable_O(activity);
    }

    /**
     * 得到刘海区大小
     *
     * @param activity activity
     * @return notch size
     */
    protected int[] getNotchSize(Activity activity) {
        int[] notchSize = null;
        // Returns null when no notch is found, and on P also when the cutout array is null or
        // shorter than two.
        if(isNotchEnable(activity)){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // android P 以上有标准api来判断是否有刘海屏
                int[] notchSizeP = getNotchSize_P(activity);
                if (notchSizeP != null && notchSizeP.length >= 2) {
                    int width = notchSizeP[0];
                    int height = notchSizeP[1];
                    Configuration config = activity.getResources().getConfiguration();
                    // The first bounding rect is measured in the current rotation, so in landscape
                    // width and height are swapped to keep the pair in portrait terms.
                    if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        // 横屏时宽高互换
                        width += height;
                        height = width - height;
                        width -= height;
                    }
                    notchSize = new int[]{width, height};
                }
            } else {
                // 否则，适配android 8.0
                notchSize = getNotchSize_O(activity);
            }
        }
        return notchSize;
    }

    /**
     * 得到安全区域的底部高
     *
     * @param activity activity
     * @return 安全区高
     */
    protected int getSafeInsetBottom(Activity activity) {
        int safeInsetBottom;
        // Below P the default hook returns 0 unless a subclass overrides it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // android P 以上有标准api来判断是否有刘海屏
            safeInsetBottom = getSafeInsetBottom_P(activity);
        } else {
            // 否则，适配android 8.0
            safeInsetBottom = getSafeInsetBottom_O(activity);
        }
        return safeInsetBottom;
    }

    /**
     * 得到安全区域的右侧宽
     *
     * @param activity activity
     * @return 安全区宽
     */
    protected int getSafeInsetRight(Activity activity) {
        int safeInsetRight;
        // Same version split as the bottom inset; below P the default is 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // android P 以上有标准api来判断是否有刘海屏
            safeInsetRight = getSafeInsetRight_P(activity);
        } else {
            // 否则，适配android 8.0
            safeInsetRight = getSafeInsetRight_O(activity);
        }
        return safeInsetRight;
    }

    /**
     * 设置是否以全屏模式显示内容
     *
     * @param activity activity
     * @param isFull   是否全屏
     */
    public void applyNotch(Activity activity, boolean isFull) {
        // Four cases: full-screen or not, each on P and later (platform cutout mode) or on older
        // releases (subclass hooks).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (isFull) {
                applyNotch_P(activity);
            } else {
                disApplyNotch_P(activity);
            }
        } else {
            if (isFull) {
                applyNotch_O(activity);
            } else {
                disApplyNotch_O(activity);
            }
        }
    }

    /**
     * 设置是否全屏显示内容 android p 以上
     *
     * @param activity activity
     */
    @TargetApi(Build.VERSION_CODES.P)
    protected void applyNotch_P(Activity activity) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // SHORT_EDGES lets the window lay out into the cutout on the screen's short edges.
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        // The modified params only take effect once they are set back on the window.
        activity.getWindow().setAttributes(lp);
    }

    /**
     * 取消全屏显示内容 android p 以上
     *
     * @param activity activity
     */
    @TargetApi(Build.VERSION_CODES.P)
    protected void disApplyNotch_P(Activity activity) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // NEVER keeps the window's layout out of the cutout area.
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
        activity.getWindow().setAttributes(lp);
    }

    /*android P 以下的默认实现*/
    protected int getSafeInsetBottom_O(Activity activity) {
        // 0 means no inset. Subclasses override these defaults where their device exposes a value.
        return 0;
    }

    protected int getSafeInsetRight_O(Activity activity) {
        return 0;
    }

    // android p 以上有标准api来判断是否有刘海屏
    @TargetApi(Build.VERSION_CODES.P)
    protected boolean isNotchEnable_P(Activity activity) {
        // Stays false if the root insets are not yet available, which can happen before the view
        // is attached.
        boolean result = false;
        View decorView = activity.getWindow().getDecorView();
        WindowInsets windowInsets = decorView.getRootWindowInsets();
        if (windowInsets != null) {
            DisplayCutout displayCutout = windowInsets.getDisplayCutout();
            if (displayCutout != null) {
                // A cutout object with no bounding rects still counts as no notch.
                if (displayCutout.getBoundingRects() != null && displayCutout.getBoundingRects().size() != 0) {
                    result = true;
                    Log.i(TAG, notchInfo.getManufacturer() + " P notch enable: true");
                }
            }
            // The false result is logged only when insets exist. With null insets it returns false
            // silently.
            if (!result) {
                Log.i(TAG, notchInfo.getManufacturer() + " P notch enable: false");
            }
        }
        return result;
    }

    // 获取刘海区的宽高
    @TargetApi(Build.VERSION_CODES.P)
    protected int[] getNotchSize_P(Activity activity) {
        // Stays {0, 0} when no cutout or no rects are reported.
        int[] ret = new int[]{0, 0};
        DisplayCutout displayCutout = activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
        List<Rect> bounds = null;
        if (displayCutout != null) {
            bounds = displayCutout.getBoundingRects();
        }
        if (bounds == null || bounds.size() == 0) {
            Log.e(TAG, "getNotchSize_P() " + notchInfo.getManufacturer() + " get displayCutout fail");
        } else {
            // Only the first bounding rect is measured; any further cutouts are ignored.
            Rect rect = bounds.get(0);
            ret[0] = rect.width();
            ret[1] = rect.height();
        }
        return ret;
    }

    @TargetApi(Build.VERSION_CODES.P)
    protected int getSafeInsetBottom_P(Activity activity) {
        // Returns 0 and logs an error when there is no cutout.
        int distance = 0;
        DisplayCutout displayCutout = activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
        if (displayCutout == null) {
            Log.e(TAG, "getSafeInsetBottom_P() " + notchInfo.getManufacturer() + " get displayCutout fail");
        } else {
            distance = displayCutout.getSafeInsetBottom();
        }
        return distance;
    }

    @TargetApi(Build.VERSION_CODES.P)
    protected int getSafeInsetTop_P(Activity activity) {
        // Same pattern as the bottom inset, reading the top edge instead.
        int distance = 0;
        DisplayCutout displayCutout = activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
        if (displayCutout == null) {
            Log.e(TAG, "getSafeInsetTop_P() " + notchInfo.getManufacturer() + " get displayCutout fail");
        } else {
            distance = displayCutout.getSafeInsetTop();
        }
        return distance;
    }

    /**
     * 获取到为了安全画内容的右侧距离
     *
     * @param activity activity
     * @return 可用的安全区域宽度受刘海影响，有刘海的侧面会更小, landscape
     */
    @TargetApi(Build.VERSION_CODES.P)
    protected int getSafeInsetRight_P(Activity activity) {
        // Returns 0 when there is no cutout; otherwise the inset on the right edge, which is
        // non-zero when the cutout sits on that side, as in landscape.
        int distance = 0;
        DisplayCutout displayCutout = activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
        if (displayCutout == null) {
            Log.e(TAG, "getSafeInsetRight_P() " + notchInfo.getManufacturer() + " get displayCutout fail");
        } else {
            distance = displayCutout.getSafeInsetRight();
        }
        return distance;
    }

    @TargetApi(Build.VERSION_CODES.P)
    protected int getSafeInsetLeft_P(Activity activity) {
        // Same pattern, reading the left edge.
        int distance = 0;
        DisplayCutout displayCutout = activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
        if (displayCutout == null) {
            Log.e(TAG, "getSafeInsetLeft_P() " + notchInfo.getManufacturer() + " get displayCutout fail");
        } else {
            distance = displayCutout.getSafeInsetLeft();
        }
        return distance;
    }

    /**
     * 得到状态栏高度
     *
     * @param context context
     * @return 状态栏高度
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // Looks up the platform's own dimension resource by name. An id of 0 means it is missing,
        // and the method then returns 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * 像素dp转换
     *
     * @param context  context
     * @param dpValue dp值
     * @return px
     */
    public static int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel for positive values: 10 dp at
        // density 2.75 gives 27.5 + 0.5 = 28.0, so 28.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 获取屏幕宽度
     *
     * @param context context
     * @return 屏幕宽度
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        // getRealSize reports the whole display, including areas used by system bars, in the
        // current rotation.
        wm.getDefaultDisplay().getRealSize(point);
        return point.x;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        // Same full-display measure as getScreenWidth, returning the height in the current
        // rotation.
        wm.getDefaultDisplay().getRealSize(point);
        return point.y;
    }

}
