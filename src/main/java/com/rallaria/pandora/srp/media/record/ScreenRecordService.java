/*
 * Runs screen recording as an Android foreground service. A start request carrying the projection
 * grant builds a muxer, a screen encoder and an audio encoder; a second request while recording
 * stops it. Encoder and muxer callbacks become RecordStatus events and calls on a shared listener.
 * The muxer, listener, duration counter and lock are static, so every instance and binder client
 * works on one recording, and start, stop, pause and resume all lock sSync. When muxing ends, the
 * clip is kept only if it ran long enough, and type 2 clips are moved out of their TMP folder.
 */
package com.rallaria.pandora.srp.media.record;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;

import com.rallaria.pandora.srp.OnRecordListener;
import com.rallaria.pandora.srp.cache.DefaultSettings;
import com.rallaria.pandora.srp.event.Event;
import com.rallaria.pandora.srp.event.EventCenter;
import com.rallaria.pandora.srp.event.EventSource;
import com.rallaria.pandora.srp.util.SRCommon;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 符合Android平台的录屏服务。
 * 
 */
@SuppressLint("NewApi")
public class ScreenRecordService extends Service {
    private static final String TAG = "PSR ScreenRecordService";

    private MediaProjectionManager mMediaProjectionManager;
    /**
     * Static, so it is shared across instances. A non-null value is what startScreenRecord treats
     * as "already recording", and stopScreenRecord clears it.
     */
    private static MediaMuxerWrapper mMuxer;
    private MediaProjection mProjection;
    private MediaEncoder mMediaEncoder;

    /**
     * Minimum clip length in ms, read from DefaultSettings with DEFAULT_MIN_DURATION as fallback.
     * It is set in onCreate or the Context constructor and compared in whole seconds by integer
     * division, e.g. 2500 ms becomes 2 s.
     */
    private int mDefaultMinDurationMS;
    private static final int DEFAULT_MIN_DURATION = 2000;
    private Timer mTimer = null;
    /**
     * Seconds counted by the timer since the muxer started. It stops rising once it reaches the
     * minimum, so it only tells whether the minimum was met, not the real length.
     */
    private static int mDurationS;

    private static Object sSync = new Object();
    /**
     * Video type from EXTRA_VIDEO_TYPE, -1 until a start request sets it. The value 2 makes
     * OnMuxFinished move the file out of its TMP folder.
     */
    private int mType = -1;

    /**
     * 录屏结果回调监听器
     */
    private static OnRecordListener mSRListener;

    /**
     * Reset to false at the start of each attempt and set true only after every setup step
     * succeeds. The finally block in startScreenRecord reads it to report failure and tear down.
     */
    private static boolean mIsMuxerSuccess = false;

    /**
     * Intent extra keys read by startScreenRecord. EXTRA_RESULT_CODE also decides in
     * onStartCommand whether an intent starts anything.
     */
    public static final String EXTRA_RESULT_CODE = "com.rallaria.pandora.srp.media.record.ScreenRecordService.EXTRA_RESULT_CODE";
    public static final String EXTRA_VIDEO_FILE_PATH = "com.rallaria.pandora.srp.media.record.ScreenRecordService.EXTRA_VIDEO_FILE_PATH";
    public static final String EXTRA_VIDEO_BIT_RATE = "com.rallaria.pandora.srp.media.record.ScreenRecordService.EXTRA_VIDEO_BIT_RATE";
    public static final String EXTRA_VIDEO_FORMAT_WIDTH = "com.rallaria.pandora.srp.media.record.ScreenRecordService.EXTRA_VIDEO_FORMAT_WIDTH";
    public static final String EXTRA_VIDEO_FORMAT_HEIGHT = "com.rallaria.pandora.srp.media.record.ScreenRecordService.EXTRA_VIDEO_FORMAT_HEIGHT";
    public static final String EXTRA_TARGET_ACTIVITY = "com.rallaria.pandora.srp.media.record.ScreenRecordService.EXTRA_TARGET_ACTIVITY";
    public static final String EXTRA_VIDEO_TYPE = "com.rallaria.pandora.srp.media.record.ScreenRecordService.EXTRA_VIDEO_TYPE";
    public static final String EXTRA_AUDIO_SOURCE = "com.rallaria.pandora.srp.media.record.ScreenRecordService.EXTRA_AUDIO_SOURCE";
    public static final String EXTRA_AUDIO_ENGINE_TYPE = "com.rallaria.pandora.srp.media.record.ScreenRecordService.EXTRA_AUDIO_ENGINE_TYPE";
    public static final String EXTRA_RECORD_LISTENER = "com.rallaria.pandora.srp.media.record.ScreenRecordService.EXTRA_RECORD_LISTENER";
    
