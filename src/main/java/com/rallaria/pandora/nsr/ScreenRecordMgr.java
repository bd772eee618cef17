/*
 * Drives Android screen capture for the recorder. The constructor hands storage paths to native
 * code, and prepareRecordEnv asks the user for a MediaProjection grant. handleActivityResult turns
 * a granted result into a projection and a temporary output path, then calls startRecord, which
 * mirrors the screen through a virtual display into a Surface supplied by the native encoder.
 * Native code reports progress through the wrapped listener, which rebroadcasts each code as a
 * RecordStatus event. Calls must follow that order: set the listener, prepare, deliver the
 * activity result, then pause, resume or stop.
 */
package com.rallaria.pandora.nsr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.media.projection.MediaProjectionManager;
import android.view.Surface;

import com.rallaria.pandora.srp.OnRecordListener;
import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.event.Event;
import com.rallaria.pandora.srp.event.EventCenter;
import com.rallaria.pandora.srp.event.EventSource;
import com.rallaria.pandora.srp.media.info.MediaInfo;
import com.rallaria.pandora.srp.media.info.VideoQuality;
import com.rallaria.pandora.srp.sdk.VideoCutAudioInfo;
import com.rallaria.pandora.srp.util.NDKHelper;
import com.rallaria.pandora.srp.util.PathUtil;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.File;

import org.json.JSONObject;

public class ScreenRecordMgr extends IRecorderProtocol {

    private final static String TAG = "PSR MediaProjectionMgr";
    private NDKHelper mNdkHelper;

    /**
     * Posts the state, plus any extra values such as the final file path, to EventCenter under the
     * RecordStatus source at normal rank.
     */
    private void broadcastSREvent(int state, Object... params) {
        EventCenter.notify(new EventSource("RecordStatus"), state, Event.EventRank.NORMAL, params);
    }

    public ScreenRecordMgr(Activity act) {
        super(act);
        mNdkHelper = new NDKHelper(act);
        mAct = act;

        // Paths reach native code only when its library is loaded; otherwise only an error is
        // logged.
        if (NDKHelper.checkSOLoaded()) {

            File extFileDir = act.getExternalFilesDir("GameJoyRecorder");
            // Tries once to create the external directory; a null directory or a failed mkdir is
            // only logged, and construction goes on.
            if (extFileDir == null || !extFileDir.exists()) {
                if (extFileDir == null || !extFileDir.mkdir()) {
                    LogUtil.e(TAG, "make sure android.permission.XXX_EXTERNAL_STORAGE declared in AndroidManifest.xml");
                }
            }

            String fileDir = act.getFilesDir().getAbsolutePath();
            // Falls back to the internal files directory when getExternalFilesDir returned null,
            // so native code gets two non-null paths.
            String extFileDirStr = (extFileDir != null) ? extFileDir.getAbsolutePath(): fileDir;
            LogUtil.d(TAG, "fileDir : " + fileDir + ", extFileDir : " + extFileDirStr);
            mNdkHelper.nativeSetSystemPath(act, fileDir, extFileDirStr);
        } else {
            LogUtil.e(TAG, "load so error");
        }
    }

