package com.rallaria.pandora.srp.ui.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.rallaria.pandora.srp.ui.dialog.SupportDialog;
import com.rallaria.pandora.srp.util.FloatPanelUtil;
import com.rallaria.pandora.srp.util.SRCommon;
import com.rallaria.pandora.srp.util.log.LogUtil;

/**
 * <p>
 *     A panel that displays to the top-level of window manager as a memory level.
 *     it had similar lifecycle methods as {@link Activity} <p/>
 */
public class FloatPanel implements KeyEvent.Callback, FloatViewContainer.FloatContainerListener{

    private static final String TAG = "PSR FloatPanel";

    public static final int RESULT_CANCELED = 0;

    private FloatViewIntent mIntent;
    private boolean mCreated;
    private volatile boolean mCalled;
    protected boolean mAttached;
    private boolean mShowing;
    private boolean mFinished;

    private int mResultCode = RESULT_CANCELED;
    private Intent mResultData;
    int mScreenWidth;
    int mScreenHeight;

    WindowManager mWindowManager;
    FloatViewContainer mViewContainer;
    private LayoutInflater mLayoutInflater;
    private final WindowManager.LayoutParams mWindowAttributes = new WindowManager.LayoutParams();
    private DisplayMetrics mDisplayMetrics;
    private OnKeyListener mOnKeyListener;
    private MiExToast miToast;
    private static final int mDefaultSystemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION /* hide nav bar*/
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    private Context mContext;
    /**
     * True when the panel is attached through the game activity's window manager.
     */
    private boolean mActivityDialogMode;

    private SparseArray<ManagedDialog> mManagedDialogs;
    private volatile boolean mFinishOnTouchOutside;
    private Handler mUIHandler;
    public boolean isNeedPermissionPhone = false;

    protected static final int DELAY_DEFAULT = 500;

    public FloatPanel(Context context) {
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        // The handler is bound to the main looper whichever thread constructs the panel.
        mUIHandler = new Handler(Looper.getMainLooper());
        mViewContainer = new FloatViewContainer(context);
        mViewContainer.setFloatContainerListener(this);
        Activity gameActivity = SRCommon.getGameActivity();
        // When a game activity exists, its window manager is used and the panel runs in activity
        // mode. Otherwise the system WINDOW_SERVICE manager is used.
        mWindowManager = gameActivity != null ? gameActivity.getWindowManager() : null;
        if(mWindowManager == null){
            mWindowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        }else{
            mActivityDialogMode = true;
        }

        mDisplayMetrics = new DisplayMetrics();
        // Real metrics include the system bars. This must run before setOrientation, which reads
        // mDisplayMetrics.
        mWindowManager.getDefaultDisplay().getRealMetrics(mDisplayMetrics);
        setOrientation(null);

        // In activity mode isNeedPermissionPhone stays false, so the toast path is used only with
        // the system window manager.
        if(!mActivityDialogMode){
            isNeedPermissionPhone = FloatPanelUtil.isNeedPermissionPhone(context);
        }
        // When the toast path is chosen, mWindowAttributes is never initialised and getAttributes
        // returns miToast.params instead.
        if(isNeedPermissionPhone){
            initMiExToast(context);
        }else{
            LogUtil.i(TAG,"initFloatViewContainer is called!");
            initFloatViewContainer(context);
        }
    }

    protected void setOrientation(Configuration configuration){
        if(configuration == null){
            Activity activity = SRCommon.getGameActivity();
            if(activity == null){
                // With no configuration and no game activity, the screen size keeps its previous
                // value, which is 0 on the first call.
                LogUtil.e(TAG,"please invoke ScreenRecordAssistant#initScreenRecord first");
                return;
            }
            configuration = activity.getResources().getConfiguration();
        }
        // The metrics measured in init are reused, and only the orientation decides which side is
        // the width. Example: metrics 1080x2340 give 1080 wide in portrait and 2340 wide in
        // landscape.
        switch (configuration.orientation) {
            case Configuration.ORIENTATION_PORTRAIT: { //竖屏
                mScreenWidth = Math.min(mDisplayMetrics.widthPixels, mDisplayMetrics.heightPixels);
                mScreenHeight = Math.max(mDisplayMetrics.widthPixels, mDisplayMetrics.heightPixels);
                break;
            }
            case Configuration.ORIENTATION_LANDSCAPE: { //横屏
                mScreenWidth = Math.max(mDisplayMetrics.widthPixels, mDisplayMetrics.heightPixels);
                mScreenHeight = Math.min(mDisplayMetrics.widthPixels, mDisplayMetrics.heightPixels);
                break;
            }
            default:{
                // For an undefined orientation the metrics are taken as measured.
                mScreenWidth = mDisplayMetrics.widthPixels;
                mScreenHeight = mDisplayMetrics.heightPixels;
                break;
            }
        }
    }

