/*
 * A FrameLayout that hosts one wrapped child and hands key, touch and configuration events to a
 * listener before its own handling. A touch-down more than 5 pixels outside the first child's
 * bounds is reported to the listener as an outside touch. That down, and every later move, up or
 * cancel of the same gesture, is then consumed, so nothing else receives it. An inside touch-down
 * first asks the listener to re-read the configuration, passing null. The listener then gets first
 * say over every touch, and only if it declines does normal view dispatch run.
 */
package com.rallaria.pandora.srp.ui.component;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 用于自定义拦截点击事件，传递键盘事件
 */
class FloatViewContainer extends FrameLayout {

    private FloatContainerListener mListener;
    /**
     * Set on each ACTION_DOWN and kept for the rest of that gesture, so the gesture's later moves
     * and its up or cancel can be swallowed when it began outside.
     */
    private boolean isOutSide = false;


    public FloatViewContainer(Context context) {
        super(context);
    }

    public void setFloatContainerListener(FloatContainerListener listener) {
        this.mListener = listener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The listener gets the first chance; when it reports the key as handled, child views
        // never see it.
        if (mListener != null && mListener.dispatchKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }



    private boolean isOutOfBounds(int x,int y) {

        // With no child this returns false, so an empty container treats every touch as inside.
        final View child = getWrappedChild();

        // Example: a child at x=100 with width 200 accepts x from 95 to 305, so a touch at x=94 or
        // x=306 counts as outside.
        return child != null && (x < (child.getX() - 5) || y < (child.getY() - 5) || x > (child.getX() + child.getWidth() + 5)
                || y > (child.getY() + child.getHeight() + 5));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if(mListener != null){
            // getAction() is not masked, so multi-pointer actions carry index bits and fall
            // through to the default branch.
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:{
                    int x = (int) ev.getX();
                    int y = (int) ev.getY();
                    if (isOutOfBounds(x,y)){
                        // 找到不能移动的区域后直接消费掉事件
                        // 开始记录超出窗口的动作
                        isOutSide = true;
                        mListener.onTouchOutside();
                        Log.i("FloatViewContainer", "ACTION_DOWN=====");
                        return true;
                    }else{
                        isOutSide = false;

                        if (mListener != null) {
                            // A null configuration tells the listener to look up the current one
                            // itself; FloatPanel resolves it from the game activity.
                            mListener.onConfigurationChanged(null);
                        }

                    }
                    break;
                }

                case MotionEvent.ACTION_MOVE:{
                    // 手动消费掉不合法的move
                    if (isOutSide) {
                        Log.i("FloatViewContainer", "ACTION_MOVE=====");
                        return true;
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:{
                    // 一直处于超出范围的消费状态
                    // 知道手指抬起
                    if (isOutSide) {
                        Log.i("FloatViewContainer", "ACTION_UP=====");
                        return true;
                    }
                    break;
                }
                default:
                    break;
            }
         }
        // Events not consumed above reach the listener, and only if it returns false do the child
        // views get them.
        if (mListener != null && mListener.dispatchTouchEvent(ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mListener != null) {
            mListener.onConfigurationChanged(newConfig);
        }
        postInvalidate();
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        if(res != null){
            // Resources come from a context built on a default Configuration; the later fallback
            // only applies if that lookup yields null.
            res = getContext().createConfigurationContext(config).getResources();
        }
        if (res == null) {
            res = super.getResources();
        }
        return res;
    }


    /**
     * Set the FloatPanel content from a layout resource.
     *
     * @param layoutResID Resource ID to be inflated.
     */
    public void setContentView(int layoutResID) {
        removeAllViews();
        // Passing this as root attaches the inflated layout as the container's child.
        LayoutInflater.from(getContext()).inflate(layoutResID,this);
    }

    /**
     * Set the FloatPanel content to an explicit view.
     *
     * @param view The desired content to display.
     */
    public void setContentView(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if(params == null){
            // A view without layout params is made to fill the container.
            params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        }
        setContentView(view,params);
    }

    /**
     * Set the FloatPanel content to an explicit view.
     *
     * @param view The desired content to display.
     * @param params Layout parameters for the view.
     */
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        removeAllViews();
        addView(view, params);
    }

    public View getWrappedChild() {
        // The first child is the one outside-touch bounds are measured against; null when empty.
        return getChildCount() <= 0 ? null: getChildAt(0);
    }

    public interface FloatContainerListener {
        void onConfigurationChanged(Configuration newConfig);

        boolean dispatchKeyEvent(KeyEvent event);
        boolean dispatchTouchEvent(MotionEvent ev);

        void onTouchOutside();
    }
}