    /**
     * Maps encoder callbacks to event codes: 1002 on start, 1004 when audio can't be captured, and
     * 1001 when the screen encoder fails to stop. Each setup failure broadcasts 1003 and also
     * reports it to the listener with 1 as the first argument.
     */
    private final MediaEncoder.MediaEncoderListener mMediaEncoderListener = new MediaEncoder.MediaEncoderListener() {
        @Override
        public void onStartSuccess() {
            LogUtil.i( TAG , "StartSuccess");

            broadcastSREvent(1002);

            if(mSRListener != null) {
                // The extra info is a JSON object whose rts field holds the start time in epoch
                // milliseconds.
                String extraInfo = "{\"rts\":" + System.currentTimeMillis() + "}";
                mSRListener.onRecordResult(1, 1002, extraInfo);
            }
        }

        @Override
        public void onAudioRecordFail() {
            LogUtil.i( TAG , "onAudioRecordFail");
            broadcastSREvent(1004);
        }

        @Override
        public void onStopFail(MediaEncoder encoder) {
            // Only a failing screen encoder is broadcast; stop failures of other encoders are just
            // logged.
            if (encoder instanceof MediaScreenEncoder) {
                broadcastSREvent(1001);
            }
            LogUtil.i( TAG , "onStopFail:encoder=" + encoder);
        }

        @Override
        public void onCreateVirtualDisplayFail() {
            LogUtil.i( TAG , "onCreateVirtualDisplayFail");
            broadcastSREvent(1003);
            if(mSRListener != null) {
                mSRListener.onRecordResult(1, 1003, "");
            }
        }

        @Override
        public void onCreateWindowSurfaceFail() {
            LogUtil.i( TAG , "onCreateWindowSurfaceFail");
            broadcastSREvent(1003);
            if(mSRListener != null) {
                mSRListener.onRecordResult(1, 1003, "");
            }
        }

        @Override
        public void onOffScreenSurfaceFail() {
            LogUtil.i( TAG , "onCreateWindowSurfaceFail");
            broadcastSREvent(1003);
            if(mSRListener != null) {
                mSRListener.onRecordResult(1, 1003, "");
            }
        }
    };

    /**
     * Decides the outcome once the muxer has finished writing. Listener calls here pass 2 as the
     * first argument, where start-phase results pass 1.
     */
    private final MediaMuxerWrapper.MediaMuxerListener mMediaMuxerListener = new MediaMuxerWrapper.MediaMuxerListener() {
        @Override
        public void OnMuxFinished(MediaMuxerWrapper muxer) {
            try {
                String videoPathTmp = muxer.getOutputPath();
                LogUtil.i( TAG , "duration : " + mDurationS + ", Default duration : " + (mDefaultMinDurationMS / 1000));
                // Example: with a 2000 ms minimum, stopping after 1.5 s leaves mDurationS at 1,
                // below 2, so the clip is reported as too short with code -18.
                if (mDurationS >= (mDefaultMinDurationMS / 1000)) {
                    String videoPath = videoPathTmp;
                    if (mType == 2) {
                        // Removes every "TMP" followed by the path separator, e.g. a path ending
                        // TMP/a.mp4 becomes one ending a.mp4 in the parent folder.
                        videoPath = videoPathTmp.replace("TMP" + File.separator, "");
                        LogUtil.i( TAG , "fromFile:" + videoPathTmp + " <<< toFile:" + videoPath);
                        File fromFile = new File(videoPathTmp);
                        File toFile = new File(videoPath);
                        // If the rename fails the temp path is kept and reported instead, so the
                        // path sent out is where the file actually is.
                        if (fromFile.renameTo(toFile)) {
                            fromFile.delete();
                        } else {
                            videoPath = videoPathTmp;
                        }
                    }
                
                    broadcastSREvent(1000, videoPath);

                    JSONObject data = new JSONObject();
                    data.put("type", mType);
                    data.put("dest", videoPath);
                    if(mSRListener != null) {
                        mSRListener.onRecordResult(2, 1000, data.toString());
                    }
                } else {
                    // Too-short clips are broadcast as 1001 with the temp path; the file is not
                    // deleted here.
                    broadcastSREvent(1001, videoPathTmp);
                    if(mSRListener != null) {
                        mSRListener.onRecordResult(2, -18, "duration less than " + mDefaultMinDurationMS + "ms");
                    }
                }
            } catch (Exception e) {
                // Any exception in this handler, such as from getOutputPath or the JSON calls, is
                // reported as 1001 with an empty path and listener code -911.
                broadcastSREvent(1001, "");
                if(mSRListener != null) {
                    mSRListener.onRecordResult(2, -911, "get output path error:" + e.getMessage());
                }
            }
        }
    };

