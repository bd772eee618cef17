/*
 * Static entry point through which a game drives screen recording, permission checks and video
 * utilities on Android. initScreenRecord must run first: it stores the activity, picks one of two
 * recorder implementations, and registers lifecycle callbacks that report the activity's start,
 * resume, pause and stop and can pause, resume or stop recording. setScreenRecordListener then
 * wraps the caller's sink so that every recorder result is logged, fed to RecorderTypeMgr and
 * sometimes rewritten before it is passed on. Most setters only write UserSettings values for the
 * recorder to read. Start and stop calls are gated by RecorderTypeMgr toggles.
 */
package com.rallaria.pandora.srp;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.PointF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.os.Build;
import android.os.Bundle;

import com.rallaria.pandora.nsr.IRecorderProtocol;
import com.rallaria.pandora.nsr.ScreenRecordMgr;
import com.rallaria.pandora.srp.cache.DefaultSettings;
import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.media.record.ScreenRecordManager;
import com.rallaria.pandora.srp.sdk.VideoCutAudioInfo;
import com.rallaria.pandora.srp.ui.SrpUIController;
import com.rallaria.pandora.srp.util.GalleryUtils;
import com.rallaria.pandora.srp.util.PermissionUtil;
import com.rallaria.pandora.srp.util.RecordControllerActivity;
import com.rallaria.pandora.srp.util.SRCommon;
import com.rallaria.pandora.srp.util.Utility;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.lang.reflect.Method;

import org.json.JSONObject;

public final class ScreenRecordAssistant {
    private static final String TAG = "PSR ScreenRecordAssistant";
    /**
     * Sentinel listener pointer meaning "no native callback": results go to the Unity player by
     * reflection instead.
     */
    private static final long INVALID_FUNCTION_POINTER = -0x1;
    private static final String UNITY_MESSAGE_RECEIVER = "SRMessageReceiver";
    private static final String UNITY_MESSAGE_RECEIVER_METHOD = "onRecordResult";
    private static final String ANDROID_PERMISSION_PREFIX = "android.permission.";
    private static Activity mMainActivity;
    private static OnRecordListener mSRListener;
    private static Application.ActivityLifecycleCallbacks mLifecycleCallbacks;
    private static boolean mIsReadyStartRecorder = false;
    private static boolean mIsActivityResultReady = false;
    public static IRecorderProtocol mScreenRecordMgr = null;
    private static boolean mEnableActivityLayer = false;
    private static boolean isResume = false;
    /**
     * Recording mode chosen by the last start call: 1 from startRecorder, 2 from
     * showRecorderDialog. The initial 6 matches neither branch of the stop handling in
     * onActivityStopped.
     */
    private static int mCurType = 6;
    private static String mModelName = null;
    private static String mManufacture = null;
    private static int mSDKInt = 0;
    private static String mBrand = null;
    private static long mLastFrameTime = 0;