    protected int getScreenWidth(){
        return mScreenWidth;
    }

    protected int getScreenHeight(){
        return mScreenHeight;
    }

    private void initFloatViewContainer(Context context) {
        mWindowAttributes.x = 0;
        mWindowAttributes.y = 0;
        mWindowAttributes.format = PixelFormat.RGBA_8888;
        mWindowAttributes.gravity = Gravity.LEFT|Gravity.TOP;
        // Through the activity's window manager an application window can be attached to the game
        // activity. Otherwise a toast window type is used.
        mWindowAttributes.type = mActivityDialogMode ?
                WindowManager.LayoutParams.TYPE_APPLICATION :
                WindowManager.LayoutParams.TYPE_TOAST;
        if(mActivityDialogMode){
            int systemUiVisibility = FloatPanelUtil.getUnityPlayerSystemUiVisibility();
            LogUtil.i(TAG,"systemUiVisibility:" + systemUiVisibility);
            // -1 means FloatPanelUtil returned no value, so the immersive default below is used.
            if(systemUiVisibility == -1){
                systemUiVisibility = mDefaultSystemUiVisibility;
                LogUtil.i(TAG,"systemUiVisibility original:" + systemUiVisibility);
            }
            mWindowAttributes.systemUiVisibility = systemUiVisibility;
        }
        // Assigning flags here replaces any earlier value. FLAG_NOT_FOCUSABLE is therefore clear,
        // and the window starts focusable.
        mWindowAttributes.flags = mActivityDialogMode? WindowManager.LayoutParams.FLAG_FULLSCREEN
                : WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        mWindowAttributes.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        mWindowAttributes.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        // The window covers the whole screen, so touches beside the content reach
        // FloatViewContainer's out-of-bounds check.
        mWindowAttributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        mWindowAttributes.height = WindowManager.LayoutParams.MATCH_PARENT;
    }

    public void setDefaultSystemUiVisibility(){
        mWindowAttributes.systemUiVisibility = mDefaultSystemUiVisibility;
    }

    protected void focusWindow(){
        mWindowAttributes.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        LogUtil.i(TAG,getClass().getSimpleName() + " focusWindow is called! ");
    }

    protected void unFocusWindow(){
        mWindowAttributes.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        LogUtil.i(TAG,getClass().getSimpleName() + " unFocusWindow is called! ");
    }

    /**
     * windowFocusableCache is -1 when nothing is cached. It is set by an automatic hide and
     * consumed by the next show.
     */
    private final int FOCUS = 1, NOT_FOCUS = 0;
    private int windowFocusableCache = -1;

