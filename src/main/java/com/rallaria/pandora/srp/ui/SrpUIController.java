/*
 * Process-wide singleton that holds at most one ExpandDialog and one RecordDialog and routes show,
 * status, position and lock requests to whichever is alive. A dialog counts as alive when it is
 * non-null and not finishing. The dismiss methods finish a dialog and clear its field, so the next
 * show call builds a fresh one. The recorder protocol is stored statically through
 * SetRecordManager and handed to each dialog when it is built, so it needs to be set before any
 * dialog is created. The record dialog's stop button either goes through RecordControllerActivity
 * or stops the recorder directly, based on a user setting, and then switches the dialog to its
 * encoding state.
 */
package com.rallaria.pandora.srp.ui;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import com.rallaria.pandora.nsr.IRecorderProtocol;
import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.ui.dialog.ExpandDialog;
import com.rallaria.pandora.srp.ui.dialog.RecordDialog;
import com.rallaria.pandora.srp.ui.dialog.RecordDialogUI;
import com.rallaria.pandora.srp.util.RecordControllerActivity;
import com.rallaria.pandora.srp.util.log.LogUtil;

public class SrpUIController {

    private static final String TAG = "PSR SrpUIManager";

    private static volatile SrpUIController sInstance;
    /**
     * Static, so every caller shares the manager, and a value set later reaches only dialogs built
     * after that point.
     */
    private static volatile IRecorderProtocol mRecorderMgr;

    private Handler mHandler = new Handler(Looper.getMainLooper());

    private ExpandDialog mExpandDialog = null;
    private RecordDialog mRecordDialog = null;

    /**
     * Used only to skip repeated lock calls. A dialog created after locking does not receive
     * lockMove from this class.
     */
    private boolean isLockPosition = false;

    private SrpUIController() {
    }

    public static SrpUIController getInstance() {
        if (sInstance == null) {
            synchronized (SrpUIController.class) {
                if (sInstance == null) {
                    sInstance = new SrpUIController();
                }
            }
        }
        return sInstance;
    }

    public void SetRecordManager(IRecorderProtocol srp) {
        mRecorderMgr = srp;
    }

    public boolean isShowed() {
        // True when either dialog is alive.
        if ((mRecordDialog != null && !mRecordDialog.isFinishing()) ||
                (mExpandDialog != null && !mExpandDialog.isFinishing())) {
            return true;
        }

        return false;
    }

    public void showExpandDialog(Context context) {
        // A live dialog is reused. A null or finishing one is replaced by a new dialog bound to
        // the current recorder manager.
        if (mExpandDialog != null && !mExpandDialog.isFinishing()) {
            mExpandDialog.show();
        } else {
            mExpandDialog = new ExpandDialog(context);
            mExpandDialog.setRecordManager(mRecorderMgr);
            mExpandDialog.show();
        }
    }

    public boolean dismissExpandDialog() {
        if (mExpandDialog != null) {
            mExpandDialog.finish();
            mExpandDialog = null;
            return true;
        }

        return false;
    }

    /**
     * Builds a dialog only when none exists or the existing one is finishing, and ctx is non-null.
     * Returns true only when it created one.
     */
    private boolean checkRecordDialog(Context ctx) {
        // Also reused by showRecordDialogForRecording, which relies on this liveness check instead
        // of its own.
        if ((mRecordDialog == null || mRecordDialog.isFinishing()) && ctx != null) {
            // The listener captures ctx, so its stop and preview callbacks use the context from
            // the call that built this dialog.
            mRecordDialog = new RecordDialog(ctx, new RecordDialogUI.RecordStatusDialogListener() {
                @Override
                public void onStopRecordBtnClick() {
                    // When KEY_ACTIVITY_LAYER_SUPPORT is true, the stop request goes to
                    // RecordControllerActivity as code 103. Otherwise the stored recorder manager
                    // is stopped directly.
                    boolean useOwnerRecorder = UserSettings.getBoolean(UserSettings.KEY_ACTIVITY_LAYER_SUPPORT, false);
                    if (useOwnerRecorder) {
                        RecordControllerActivity.recordHandler(103, ctx);
                    } else {
                        mRecorderMgr.stopRecord();
                    }
                    // Runs after either branch, so the dialog always switches to encoding after a
                    // stop click.
                    SrpUIController.getInstance().showRecordDialogForEncoding();
                }

                @Override
                public void onPreviewBtnClick(final String videoPath) {
                    // Reopens the same dialog with the highlight switch off and its position
                    // unchanged, because the two-argument overload passes -1.
                    showRecordDialog(ctx, false);
                }
            });
            mRecordDialog.setRecordManager(mRecorderMgr);
            return true;
        }

        return false;
    }

    public void showRecordDialog(Context ctx, boolean isHighlightSwitchOn) {
        showRecordDialog(ctx, isHighlightSwitchOn, -1.0f, -1.0f);
    }

