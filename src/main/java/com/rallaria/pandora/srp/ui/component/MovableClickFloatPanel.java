/*
 * Adds dragging and tap detection to the remembering panel. ACTION_DOWN records the raw pointer
 * and the window origin. ACTION_MOVE turns the gesture into a drag once either axis travels at
 * least the slop, then moves the window by that offset, kept on screen, unless the panel is
 * locked. ACTION_UP calls onPanelClick only when no drag happened, and ACTION_OUTSIDE calls
 * onPanelOutSideClick. Touch handling is skipped entirely while isNeedPermissionPhone is set.
 * setPosition is a separate way to place the window by a fractional center, and it hides the panel
 * when that fraction is outside [0,1].
 */
package com.rallaria.pandora.srp.ui.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.rallaria.pandora.nsr.IRecorderProtocol;
import com.rallaria.pandora.srp.util.log.LogUtil;

public class MovableClickFloatPanel extends MarkableFloatPanel {
    /**
     * 小于这个移动距离值视为点击事件处理。
     */
    private final static int TOUCH_SLOP = 8;

    /**
     * 触摸事件按下时屏幕坐标和窗口坐标位置记录
     */
    private float mLastRawX, mLastRawY;
    /**
     * The window origin at ACTION_DOWN. Move offsets are added to this, not to the current
     * position, so the window follows the finger exactly.
     */
    private float mTouchStartX, mTouchStartY;
    /**
     * 判断手势为点击事件标记
     */
    private boolean mClickable = true;
    /**
     * 悬浮窗控制类
     */
    protected IRecorderProtocol mRecordMgr;
    /**
     * 控件锁定标志，true时无法拖动
     */
    private boolean isLockMove = false;

    public MovableClickFloatPanel(Context context) {
        super(context);
        unFocusWindow();
    }

