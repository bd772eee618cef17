package com.rallaria.pandora.srp.media.record;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.view.Surface;

import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.IOException;

/**
 * H.264 encoder of the screen: the projection mirrors the screen into GetScreenData's surface,
 * which draws each kept frame (with the watermark) into this codec's input surface.
 */
public class MediaScreenEncoder extends MediaEncoder {
    private static final String TAG = "PSR MediaScreenEncoder";
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final int I_FRAME_INTERVAL = 1;
    private static final long SURFACE_WAIT_MS = 3000;

    /**
     * Notified once the projection has been released at the end of a recording.
     */
    public static final Object mSyncProjectReleaseLock = new Object();

    private final MediaProjection mMediaProjection;
    private final int mWidth;
    private final int mHeight;
    private final int mDensity;
    private final int mBitRate;
    private GetScreenData mGetScreenData;
    private VirtualDisplay mVirtualDisplay;

    public MediaScreenEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener,
                              MediaProjection projection, int width, int height, int density,
                              int bitRate) {
        super(muxer, listener);
        mMediaProjection = projection;
        mWidth = width;
        mHeight = height;
        mDensity = density;
        mBitRate = bitRate;
    }

    @Override
    protected void prepare() throws IOException {
        mTrackIndex = -1;
        mIsEOS = false;
        mMuxerStarted = false;
        int frameRate = UserSettings.getInt(UserSettings.KEY_CODEC_FRAME_RATE, 30);
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
        if (UserSettings.getBoolean(UserSettings.KEY_CODEC_PROFILE_HIGH_SUPPORT, false)) {
            format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
            format.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel4);
        }
        mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        Surface inputSurface = mMediaCodec.createInputSurface();
        mMediaCodec.start();

        mGetScreenData = new GetScreenData(mMediaProjection, mWidth, mHeight, mDensity,
                inputSurface, mListener);
        mGetScreenData.startGetDataThread();
        synchronized (GetScreenData.mSyncLock) {
            mGetScreenData.createVirtualDisplay();
            try {
                GetScreenData.mSyncLock.wait(SURFACE_WAIT_MS);
            } catch (InterruptedException e) {
                LogUtil.w(TAG, "interrupted waiting for the capture surface", e);
            }
        }
        // a missing capture surface has already been reported by GetScreenData
        Surface captureSurface = mGetScreenData.getSurface();
        if (captureSurface != null) {
            mVirtualDisplay = mMediaProjection.createVirtualDisplay("PSR_Capture_Screen", mWidth,
                    mHeight, mDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    captureSurface, null, null);
            if (mVirtualDisplay == null && mListener != null) {
                mListener.onCreateVirtualDisplayFail();
            }
        }
    }

    @Override
    protected void signalEndOfInputStream() {
        if (mMediaCodec != null && mIsCapturing) {
            mMediaCodec.signalEndOfInputStream();
            mIsEOS = true;
        }
    }

    @Override
    protected void release() {
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
        if (mGetScreenData != null) {
            mGetScreenData.release();
            mGetScreenData.shutdown();
            mGetScreenData = null;
        }
        try {
            mMediaProjection.stop();
        } catch (Exception e) {
            LogUtil.w(TAG, "stopping projection failed", e);
        }
        synchronized (mSyncProjectReleaseLock) {
            mSyncProjectReleaseLock.notifyAll();
        }
        super.release();
    }
}
