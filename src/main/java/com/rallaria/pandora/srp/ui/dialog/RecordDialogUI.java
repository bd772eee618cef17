/*
 * Binds and drives the views of the floating record panel owned by RecordDialog. It swaps between
 * the idle and recording layouts, runs a one-second clock that writes the elapsed time or a
 * warning into the status text, and pulses the record icon while recording. The dialog owns the
 * status: this class reads it through getStatus for each tick and click, and calls updateStatus
 * when preview starts. A second one-second clock decides when the warning replaces the timer,
 * pause and resume shift the start time, and initPosition places the window from fractions, pixels
 * or a saved position.
 */
package com.rallaria.pandora.srp.ui.dialog;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallaria.pandora.srp.cache.DefaultSettings;
import com.rallaria.pandora.srp.ui.SrpUIController;
import com.rallaria.pandora.srp.ui.component.ProgressWheel;
import com.rallaria.pandora.srp.ui.component.RoundProgressView;
import com.rallaria.pandora.srp.util.DateUtil;
import com.rallaria.pandora.srp.util.ResUtil;
import com.rallaria.pandora.srp.util.SRCommon;
import com.rallaria.pandora.srp.util.clock.Clock;
import com.rallaria.pandora.srp.util.clock.OnClockListener;
import com.rallaria.pandora.srp.util.clock.SimpleClock;

 public class RecordDialogUI implements View.OnClickListener {
    private String TAG = "PSR RecordDialogUI";
    /**
     * Fallback value passed to getFreeRecordMinDuration when no configured minimum exists.
     */
    private static final int DEFAULT_MIN_DURATION = 2000;

    private RelativeLayout mRecordLayout; 
    private ImageView mStartIcon; 
    private RecordDialog mFloatPanel;

    private TextView mTxtStatus; 
    private RoundProgressView mRoundProgressView;

    private Context mContext;
    
    private ObjectAnimator mAlphaAnimator;
    /**
     * Wall-clock start of recording in ms; moved forward by each paused span so elapsed time
     * leaves out pauses.
     */
    public long mStartTime; 

    /**
     * Written by the warning clock's listener and read by the recording clock's listener, so
     * volatile keeps the latest value visible across threads.
     */
    private volatile boolean mIsWarn = false;
    private String mWarnMessage;
    private int mWarnTimeCount = 0;

    /**
     * Last computed elapsed time in ms, returned by getRecordInterval.
     */
    private long mInterval = 0L;

    
    private long mLastClickTime = -1; 
    private ImageView mRedDotIcon;
    private ProgressWheel mProgressWheel;
    /**
     * Set once initView has bound the views; setInitRecordView does nothing before that.
     */
    private boolean mIsInit = false;
    /**
     * Path handed to onPreviewBtnClick when the panel is clicked in PREVIEW.
     */
    private String mFilePath; 

    /**
     * Click callbacks: stop while RECORDING, preview with the stored path while PREVIEW.
     */
    public interface RecordStatusDialogListener {
         
        void onStopRecordBtnClick();

         
        void onPreviewBtnClick(String filePath);
    }

    private RecordStatusDialogListener mListener; 

    private int mMinDuration = 0;

    public RecordDialogUI(RecordDialog floatPanel, Context context, RecordStatusDialogListener listener) {
        mContext = context;
        mFloatPanel = floatPanel;
        mListener = listener;

        mMinDuration = DefaultSettings.getInstance().getFreeRecordMinDuration(DEFAULT_MIN_DURATION) ;
    }

     
    public void onViewCreated(View rootView) {
        initView(rootView);
    }

     
    /**
     * Views are found by resource name through ResUtil; only the record layout gets this click
     * listener.
     */
    private void initView(View rootView) {

        mRecordLayout = (RelativeLayout) rootView.findViewById(
                ResUtil.getId(mContext, "record_layout"));
        mRecordLayout.setOnClickListener(this);
        mProgressWheel = (ProgressWheel) rootView.findViewById(
                ResUtil.getId(mContext, "pb_progress"));

        mStartIcon = (ImageView) rootView.findViewById(
                ResUtil.getId(mContext, "img_record_start"));
        mRedDotIcon = (ImageView) rootView.findViewById(
                ResUtil.getId(mContext, "red_dot"));

        mRoundProgressView = (RoundProgressView) rootView.findViewById(
                ResUtil.getId(mContext, "record_encoding_progress_bar"));
        mTxtStatus = (TextView) rootView.findViewById(
                ResUtil.getId(mContext, "txt_status"));
        mIsInit = true;
    }

     
    public TextView getStatusView() {
        return mTxtStatus;
    }

     
    /**
     * Resets to the idle layout and clears isStartRecordView so the next setStartRecordView
     * applies again; the text is preset to the finish hint but hidden until the WHAT_RECORD_FINISH
     * loop reveals it.
     */
    public void setInitRecordView() {
        if (mIsInit) {
            isStartRecordView = false;
            mRecordLayout.setBackgroundResource(android.R.color.transparent);
            mProgressWheel.setVisibility(View.VISIBLE);
            mStartIcon.setImageResource(
                    ResUtil.getDrawableId(mContext, "psr_ic_record_front"));

            mStartIcon.setVisibility(View.VISIBLE);
            mRedDotIcon.setVisibility(View.GONE);
            mRoundProgressView.setVisibility(View.GONE);
            setRecordStatusViewRedDot(false);
            mTxtStatus.setText(ResUtil.getString(mContext, "psr_record_warn_finish"));
            mTxtStatus.setVisibility(View.GONE);
            stopAnimation();
        }
    }

    private boolean isStartRecordView = false;
     
    /**
     * Applied once per session; repeated calls do nothing until setInitRecordView runs.
     */
    public void setStartRecordView() {
        if (!isStartRecordView) {
            isStartRecordView = true;
            mRecordLayout.setBackgroundResource(
                    ResUtil.getDrawableId(mContext, "psr_recording_background"));
            mProgressWheel.setVisibility(View.GONE);
            mStartIcon.setImageResource(
                    ResUtil.getDrawableId(mContext, "psr_ic_recording"));
            
            mRedDotIcon.setVisibility(View.GONE);
            mRoundProgressView.setVisibility(View.GONE);
            setRecordStatusViewRedDot(true);
            mTxtStatus.setText("");
            mTxtStatus.setVisibility(View.VISIBLE);
        }
    }

     
    /**
     * A resource id of 0 removes the left drawable.
     */
    private void setRecordStatusViewRedDot(boolean isRedDot) {
        int redDotId = 0;
        if (isRedDot) {
            redDotId = ResUtil.getDrawableId(mContext, "psr_reddot_bg");
        }
        mTxtStatus.setCompoundDrawablesWithIntrinsicBounds(redDotId, 0, 0, 0);
    }

     
    public void updateProgressWheel(int progress) {
        if (null != mProgressWheel) {
            // Progress of 360 or more hides the wheel; smaller values are drawn.
            if (progress >= 360) { 
                mProgressWheel.setVisibility(View.GONE);
            } else {
                mProgressWheel.setVisibility(View.VISIBLE);
                mProgressWheel.setProgress(progress);
            }
        }
    }

     
    public void updateRedDot(boolean bShowRedDot) {
        if (null != mRedDotIcon) {
            int visibility = View.GONE;
            if (bShowRedDot) { 
                visibility = View.VISIBLE;  
            }

            mRedDotIcon.setVisibility(visibility);
        }
    }

     
    public void updateInitRecordStatusView(boolean bShow) {
        if (null != mTxtStatus) {
            int visibility = View.GONE;
            if (bShow) {
                visibility = View.VISIBLE;
            }
            mTxtStatus.setVisibility(visibility);
        }
    }

    
    /**
     * Always shows the text view; empty content leaves both the text and its red-dot drawable
     * unchanged.
     */
    private void updateStartRecordStatusView(String content, boolean isRedDot) {
        
        updateInitRecordStatusView(true);
        
        if (!TextUtils.isEmpty(content)) {
            mTxtStatus.setText(content);
            
            setRecordStatusViewRedDot(isRedDot);
        }
    }

     
    /**
     * Cancels the previous clock before starting a new one, so only the new clock updates the
     * text.
     */
    public void updateRecordingStatus() {
        mRoundProgressView.setVisibility(View.GONE);
        mStartIcon.setVisibility(View.VISIBLE);
        stopTimer();
        mStartTime = System.currentTimeMillis();
        // Ticks every second while recording, showing either the warning or the elapsed time
        mClock = SimpleClock.set(1000, 0, new OnClockListener() {
            @Override
            public boolean onClockArrived(Clock c) {
                // The status is checked again on the main thread below, because it can change
                // between the tick and the posted update.
                if (mFloatPanel.getStatus() != RecordDialog.Status.RECORDING) {
                    return false;
                }

                String content = "";
                if (mIsWarn && mWarnMessage != null) {
                    content = mWarnMessage;
                } else {
                    // Example: 65,400 ms after start the interval is 65400, and integer division
                    // passes 65 seconds to the formatter.
                    mInterval = System.currentTimeMillis() - mStartTime;
                    content = DateUtil.getVideoRecordDuration((int) (mInterval / 1000)); 
                }

                final String dateStr = content;
                SRCommon.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if (mFloatPanel.getStatus() == RecordDialog.Status.RECORDING) {
                            updateStartRecordStatusView(dateStr, true);
                        }
                    }
                });
                return true;
            }
        });
        startAnimation();
    }

    /**
     * Cancels any running pulse, then fades alpha from 1 to 0.2 over 1.2 s and back, repeating
     * until stopAnimation.
     */
    private void startAnimation() {
        stopAnimation();
        mAlphaAnimator = ObjectAnimator.ofFloat(mStartIcon, "alpha", 1f, 0.2f);
        mAlphaAnimator.setDuration(1200);
        mAlphaAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAlphaAnimator.setRepeatMode(ValueAnimator.REVERSE);
        mAlphaAnimator.start();        
    }

        
    /**
     * Alpha is set back to 1 explicitly after the animator is stopped.
     */
    private void stopAnimation() {
        if (mAlphaAnimator != null) {
            mAlphaAnimator.setRepeatCount(0);
            mAlphaAnimator.cancel();
            mAlphaAnimator.end();
            mStartIcon.setAlpha(1.0f);
        }
    }

     
    /**
     * After 100 ms it simulates a panel click; since the status is then PREVIEW, the click calls
     * onPreviewBtnClick with the stored path.
     */
    public void updatePreviewStatus() {
        stopTimer();
        mRoundProgressView.setVisibility(View.GONE);
        mStartIcon.setVisibility(View.VISIBLE);
        
        SRCommon.mHandler.postDelayed(new Runnable() {
            public void run() {
                onClick(mRecordLayout); 
            }
        }, 100);
    }

     
    public void updateEncodingStatus() {
        stopTimer();
        mRoundProgressView.setVisibility(View.VISIBLE);
        mStartIcon.setVisibility(View.GONE);
        String statusText = ResUtil.getString(mContext, "psr_encoding_tips");
        updateStartRecordStatusView(statusText, false);
    }

     
    /**
     * The path is stored before the status change so the delayed simulated click reads it.
     */
    public void startPreview(String filename) {
        mFilePath = filename;
        
        mFloatPanel.updateStatus(RecordDialog.Status.PREVIEW);
    }
    
     
     
    /**
     * Replaces any running warning clock and restarts the cycle; lengthShort is the modulus
     * divisor, so it must be non-zero. Example with 3: counts 0, 3, 6 show the warning, counts 1,
     * 2, 4, 5 show the elapsed time.
     */
    public void updateWarningStatus(String warnMsg, final int lengthShort) {
        mWarnMessage = warnMsg;
        mWarnTimeCount = 0;
        mIsWarn = true;

        if (mWarnClock != null && !mWarnClock.isCanceled()) {
            mWarnClock.cancel();
        }

        // This icon stays until setInitRecordView, or a setStartRecordView after a reset, replaces
        // it.
        mStartIcon.setImageResource(
                ResUtil.getDrawableId(mContext, "psr_ic_recording_no_enough"));
        
        // The warning is shown on every lengthShort-th tick
        mWarnClock = SimpleClock.set(1000, 0, new OnClockListener() {
            @Override
            public boolean onClockArrived(Clock clock) {
                mIsWarn = ((mWarnTimeCount % lengthShort) == 0);
                mWarnTimeCount++;
                return true;
            }
        });
    }

     
    private SimpleClock mClock;
    private SimpleClock mWarnClock;
    /**
     * -1 means not paused.
     */
    private long mPauseTimePoint = -1; 

    public void updatePauseStatus () {
        // Repeated pause calls keep the first timestamp.
        if (mPauseTimePoint == -1l) {
            mPauseTimePoint = System.currentTimeMillis();        
        }
    }
    
    public void updateResumeStatus () {
        if (mPauseTimePoint != -1l) {
            // Example: paused at 10,000 ms and resumed at 14,000 ms moves mStartTime 4,000 ms
            // later, so the displayed time skips the pause.
            mStartTime += (System.currentTimeMillis() - mPauseTimePoint);
            mPauseTimePoint = -1l;
        }
    }
    
    public long getRecordInterval() {
        return mInterval;
    }
    
    private void stopTimer() {
        if (null != mClock) {
            SimpleClock.cancel(mClock);
        }
    }
    
 
 
    /**
     * A saved position wins when neither coordinate is -1; otherwise values in [0, 1] centre the
     * panel on that fraction of the screen. Example: x 0.5 on a 1080 px wide screen with 200 px
     * wide content gives 540 - 100 = 440.
     */
    protected void initPosition(PointF initPosition, Point backupPosition) {
        float relativeX = initPosition.x;
        float relativeY = initPosition.y;

        WindowManager window = (WindowManager) mContext.getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams params = mFloatPanel.getAttributes();
        DisplayMetrics metric = new DisplayMetrics();
        window.getDefaultDisplay().getMetrics(metric);

        if (backupPosition.x != -1 && backupPosition.y != -1) {
            if (backupPosition.equals(0, 0)) {
                params.x = 0;
                params.y = 0;
            } else {
                params.x = backupPosition.x;
                params.y = backupPosition.y;
            }
        } else {
            // Values in [0, 1] are fractions of the screen size, larger values are pixels
            if (relativeX < 0) {
                
                // A negative x pins the panel to the left edge.
                params.x = 0;
            } else if (relativeX <= 1.0) {
                
                params.x = (int) (relativeX * metric.widthPixels
                 - (mFloatPanel.getViewContainer().getMeasuredWidth() / 2));

                if (params.x < 0) {
                    params.x = 0;
                }
            } else {
                
                params.x = (int) relativeX;
            }

            if (relativeY < 0) {
                
                // A negative y pins the panel to the bottom edge.
                params.y = metric.heightPixels - mFloatPanel.getViewContainer().getMeasuredHeight();
            } else if (relativeY <= 1.0) {
                
                params.y = (int) (relativeY * metric.heightPixels
                 - (mFloatPanel.getViewContainer().getMeasuredHeight() / 2));

                if (params.y < 0) {
                    params.y = 0;
                }
            } else {
                
                params.y = (int) relativeY;
            }
        }
    }
    
    @Override
    public void onClick(final View v) {
        // The view is disabled for 500 ms so repeated taps are ignored.
        v.setEnabled(false);
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setEnabled(true);
            }
        }, 500);
        
        int mainRecordLayoutId = ResUtil.getId(mContext, "record_layout");
        if (v.getId() == mainRecordLayoutId) { 
            switch (mFloatPanel.getStatus()) {
                case INIT: 
                    // In INIT this panel is replaced by the expand dialog.
                    SrpUIController.getInstance().dismissRecordDialog();
                    SrpUIController.getInstance().showExpandDialog(mContext);
                    break;
                case RECORDING: 
                    // The clock and pulse stop before the listener is told to stop recording.
                    SimpleClock.cancel(mClock);
                    stopAnimation();
                    if (null != mListener) {
                        mListener.onStopRecordBtnClick();
                    }
                    break;
                case PREVIEW:
                    if (mListener != null) {
                        mListener.onPreviewBtnClick(mFilePath);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Stops both clocks and the pulse animation when the panel is destroyed.
     */
    public void onDestroy() {
        stopTimer();
        stopAnimation();
        if (mWarnClock != null) {
            mWarnClock.cancel();
        }
    }
}