    public void showRecordDialog(Context ctx, boolean isHighlightSwitchOn, float x, float y) {
        // ctx matters only when no live dialog exists; a live one is reused as it is.
        if (mRecordDialog == null || mRecordDialog.isFinishing()) {
            checkRecordDialog(ctx);
        }

        // The show type is set before show() and initRecord(), so the dialog initializes with the
        // chosen mode.
        mRecordDialog.setShowType(isHighlightSwitchOn);
        mRecordDialog.show();
        mRecordDialog.initRecord();

        // Negative coordinates, such as the -1 defaults from the two-argument overload, leave the
        // position alone. Other values are applied after the dialog is shown.
        if (x >= 0 && y >= 0) {
            mRecordDialog.setPosition(x, y);
        }
    }

    public void showRecordDialogForRecording(Context ctx) {
        checkRecordDialog(ctx);

        mRecordDialog.show();
        mRecordDialog.startRecord();
    }

    public void showRecordDialogForEncoding() {
        // Like the other status updates below, this does nothing when no record dialog exists.
        if (mRecordDialog != null) {
            mRecordDialog.startEncoding();
        }
    }

    public void updateRecordRedDot(boolean isRecording) {
        if (mRecordDialog != null) {
            mRecordDialog.updateRedDot(isRecording);
        }

        if (mExpandDialog != null) {
            mExpandDialog.updateRedDot(isRecording);
        }
    }

    public void showRecordDialogForPreview(String videoPath) {
        if (mRecordDialog != null) {
            mRecordDialog.startPreview(videoPath);
        }
    }

    public void updateRecordDialogWarn(String msg, int ret) {
        if (mRecordDialog != null) {
            mRecordDialog.updateWarningStatus(msg, ret);
        }
    }

    public void updateRecordDialogPause() {
        if (mRecordDialog != null) {
            mRecordDialog.updatePauseStatus();
        }
    }

    public void updateRecordDialogResume() {
        if (mRecordDialog != null) {
            mRecordDialog.updateResumeStatus();
        }
    }

    public RecordDialog getRecordDialog() {
        return mRecordDialog;
    }

    public boolean dismissRecordDialog() {
        // The record dialog takes precedence. When one exists, only it is dismissed and the expand
        // dialog stays. The result is false only when neither exists.
        if (mRecordDialog != null) {
            mRecordDialog.finish();
            mRecordDialog = null;
            return true;
        }

        if (dismissExpandDialog()) {
            return true;
        }

        return false;
    }

    /**
     * 设置手动录屏窗口位置不可改变，
     */
    public void lockManualRecorderDialog() {
        // Repeated lock calls do nothing once the flag is set. Unlocking, by contrast, always
        // clears the flag and unlocks every live dialog.
        if (!isLockPosition) {
            isLockPosition = true;
            if (mRecordDialog != null && !mRecordDialog.isFinishing()) {
                mRecordDialog.lockMove();
            }

            if (mExpandDialog != null && !mExpandDialog.isFinishing()) {
                mExpandDialog.lockMove();
            }
        }
    }

    /**
     * 设置手动录屏窗口位置可改变，
     */
    public void unLockManualRecorderDialog() {
        isLockPosition = false;

        if (mRecordDialog != null && !mRecordDialog.isFinishing()) {
            mRecordDialog.unLockMove();
        }

        if (mExpandDialog != null && !mExpandDialog.isFinishing()) {
            mExpandDialog.unLockMove();
        }
    }

    /**
     * 设置录屏窗口位置
     */
    public void setRecorderPosition(float x, float y) {
        // Accepts fractions from 0 to 1 inclusive; for example, (0.5, 0.5) moves both live
        // dialogs. Out-of-range values are logged, and nothing moves.
        if (x >= 0 && x <= 1.0F && y >= 0 && y <= 1.0F) {

            if (mRecordDialog != null && !mRecordDialog.isFinishing()) {
                mRecordDialog.setPosition(x, y);
            }

            if (mExpandDialog != null && !mExpandDialog.isFinishing()) {
                mExpandDialog.setPosition(x, y);
            }
        } else {
            LogUtil.e(TAG, "out of range, x : " + x + ",y : " + y);
        }
    }

    /**
     * 获取录屏窗口位置
     */
    public PointF getRecorderCurPosition() {
        // When both dialogs are alive, the record dialog's position wins. When neither is alive,
        // the result is (-1, -1), the same sentinel showRecordDialog treats as "no position".
        if (mRecordDialog != null && !mRecordDialog.isFinishing()) {
            return mRecordDialog.getCurCenterPositionPercent();
        }

        if (mExpandDialog != null && !mExpandDialog.isFinishing()) {
            return mExpandDialog.getCurCenterPositionPercent();
        }

        return new PointF(-1F, -1F);
    }
}
