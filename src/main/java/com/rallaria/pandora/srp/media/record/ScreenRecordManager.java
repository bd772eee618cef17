/*
 * Drives Android screen recording through MediaProjection. prepareRecordEnv gets a
 * ScreenRecordService: it binds to it as a service when both the app's target SDK and the device
 * are above 28, and otherwise creates it directly. It then asks the user for capture permission,
 * unless a stored grant can be reused. handleActivityResult turns the granted Intent into a start
 * request by adding path, bit rate, size, type and audio extras, registers a codec callback that
 * forwards status and timing, and passes the Intent to the service. mData holds the granted Intent
 * across recordings only while reuse is enabled.
 */
package com.rallaria.pandora.srp.media.record;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import com.rallaria.pandora.nsr.IRecorderProtocol;
import com.rallaria.pandora.srp.cache.DefaultSettings;
import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.media.info.AudioSource;
import com.rallaria.pandora.srp.media.info.MediaInfo;
import com.rallaria.pandora.srp.media.info.VideoQuality;
import com.rallaria.pandora.srp.sdk.MMCodecSdk;
import com.rallaria.pandora.srp.sdk.RecordCallback;
import com.rallaria.pandora.srp.util.PathUtil;
import com.rallaria.pandora.srp.util.log.LogUtil;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenRecordManager extends IRecorderProtocol {
    /**
     * API level 28 is Android P; the checks use a strict greater-than, so only API 29 and newer
     * take the bound-service path.
     */
    private static final int ANDROID_P = 28;
    private static String TAG = "PSR ScreenRecordManager";
    /**
     * Static, so every instance shares it; if the package lookup fails it keeps its earlier value,
     * 0 at first, and 0 disables the bound-service path.
     */
    private static int mTargetSdkVer = 0;

    /**
     * Granted screen-capture Intent, stored after a start; while it is non-null, prepareRecordEnv
     * skips the permission prompt and replays it.
     */
    private Intent mData;
    /**
     * Stays null until it is created or bound; the pause, resume and stop calls do nothing while
     * it is null.
     */
    private ScreenRecordService mSRService;
    private boolean mIsReuseScreenPermission;

    /**
     * Binding is asynchronous, so on the bound path the service exists only from here on; a
     * reusable grant is replayed here rather than in prepareRecordEnv, whose own replay covers
     * only the direct-construction branch.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ScreenRecordService.ScreenRecordBinder binder = (ScreenRecordService.ScreenRecordBinder) service;
            mSRService = binder.getService();
            if(mIsReuseScreenPermission && mData != null) {
                handleActivityResult(REQUEST_CODE_SCREEN_CAPTURE,
                        Activity.RESULT_OK, mData);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mSRService = null;
        }
    };

    public ScreenRecordManager(Activity act) {
        super(act);
        initRecordEnv(act);
    }

    @Override
    public void initRecordEnv(Activity act) {
        super.initRecordEnv(act);
        try {
            PackageInfo packageInfo = mAct.getPackageManager().getPackageInfo(mAct.getPackageName(), 0);
            // Any exception is swallowed, leaving the target SDK value as it was.
            mTargetSdkVer = packageInfo.applicationInfo.targetSdkVersion;
        } catch (Exception e) {
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void prepareRecordEnv(int type) {
        LogUtil.i(TAG, "prepareRecordEnv start");
        mRecordType = type;
        // Cleared so that onStatus falls back to event id 3 until new cut audio info is set.
        mVideoCutAudioInfoArray = null;

        mIsReuseScreenPermission = UserSettings.getBoolean(UserSettings.KEY_REUSE_PROJECTION_PERM, false);
        // With reuse off, the previous grant is dropped, which forces a new permission prompt
        // below.
        if(!mIsReuseScreenPermission) {
            mData = null;
        }

        // above Android P on both sides the recorder runs as a bound service
        if(mTargetSdkVer > ANDROID_P && Build.VERSION.SDK_INT > ANDROID_P) {
            Intent intent = new Intent();
            intent.setClass(mGameAct, ScreenRecordService.class);
            // Returns before the service is connected; mSRService may still be null or stale until
            // onServiceConnected runs.
            mGameAct.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            if(mSRService == null) {
                mSRService = new ScreenRecordService(mGameAct);
            }
            // Replays the stored grant right away, because the service was created synchronously
            // just above.
            if(mIsReuseScreenPermission && mData != null) {
                handleActivityResult(REQUEST_CODE_SCREEN_CAPTURE, Activity.RESULT_OK, mData);
            }
        }

        // A prompt is needed only when no grant is held; if the capture Intent resolves to no
        // activity, code -17 is reported instead.
        if(mData == null) {
            MediaProjectionManager mpManager = (MediaProjectionManager)mAct.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            if (mpManager != null) {
                Intent intent = mpManager.createScreenCaptureIntent();
                if (mAct.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
                    mSRListener.onRecordResult(1, -17, "");
                } else {
                    if (intent.resolveActivityInfo(mAct.getPackageManager(), 0) != null) {
                        // The grant comes back through the Activity's result, which must be
                        // forwarded to handleActivityResult with this request code.
                        mAct.startActivityForResult(intent, REQUEST_CODE_SCREEN_CAPTURE);
                    } else {
                        mSRListener.onRecordResult(1, -17, "");
                    }

                    LogUtil.i(TAG, "prepareRecordEnv end");
                }
            } else {
                mSRListener.onRecordResult(1, -17, "cant get MediaProjectionManager");
            }
        }
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.v(TAG, "onActivityResult:resultCode=" + resultCode
                + ",data=" + data);
        // Results with any other request code are ignored.
        if (REQUEST_CODE_SCREEN_CAPTURE == requestCode) {
            if (resultCode != Activity.RESULT_OK) {
                if (mSRListener != null) {
                    mSRListener.onRecordResult(1, -15, "permission request cancel by user");
                }
                return;
            }

            // Without a loaded codec library, the request fails with 1003 before any file path is
            // created.
            if(!MMCodecSdk.getInstance().isSystemLoadSuccess()) {
                mSRListener.onRecordResult(1, 1003, "fail to start record");
                return;
            }

            try {
                if (mRecordType == -1) {
                    mSRListener.onRecordResult(1, 1003, "type is -1");
                    return;
                }

                // The quality flag defaults to 2 when the user has not set one.
                VideoQuality vq = new VideoQuality(
                        UserSettings.getInt(UserSettings.KEY_QUALITY_FLAG,
                                2));
                mVideoPathTmp = PathUtil.createVideoFilePathTmp(
                        mRecordType);
                int videoBitRate = MediaInfo.getBitRate(vq.mType);
                int orientation = DefaultSettings.getInstance().getSupportedOrientation(
                        2);
                // Orientation 2 makes the width the larger side. For example, a 720x1280 quality
                // becomes 1280x720 with orientation 2, and 720x1280 otherwise.
                if (orientation == 2) {
                    mVideoWidth = Math.max(vq.mVideoWidth, vq.mVideoHeight);
                    mVideoHeight = Math.min(vq.mVideoWidth, vq.mVideoHeight);
                } else {
                    mVideoWidth = Math.min(vq.mVideoWidth, vq.mVideoHeight);
                    mVideoHeight = Math.max(vq.mVideoWidth, vq.mVideoHeight);
                }
                LogUtil.d(TAG, "handleActivityResult start");
                // These extras are written into the granted Intent itself, so a replayed mData has
                // the previous run's values overwritten.
                data.putExtra("com.rallaria.pandora.srp.media.record.ScreenRecordService.EXTRA_RESULT_CODE", resultCode);
                data.putExtra("com.rallaria.pandora.srp.media.record.ScreenRecordService.EXTRA_VIDEO_FILE_PATH", mVideoPathTmp);
                data.putExtra("com.rallaria.pandora.srp.media.record.ScreenRecordService.EXTRA_VIDEO_BIT_RATE", videoBitRate);
                data.putExtra("com.rallaria.pandora.srp.media.record.ScreenRecordService.EXTRA_VIDEO_FORMAT_WIDTH", mVideoWidth);
                data.putExtra("com.rallaria.pandora.srp.media.record.ScreenRecordService.EXTRA_VIDEO_FORMAT_HEIGHT", mVideoHeight);
                data.putExtra("com.rallaria.pandora.srp.media.record.ScreenRecordService.EXTRA_VIDEO_TYPE", mRecordType);
                // Audio extras are added only when in-game music is supported; the engine type is
                // set to 2 only for audio source type 2 with a "wwise" engine name, compared
                // without regard to case.
                if(DefaultSettings.getInstance().getSupportMusicInGame()) {
                    AudioSource audioSourceData = new AudioSource(UserSettings.getBoolean(UserSettings.KEY_OPEN_AUDIO, false));
                    data.putExtra("com.rallaria.pandora.srp.media.record.ScreenRecordService.EXTRA_AUDIO_SOURCE", audioSourceData.type);
                    if(2 == audioSourceData.type) {
                        if(TextUtils.equals("Wwise".toLowerCase(), DefaultSettings.getInstance().getMusicEngineInGame().toLowerCase())) {
                            data.putExtra("com.rallaria.pandora.srp.media.record.ScreenRecordService.EXTRA_AUDIO_ENGINE_TYPE", 2);
                        }
                    }
                }

                // onStatus reports event id 3 unless the first cut audio entry has an event id
                // other than -1, and wraps the speed as a small JSON object.
                MMCodecSdk.getInstance().SetCallback(RecordCallback.class,
                        new RecordCallback() {
                            @Override
                            public void onStatus(final int statusCode, final int speed) {
                                LogUtil.d(TAG, "statusCode " + statusCode + " , speed : " + speed);
                                int eventID = 3;
                                if(mVideoCutAudioInfoArray != null && mVideoCutAudioInfoArray[0] != null && mVideoCutAudioInfoArray[0].eventID != -1) {
                                    eventID = mVideoCutAudioInfoArray[0].eventID;
                                }
                                if (mSRListener != null) {
                                    mSRListener.onRecordResult(eventID, statusCode, "{\"speed\":" + speed + "}");
                                }
                            }

                            @Override
                            public void onVideoTime(final long[][] timeArray, final long[][] encodeSecondTimeArray) {
                                handleTimeArray(timeArray, encodeSecondTimeArray);
                            }
                        });

                if (mSRService != null)
                    mSRService.startScreenRecord(data);
                // Stored so a later prepareRecordEnv, or a service reconnect, can replay it when
                // reuse is enabled.
                mData = data;
                LogUtil.i(TAG, "handleActivityResult end");
            } catch (Exception e) {
                LogUtil.e(TAG, e.getMessage());
                mSRListener.onRecordResult(1, -7,
                        "");
            }
        }

    }

    @Override
    public void stopRecord(){
        if(mSRService != null) {
            mSRService.stopScreenRecord();
            // The grant survives a stop only when permission reuse is on.
            if(!mIsReuseScreenPermission) {
                mData = null;
            }
        }

        stopServiceIfNeed();

        // Waits at most 100 ms on the encoder's lock, giving the projection release a moment to
        // finish. It returns on a notify or at timeout, and an interrupt is ignored.
        synchronized (MediaScreenEncoder.mSyncProjectReleaseLock) {
            try {
                MediaScreenEncoder.mSyncProjectReleaseLock.wait(100);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void stopServiceIfNeed() {
        // Uses the same condition as the bind in prepareRecordEnv, so unbinding only follows a
        // bind made on that path.
        if (null != mSRService && mTargetSdkVer > ANDROID_P && Build.VERSION.SDK_INT > ANDROID_P) {
            mSRService.stopSelf();
            mGameAct.unbindService(mServiceConnection);
            // Cleared so that the next prepareRecordEnv binds afresh and the control calls stop
            // reaching the old service.
            mSRService = null;
        }
    }

    @Override
    public void resumeRecord(){
        // Does nothing when no service is held.
        if (mSRService != null) {
            mSRService.resumeScreenRecord();
        }
    }

    @Override
    public void pauseRecord(){
        // Does nothing when no service is held.
        if (mSRService != null) {
            mSRService.pauseScreenRecord();
        }
    }
}
