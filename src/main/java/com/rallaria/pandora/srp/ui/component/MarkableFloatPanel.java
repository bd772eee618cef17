/*
 * Makes a floating panel remember where it was. Whenever the panel stops, hides or is destroyed,
 * the window's top-left x and y are written to a shared preference store. On start, or when
 * initPosition runs, they are read back and used to place the window. When nothing is stored yet,
 * initPosition works the spot out from a screen fraction or a pixel value instead. Two protected
 * switches let subclasses turn restoring and saving off separately. Subclasses such as the movable
 * panel depend on saveMarkPosition and the center-position helpers.
 */
package com.rallaria.pandora.srp.ui.component;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.Gravity;
import android.view.WindowManager;

import com.rallaria.pandora.srp.util.PreferenceUtil;
import com.rallaria.pandora.srp.util.log.LogUtil;

public class MarkableFloatPanel extends NotFullScreenFloatPanel {
    /**
     * Both keys are always written together, and -1 is the read default that means nothing has
     * been saved yet.
     */
    private final static String KEY_RECORD_ICON_POSITION_X = "record_icon_position_x";
    private final static String KEY_RECORD_ICON_POSITION_Y = "record_icon_position_y";

    private String TAG = "PSR MarkableFloatPanel";
    private Context mContext;
    private SharedPreferences mSharedPreferences;

    /**
     * 是否需要记录布局状态，默认为true
     */
    private boolean isRevertMark = true;

    /**
     * 是否需要记录运行时布局的位置，默认为true
     */
    private boolean isSaveMark = true;

    public MarkableFloatPanel(Context context) {
        super(context);
        mContext = context;
        mSharedPreferences = PreferenceUtil.getGlobalCachePreference(mContext);
    }

    /**
     * 是否需要记录布局状态
     *
     * @param isRevertMark true 需要, false 不需要
     */
    protected void setRevertMark(boolean isRevertMark) {
        this.isRevertMark = isRevertMark;
    }

    /**
     * 是否需要记录运行时布局的位置
     *
     * @param isSaveMark true 需要, false 不需要
     */
    protected void setSaveMark(boolean isSaveMark) {
        this.isSaveMark = isSaveMark;
    }


    @Override
    protected void onStart() {
        super.onStart();
        if (isRevertMark) {
            WindowManager.LayoutParams params = getAttributes();
            Point point = getRecordIconPositionByPreF();
            // Skips restoring only when both coordinates still hold the -1 default, meaning
            // nothing has been saved.
            if (!point.equals(-1, -1)) {
                // state is used only in the log lines, and the y pass overwrites whatever the x
                // pass set.
                int state = 0;
                //横坐标需要调整位置的情况，强制设置在x坐标轴上
                int right = point.x + getViewContainer().getMeasuredWidth();
                // A right edge between 0 and the width means the window sticks out past the left
                // side, so it snaps to 0. Example: width 100, stored x -30, right 70, so params.x
                // becomes 0.
                if (right > 0 && right < getViewContainer().getMeasuredWidth()) {
                    state = 1;
                    params.x = 0;
                } else if (right > getScreenWidth() && right < getScreenWidth() + getViewContainer().getMeasuredWidth()) {
                    state = 2;
                    params.x = getScreenWidth() - getViewContainer().getMeasuredWidth();
                } else {
                    params.x = point.x;
                }
                LogUtil.i(TAG, "onStart setPositionX : " + params.x + ";state:" + state);
                //纵坐标需要调整位置的情况，强制设置在y坐标轴上
                int bottom = point.y + getViewContainer().getMeasuredHeight();
                if (bottom > 0 && bottom < getViewContainer().getMeasuredHeight()) {
                    state = 1;
                    params.y = 0;
                } else if (bottom > getScreenHeight() && bottom < getScreenHeight() + getViewContainer().getMeasuredHeight()) {
                    state = 2;
                    params.y = getScreenHeight() - getViewContainer().getMeasuredHeight();
                } else {
                    params.y = point.y;
                }
                LogUtil.i(TAG, "onStart setPositionY : " + params.y + ";state:" + state);
            }
            if (isNeedPermissionPhone) {
                setGravity(Gravity.TOP | Gravity.LEFT, params.x, params.y);
            }
        }
    }

