/*
 * A floating, draggable record button that tracks a four-state status and hands its view changes
 * to a RecordDialogUI it creates in its constructor. Status changes go through updateStatus, which
 * stores the new status at once and applies the matching view change on the main thread. Red-dot,
 * progress and finish-hint updates travel as messages to a main-looper Handler, and the finish
 * hint re-posts itself once a second. An observer registered on the "RecordStatus" source in the
 * constructor moves the panel to preview or back to INIT, and onDestroy removes it.
 */
package com.rallaria.pandora.srp.ui.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.rallaria.pandora.srp.cache.DefaultSettings;
import com.rallaria.pandora.srp.cache.SharedPreferences;
import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.event.Event;
import com.rallaria.pandora.srp.event.EventCenter;
import com.rallaria.pandora.srp.event.EventSource;
import com.rallaria.pandora.srp.event.Observer;
import com.rallaria.pandora.srp.ui.component.MovableClickFloatPanel;
import com.rallaria.pandora.srp.util.ResUtil;
import com.rallaria.pandora.srp.util.SRCommon;
import com.rallaria.pandora.srp.util.log.LogUtil;

 public class RecordDialog extends MovableClickFloatPanel {
    private String TAG = "PSR RecordDialog";
    /**
     * Display states of the panel; ENCODING is only drawn when it is entered directly after an
     * applied RECORDING (see updateStatus).
     */
    public enum Status {
         
         INIT, 
         
         RECORDING, 
         
         ENCODING, 
         
         PREVIEW
    }
    
    /**
     * Message codes handled by mainHandler.
     */
    private static final int WHAT_PROGRESS = 0;
    private static final int WHAT_RED_DOT = 1;
    private static final int WHAT_RECORD_FINISH = 2;
    
     
    private RecordDialogUI mRecordDialogUI;
    
     
    /**
     * Last red-dot visibility, static and so shared by every RecordDialog; reloaded from
     * SharedPreferences on INIT and written back when a WHAT_RED_DOT message is handled.
     */
    private static boolean mIsRedDot = false;
    
     
    /**
     * Counts one-second WHAT_RECORD_FINISH ticks of the finish hint; reset to 0 once it reaches 3.
     */
    private int mRecordFinishWarnCount = 0;
    
    /**
     * Decides whether the next onStart dispatches the "shown" result; set through setShowType.
     */
    private boolean mIsFirstShow = false;
    
    
    

     
    /**
     * The UI helper is created before any view exists (views are bound in onCreate), and the
     * observer is subscribed here, so status events can arrive before the panel is shown.
     */
    public RecordDialog(Context context, RecordDialogUI.RecordStatusDialogListener listener) {
        super(context);
        mRecordDialogUI = new RecordDialogUI(this, context, listener);
        registerAllListener();
    }

     
    /**
     * A second consecutive true clears the flag instead of keeping it: starting from false, true
     * gives true, and true again gives false.
     */
    public void setShowType(boolean isFirstShow) {
        if (isFirstShow && mIsFirstShow) { 
            mIsFirstShow = false;
        } else {
            mIsFirstShow = isFirstShow;
        }
    }

     
    public void initRecord() {
        updateStatus(Status.INIT);
    }

     
    public void startRecord() {
        updateStatus(Status.RECORDING);
    }

     
    /**
     * mStatus becomes ENCODING immediately, but the encoding view is only shown if the last
     * applied status was RECORDING.
     */
    public void startEncoding() {
        updateStatus(Status.ENCODING);
    }

     
    /**
     * The UI stores the path first and then calls back into updateStatus(PREVIEW).
     */
    public void startPreview(final String filePath) {
        mRecordDialogUI.startPreview(filePath);
    }

     
    /**
     * Posted to the main thread because it touches views; longTime becomes the tick period of the
     * warning cycle in RecordDialogUI.
     */
    public void updateWarningStatus(final String warnContent, final int longTime) {
        SRCommon.runOnMain(new Runnable() {
            @Override
            public void run() {
                mRecordDialogUI.updateWarningStatus(warnContent, longTime);
            }
        });
    }

     
    /**
     * Touches no views; it only records a pause timestamp so the elapsed time shown later leaves
     * out the paused span.
     */
    public void updatePauseStatus () {
        mRecordDialogUI.updatePauseStatus();
    }

     
    public void updateResumeStatus () {
        mRecordDialogUI.updateResumeStatus();
    }

     
    /**
     * Status as last requested, written synchronously in updateStatus ahead of the view update.
     */
    private Status mStatus = Status.INIT;
    
     
    /**
     * Status last applied on the main thread; not updated when an ENCODING update is dropped.
     */
    private Status mPreviewStatus = Status.INIT;

     
    /**
     * Read by the UI's clock and click handler to pick what each tick or click does.
     */
    public Status getStatus() {
        return mStatus;
    }

     
    /**
     * mStatus is written at once on the caller's thread; each runnable applies the status it was
     * posted with, so queued updates are applied in order.
     */
    public void updateStatus(final Status status) {
        mStatus = status;
        SRCommon.runOnMain(new Runnable() {
            @Override
            public void run() {
                // Each non-INIT status first switches to the recording layout; setStartRecordView
                // only redraws once until setInitRecordView resets it.
                if (status != Status.INIT) {
                    mRecordDialogUI.setStartRecordView();
                } else {
                    mRecordDialogUI.setInitRecordView();
                }
                switch (status) {
                    case INIT:
                        // INIT restores the red dot from the persisted preference.
                        mIsRedDot = SharedPreferences.getInstance().isRedDotShow();
                        mRecordDialogUI.updateRedDot(mIsRedDot);
                        break;
                    case RECORDING:
                        mRecordDialogUI.updateRecordingStatus();
                        break;
                    case PREVIEW:
                        mRecordDialogUI.updatePreviewStatus();
                        break;
                    case ENCODING:
                        Log.i(TAG, "mPreStatus:" + mPreviewStatus);
                        // Encoding is only shown when it follows a recording
                        if (mPreviewStatus == Status.RECORDING) {
                            mRecordDialogUI.updateEncodingStatus();
                        }else {
                            // Returning here skips the mPreviewStatus update, so the previously
                            // applied status is kept.
                            return ;
                        }
                        break;
                    default:
                        break;
                }
                
                mPreviewStatus = status;
            }
        });
    }
    
    @Override
    protected void onCreate() {
        super.onCreate();
      
        // The layout is looked up by name at runtime; the position uses the default
        // manual-recorder position or the saved icon position.
        setContentView(ResUtil.getLayoutId(getContext(), "psr_layout_float_record"));
        mRecordDialogUI.initPosition(DefaultSettings.getInstance().getDefaultManualRecorderPosition(), getRecordIconPositionByPreF());
        // A persisted lock setting disables dragging.
        if (UserSettings.getBoolean(UserSettings.KEY_LOCK_POSITION, false)) {
            lockMove();
        }

        // Binds the child views; UI methods guarded by null checks or mIsInit do nothing before
        // this.
        mRecordDialogUI.onViewCreated(getViewContainer());
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        // Dispatches the shown result only for a first show.
        if (mIsFirstShow && mRecordMgr != null) {
            mRecordMgr.dispatchResult(1, 1005, "float record dialog showed");
        }
    }
    
     
    /**
     * Goes through the handler, which also persists the value.
     */
    public void updateRedDot(boolean bShowRedDot) {
        mIsRedDot = bShowRedDot;
        sendMsg(WHAT_RED_DOT, mIsRedDot);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed so it does not close the floating panel.
        if (keyCode == KeyEvent.KEYCODE_BACK) { 
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    private void sendMsg(int what, Object obj) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = obj;
        
        mainHandler.sendMessage(msg);
    }
    
    /**
     * Bound to the main looper, so every case may touch views.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case WHAT_PROGRESS:
                    int progress = (Integer) msg.obj;
                    LogUtil.i(TAG, "progress =" + progress);
                    // updateProgressWheel hides the wheel once progress reaches 360.
                    mRecordDialogUI.updateProgressWheel(progress);
                    break;
                    
                case WHAT_RED_DOT:                
                    boolean redDot = (Boolean) msg.obj;
                    LogUtil.i(TAG, "redDot =" + redDot);
                    mIsRedDot = redDot;
                    mRecordDialogUI.updateRedDot(mIsRedDot);
                    
                     
                    // Persisted so a later INIT restores the same dot.
                    SharedPreferences.getInstance().setOpenRedDot(mIsRedDot);
                    break;
                    
                case WHAT_RECORD_FINISH:
                    
                    // If views are not bound yet the loop stops without re-posting.
                    if (mRecordDialogUI.getStatusView() != null) {
                        // Re-checked once per second; the hint is hidden after three checks
                        if (mRecordFinishWarnCount >= 3) {
                             
                            // With the count starting at 0, ticks 0, 1 and 2 keep the hint up and
                            // the check at 3 hides it, about three seconds in all.
                            mRecordDialogUI.updateInitRecordStatusView(false);
                            mRecordFinishWarnCount = 0;
                            break;
                        }
                        
                        // Shows the hint only if hidden and raises the red dot through a
                        // WHAT_RED_DOT message, which also persists it.
                        if (mRecordDialogUI.getStatusView().getVisibility() != View.VISIBLE) {
                            
                            mRecordDialogUI.updateInitRecordStatusView(true); 
                            sendMsg(WHAT_RED_DOT, true); 
                        }
                        
                         
                        mRecordFinishWarnCount++;
                        mainHandler.sendEmptyMessageDelayed(WHAT_RECORD_FINISH, 1000);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    
    /**
     * Event 1000 moves to preview with no file path and starts the finish-hint loop; event 1001
     * resets to INIT.
     */
    private Observer mRecordStatusListener = new Observer() {
        @Override
        public void onNotify(Event event) {
            if (event != null) {
                if (event.what == 1000) {
                    startPreview(null);
                    sendMsg(WHAT_RECORD_FINISH, null); 
                }else if(event.what == 1001){
                    initRecord();
                }
            }
        }
    };

    /**
     * True while the observer is not registered; guards against double registration or double
     * removal.
     */
    private boolean isRemove = true;

    private void removeAllListener() {
        if (!isRemove) {
            isRemove = true;
            // Removal names the same source and event codes used at registration.
            EventCenter.removeObserver(mRecordStatusListener, new EventSource("RecordStatus"),
                    1000, 1001);
        }
    }

    private void registerAllListener() {
        if (isRemove) {
            isRemove = false;
            EventCenter.addUIObserver(mRecordStatusListener, "RecordStatus",
                    1000, 1001);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Stops the UI clocks and animation, then unsubscribes so events no longer reach this panel.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mRecordDialogUI.onDestroy();

        removeAllListener();
    }
}
