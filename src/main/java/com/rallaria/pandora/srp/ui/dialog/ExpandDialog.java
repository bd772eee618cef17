/*
 * Shows a movable floating panel with back, record and video-manager buttons, a progress wheel and
 * a red-dot badge, all found by resource name through ResUtil. Progress and badge updates go
 * through sendMsg to a main-looper Handler, so callers on other threads can post them. The badge
 * state sits in a static flag and is saved to the project's SharedPreferences on each badge
 * message and in onDestroy. Pressing record registers an observer for RecordStatus events 1002 and
 * 1003 before starting; the observer closes the panel and asks SrpUIController for the matching
 * record dialog, and onDestroy removes it.
 */
package com.rallaria.pandora.srp.ui.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.rallaria.pandora.srp.cache.SharedPreferences;
import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.event.Event;
import com.rallaria.pandora.srp.event.EventCenter;
import com.rallaria.pandora.srp.event.EventSource;
import com.rallaria.pandora.srp.event.Observer;
import com.rallaria.pandora.srp.ui.SrpUIController;
import com.rallaria.pandora.srp.ui.component.MovableClickFloatPanel;
import com.rallaria.pandora.srp.ui.component.ProgressWheel;
import com.rallaria.pandora.srp.util.RecordControllerActivity;
import com.rallaria.pandora.srp.util.ResUtil;
import com.rallaria.pandora.srp.util.log.LogUtil;

/**
 * 悬浮框点击时产生的dialog，用于录像
 */
public class ExpandDialog extends MovableClickFloatPanel implements View.OnClickListener {
    private String TAG = "PSR ExpandDialog";
    private ProgressWheel mProgressWheel;
    private ImageView mBtn_record;
    private ProgressBar mRecordStatusLoadProgress;
    private ImageView mRedDot;

    private static final int WHAT_PROGRESS = 0;
    private static final int WHAT_RED_DOT = 1;

    /**
     * Static, so the badge state is shared by every instance and outlives any one panel. onCreate
     * reloads it from SharedPreferences.
     */
    private static boolean mIsRedDot = false;

    private Context mContext;

    /**
     * Bound to the main looper, so view changes run on the UI thread whatever thread calls
     * sendMsg. Both cases touch views found in onCreate; the wheel is null-checked, but red-dot
     * messages need onCreate to have run first.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case WHAT_PROGRESS:
                    // msg.obj must be a boxed Integer here and a Boolean for WHAT_RED_DOT; any
                    // other type throws ClassCastException.
                    int progress = (int) msg.obj;
                    LogUtil.i(TAG, "progress =" + progress);
                    if (mProgressWheel != null) {
                        // Example: 180 shows the wheel at 180, while 360 or more hides it instead
                        // of updating it.
                        if (progress >= 360) {
                            mProgressWheel.setVisibility(View.INVISIBLE);
                        } else {
                            mProgressWheel.setVisibility(View.VISIBLE);
                            mProgressWheel.setProgress(progress);
                        }
                    }
                    break;
                case WHAT_RED_DOT:
                    boolean isShow = (boolean) msg.obj;
                    LogUtil.i(TAG, "redDot =" + isShow);
                    mIsRedDot = isShow;
                    if (mIsRedDot) {
                        mRedDot.setVisibility(View.VISIBLE);
                    } else {
                        mRedDot.setVisibility(View.GONE);
                    }
                    // Every badge change is saved straight away, so a new panel's onCreate
                    // restores it.
                    SharedPreferences.getInstance().setOpenRedDot(mIsRedDot);
                    break;
            }

        }
    };

    public ExpandDialog(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        Context context = getContext();
        // Layout and view ids are looked up by name, so they must exist under these names in the
        // host's resources.
        setContentView(ResUtil.getLayoutId(context, "psr_layout_float_record_expand"));
        findViewById(ResUtil.getId(context, "ic_back")).setOnClickListener(this);
        mBtn_record = (ImageView) findViewById(ResUtil.getId(context, "btn_record"));
        mBtn_record.setOnClickListener(this);
        ImageView btn_viewManger = (ImageView) findViewById(ResUtil.getId(context, "btn_videomanager"));
        btn_viewManger.setOnClickListener(this);
        mRecordStatusLoadProgress = (ProgressBar) findViewById(ResUtil.getId(context, "record_loading_icon"));
        mProgressWheel = (ProgressWheel) findViewById(ResUtil.getId(context, "pb_progress"));
        mRedDot = (ImageView) findViewById(ResUtil.getId(context, "red_dot"));

        // Restores the saved badge state into the static flag before showing or hiding the dot.
        mIsRedDot = SharedPreferences.getInstance().isRedDotShow();
        if (mIsRedDot) {
            mRedDot.setVisibility(View.VISIBLE);
        } else {
            mRedDot.setVisibility(View.GONE);
        }

        //初始化加载状态
        setRecordStatusDialogLoading(false);

        setFinishOnTouchOutside(true);//点击外部消失

        boolean isLockMove = UserSettings.getBoolean(UserSettings.KEY_LOCK_POSITION, false);//根据设置判断是否锁定悬浮框
        if (isLockMove) {
            lockMove();
        }
    }

    @Override
    public void show() {
        super.show();
    }


    /**
     * 按flag显示加载进度，加载时录制按钮不可点击
     */
    public void setRecordStatusDialogLoading(boolean flag) {
        // Uses views found in onCreate, so call it only after that. onCreate calls it with false,
        // so the panel starts idle with the record button clickable.
        int isVisible = flag ? View.VISIBLE : View.GONE;
        mRecordStatusLoadProgress.setVisibility(isVisible);
        mBtn_record.setClickable(!flag);
    }