    @Override
    public void prepareRecordEnv(int recordType) {
        boolean begin = true;

        if (mSRListener == null) {
            LogUtil.e(TAG, "please setRecordListener first !!!");
        }

        MediaProjectionManager projectionManager = (MediaProjectionManager) mAct.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        assert projectionManager != null;
        Intent permissionIntent = projectionManager.createScreenCaptureIntent();

        // The record type is stored before the dialog so the listener and handleActivityResult can
        // later use it to pick the temporary path and the rename rule.
        mRecordType = recordType;
        // If no activity can handle the capture intent, this is reported as event 1 with code -17
        // and nothing is launched.
        if (mAct.getPackageManager().resolveActivity(permissionIntent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
            mSRListener.onRecordResult(1, -17, "unknown permission deny");
        } else {
            // A second lookup through resolveActivityInfo; if it yields null, the dialog is not
            // started and the same -17 code is sent with a different message.
            ActivityInfo activityInfo = permissionIntent.resolveActivityInfo(mAct.getPackageManager(), 0);
            if (activityInfo == null) {
                begin = false;
            }
            if (begin) {
                // The grant arrives later in the host activity's onActivityResult, which must
                // forward it to handleActivityResult with this request code.
                mAct.startActivityForResult(permissionIntent, REQUEST_CODE_SCREEN_CAPTURE);
            } else {
                mSRListener.onRecordResult(1, -17, "cant pull media project permission dialog");
            }
        }
    }

    @Override
    public void setRecordListener(OnRecordListener listener) {
        // Wraps the caller's listener. Every result is first broadcast by its error code, and a
        // finished recording has its info rewritten before it reaches the caller.
        mSRListener = new OnRecordListener() {
            @Override
            public void onRecordResult(int eventID, int errCode, String info) {
                broadcastSREvent(errCode);
                // Event 2 with code 1000 marks a completed file, and info holds its path.
                if (eventID == 2 && errCode == 1000) {
                    String fn = info;
                    if (mRecordType == 2) {
                        // Manual recordings (type 2) move from the TMP subfolder to its parent;
                        // with '/' as separator, a/TMP/v.mp4 becomes a/v.mp4. String.replace
                        // removes every such segment in the path.
                        fn = info.replace("TMP" + File.separator, "");
                        Logger.d("fromFile:" + info + " <<< toFile:" + fn);
                        File f1 = new File(info);
                        File f2 = new File(fn);
                        // If the rename fails, the temporary path is reported instead.
                        if (!f1.renameTo(f2)) {
                            Logger.e("fail to modify file");
                            fn = info;
                        }
                    }
                    // Code 1000 is broadcast a second time, now carrying the final path. The
                    // caller then receives JSON such as {"type":2,"dest":"a/v.mp4"}; if building
                    // it throws, info stays the raw path.
                    try {
                        broadcastSREvent(1000, fn);
                        JSONObject obj = new JSONObject();
                        obj.put("type", mRecordType);
                        obj.put("dest", fn);
                        info = obj.toString();
                    } catch (Exception e) {
                        Logger.e(e.getMessage());
                    }
                }
                listener.onRecordResult(eventID, errCode, info);
            }
        };
        // Native code calls this wrapper, not the caller's listener, so setRecordListener must run
        // before recording starts.
        nativeSetListener(mSRListener);
    }

    @Override
    public void startRecord() {
        // The audio flag and quality come from user settings; quality defaults to 2 when unset,
        // and the bitrate is looked up from the quality's type.
        boolean isInGame = UserSettings.getBoolean(UserSettings.KEY_OPEN_AUDIO, false);
        int quality = UserSettings.getInt(UserSettings.KEY_QUALITY_FLAG, 2);
        VideoQuality q = new VideoQuality(quality);
        int bitRate = MediaInfo.getBitRate(q.mType);
        mVideoHeight = q.mVideoHeight;
        mVideoWidth = q.mVideoWidth;
        // Native code opens the encoder at the chosen size and returns its input Surface; the
        // virtual display then renders the mirrored screen into it at the device density.
        Surface capSurface = nativeStartRecord(mVideoWidth, mVideoHeight,
                bitRate, mVideoPathTmp, isInGame);
        if (capSurface != null) {
            int screenDPI = mAct.getResources().getDisplayMetrics().densityDpi;
            mDisplay = mMediaProjection.createVirtualDisplay(
                    "NSR_Capture_Screen", q.mVideoWidth,
                    q.mVideoHeight, screenDPI,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, capSurface, null, null);
        } else {
            LogUtil.e(TAG, "surface is null");
        }
    }

    @Override
    public void pauseRecord() {
        nativePauseRecord();
    }

    @Override
    public void resumeRecord() {
        nativeResumeRecord();
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignores results for other request codes, and any result that arrives before a listener
        // is set.
        if (mSRListener == null || REQUEST_CODE_SCREEN_CAPTURE != requestCode) {
            LogUtil.e(TAG, "please setRecordListener first !!!");
            return;
        }

        // A refusal is reported as event 1 with code -15.
        if (resultCode != Activity.RESULT_OK) {
            mSRListener.onRecordResult(1, -15, "user cancel permission request");
        } else {
            try {
                MediaProjectionManager projectionManager = (MediaProjectionManager) mAct.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                assert projectionManager != null;
                // Any earlier projection is stopped before a new one is taken, so only one capture
                // session is held.
                if (mMediaProjection != null) {
                    mMediaProjection.stop();
                    mMediaProjection = null;
                }
                mMediaProjection = projectionManager.getMediaProjection(resultCode, data);
                // A fresh temporary path is made for each grant from the stored record type, and
                // recording starts at once.
                mVideoPathTmp = PathUtil.createVideoFilePathTmp(mRecordType);
                startRecord();
            } catch (Exception e) {
                LogUtil.e(TAG, e.getMessage());
                mSRListener.onRecordResult(1, -911, e.getMessage());
            }
        }
    }

    @Override
    public void stopRecord() {
        // Releasing the display first stops it rendering into the encoder surface before the
        // projection ends.
        if (mDisplay != null) {
            mDisplay.release();
        }

        // The native stop runs only when a projection was active, so a second stopRecord call does
        // not reach native code.
        if (mMediaProjection != null) {
            mMediaProjection.stop();
            mMediaProjection = null;
            nativeStopRecord();
        }
    }

    @Override
    public void generateMomentVideo(int eventID, String videoEditInfo) {
        // The superclass runs first with the same arguments; the native cut-merge then works on
        // mVideoCutAudioInfoArray and hands its timing array to handleTimeArray.
        super.generateMomentVideo(eventID, videoEditInfo);

        generateMomentVideo(mVideoCutAudioInfoArray, new CutMergeListener() {
            @Override
            public void onCutMergeResult(long[][] result) {
                handleTimeArray(result, null);
            }
        });
    }

    // native interface
    private native void nativeSetListener(OnRecordListener listener);
    private native Surface nativeStartRecord(int width, int height, int bitRate, String videoPath, boolean isInGame);
    private native void nativePauseRecord();
    private native void nativeResumeRecord();
    private native void nativeStopRecord();
    private native int generateMomentVideo( VideoCutAudioInfo[] cutAudioInfos, CutMergeListener listener);
    private native void nativeRelease();
}