    private int getWindowFocusStatus(){
        if(mWindowAttributes == null){
            return -1;
        }
        boolean notFocusable = (mWindowAttributes.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        return notFocusable ? NOT_FOCUS: FOCUS;
    }

    private void refreshWindowAttributes(){
        // updateViewLayout is only valid for an added view. If the call is rejected,
        // IllegalArgumentException is caught and only logged.
        if(mWindowAttributes == null || mFinished || !mAttached){
            return;
        }
        try {
            mWindowManager.updateViewLayout(mViewContainer,mWindowAttributes);
            LogUtil.i(TAG,"refreshWindowAttributes is called! isfocusable:" + getWindowFocusStatus());
        }catch (IllegalArgumentException e){
            LogUtil.e(TAG,"refreshWindowAttributes fail because: " + e.getMessage());
        }
    }

    /**
     * This only edits the params. Once the panel is attached, the change takes effect at the next
     * refreshWindowAttributes, or otherwise at addView.
     */
    protected void fixAndroidPDisplayCutout(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            WindowManager.LayoutParams lp = getAttributes();
            if(lp != null){
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
        }
    }

    private void initMiExToast(Context context){
        LogUtil.d(TAG,"initMiExToast");
        miToast = new MiExToast(context);
        miToast.setDuration(Toast.LENGTH_SHORT);
    }

    public FloatViewIntent getIntent() {
        return mIntent;
    }

    public void setIntent(FloatViewIntent newIntent) {
        mIntent = newIntent;
    }


    public View getViewContainer() {
        return mViewContainer;
    }

    public void setGravity(int gravity,int xOffset, int yOffset){
        // This is usable only on the toast path, because miToast is null otherwise.
        miToast.setGravity(gravity, xOffset, yOffset);
    }

    /**
     * The early check avoids posting a create action once the panel is already created.
     */
    void dispatchOnCreate() {
        if (!mCreated) {
            runOnUIThread(mCreateAction);
        }
    }

    private Runnable mCreateAction = new Runnable(){

        @Override
        public void run() {
            // mCreated is checked again here because a posted create action can run after another
            // one already created the panel.
            if (!mCreated) {
                // mCalled is reset before each callback so that checkSuperMethodCalled sees only
                // what this call did.
                mCalled = false;
                onCreate();
                checkSuperMethodCalled("onCreate()");
                // This is set only after the super check passes. If a subclass skips
                // super.onCreate(), the exception leaves mCreated false.
                mCreated = true;
            }
        }
    };

    void dispatchOnStart() {
        runOnUIThread(mStartAction);
    }

    private Runnable mStartAction = new Runnable() {
        @Override
        public void run() {
            mCalled = false;
            onStart();
            checkSuperMethodCalled("onStart()");
        }
    };

    void dispatchOnStop() {
        runOnUIThread(mStopAction);
    }

    private Runnable mStopAction = new Runnable() {
        @Override
        public void run() {
            mCalled = false;
            onStop();
            checkSuperMethodCalled("onStop()");

        }
    };

    void dispatchOnDestroy() {
        runOnUIThread(mDestroyAction);
    }

    private Runnable mDestroyAction = new Runnable() {
        @Override
        public void run() {
            mCalled = false;
            onDestroy();
            checkSuperMethodCalled("onDestroy()");
        }
    };

    void dispatchOnNewIntent(final FloatViewIntent intent) {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                onNewIntent(intent);
            }
        });
    }

    void dispatchPanelResult(final int requestCode, final int resultCode, final Intent data) {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                onFloatPanelResult(requestCode, resultCode, data);
            }
        });
    }

    /**
     * Called when the FloatPanel is first created.
     * This function will be called once on an instance.
     * Used to initialize common resources, settings.
     * You MUST call through super.onCreate() at the beginning of your implementation.
     *
     */
    protected void onCreate() {
        mCalled = true;
    }

    /**
     * Called when the FloatPanel is about to be shown.
     * If the FloatPanel is regaining focus from having been previously hidden,
     * This method will be invoked to notify that.
     */
    protected void onStart() {
        mCalled = true;
    }

    /**
     * Called when the FloatPanel is about to be hidden.
     * After onStop(), onStart() or onDestroy() will be called.
     * You MUST call through super.onStop() at the end of your implementation.
     */
    protected void onStop() {
        mCalled = true;
    }

    /**
     * Called when the FloatPanel is about to be destroyed.
     * Any of the previous lifecycle methods may or may not called.
     * You MUST call through super.onDestroy() at the end of your implementation.
     */
    protected void onDestroy() {
        mCalled = true;
        // Any dialogs still showing are dismissed and the cache is dropped. A later showDialog
        // starts a new cache.
        if (mManagedDialogs != null) {
            final int numDialogs = mManagedDialogs.size();
            for (int i = 0; i < numDialogs; i++) {
                final ManagedDialog md = mManagedDialogs.valueAt(i);
                if (md.mDialog.isShowing()) {
                    md.mDialog.dismiss();
                }
            }
            mManagedDialogs = null;
        }
    }

    /**
     * Called when the FloatPanel has a new intent.
     * @param intent The new intent.
     */
    protected void onNewIntent(FloatViewIntent intent) {
    }

    /**
     * Called with a result delivered to this panel.
     *
     * @param requestCode The integer request code originally supplied,
     *                    allowing you to identify who this result came from.
     * @param resultCode  The integer result code.
     * @param data        An Intent, which can return result data to the caller (various data can be attached to Intent "extras").
     */
    protected void onFloatPanelResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Not support.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Show the panel to the memory window.
     * It will invoke onCreate() and onStart() method.
     */
    public void show() {
        runOnUIThread(mShowAction);
    }

    /**
     * Hide the panel.
     * It will invoke onStop() method.
     */
    public void hide() {
        // A public hide is manual, so the container becomes GONE instead of just losing focus.
        hide(true);
    }

    private Runnable mShowAction = new Runnable() {
        @Override
        public void run() {
            if(isNeedPermissionPhone){
                showMiExToast();
            }else{
                showInner();
            }
        }
    };

    private void showMiExToast(){
        if (mViewContainer != null) {
            if (mShowing) {
                // If the panel is already showing, only visibility is restored and no lifecycle
                // callbacks run.
                mViewContainer.setVisibility(View.VISIBLE);
            } else {
                dispatchOnCreate();
                dispatchOnStart();
                // On the main thread the lifecycle dispatches run synchronously, so onCreate and
                // onStart have finished before the window manager sees the view.
                if(miToast != null){
                    miToast.setView(mViewContainer);
                    miToast.show();
                    mShowing = true;
                    mViewContainer.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void showInner(){
        if (mViewContainer != null) {
            if (mShowing) {
                mViewContainer.setVisibility(View.VISIBLE);
            } else {
                // mShowAction always runs on the main thread, so runOnUIThread executes these at
                // once and onCreate and onStart complete before addView.
                dispatchOnCreate();
                dispatchOnStart();

                // A finished panel is never added back to the window manager.
                if (mFinished) {
                    finishInner();
                } else {
                    if (!mAttached) {
                        final WindowManager.LayoutParams l = getAttributes();
                        try {
                            mWindowManager.addView(mViewContainer, l);
                            mShowing = true;
                            mAttached = true;
                        }finally {
                            mViewContainer.setVisibility(View.VISIBLE);
                        }
                    } else {
                        mShowing = true;
                        // An automatic hide that took focus away is undone 500 ms after the panel
                        // shows again. The cache is reset to -1 so focus is restored only once.
                        if(windowFocusableCache == FOCUS){
                            runOnUIThread(new Runnable(){
                                @Override
                                public void run() {
                                    focusWindow();
                                    refreshWindowAttributes();
                                    windowFocusableCache = -1;
                                }
                            },DELAY_DEFAULT);
                        }
                    }
                    mViewContainer.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private Runnable mFinishAction = new Runnable() {
        @Override
        public void run() {
            if(isNeedPermissionPhone){
                finishMiInner();
            }else{
                finishInner();
            }
        }
    };

    /**
     * Request to finish this FloatPanel, remove the panel from memory window.
     * This function will be called once on an instance.
     */
    public void finish() {
        runOnUIThread(mFinishAction);
    }

    private void finishMiInner(){
        if (mViewContainer != null && !mFinished) {
            dispatchOnDestroy();
            if(miToast != null){
                miToast.hide();
                // On this path the panel counts as finished only when miToast exists.
                mFinished = true;
                mShowing = false;
            }
        }
    }

    private void finishInner(){
        if (mViewContainer != null && !mFinished) {
            try {
                if (mAttached) {
                    // removeViewImmediate detaches synchronously, so the view is gone before
                    // onDestroy runs below.
                    mWindowManager.removeViewImmediate(mViewContainer);
                }
                // mFinished is set only if removal did not throw. The finally block still runs
                // onDestroy either way.
                mFinished = true;
            }catch (Exception e){
                LogUtil.w(TAG,e.getMessage(),e);
            }finally {
                // This runs directly because finishInner already executes on the main thread, so
                // onDestroy finishes before the state flags are reset.
                mDestroyAction.run();
                mShowing = false;
                mAttached = false;
            }
        }
    }

    void hide(final boolean manual) {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if(isNeedPermissionPhone){
                    hideMiInner(manual);
                }else{
                    hideInner(manual);
                }
            }
        });
    }

    private void hideMiInner(boolean manual){
        mShowing = false;
        if (mViewContainer != null && mViewContainer.getVisibility() != View.GONE) {
            mViewContainer.setVisibility(View.GONE);
            dispatchOnStop();
        }
    }

    private void hideInner(boolean manual){
        // mShowing is cleared even when nothing is hidden. The next show then takes the full path:
        // onStart runs again, and onCreate is skipped because mCreated is set.
        mShowing = false;
        // onStop is dispatched only while the view is not GONE. After an automatic hide the view
        // stays visible, so each further automatic hide dispatches onStop again.
        if (mViewContainer != null && mViewContainer.getVisibility() != View.GONE) {
            // An automatic hide (manual false) leaves the view visible but makes the window
            // non-focusable, and records the previous focus state so showInner can restore it. A
            // manual hide sets the view to GONE.
            if(!manual ){
                if(getWindowFocusStatus() == FOCUS){
                    windowFocusableCache = FOCUS;
                    unFocusWindow();
                    refreshWindowAttributes();
                }
            }else{
                mViewContainer.setVisibility(View.GONE);
            }
            dispatchOnStop();
        }
        Log.i(TAG,"hideInner:" + manual);
    }

    /**
     * Finds a view by the specified id from the FloatPanel's content view.
     * @param id the id to search for.
     * @return The view if found or null otherwise.
     */
    public View findViewById(int id) {
        return mViewContainer.findViewById(id);
    }

    /**
     * Set the FloatPanel content from a layout resource.
     *
     * @param layoutResID Resource ID to be inflated.
     */
    public void setContentView(int layoutResID) {
        mViewContainer.setContentView(layoutResID);
        onContentChange();
    }

    /**
     * Set the FloatPanel content to an explicit view.
     *
     * @param view The desired content to display.
     */
    public void setContentView(View view) {
        mViewContainer.setContentView(view);
        onContentChange();
    }

    /**
     * Set the FloatPanel content to an explicit view.
     *
     * @param view   The desired content to display.
     * @param params Layout parameters for the view.
     */
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        mViewContainer.setContentView(view, params);
        onContentChange();
    }

    protected void setBackgroundResource(int resid){
        mViewContainer.setBackgroundResource(resid);
    }

    protected void setBackground(Drawable background){
        mViewContainer.setBackgroundDrawable(background);
    }

    /**
     * Called after the content view has been set.
     */
    protected void onContentChange() {
    }

    /**
     * Called to process key events. You can override this to intercept all key events before they are dispatched to the window.
     *
     * @param event The key event.
     * @return Return true if this event was consumed.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (mOnKeyListener != null && mOnKeyListener.onKey(event.getKeyCode(), event)) {
            return true;
        }
        // KeyEvent.dispatch routes to onKeyDown/onKeyUp/onKeyLongPress of this panel. The
        // container's dispatcher state tracks the key between down and up.
        return event.dispatch(this, mViewContainer != null
                ? mViewContainer.getKeyDispatcherState() : null, this);
    }

    /**
     * Called to process touch screen events. You can override this to intercept all touch screen events before they are dispatched to the window.
     * This method is very similar to onTouchEvent method.
     * @param ev The touch screen event.
     * @return Return true if this event was consumed. Otherwise the container dispatches it to its views.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The default returns false, so the container goes on to deliver the event to its child
        // views.
        return onTouchEvent(ev);
    }

    @Override
    public void onTouchOutside() {
        // Touching outside finishes the panel only after setFinishOnTouchOutside(true).
        if(mFinishOnTouchOutside){
            finish();
        }
    }

    /**
     * Called to process touch screen events.
     *
     * @param event The touch screen event.
     * @return Return whether this event was handled.
     */
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * Called to process configuration changes. You can override this to intercept all configuration changes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        setOrientation(newConfig);
    }

    /**
     * Allows client to set the key listener for this panel.
     *
     * @param onKeyListener The key listener.
     */
    public void setOnKeyListener(OnKeyListener onKeyListener) {
        mOnKeyListener = onKeyListener;
    }

    /**
     * Gets the LayoutInflater associated with this panel's Context.
     *
     * @return LayoutInflater.from(getContext()), created on first use.
     */
    public LayoutInflater getLayoutInflater() {
        if(mLayoutInflater == null){
            mLayoutInflater = LayoutInflater.from(mContext);
        }
        return mLayoutInflater;
    }

    /**
     * Gets the Context associated with this panel.
     *
     * @return Context object.
     */
    public Context getContext(){
        return mContext;
    }

    public void setAttributes(final android.view.WindowManager.LayoutParams attributes) {
        if(isNeedPermissionPhone){
            // The toast path keeps the given object itself, so later edits to it are seen.
            miToast.params = attributes;
        }else{
            // The window path copies fields into the panel's own params, so later edits to the
            // argument have no effect.
            mWindowAttributes.copyFrom(attributes);
        }
    }

    public final WindowManager.LayoutParams getAttributes(){
        // The returned object is live, so callers edit the params directly.
        return isNeedPermissionPhone ? miToast.params : mWindowAttributes;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Tracking the down event is what lets onKeyUp see isTracking() and treat the release
            // as a back press.
            event.startTracking();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Default onLongPress method return false.
     *
     * @param keyCode The value in event.getKeyCode().
     * @param event   Description of the key event.
     * @return If you handled the event, return true. If you want to allow the event to be handled by the next receiver, return false.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Back acts on release only if the down was tracked by this panel and the key was not
        // canceled.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking()
                && !event.isCanceled()) {

            onBackPressed();
            return true;
        }

        return false;
    }

    public void setFinishOnTouchOutside(boolean finish){
        if(finish != mFinishOnTouchOutside){
            // The flag edit applies at the next addView or refreshWindowAttributes.
            if(finish){
                getAttributes().flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
            }

            if(!finish){
                getAttributes().flags &= ~WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
            }

            mFinishOnTouchOutside = finish;
        }
    }

    /**
     * Called on the container view if key events should be handled
     * as a long predefined sequence of key events.
     *
     * @param keyCode   The value in event.getKeyCode().
     * @param repeatCount The number of times the action was made.
     * @param event     Description of the key event.
     * @return If you handled the event, return true. If you want to allow the event to be handled by the next receiver, return false.
     */
    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return false;
    }

    /**
     * Called when the panel receive back key event.
     * this method will be invoke at callback method onKeyUp(int keyCode, KeyEvent event)
     */
    public void onBackPressed() {
        finish();
    }

    /**
     * isFinishing indicate if the FloatPanel is finishing, or has been finished.
     *
     * @return If the FloatPanel is finishing.
     */
    public boolean isFinishing() {
        return mFinished;
    }

    /**
     * @return If the FloatPanel is showing.
     */
    public boolean isShowing() {
        return mShowing;
    }

    public WindowManager getWindowManager() {
        return mWindowManager;
    }

    /**
     * Call this to set the result that your activity will return to its
     * caller.
     *
     * @param resultCode Message result in int.
     */
    public final void setResult(int resultCode) {
        // Result code and data are updated together under the lock. This overload clears any
        // earlier data.
        synchronized (this) {
            mResultCode = resultCode;
            mResultData = null;
        }
    }

    /**
     * Call this to set the result that your activity will return to its
     * caller.
     *
     * @param resultCode The result code to propagate back to the originating
     *                   activity, often RESULT_CANCELED
     * @param data       The data to propagate back to the originating activity.
     * @see #RESULT_CANCELED
     */
    public final void setResult(int resultCode, Intent data) {
        synchronized (this) {
            mResultCode = resultCode;
            mResultData = data;
        }
    }

    private void checkSuperMethodCalled(String method) {
        if (!mCalled) {
            // This enforces the "call through to super" contract of the lifecycle methods.
            throw new RuntimeException(
                    "FloatPanel " + getClass().getName() + " did not call through to super." + method);
        }
    }

    /**
     * Called when onCreate.
     *
     * @param id The id that indicates the different dialog.
     * @return Dialog will to be shown.
     */
    protected SupportDialog onCreateDialog(int id) {
        return null;
    }

    /**
     * Same as {@link #onCreateDialog(int)}, but allows the caller to pass
     * a custom Bundle along to the FloatPanel. By default calls through
     * to {@link #onCreateDialog(int)}.
     *
     * @param id        The id same as {@link #onCreateDialog(int)}.
     * @param args      The additional args to setup the dialog if this is the
     *                  first time for the given id.  Otherwise, the same args as used
     *                  to call
     *                  {@link #showDialog(int, Bundle)}.
     * @return The created Dialog, same as {@link #onCreateDialog(int)}.
     */
    protected SupportDialog onCreateDialog(int id, Bundle args) {
        return onCreateDialog(id);
    }

    public interface OnKeyListener {
        /**
         * Called to process Key Event.
         */
        boolean onKey(int keyCode, KeyEvent event);
    }

    public final void showDialog(int id) {
        showDialog(id, null);
    }

    public final boolean showDialog(int id, Bundle args) {
        if (mManagedDialogs == null) {
            mManagedDialogs = new SparseArray<ManagedDialog>();
        }
        // A dialog is created once per id and reused afterwards. args reach onCreateDialog only on
        // first creation.
        ManagedDialog md = mManagedDialogs.get(id);
        if (md == null) {
            md = new ManagedDialog();
            md.mDialog = createDialog(id, null, args);
            if (md.mDialog == null) {
                // Nothing is cached when onCreateDialog returns null, so the next call for this id
                // tries again.
                return false;
            }
            mManagedDialogs.put(id, md);
        }

        md.mArgs = args;
        md.mDialog.show();
        return true;
    }

    public final void dismissDialog(int id) {
        if (mManagedDialogs != null) {
            final ManagedDialog md = mManagedDialogs.get(id);
            if (md != null) {
                md.mDialog.dismiss();
            }
        }
    }

    private SupportDialog createDialog(Integer id, Bundle state, Bundle args) {
        final SupportDialog dialog = onCreateDialog(id, args);
        if (dialog == null) {
            return null;
        }
        return dialog;
    }

    public final void removeDialog(int id) {
        if (mManagedDialogs != null) {
            final ManagedDialog md = mManagedDialogs.get(id);
            if (md != null) {
                md.mDialog.dismiss();
                // Removing the entry means the next showDialog for this id creates a new dialog.
                mManagedDialogs.remove(id);
            }
        }
    }

    /**
     * Runs the specified action on the UI thread. If the current thread is the UI
     * thread, then the action is executed immediately. If the current thread is
     * not the UI thread, {@link Handler#post(Runnable)} is used.
     *
     * @param action the action to run on the UI thread
     */
    public void runOnUIThread(Runnable action) {
        if (action != null) {
            // On the main thread the action runs synchronously before this method returns. The
            // lifecycle ordering above depends on that.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                action.run();
            } else {
                mUIHandler.post(action);
            }
        }
    }

    /**
     * Causes the Runnable to be added to the message queue, to be run
     * after the specified amount of time elapses. The runnable
     * will be run on the thread to which this handler
     * is attached.
     *
     * @param action The Runnable that will be executed.
     * @param delayMills The delay (in milliseconds) until the Runnable
     *        will be executed.
     */
    public void runOnUIThread(Runnable action,long delayMills) {
        if(action != null){
            // A delayed action is always posted, even when called from the main thread.
            mUIHandler.postDelayed(action,delayMills);
        }
    }

    /**
     * @return Whether the FloatPanel uses manual management.
     */
    public boolean isManualManage() {
        return false;
    }


    /**
     * Callback for the result from requesting permissions.
     *
     * @param requestCode  The request code.
     * @param permissions  The requested permissions.
     * @param grantResults The grant results for the corresponding permissions.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
    }

    /**
     * Keeping track of all of the dialogs that belong to the panel.
     */
    private static class ManagedDialog {
        SupportDialog mDialog;
        Bundle mArgs;
    }
}