    public static void initScreenRecord(final Activity gameActivity) {
        if (gameActivity == null) {
            throw new NullPointerException("gameActivity must not be NULL");
        }
        // Any listener from an earlier init is dropped, so setScreenRecordListener has to be
        // called again after each init.
        mSRListener = null;
        mMainActivity = gameActivity;
        SRCommon.setGameActivity(gameActivity);

        LogUtil.d(TAG, "init screen record with v6.1.12_a32910be");

        // The high-performance setting is read only here, so enableHighPerformance takes effect at
        // the next init, and only on API levels above 26.
        if (UserSettings.getBoolean(UserSettings.KEY_HIGH_PERFORMANCE, false) && Build
                .VERSION.SDK_INT > Build.VERSION_CODES.O) {
            mScreenRecordMgr = new ScreenRecordMgr(gameActivity);
        } else {
            mScreenRecordMgr = new ScreenRecordManager(gameActivity);
        }

        // Re-initialising removes the previous callbacks first, so one application never holds two
        // sets reporting the same events.
        if (mLifecycleCallbacks != null) {
            gameActivity.getApplication().unregisterActivityLifecycleCallbacks(mLifecycleCallbacks);
        }
        mLifecycleCallbacks = new Application
                .ActivityLifecycleCallbacks() {

            // Returns true only for the activity passed to init, and reports it as event 5 with
            // the lifecycle code (1 started, 2 resumed, 3 paused, 4 stopped) as the error code and
            // the callback name as extra info.
            private boolean handleCallback(Activity self, int event, String message) {
                boolean ret = false;
                if (self == gameActivity) {
                    ret = true;
                    if (mSRListener != null) {
                        mSRListener.onRecordResult(5, event, message);
                    }
                }
                return ret;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // The signal is set for every activity, before the game-activity check, so queued
                // Unity messages may be flushed on the next outgoing result.
                UnitySendMessageFilter.setCurSignal(UnitySendMessageFilter.SIG_DEQUEUE);
                handleCallback(activity, 1,
                        "onActivityStarted");
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (handleCallback(activity, 2,
                        "onActivityResumed")) {

                    // isResume keeps pause and resume balanced: a resume is only forwarded after a
                    // pause that was forwarded, and the reverse, so repeated callbacks do not
                    // pause or resume twice.
                    if (DefaultSettings.getInstance().getSupportInterrupt() && !isResume) {
                        isResume = true;
                        mScreenRecordMgr.resumeRecord();
                        SrpUIController.getInstance().updateRecordDialogResume();
                    }
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (handleCallback(activity, 3,
                        "onActivityPaused")) {
                    // A pause clears the flag set by onActivityResult, so a projection result from
                    // before the pause does not count as ready.
                    mIsActivityResultReady = false;

                    if (DefaultSettings.getInstance().getSupportInterrupt() && isResume) {
                        isResume = false;
                        mScreenRecordMgr.pauseRecord();
                        SrpUIController.getInstance().updateRecordDialogPause();
                    }
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                UnitySendMessageFilter.setCurSignal(UnitySendMessageFilter.SIG_ENQUEUE);
                if (handleCallback(activity, 4,
                        "onActivityStopped")) {
                    // Without interruption support, leaving the game ends the session for good:
                    // mode 1 stops the recorder, mode 2 closes the floating dialog, which also
                    // stops recording.
                    if (!DefaultSettings.getInstance().getSupportInterrupt()) {
                        if (mCurType == 1) {
                            stopRecorder();
                        } else if (mCurType == 2) {
                            closeRecorderDialog();
                        }
                    }
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        };
        gameActivity.getApplication().registerActivityLifecycleCallbacks(mLifecycleCallbacks);

        SrpUIController.getInstance().SetRecordManager(mScreenRecordMgr);
    }
    
    /**
     * A listenerPtr of -1 routes results to the Unity player. Any other value is passed with each
     * result to native code.
     */
    public static void setScreenRecordListener(final long listenerPtr) {
        setScreenRecordListener(new OnRecordListener() {
            @Override
            public void onRecordResult(int eventID, int errorCode, String extraInfo) {
                try {
                    if (listenerPtr == INVALID_FUNCTION_POINTER) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("eventID",
                                eventID);
                        jsonObject.put("errorCode",
                                errorCode);
                        jsonObject.put("extraInfo", extraInfo);
                        // The filter can keep the message in its queue, in which case it returns
                        // true and nothing is sent now.
                        if (UnitySendMessageFilter.dealMsgWithSignal(jsonObject.toString())) {
                            return;
                        }
                        Class<?> unityClz = Class.forName("com.unity3d.player.UnityPlayer");
                        Method method = unityClz.getMethod("UnitySendMessage", String.class,
                                String.class, String.class);
                        method.invoke(null, UNITY_MESSAGE_RECEIVER,
                                UNITY_MESSAGE_RECEIVER_METHOD, jsonObject.toString());
                    } else {
                        nativeOnRecordResult(eventID, errorCode, extraInfo, listenerPtr);
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, e.getMessage());
                }
            }
        });
    }


    public static void setScreenRecordListenerForPixUI() {
        setScreenRecordListener(new OnRecordListener() {
            @Override
            public void onRecordResult(int eventID, int errorCode, String extraInfo) {
                try {
                    Class<?> pxClz = Class.forName("com.pixui.PxNative");
                    Method method = pxClz.getMethod("pxPostMessage", int.class,
                            int.class, String.class);
                    method.invoke(null, eventID, errorCode, extraInfo);
                } catch (Exception e) {
                    LogUtil.e(TAG, e.getMessage());
                }
            }
        });
    }

    /**
     * Has no effect before initScreenRecord, because the wrapper is only built and installed when
     * a recorder exists.
     */
    public static void setScreenRecordListener(final OnRecordListener listener) {
        if (mScreenRecordMgr != null) {
            mSRListener = new OnRecordListener() {

                @Override
                public void onRecordResult(int eventID, int errorCode, String extraInfo) {
                    try {
                        LogUtil.d(TAG, "eventID : " + eventID + ", errorCode : " + errorCode + "," +
                                " extraInfo : " + extraInfo);
                        RecorderTypeMgr.updateRecordStatus(eventID, errorCode);
                        // A finished recording (event 2, code 1000) carries JSON with "type" and
                        // "dest". It is replaced by the VideoInfo JSON for that file, plus "rts"
                        // set to the current time in milliseconds.
                        if (eventID == 2 && errorCode ==
                                1000) {
                            // convert videoCutAudioInfo to VideoInfo
                            JSONObject object = new JSONObject(extraInfo);

                            int type = object.getInt("type");
                            String dest = object.getString("dest");

                            long videoStartTime = System.currentTimeMillis();
                            VideoCutAudioInfo videoCutAudioInfo = new VideoCutAudioInfo(dest);
                            VideoInfo videoInfo = mScreenRecordMgr.createOneVideoInfo
                                    (videoCutAudioInfo);
                            videoInfo.type = type;

                            JSONObject jobj = videoInfo.toJsonObject();
                            jobj.put("rts", videoStartTime);
                            extraInfo = jobj.toString();
                        } else if (eventID == 1 && errorCode !=
                                1002) {
                            // For event 1, every code except 1002 asks the recorder to stop its
                            // service if needed.
                            mScreenRecordMgr.stopServiceIfNeed();
                        }
                    } catch (Exception e) {
                        LogUtil.e(TAG, e.getMessage());
                    }
                    // Reached even when the block above threw. extraInfo is only reassigned as the
                    // last step of the rewrite, so the caller then gets the original string.
                    listener.onRecordResult(eventID, errorCode, extraInfo);
                }
            };
            mScreenRecordMgr.setRecordListener(mSRListener);
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mScreenRecordMgr != null) {
            // Only RESULT_OK marks the result as ready. The recorder still receives every result.
            mIsActivityResultReady = Activity.RESULT_OK == resultCode;
            mScreenRecordMgr.handleActivityResult(requestCode, resultCode, data);
        }
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                  int[] grantResults) {
        PermissionUtil.dispatchPermissionResult(requestCode, permissions, grantResults);
    }

    public static void enableHighPerformance(boolean isOpen) {
        UserSettings.put(UserSettings.KEY_HIGH_PERFORMANCE,
                isOpen);
    }

    public static void setAlbumName(String albumName) {
    }

    /**
     * Takes a short name, e.g. "RECORD_AUDIO" becomes "android.permission.RECORD_AUDIO". Returns 0
     * when granted or below API 23, and -17 when not granted or before init.
     */
    public static int checkSDKPermission(String permission) {
        int ret = 0;
        if (mMainActivity == null) {
            ret = -17;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!PermissionUtil.hasPermission(mMainActivity, ANDROID_PERMISSION_PREFIX +
                    permission)) {
                ret = -17;
            }
        }
        return ret;
    }

    public static void requestSDKPermission(final int eventID, final String permission) {
        // The %s is filled with true or false, e.g. {"permission" :"CAMERA", "isGrant": true }.
        final String warning = "{\"permission\" :\"" + permission + "\", \"isGrant\": %s }";
        if (mMainActivity == null) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Runtime permissions begin at API 23, so older systems are reported as granted at
            // once with code 0.
            reportResult(eventID, 0,
                    String.format(warning, true));
        } else {
            PermissionUtil.checkSystemPermission(mMainActivity, new
                    PermissionUtil.OnCheckPermissionListener() {
                        @Override
                        public void onResult(String permission, boolean isGrant) {
                            reportResult(eventID,
                                    isGrant ? 0 : -17,
                                    String.format(warning, isGrant));
                        }
                    }, ANDROID_PERMISSION_PREFIX + permission);
        }
    }

    private static void reportResult(int eventID, int errorCode, String extraInfo) {
        if (mSRListener != null) {
            mSRListener.onRecordResult(eventID, errorCode, extraInfo);
        }
    }

    public static boolean isRecording() {
        return RecorderTypeMgr.isRecording();
    }

    public static boolean isRecorderDialogShow() {
        return SrpUIController.getInstance().isShowed();
    }

    public static boolean startRecorder() {
        // Returns false when init has not run or RecorderTypeMgr refuses the start, e.g. while a
        // session is already running.
        if (mMainActivity != null && RecorderTypeMgr.toggleVideoStart()) {
            mCurType = 1;
            // With the activity layer on, the start goes through RecordControllerActivity with
            // code 1, and the stop below with code 103. Otherwise the recorder is called directly.
            if (mEnableActivityLayer) {
                RecordControllerActivity.recordHandler(1,
                        mMainActivity);
            } else {
                mScreenRecordMgr.prepareRecordEnv(1);
            }
            return true;
        }
        return false;
    }

    public static void stopRecorder() {
        if (mMainActivity != null && RecorderTypeMgr.toggleVideoEnd()) {
            if (mEnableActivityLayer) {
                RecordControllerActivity.recordHandler(103,
                        mMainActivity);
            } else {
                mScreenRecordMgr.stopRecord();
            }
        }
    }

    public static void setVideoQuality(int qualityFlag) {
        UserSettings.put(UserSettings.KEY_QUALITY_FLAG, qualityFlag);
    }

    public static void enableInGameAudio(boolean enable) {
        UserSettings.put(UserSettings.KEY_OPEN_AUDIO, enable);
    }

    public static void enableBgmMix(boolean enable) {
        UserSettings.put(UserSettings.KEY_BGM_MIX_ENABLE, enable);
    }

    public static void generateMomentsVideo(String videoEditInfo) {
        if (mScreenRecordMgr != null) {
            mScreenRecordMgr.generateMomentVideo(-1, videoEditInfo);
        }
    }

    public static void setCoverSize(int width, int height) {
        UserSettings.put(UserSettings.KEY_COVER_HEIGHT, height);
        UserSettings.put(UserSettings.KEY_COVER_WIDTH, width);
    }

    public static void generateVideoCover(int eventID, String videoPathJson) {
        if (mScreenRecordMgr != null) {
            mScreenRecordMgr.generatePandoraJson(eventID, videoPathJson, true);
        }
    }

    public static void setWatermark(String watermarkPath, float watermarkXPercent,
                                    float watermarkYPercent) {
        UserSettings.put(UserSettings.KEY_WATER_MARK_SRC, watermarkPath);
        UserSettings.put(UserSettings.KEY_WATER_MARK_X, watermarkXPercent);
        UserSettings.put(UserSettings.KEY_WATER_MARK_Y, watermarkYPercent);
    }

    public static void showRecorderDialog(float positionXPercent, float positionYPercent) {
        // Uses the same start toggle as startRecorder, so the dialog and direct recording cannot
        // both be started.
        if (mMainActivity != null && RecorderTypeMgr.toggleVideoStart()) {
            if (mMainActivity != null) {
                mCurType = 2;
                SrpUIController.getInstance().showRecordDialog(mMainActivity, true,
                        positionXPercent, positionYPercent);
            }
        }
    }

    public static void closeRecorderDialog() {
        if (mMainActivity != null && RecorderTypeMgr.toggleVideoEnd()) {
            // Recording is stopped only when the dialog was actually dismissed.
            if (SrpUIController.getInstance().dismissRecordDialog()) {
                if (mEnableActivityLayer) {
                    RecordControllerActivity.recordHandler(103, mMainActivity);
                } else {
                    mScreenRecordMgr.stopRecord();
                }
            }
        }
    }

    public static void updateRedDot(boolean showRedDot) {
        final SrpUIController uiController = SrpUIController.getInstance();
        uiController.updateRecordRedDot(showRedDot);
    }

    public static void lockRecorderPosition() {
        UserSettings.put(UserSettings.KEY_LOCK_POSITION, true);
        final SrpUIController uiController = SrpUIController.getInstance();
        uiController.lockManualRecorderDialog();
    }

    public static void unLockRecorderPosition() {
        UserSettings.put(UserSettings.KEY_LOCK_POSITION, false);
        final SrpUIController uiController = SrpUIController.getInstance();
        uiController.unLockManualRecorderDialog();
    }

    public static int getFreeDiskSpace() {
        // Megabytes of free external space, truncated to a whole number of MB by the casts.
        long size = (long) Utility.Space.getExternalAvailableSpaceInMB();
        return (int) size;
    }

    /**
     * albumName is unused; the video is deleted by srcPath.
     */
    public static void deleteVideoByAlbum(final int eventID, String albumName, final String srcPath) {
        if (mMainActivity != null) {
            // Without gallery support, success is reported without deleting anything.
            if (!DefaultSettings.getInstance().getSupportGallery()) {
                reportResult(eventID, 0, "deleteVideoByAlbum");
            } else {
                int result = GalleryUtils.deleteVideoWithUri(mMainActivity, srcPath);
                // Only -1 from the gallery helper counts as failure.
                if (result != -1) {
                    reportResult(eventID, 0, "deleteVideoByAlbum");
                } else {
                    reportResult(eventID, -1,
                            "deleteVideoByAlbum");
                }
            }
        }
    }

    public static void moveVideoToAlbum(final int eventID, String albumName, String srcPath) {
        if (mMainActivity != null) {
            mScreenRecordMgr.scanSavedMediaFile(eventID, srcPath, albumName, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    // A null URI means the media scan did not register the file. It is reported as
                    // -911 with empty extra info.
                    if (uri != null) {
                        reportResult(eventID, 0, uri.toString());
                    } else {
                        reportResult(eventID, -911, "");
                    }
                }
            });
        }
    }

    public static void getVideoMd5(int eventID, String videoPathJson) {
        if (mScreenRecordMgr != null) {
            mScreenRecordMgr.generatePandoraJson(eventID, videoPathJson, false);
        }
    }

    public static void getVideoInfo(int eventID, String videoPathJson) {
        if (mScreenRecordMgr != null) {
            mScreenRecordMgr.generateVideoInfoJson(eventID, videoPathJson);
        }
    }

    public static String getDeviceInfo() {
        final JSONObject deviceInfo = new JSONObject();
        try {
            // Build values are cached on first use. An SDK level of 0 marks the cache as not yet
            // filled.
            if (mModelName == null) {
                mModelName = Build.MODEL;
            }
            if (mSDKInt == 0) {
                mSDKInt = Build.VERSION.SDK_INT;
            }
            if (mManufacture == null) {
                mManufacture = Build.MANUFACTURER;
            }
            if (mBrand == null) {
                mBrand = Build.BRAND;
            }
            deviceInfo.put("SystemVersion", mSDKInt);
            deviceInfo.put("DeviceType", mModelName);
            deviceInfo.put("Manufacturer", mManufacture);
            deviceInfo.put("Brand", mBrand);
            deviceInfo.put("SdkVersion", "6.1.12_a32910be");

        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage());
        }

        return deviceInfo.toString();
    }

    public static void notifySpaceNotEnough() {
        if (mMainActivity == null) {
            LogUtil.e(TAG, "please invoke init first");
        } else {
            String notifyString = mMainActivity.getResources().getString(R
                    .string.psr_space_not_enough_tips);
            SrpUIController.getInstance().updateRecordDialogWarn(notifyString,
                    3);
        }
    }

    public static int getFdFromUri(String uriStr) {
        // Stays -1 when init has not run.
        int fd = -1;
        if (mMainActivity == null) {
            LogUtil.e(TAG, "please initial first");
        } else {
            fd = GalleryUtils.accessVideoFromUri(mMainActivity, uriStr);
        }
        return fd;
    }

    public static void setVideoOrientation(int orientation) {
        // Changes made during a recording are ignored, so one video never switches orientation
        // partway.
        if (!isRecording()) {
            UserSettings.put(UserSettings.KEY_ORIENTATION_SUPPORT,
                    orientation);
        }
    }

    public static void videoMerge(final int eventID, final String srcPath, final String
            videoHeader, final String
                                          imgTail) {
        if (mMainActivity != null) {
            // The merge is always run on the UI thread of the game activity.
            mMainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mScreenRecordMgr.videoMergeInner(eventID, srcPath, videoHeader, imgTail);
                }
            });
        }
    }

    public static void enableActivityLayer(boolean enable) {
        UserSettings.put(UserSettings.KEY_ACTIVITY_LAYER_SUPPORT, enable);
        mEnableActivityLayer = enable;
    }

    public static String getRecorderDialogPositionPercent() {
        // Returned before init, so callers can tell that no position exists yet.
        String positionPercent = "{\"x\":-1, \"y\": -1}";
        if (mMainActivity != null) {
            final SrpUIController uiController = SrpUIController.getInstance();
            final PointF p = uiController.getRecorderCurPosition();
            positionPercent = "{\"x\":" + p.x + ", \"y\":" + p.y + "}";
        }
        return positionPercent;
    }

    public static void clipVideo(int eventID, String videoEditJson) {
        if (mScreenRecordMgr != null) {
            mScreenRecordMgr.generateMomentVideo(eventID, videoEditJson);
        }
    }

    public static void enableCodecHighProfile(boolean enable) {
        LogUtil.d(TAG, "enableCodecHighProfile " + enable);
        UserSettings.put(UserSettings.KEY_CODEC_PROFILE_HIGH_SUPPORT, enable);
    }

    public static void setVideoQuality(int level, int quality) {
        // Accepts 10 to 4096 inclusive, e.g. 5000 is logged and dropped. The key is suffixed with
        // the level, so each level keeps its own value.
        if (quality <= 4096 && quality >= 10) {
            LogUtil.d(TAG, "setVideoQuality type:" + level + ",quality:" + quality);
            UserSettings.put(UserSettings.KEY_CST_QUALITY + level,
                    quality);
        } else {
            LogUtil.e(TAG, "quality is must less than 4096 or more than 10");
        }
    }

    public static void setVideoBitrate(int level, int bitrate) {
        // Accepts 1,000,000 to 20,000,000 inclusive, stored per level like quality.
        if (bitrate <= 20000000 && bitrate >= 1000000) {
            LogUtil.d(TAG, "setVideoQuality type:" + level + ",quality:" + bitrate);
            UserSettings.put(UserSettings.KEY_CST_BITRATE + level,
                    bitrate);
        } else {
            LogUtil.e(TAG, "bitrate is must less than 20000000 or more than 1000000");
        }
    }

    public static void setFrameRate(int framerate) {
        // Accepts 25 to 120 inclusive.
        if (framerate <= 120 && framerate >= 25) {
            LogUtil.d(TAG, "setFrameRate frameRate:" + framerate);
            UserSettings.put(UserSettings.KEY_CODEC_FRAME_RATE,
                    framerate);
        } else {
            LogUtil.e(TAG, "bitrate is must less than 120 or more than 25");
        }
    }


    public static void onRecorderTrigger(boolean isCheck) {
    }


    public static void enableMediaPermissionCache(boolean enable) {
        LogUtil.d(TAG, "enableMediaPermissionCache " + enable);
        UserSettings.put(UserSettings.KEY_REUSE_PROJECTION_PERM, enable);
    }

    public static void setCaptureSource(int captureSource) {
    }

    public static void updateTexture(long id, long h, ITextureReleasable releasable) {
    }

    public static void updateTexture(long id, long h, long releasable) {
    }

    public static void setShareRenderContext() {
        final EGLContext context = EGL14.eglGetCurrentContext();
        LogUtil.d(TAG, "setShareRenderContext :" + context + ", " + Thread.currentThread().toString());
    }


    public static void setAutoDetectedTimestamp(int duration, int firstFT, int secondFT, int thirdFT) {
        if (!(duration >= thirdFT && thirdFT > secondFT && secondFT > firstFT)) {
            LogUtil.e(TAG, "no meet the requirement : duration >= thirdFT > secondFT > firstFT");
        }
    }

    /**
     * Limits frames to about 30 per second using nanoTime. The first call only records a time.
     * After that, a frame less than 33 ms after the last kept frame is dropped. With calls at 0,
     * 20 and 40 ms, the 20 ms frame is dropped and the 40 ms frame is kept and becomes the new
     * reference.
     */
    public static boolean isNeedToDropFrame(int fps) {
        boolean bDropFrame = false;
        long nowTime = System.nanoTime();
        if (mLastFrameTime == 0) {
            mLastFrameTime = nowTime;
        } else {
            long delta = nowTime - mLastFrameTime;
            if (delta < 33000000) { //1/30 = 0.033333333 and nanoTime scale is 1000 000 * 1000
                bDropFrame = true;
            } else {
                mLastFrameTime = nowTime;
            }
        }
        return bDropFrame;
    }

    /**
     * Implemented in native code. It receives the listener pointer given to
     * setScreenRecordListener.
     */
    static native void nativeOnRecordResult(int eventID, int errorCode, String extraInfo, long
            listenerPtr);
}