    protected void initPosition(float displayX, float displayY) {
        WindowManager.LayoutParams params = getAttributes();
        Point point = getRecordIconPositionByPreF();
        // Here a saved position counts only when neither coordinate is -1, so a pair with a single
        // -1 falls through to the computed placement.
        if (point.x != -1 && point.y != -1) {
            if (point.x == 0 && point.y == 0) {
                params.x = 0;
                params.y = 0;
            } else {
                params.x = point.x;
                params.y = point.y;
            }
        } else {
            // A negative x pins the window to the left edge. A value in [0,1] is the fraction of
            // screen width where the window's center goes. Anything above 1 is taken as a pixel x.
            if (displayX < 0) {
                params.x = 0;
            } else if (displayX <= 1) {
                // The half width is an integer division made before the float math. Example:
                // screen 1080, width 100, displayX 0.5 gives 540 - 50 = 490.
                params.x = (int) (getScreenWidth() * displayX - getViewContainer().getMeasuredWidth() / 2);
                if (params.x < 0) {
                    params.x = 0;
                }
            } else {
                params.x = (int) displayX;
            }

            if (displayY < 0) {
                // Unlike x, a negative y sends the window to the bottom edge, not the top.
                params.y = getScreenHeight() - getViewContainer().getMeasuredHeight();
            } else if (displayY <= 1) {
                params.y = (int) (getScreenHeight() * displayY - getViewContainer().getMeasuredHeight() / 2);
                if (params.y < 0) {
                    params.y = 0;
                }
            } else {
                params.y = (int) displayY;
            }
        }
    }

    /**
     * 计算浮窗中心点
     *
     * @return 浮窗中心位置坐标
     */
    public Point getCurCenterPosition() {
        WindowManager.LayoutParams params = getAttributes();

        // Built from the window origin plus half the measured size. Example: x 490 with width 100
        // gives center x 540.
        int x = params.x + getViewContainer().getMeasuredWidth() / 2;
        int y = params.y + getViewContainer().getMeasuredHeight() / 2;

        return new Point(x, y);
    }

    /**
     * 计算浮窗中心点重心占全部屏幕的百分比
     *
     * @return 浮窗中心位置(百分比位置)，x, y取值范围为[0,1]
     */
    public PointF getCurCenterPositionPercent() {
        int screenW = getScreenWidth();
        int screenH = getScreenHeight();
        Point recordPosition = getCurCenterPosition();

        float xPercent = 0.0f;
        float yPercent = 0.0f;

        // A zero screen size leaves that axis at 0 instead of dividing by zero. The result is not
        // clamped, so a window past the screen edge gives a value outside [0,1]. Example: center x
        // 540 on a 1080-wide screen gives 0.5.
        if (screenW != 0)
            xPercent = (float) recordPosition.x / (float) screenW;
        if (screenH != 0)
            yPercent = (float) recordPosition.y / (float) screenH;

        return new PointF(xPercent, yPercent);
    }

    /**
     * 把点（x，y）保存到SharedPreferences
     *
     * @param x
     * @param y
     */
    protected void setRecordIconPositionToPreF(int x, int y) {
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putInt(KEY_RECORD_ICON_POSITION_X, x);
        edit.putInt(KEY_RECORD_ICON_POSITION_Y, y);
        // commit writes synchronously, and its success result is ignored.
        edit.commit();
    }

    /**
     * 从SharedPreferences获取点（x，y）
     */
    protected Point getRecordIconPositionByPreF() {
        int x = mSharedPreferences.getInt(KEY_RECORD_ICON_POSITION_X, -1);
        int y = mSharedPreferences.getInt(KEY_RECORD_ICON_POSITION_Y, -1);
        return new Point(x, y);
    }

    /**
     * 布局消失保存坐标点，如果没有需求，直接不做处理，开关控件
     */
    protected void saveMarkPosition() {
        // Reads the current window origin, so a save that runs several times in a row just writes
        // the same values again.
        if (isSaveMark) {
            WindowManager.LayoutParams layoutParams = getAttributes();
            final int recordX = layoutParams.x;
            final int recordY = layoutParams.y;
            LogUtil.i(TAG, "saveMarkPosition x,y:" + recordX + ":" + recordY);
            setRecordIconPositionToPreF(recordX, recordY);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saving runs after the super call in each of these three lifecycle paths, so a later save
        // overwrites an earlier one.
        saveMarkPosition();
    }

    @Override
    public void hide() {
        super.hide();
        saveMarkPosition();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        saveMarkPosition();
    }
}
