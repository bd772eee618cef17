package com.rallaria.pandora.srp.media.record;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One MediaCodec encoder feeding a track of a MediaMuxerWrapper. Its own thread drains the codec
 * whenever frameAvailableSoon is called, and on stop ends the stream, drains the rest and
 * releases the codec. Time spent paused is cut out of the output timestamps.
 */
public abstract class MediaEncoder implements Runnable {
    private static final String TAG = "PSR MediaEncoder";
    protected static final int TIMEOUT_USEC = 10000;

    public interface MediaEncoderListener {
        void onStartSuccess();

        void onAudioRecordFail();

        void onStopFail(MediaEncoder encoder);

        void onCreateVirtualDisplayFail();

        void onCreateWindowSurfaceFail();

        void onOffScreenSurfaceFail();
    }

    protected final Object mSync = new Object();
    protected volatile boolean mIsCapturing;
    protected volatile boolean mRequestStop;
    protected volatile boolean mRequestPause;
    protected boolean mIsEOS;
    protected boolean mMuxerStarted;
    protected int mTrackIndex = -1;
    protected MediaCodec mMediaCodec;
    protected final MediaEncoderListener mListener;
    protected final MediaMuxerWrapper mMuxer;

    private int mRequestDrain;
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    private long mPauseStartUs = -1;
    private long mPausedUs;
    private long mLastOutputUs;

    public MediaEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener) {
        mMuxer = muxer;
        mListener = listener;
        muxer.addEncoder(this);
    }

    /**
     * Starts the drain thread; it waits until recording starts.
     */
    public void start(String threadName) {
        new Thread(this, threadName).start();
    }

    protected abstract void prepare() throws IOException;

    protected void startRecording() {
        synchronized (mSync) {
            mIsCapturing = true;
            mRequestStop = false;
            mSync.notifyAll();
        }
    }

    protected void stopRecording() {
        synchronized (mSync) {
            if (mRequestStop) {
                return;
            }
            mRequestStop = true;
            mSync.notifyAll();
        }
    }

    protected void pauseRecording() {
        synchronized (mSync) {
            if (!mRequestPause) {
                mRequestPause = true;
                mPauseStartUs = System.nanoTime() / 1000;
            }
        }
    }

    protected void resumeRecording() {
        synchronized (mSync) {
            if (mRequestPause) {
                mPausedUs += System.nanoTime() / 1000 - mPauseStartUs;
                mRequestPause = false;
                mSync.notifyAll();
            }
        }
    }

    /**
     * Asks the drain thread to collect the codec's output; false once stopping or not capturing.
     */
    public boolean frameAvailableSoon() {
        synchronized (mSync) {
            if (!mIsCapturing || mRequestStop) {
                return false;
            }
            mRequestDrain++;
            mSync.notifyAll();
        }
        return true;
    }

    @Override
    public void run() {
        while (true) {
            boolean stop;
            synchronized (mSync) {
                while (!mRequestStop && mRequestDrain == 0) {
                    try {
                        mSync.wait();
                    } catch (InterruptedException e) {
                        mRequestStop = true;
                    }
                }
                stop = mRequestStop;
                mRequestDrain = 0;
            }
            if (mMediaCodec == null) {
                if (stop) {
                    break;
                }
                continue;
            }
            drain();
            if (stop) {
                signalEndOfInputStream();
                drain();
                break;
            }
        }
        release();
    }

    /**
     * Ends the codec's input; encoders fed from a Surface override this.
     */
    protected void signalEndOfInputStream() {
        encode(null, 0, getPTSUs());
    }

    /**
     * Queues len bytes of buffer with the given timestamp; a len of 0 or less ends the stream.
     */
    protected void encode(ByteBuffer buffer, int len, long presentationTimeUs) {
        if (mMediaCodec == null) {
            return;
        }
        while (mIsCapturing && !mIsEOS) {
            int index = mMediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
            if (index < 0) {
                continue;
            }
            ByteBuffer input = mMediaCodec.getInputBuffer(index);
            input.clear();
            if (len <= 0) {
                mIsEOS = true;
                mMediaCodec.queueInputBuffer(index, 0, 0, presentationTimeUs,
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            } else {
                ByteBuffer src = buffer.duplicate();
                src.position(0);
                src.limit(len);
                input.put(src);
                mMediaCodec.queueInputBuffer(index, 0, len, presentationTimeUs, 0);
            }
            return;
        }
    }

    /**
     * Moves all encoded output to the muxer. Until end of stream it gives up after a few empty
     * polls; output made while paused is dropped.
     */
    protected void drain() {
        int tries = 0;
        while (mIsCapturing) {
            int index = mMediaCodec.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!mIsEOS && ++tries > 5) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat format = mMediaCodec.getOutputFormat();
                mTrackIndex = mMuxer.addTrack(format);
                mMuxerStarted = mMuxer.start();
            } else if (index >= 0) {
                ByteBuffer data = mMediaCodec.getOutputBuffer(index);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    mBufferInfo.size = 0;
                }
                if (!mMuxerStarted) {
                    // start() stops waiting after a while; a track added later still starts the muxer.
                    mMuxerStarted = mMuxer.isStarted();
                }
                if (mBufferInfo.size > 0 && mMuxerStarted && !mRequestPause) {
                    long pts = Math.max(mBufferInfo.presentationTimeUs - mPausedUs, mLastOutputUs);
                    mBufferInfo.presentationTimeUs = pts;
                    mLastOutputUs = pts;
                    mMuxer.writeSampleData(mTrackIndex, data, mBufferInfo);
                }
                mMediaCodec.releaseOutputBuffer(index, false);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    mIsCapturing = false;
                    return;
                }
            }
        }
    }

    /**
     * Stops and frees the codec and tells the muxer this track is done.
     */
    protected void release() {
        mIsCapturing = false;
        if (mMediaCodec != null) {
            try {
                mMediaCodec.stop();
                mMediaCodec.release();
            } catch (Exception e) {
                LogUtil.e(TAG, "failed releasing codec", e);
                if (mListener != null) {
                    mListener.onStopFail(this);
                }
            }
            mMediaCodec = null;
        }
        mMuxer.encoderReleased(this);
    }

    /**
     * The input timestamp for audio samples, on the same clock as the screen frames.
     */
    protected long getPTSUs() {
        return System.nanoTime() / 1000;
    }
}
