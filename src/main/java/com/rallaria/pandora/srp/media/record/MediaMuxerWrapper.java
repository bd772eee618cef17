package com.rallaria.pandora.srp.media.record;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the tracks of its encoders into one MP4 file. The muxer starts once every prepared
 * encoder has added its track, and the listener hears OnMuxFinished once every encoder has been
 * released and the file is closed.
 */
public class MediaMuxerWrapper {
    private static final String TAG = "PSR MediaMuxerWrapper";
    private static final long START_WAIT_MS = 1000;

    public interface MediaMuxerListener {
        void OnMuxFinished(MediaMuxerWrapper muxer);
    }

    private final String mOutputPath;
    private final MediaMuxer mMediaMuxer;
    private final MediaMuxerListener mListener;
    private final List<MediaEncoder> mEncoders = new ArrayList<>();
    private int mTrackEncoders;
    private int mAddedTracks;
    private int mReleased;
    private boolean mIsStarted;
    private boolean mFinished;

    public MediaMuxerWrapper(String outputPath, MediaMuxerListener listener) throws IOException {
        mOutputPath = outputPath;
        mListener = listener;
        mMediaMuxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    public String getOutputPath() {
        return mOutputPath;
    }

    synchronized void addEncoder(MediaEncoder encoder) {
        mEncoders.add(encoder);
    }

    /**
     * Prepares every encoder; those that got a codec each bring a track.
     */
    public void prepare() throws IOException {
        for (MediaEncoder encoder : encoders()) {
            encoder.prepare();
            if (encoder.mMediaCodec != null) {
                synchronized (this) {
                    mTrackEncoders++;
                }
            }
        }
    }

    public void startRecording() {
        for (MediaEncoder encoder : encoders()) {
            encoder.startRecording();
        }
    }

    public void stopRecording() {
        for (MediaEncoder encoder : encoders()) {
            encoder.stopRecording();
        }
    }

    public void pauseRecording() {
        for (MediaEncoder encoder : encoders()) {
            encoder.pauseRecording();
        }
    }

    public void resumeRecording() {
        for (MediaEncoder encoder : encoders()) {
            encoder.resumeRecording();
        }
    }

    private synchronized List<MediaEncoder> encoders() {
        return new ArrayList<>(mEncoders);
    }

    synchronized int addTrack(MediaFormat format) {
        return mMediaMuxer.addTrack(format);
    }

    /**
     * Called by an encoder after adding its track. The last one starts the muxer; the others wait
     * for that a short while, then ask isStarted() again as output comes. Returns whether the
     * muxer is running.
     */
    synchronized boolean start() {
        mAddedTracks++;
        if (mAddedTracks == mTrackEncoders) {
            mMediaMuxer.start();
            mIsStarted = true;
            notifyAll();
        }
        long end = System.currentTimeMillis() + START_WAIT_MS;
        while (!mIsStarted && !mFinished && System.currentTimeMillis() < end) {
            try {
                wait(Math.max(1, end - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                break;
            }
        }
        return mIsStarted;
    }

    synchronized boolean isStarted() {
        return mIsStarted;
    }

    synchronized void writeSampleData(int trackIndex, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (mIsStarted && !mFinished) {
            mMediaMuxer.writeSampleData(trackIndex, data, info);
        }
    }

    /**
     * Called by each encoder when it has released its codec; the last one closes the file.
     */
    void encoderReleased(MediaEncoder encoder) {
        synchronized (this) {
            mReleased++;
            if (mReleased < mEncoders.size() || mFinished) {
                return;
            }
            mFinished = true;
            notifyAll();
            try {
                if (mIsStarted) {
                    mMediaMuxer.stop();
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "failed stopping muxer", e);
            }
            mIsStarted = false;
            mMediaMuxer.release();
        }
        if (mListener != null) {
            mListener.OnMuxFinished(this);
        }
    }
}
