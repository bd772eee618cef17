/*
 * Captures mono 16-bit PCM at 44.1 kHz from the platform AudioRecord for the audio encoder. init
 * picks the first audio source that initialises, starts capture and checks that it really records.
 * The getters report the fixed format. read, stop and release pass through to the AudioRecord and
 * do nothing, or read 0, when none exists.
 */
package com.rallaria.pandora.srp.media.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.rallaria.pandora.srp.cache.DefaultSettings;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.nio.ByteBuffer;

/**
 * 使用系统AudioRecord采集声音
 */
public class SystemAudioRecord implements AudioRecorder {
    private static final boolean DEBUG = true;
    private static final String TAG = "PSR SystemAudioRecord";

    /**
     * Tried in this order; the first source whose AudioRecord reaches STATE_INITIALIZED is used.
     */
    private static final int AUDIO_SOURCES[] = new int[]{
            MediaRecorder.AudioSource.MIC, MediaRecorder.AudioSource.DEFAULT,
            MediaRecorder.AudioSource.CAMCORDER, MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            MediaRecorder.AudioSource.VOICE_RECOGNITION};

    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNEL_MASK = AudioFormat.CHANNEL_IN_MONO;
    private static final int CHANNEL_COUNT = 1;
    private static final int BITS_PER_SAMPLE = 16;
    /**
     * Reported through getBitRate; capture itself doesn't use it.
     */
    private static final int BIT_RATE = 64000;

    /**
     * Also the block size that init rounds an enlarged buffer to.
     */
    public static final int SAMPLES_PER_FRAME = 1024; // AAC, bytes/frame/channel
    public static final int FRAMES_PER_BUFFER = 25; // AAC, frame/buffer/sec,total 25600 byte

    private AudioRecord mAudioRecord;

    @Override
    public int getChannelCount() {
        return CHANNEL_COUNT;
    }

    @Override
    public int getChannelMask() {
        return CHANNEL_MASK;
    }

    @Override
    public int getSampleRate() {
        return SAMPLE_RATE;
    }

    @Override
    public int getBitsPerSample() {
        return BITS_PER_SAMPLE;
    }

    @Override
    public int getBitRate() {
        return BIT_RATE;
    }

    @Override
    public int getSamplesPerFrame() {
        return SAMPLES_PER_FRAME;
    }

    @Override
    public boolean init() {
        boolean result = false;
        // With in-game music enabled, system capture is refused, so the caller takes its
        // audio-failure path.
        if (DefaultSettings.getInstance().getSupportMusicInGame()) {
            return result;
        }
        try {
            final int min_buffer_size = AudioRecord.getMinBufferSize(
                    SAMPLE_RATE, CHANNEL_MASK, AudioFormat.ENCODING_PCM_16BIT);
            // The default buffer is 1024 × 25 = 25600 bytes. If the platform minimum is larger,
            // e.g. 30000, the buffer becomes (29 + 1) × 1024 × 2 = 61440 bytes: the minimum
            // rounded up to whole frames, then doubled.
            int buffer_size = SAMPLES_PER_FRAME * FRAMES_PER_BUFFER;
            if (buffer_size < min_buffer_size)
                buffer_size = ((min_buffer_size / SAMPLES_PER_FRAME) + 1) * SAMPLES_PER_FRAME * 2;

            AudioRecord audioRecord = null;
            for (final int source : AUDIO_SOURCES) {
                try {
                    audioRecord = new AudioRecord(source, SAMPLE_RATE,
                            CHANNEL_MASK, AudioFormat.ENCODING_PCM_16BIT, buffer_size);
                    // An AudioRecord that fails to initialise is released at once and the next
                    // source is tried. A constructor exception counts as failure too.
                    if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                        audioRecord.release();
                        audioRecord = null;
                    }
                } catch (final Exception e) {
                    audioRecord = null;
                }
                if (audioRecord != null)
                    break;
            }
            // Stored even when capture is refused below, so the caller's stop and release still
            // free it.
            mAudioRecord = audioRecord;
            if (audioRecord != null) {
                // 检查录音是否被系统禁止
                audioRecord.startRecording();
                // Capture can be refused without an exception, so the recording state is checked
                // after startRecording.
                if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    LogUtil.e(TAG, "audioRecord permission denied");
                    return result;
                }
                result = true;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "Init AudioCapture", e);
        }

        return result;
    }

    @Override
    public void stop() {
        if(mAudioRecord == null) {
            return;
        }
        try {
            // Exceptions from stopping are logged and swallowed, so teardown carries on.
            mAudioRecord.stop();
        } catch (Exception e) {
            LogUtil.e(TAG, "Stop exception", e);
        }
    }

    @Override
    public void release() {
        if(mAudioRecord != null) {
            mAudioRecord.release();
        }
    }

    @Override
    public int read(ByteBuffer buf, int nSize) {
        if(mAudioRecord != null) {
            // Returns what AudioRecord.read returns: the number of bytes read, or a negative error
            // code.
            return mAudioRecord.read(buf, nSize);
        }
        return 0;
    }

    @Override
    public int read(byte[] audioData, int offsetInBytes, int sizeInBytes) {
        if (mAudioRecord != null) {
            return mAudioRecord.read(audioData, offsetInBytes, sizeInBytes);
        }
        return 0;
    }
}
