/*
 * Supplies audio format values and PCM data to the recorder from the MMCodecSdk native singleton
 * rather than from an Android microphone source. init() reads a three-element native config
 * (channel count, sample rate, bits per sample) into the fields, and falls back to 2 channels,
 * 48000 Hz and 16 bits when any element is zero. getSamplesPerFrame and read(ByteBuffer, int)
 * query native code on every call. The byte-array read returns 0, and stop and release do nothing.
 */
package com.rallaria.pandora.srp.media.record;

import android.media.AudioFormat;

import com.rallaria.pandora.srp.sdk.MMCodecSdk;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.nio.ByteBuffer;

public class WwiseAudioRecorder implements AudioRecorder{
    private static final String TAG = "PSR WwiseAudioRecorder";
    private static final boolean DEBUG = false;

    private static final int DEFAULT_SAMPLE_RATE = 48000;
    private static final int DEFAULT_CHANNEL_COUNT = 2;
    private static final int DEFAULT_CHANNEL_MASK = AudioFormat.CHANNEL_IN_STEREO;

    /**
     * Fallback frame size in bytes: 1024 * 16 * 2 / 8 = 4096. It is returned when native code
     * reports zero samples per frame.
     */
    public static final int DEFAULT_SAMPLES_PER_FRAME = 1024 * 16 * DEFAULT_CHANNEL_COUNT / 8 ;
    public static final int DEFAULT_BITS_PER_SAMPLE = 16;

    private static final int DEFAULT_BIT_RATE = 128000;

    private int mChannelCount = DEFAULT_CHANNEL_COUNT;
    private int mChannelMask = DEFAULT_CHANNEL_MASK;
    private int mSampleRate = DEFAULT_SAMPLE_RATE;
    private int mBitsPerSample = DEFAULT_BITS_PER_SAMPLE;

    /**
     * 声道数量
     */
    @Override
    public int getChannelCount() {
        return mChannelCount;
    }

    /**
     * 获取声道方式
     */
    @Override
    public int getChannelMask() {
        return mChannelMask;
    }

    /**
     * 采样率
     */
    @Override
    public int getSampleRate() {
        return mSampleRate;
    }

    /**
     * 比特率
     */
    @Override
    public int getBitRate() {
        return DEFAULT_BIT_RATE;
    }

    /**
     * 每帧音频数据字节数
     */
    @Override
    public int getSamplesPerFrame() {
        // Native code reports samples per channel, and the method turns that count into bytes.
        int samplesPerFrame =  MMCodecSdk.getInstance().GetAudioSamplesPerFrame();
        if(samplesPerFrame == 0){
            return DEFAULT_SAMPLES_PER_FRAME;
        }

        // Evaluated left to right. For example, 16 bits * 1024 samples / 8 = 2048 bytes, times 2
        // channels = 4096, which matches the default.
        return mBitsPerSample * samplesPerFrame / 8 * mChannelCount;
    }

    /**
     * 每 sample 多少 bit
     */
    @Override
    public int getBitsPerSample() {
        return mBitsPerSample;
    }

    /**
     * 初始化方法
     */
    @Override
    public boolean init() {
        int[] audioConfig = MMCodecSdk.getInstance().GetAudioConfig();
        // A null array or one of any other length leaves the current fields unchanged, and the
        // method still returns true.
        if(audioConfig != null && audioConfig.length == 3 ) {
            // Only zero counts as invalid here, so negative values are taken as given.
            if (hasZeroValue(audioConfig)) { // 至少有一个非法值（值有 0）
                mChannelCount = DEFAULT_CHANNEL_COUNT;
                mChannelMask = DEFAULT_CHANNEL_MASK;
                mSampleRate = DEFAULT_SAMPLE_RATE;
                mBitsPerSample = DEFAULT_BITS_PER_SAMPLE;
            } else { // 值正常
                mChannelCount = audioConfig[0];
                // Any channel count other than 1 or 2 keeps the mask already stored in
                // mChannelMask.
                if (mChannelCount == 2) {
                    mChannelMask = AudioFormat.CHANNEL_IN_STEREO;
                } else if (mChannelCount == 1) {
                    mChannelMask = AudioFormat.CHANNEL_IN_MONO;
                }
                mSampleRate = audioConfig[1];
                mBitsPerSample = audioConfig[2];
            }
            LogUtil.i(TAG, "init channel_count:" + mChannelCount + ", mask:" + mChannelMask + ",rate:" + mSampleRate + ",bits:" + mBitsPerSample);
        }
        return true;
    }

    /**
     * Returns false for a null array and true as soon as any element equals zero.
     */
    private boolean hasZeroValue(int[] arr) {
        if(arr != null) {
            for (int i = 0; i < arr.length; i++) {
                if (arr[i] == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void stop() {

    }

    @Override
    public void release() {

    }

    @Override
    public int read(byte[] byte_audio_data,int s_offset_in_bytes,int s_size_in_bytes) {
        return 0;
    }

    @Override
    public int read(ByteBuffer byteBuffer, int nSize) {
        int len = MMCodecSdk.getInstance().ReadAudioData(byteBuffer, nSize);
        // A zero or negative native result is reported as 0 bytes, so callers never receive a
        // negative count.
        if(len <= 0) {
            len = 0;
        }
        return len;
    }
}