    /**
     * Returned from onBind, so bound clients get this instance and call the public start, stop,
     * pause and resume methods directly.
     */
    private ScreenRecordBinder mBinder = new ScreenRecordBinder();

    /**
     * 录屏服务onBind生命周期中返回的对象。
     */
    public class ScreenRecordBinder extends Binder {
        public ScreenRecordService getService() {
            return ScreenRecordService.this;
        }
    }

    /**
     * 无参构造方法。
     */
    public ScreenRecordService() {
    }

    /**
     * 需传入上下文的构造方法。
     *
     * @param ctx   上下文。
     */
    public ScreenRecordService(Context ctx) {
        // Sets the same two fields onCreate sets, without building the notification or going
        // foreground. startScreenRecord needs mMediaProjectionManager from one of the two.
        LogUtil.v(TAG, "ScreenRecordService start");
        mMediaProjectionManager = (MediaProjectionManager) ctx.getSystemService(MEDIA_PROJECTION_SERVICE);
        mDefaultMinDurationMS = DefaultSettings.getInstance().getFreeRecordMinDuration(DEFAULT_MIN_DURATION);
    }

    /**
     * 开始录屏；若已在录屏，则停止录屏。
     *
     * @param intent    系统录屏需要的，相关配置参数。（使用者请勿修改，必须跟系统给的参数一致，否则录屏不成功。）
     */
    public void startScreenRecord(Intent intent) {
        // sSync is static, so all instances take turns on start and stop. Java locks are
        // reentrant, so the nested stopScreenRecord calls below don't block.
        synchronized (sSync){
            String extraInfo = "";
            // Toggle: with no muxer a new recording is started, otherwise the else branch stops
            // the current one.
            if (mMuxer == null) {
                /**
                 * 传进来的intent，可以通过getIntExtra获取到的值有：
                 *  1. resultCode：系统返回录屏请求时的结果码，用于生成{@link MediaProjection}对象；
                 *  2. videoFilePath：视频文件存放的目的地；
                 *  3. audioSource：音频输入来源；
                 *  4. audioEngineType：使用的音频引擎，有System、Wwise；
                 */
                int resultCode = intent.getIntExtra(EXTRA_RESULT_CODE, 0);
                String videoFilePath = intent.getStringExtra(EXTRA_VIDEO_FILE_PATH);
                int recordBitRate = intent.getIntExtra(EXTRA_VIDEO_BIT_RATE, 0);
                int mVideoWidth = intent.getIntExtra(EXTRA_VIDEO_FORMAT_WIDTH, 0);
                int mVideoHeight = intent.getIntExtra(EXTRA_VIDEO_FORMAT_HEIGHT, 0);
                int audioSource = intent.getIntExtra(EXTRA_AUDIO_SOURCE, 1);
                int audioEngineType = intent.getIntExtra(EXTRA_AUDIO_ENGINE_TYPE, 1);
                mType = intent.getIntExtra(EXTRA_VIDEO_TYPE, -1);
                LogUtil.i(TAG, "recordBitRate:" + recordBitRate + ",mVideoWidth:" + mVideoWidth + ",mVideoHeight:"
                        + mVideoHeight + ", videoFilePath : " + videoFilePath);
                mIsMuxerSuccess = false;
                try {
                    // A projection left over from an earlier attempt is stopped before a new one
                    // is requested.
                    if (mProjection != null) {
                        mProjection.stop();
                        mProjection = null;
                        LogUtil.i(TAG, "mProjection is closed!");
                    }
                    // resultCode and the intent's data must be exactly what the system returned
                    // for the capture request. A null projection skips all setup, and the finally
                    // block then reports failure.
                    mProjection = mMediaProjectionManager.getMediaProjection(resultCode, intent);
                    if (mProjection != null) {
                        // Screen density is passed to the screen encoder along with the requested
                        // size and bit rate.
                        DisplayMetrics displayMetrics = SRCommon.getContext().getResources().getDisplayMetrics();
                        int density = displayMetrics.densityDpi;
                        LogUtil.v( TAG , "startRecording:");
                        mMuxer = new MediaMuxerWrapper(videoFilePath, mMediaMuxerListener);
                        mMediaEncoder = new MediaScreenEncoder(mMuxer, mMediaEncoderListener,
                                mProjection, mVideoWidth, mVideoHeight, density, recordBitRate);
                        mMediaEncoder.start("GR-ScreenEncoder");

                        AudioRecorder recorder = null;
                        // Wwise capture is chosen only when in-game music is enabled and both
                        // audio source and engine type are 2. Otherwise system capture is used,
                        // and its init returns false while in-game music is enabled.
                        if (DefaultSettings.getInstance().getSupportMusicInGame()) {
                            if (audioSource == 2 && audioEngineType == 2) {
                                recorder = new WwiseAudioRecorder();
                                LogUtil.i(TAG, "use wwise audio recorder");
                            }
                        }
                        if (recorder == null) {
                            recorder = new SystemAudioRecord();
                        }
                        // If audio can't start, recording goes on with video only, and
                        // onAudioRecordFail broadcasts 1004.
                        if (recorder.init()) {
                            new MediaAudioEncoder(mMuxer, mMediaEncoderListener, recorder).start("GR-AudioEncoder");
                        } else {
                            recorder.stop();
                            recorder.release();
                            if(mMediaEncoderListener != null) {
                                mMediaEncoderListener.onAudioRecordFail();
                            }
                        }
                        // The muxer is prepared and started only after every encoder has been
                        // attached to it.
                        mMuxer.prepare();
                        mMuxer.startRecording();
    
                        // Duration restarts at zero. The timer ticks once a second from one second
                        // on and cancels itself at the minimum, e.g. on its second tick for 2000
                        // ms.
                        mDurationS = 0;
                        mTimer = new Timer();
                        mTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                mDurationS++;
                                if (mDurationS >= (mDefaultMinDurationMS / 1000)) {
                                    mTimer.cancel();
                                    mTimer = null;
                                }
                            }
                        }, 1000, 1000);
                        // Reached only when every step above returned without throwing.
                        mIsMuxerSuccess = true;
                    }
                } catch (IOException e) {
                    extraInfo = e.getMessage();
                    LogUtil.e( TAG, "startScreenRecord:", e);
                } catch (Exception e) {
                    extraInfo = e.getMessage();
                    LogUtil.e( TAG, "mMediaProjection stop fail:" + e.getMessage());
                } catch (Throwable e) {
                    // Errors and other throwables are caught as well, so the finally block can
                    // still report and clean up.
                    extraInfo = e.getMessage();
                } finally {
                    // Failure is reported as 1003 with the exception message, or an empty string
                    // when nothing was thrown. Whatever was built is then released.
                    if (!mIsMuxerSuccess) {
                        if(mSRListener != null) {
                            mSRListener.onRecordResult(1, 1003, extraInfo);
                        }
                        stopScreenRecord();
                    }
                }
            } else {
                stopScreenRecord();
            }
        }
    }

    /** 
     * 停止录屏
     */
    public void stopScreenRecord() {
        // Each step is guarded by a null check, so calling this when idle does nothing.
        synchronized (sSync) {
            if (mMuxer != null) {
                mMuxer.stopRecording();
                mMuxer = null;
            }
            if (mMediaEncoder != null) {
                mMediaEncoder = null;
                // The screen encoder stops the projection itself once it has drained.
                mProjection = null;
            } else if (mProjection != null) {
                // No encoder took this projection, so it is stopped here.
                mProjection.stop();
                mProjection = null;
            }
            // Cancels the duration timer if it hasn't reached the minimum yet. mDurationS keeps
            // its value for OnMuxFinished to read.
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }
    }

    /**
     * 暂停录屏。
     */
    public void pauseScreenRecord() {
        // Only forwards to the muxer; does nothing when no recording exists.
        synchronized (sSync) {
            if (mMuxer != null) {
                mMuxer.pauseRecording();
            }
        }
    }

    /**
     * 继续录屏。
     */
    public void resumeScreenRecord() {
        // Only forwards to the muxer; does nothing when no recording exists.
        synchronized (sSync) {
            if (mMuxer != null) {
                mMuxer.resumeRecording();
            }
        }
    }

    /**
     * Posts to EventCenter under the source "RecordStatus" at normal rank, with the optional
     * arguments (a file path where given) as payload.
     */
    private void broadcastSREvent(int event, Object ... args) {
        EventCenter.notify(new EventSource("RecordStatus"), event, Event.EventRank.NORMAL, args);
    }

    /**
     * 设置录屏结果回调监听器。
     */
    public static void setScreenRecordListener(OnRecordListener srListener) {
        // The listener is static, so it applies to every instance and stays set until replaced.
        LogUtil.d(TAG, "setScreenRecordListener");
        mSRListener = srListener;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.v(TAG, "ScreenRecordService start");
        mMediaProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        mDefaultMinDurationMS = DefaultSettings.getInstance().getFreeRecordMinDuration(DEFAULT_MIN_DURATION);

        // Builds the notification and calls startForeground, so the service runs in the foreground
        // from creation.
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only intents carrying EXTRA_RESULT_CODE start anything. Because startScreenRecord
        // toggles, a second such intent while recording stops it.
        if (intent != null && intent.hasExtra(EXTRA_RESULT_CODE)) {
            startScreenRecord(intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Recording is stopped before the service goes away, then the foreground notification is
        // removed.
        stopScreenRecord();
        super.onDestroy();
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    private void createNotificationChannel() {
        Notification.Builder builder = new Notification.Builder(this.getApplicationContext());
        Intent nfIntent = new Intent(this, ScreenRecordService.class);

        Resources res =  getResources();
        // getIdentifier returns 0 for a missing resource, so the > 0 checks below simply leave
        // that part out.
        int smallIconId = res.getIdentifier("psr_notification_small_icon", "drawable", this.getPackageName());
        int largeIconId = res.getIdentifier("psr_notification_large_icon", "drawable", this.getPackageName());
        int contentTextId = res.getIdentifier("psr_notification_content", "string", this.getPackageName());

        // Tapping the notification sends an intent with no extras back to this service, and
        // onStartCommand ignores it. FLAG_IMMUTABLE is set on API 23 and later, where it exists.
        builder.setContentIntent(PendingIntent.getService(this, 0, nfIntent,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0))
                .setWhen(System.currentTimeMillis());
        if (smallIconId > 0) {
            builder.setSmallIcon(smallIconId);
        }
        if (largeIconId > 0) {
            builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), largeIconId));
        }
        if (contentTextId > 0) {
            builder.setContentText(res.getString(contentTextId));
        }
        // The builder's channel id and the channel created below must match; both use
        // "notification_id" on API 26 and later.
        if (Build.VERSION.SDK_INT >= 26) {
            builder.setChannelId("notification_id");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel("notification_id", "notification_name", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        Notification notification = builder.build();
        notification.defaults = Notification.DEFAULT_SOUND;
        // startForeground needs a non-zero id; 110 identifies this notification.
        startForeground(110, notification);
    }
}