    /**
     * 记录按钮逻辑控制类
     *
     * @param mgr
     */
    public void setRecordManager(IRecorderProtocol mgr) {
        mRecordMgr = mgr;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;

        //没有悬浮窗权限的情况下，不处理手势事件
        if (!isNeedPermissionPhone) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    WindowManager.LayoutParams params = getAttributes();
                    mLastRawX = event.getRawX();
                    mLastRawY = event.getRawY();
                    mTouchStartX = params.x;
                    mTouchStartY = params.y;
                    break;
                case MotionEvent.ACTION_UP:
                // A cancel ends the gesture like an up, but only an up fires onPanelClick.
                case MotionEvent.ACTION_CANCEL:
                    if (mClickable) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            onPanelClick();
                        }
                    } else {
                        // Resets the flag for the next gesture and consumes the up or cancel that
                        // ends a drag. That is the only path that returns true.
                        mClickable = true;
                        handled = true;
                    }
                    break;
                case MotionEvent.ACTION_OUTSIDE:
                    onPanelOutSideClick();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - mLastRawX;
                    float dy = event.getRawY() - mLastRawY;

                    // The offset is measured from the down point, not from the last move, and once
                    // the slop is crossed the gesture stays a drag. Example: down at raw (100,200)
                    // with the window at (50,60), then a move to (110,203) gives dx 10, which is
                    // at least 8, so the target is (60,63).
                    if (Math.abs(dx) >= TOUCH_SLOP || Math.abs(dy) >= TOUCH_SLOP) {
                        mClickable = false;
                        float posX = mTouchStartX + dx;
                        float posY = mTouchStartY + dy;
                        //如果锁定的话，则不移动
                        if (!isLockMove) {
                            updateViewPosition(posX, posY);
                        }
                    }
                    break;
            }
        }

        return handled;
    }

    /**
     * 点击浮窗
     */
    protected void onPanelClick() {
    }

    /**
     * 点击其他区域
     */
    protected void onPanelOutSideClick() {
    }

    /**
     * 锁定控件
     */
    public void lockMove() {
        if (!isLockMove) {
            isLockMove = true;
        }
    }

    /**
     * 解锁控件
     */
    public void unLockMove() {
        if (isLockMove) {
            isLockMove = false;
        }
    }

    /**
     * 设置窗口位置，超出屏幕范围时隐藏窗口
     *
     * @param x 窗口重心位置X占据屏幕横向宽度的百分比，(0,1)范围内有效
     * @param y 窗口重心位置Y占据屏幕纵向宽度的百分比，(0,1)范围内有效
     */
    public void setPosition(final float x, final float y) {
        try {
            // The layout update goes through runOnUIThread and is skipped while the panel is not
            // attached. hideOutOfScreen is then called directly on the caller's thread.
            runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mAttached) {
                            WindowManager.LayoutParams params = getAttributes();

                            Point inScreenPosition = getInScreenPosition(x, y);
                            params.x = inScreenPosition.x;
                            params.y = inScreenPosition.y;
                            getWindowManager().updateViewLayout(getViewContainer(), params);
                        }
                    } catch (Exception e) {
                        LogUtil.e("MovableClickFloatPanel", e.getMessage());
                    }
                }
            });
            hideOutOfScreen(x, y);
        } catch (Exception e) {
            LogUtil.e("MovableClickFloatPanel[setPosition]", e.getMessage(), e);
        }
    }

    private Point getInScreenPosition(float x, float y) {
        int pointX, pointY;
        // Works like initPosition for x, except that values above 1 push the window to the right
        // edge. Example: x 0.25, screen 1080, width 100 gives 270 - 50 = 220.
        if (x < 0) {
            pointX = 0;
        } else if (x <= 1) {
            pointX = (int) (getScreenWidth() * x - getViewContainer().getMeasuredWidth() / 2);
            if (pointX < 0) {
                pointX = 0;
            }
        } else {
            pointX = getScreenWidth();
        }

        if (y < 0) {
            pointY = 0;
        } else if (y <= 1) {
            pointY = (int) (getScreenHeight() * y - getViewContainer().getMeasuredHeight() / 2);
            if (pointY < 0) {
                pointY = 0;
            }
        } else {
            pointY = getScreenHeight();
        }
        return new Point(pointX, pointY);
    }

    private void hideOutOfScreen(float x, float y) {
        // A GONE container keeps its visibility and only has its position saved. Otherwise a
        // fraction outside [0,1] hides it as INVISIBLE, which keeps its layout, and a fraction
        // inside shows it.
        if (getViewContainer().getVisibility() == View.GONE) {
            LogUtil.i("MovableClickFloatPanel", "visible is gone!");
            saveMarkPosition();
        } else if (x < 0 || y < 0 || x > 1 || y > 1) {
            getViewContainer().setVisibility(View.INVISIBLE);
        } else {
            getViewContainer().setVisibility(View.VISIBLE);
        }
    }

    private void updateViewPosition(float moveX, float moveY) {
        WindowManager.LayoutParams params = getAttributes();
        int oldx = params.x;
        int oldy = params.y;

        int recordViewWidth = getViewContainer().getMeasuredWidth();
        int recordViewHeight = getViewContainer().getMeasuredHeight();

        // Keeps the origin within [0, screen - size]. Example: screen 1080, width 100, moveX 1020
        // gives 980. The negative check comes first, so it wins when the view is wider than the
        // screen.
        if (moveX < 0) {
            params.x = 0;
        } else if (moveX > (getScreenWidth() - recordViewWidth)) {
            params.x = getScreenWidth() - recordViewWidth;
        } else {
            params.x = (int) moveX;
        }

        if (moveY < 0) {
            params.y = 0;
        } else if (moveY > (getScreenHeight() - recordViewHeight)) {
            params.y = getScreenHeight() - recordViewHeight;
        } else {
            params.y = (int) moveY;
        }

        // Skips the window-manager call when clamping leaves the origin unchanged, for example
        // while the finger keeps dragging past an edge.
        if (params.x != oldx || params.y != oldy) {
            try {
                getWindowManager().updateViewLayout(getViewContainer(), params);
            } catch (Exception e) {
                LogUtil.e("MovableClickFloatPanel[updateViewPosition]", e.getMessage(), e);
            }
        }
    }
}