    @Override
    public void onClick(View v) {
        // The tapped view is disabled and a posted runnable re-enables it 500 ms later, so a
        // second tap in that window is ignored.
        v.setEnabled(false);
        v.postDelayed(new Runnable() {
            public void run() {
                v.setEnabled(true);
            }
        }, 500);
        // 回退
        int id = v.getId();
        // Each branch compares the view id with an id resolved by name at click time.
        if (id == ResUtil.getId(getContext(), "ic_back")) {
            // The panel finishes first, then SrpUIController shows the record dialog with false.
            finish();
            SrpUIController.getInstance().showRecordDialog(mContext, false);
        }
        // 录像
        else if (id == ResUtil.getId(getContext(), "btn_record")) {
            // 注册监听
            EventCenter.addUIObserver(mRecordStateListener, "RecordStatus", 1002, 1003);
            // The observer is registered before the start call, so it is in place for any status
            // event that follows. The layer-support setting picks RecordControllerActivity or
            // mRecordMgr; both receive 2.
            boolean multModeSetting = UserSettings.getBoolean(UserSettings.KEY_ACTIVITY_LAYER_SUPPORT, false);
            if (multModeSetting) {
                RecordControllerActivity.recordHandler(2, mContext);
            } else {
                mRecordMgr.prepareRecordEnv(2);
            }
        }
        //视频管理
        else if (id == ResUtil.getId(getContext(), "btn_videomanager")) {
            // The badge is cleared through the handler, which also saves the cleared state. Then
            // mRecordMgr dispatches result 4.
            sendMsg(WHAT_RED_DOT, false);
            mRecordMgr.dispatchResult(4, 0, "");
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and never closes the panel; the ic_back button is the in-panel
        // way back.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // do nothing
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * 发送消息
     */
    public void sendMsg(int what, Object obj) {
        // Message.obtain takes a pooled message instead of allocating one each call.
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = obj;
        mHandler.sendMessage(msg);
    }

    /**
     * 更新小红点
     */
    public void updateRedDot(boolean isRedDot) {
        // The static flag changes at once, so a read before the message is handled already sees
        // the new value. The handler then updates the view and saves it.
        mIsRedDot = isRedDot;
        sendMsg(WHAT_RED_DOT, isRedDot);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Saves the badge and removes the observer using the same source name and event codes used
        // when registering it.
        SharedPreferences.getInstance().setOpenRedDot(mIsRedDot);
        EventCenter.removeObserver(mRecordStateListener, new EventSource("RecordStatus"), 1002, 1003);
    }

    // 监听录制状态事件，关闭dialog并显示对应的录制框
    private Observer mRecordStateListener = new Observer() {
        @Override
        public void onNotify(Event event) {
            // Null events are ignored. Both known codes finish the panel first: 1003 shows the
            // record dialog with false, 1002 shows the recording dialog, and other codes are
            // ignored.
            if (event == null) {
                return;
            }
            switch (event.what) {
                case 1003:
                    finish();
                    SrpUIController.getInstance().showRecordDialog(mContext, false);
                    break;
                case 1002:
                    finish();
                    SrpUIController.getInstance().showRecordDialogForRecording(mContext);
                    break;
                default:
                    break;
            }
        }
    };
}
