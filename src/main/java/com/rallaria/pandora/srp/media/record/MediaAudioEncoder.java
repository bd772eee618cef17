/*
 * Encodes recorder PCM into AAC on a dedicated capture thread, and can average a looping
 * background-music track, decoded from an asset, into each buffer. prepare() checks that an AAC
 * encoder exists and configures one from the recorder's sample rate, channel count, channel mask
 * and bit rate. startRecording() then starts AudioThread once. That thread loads the music with
 * prepareBgmMix(), waits on mSync while paused, and runs readEncodeAudioRecordData(), which reads
 * buffers, mixes them in place and hands them to encode() from MediaEncoder. The music bytes, the
 * read position in them and the mix flag are fields shared by the loader and the mixing loop, and
 * both run on that thread.
 */
package com.rallaria.pandora.srp.media.record;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.text.TextUtils;

import com.rallaria.pandora.srp.cache.DefaultSettings;
import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.media.MediaAudioUtils;
import com.rallaria.pandora.srp.sdk.MMCodecSdk;
import com.rallaria.pandora.srp.util.SRCommon;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Random;

public class MediaAudioEncoder extends MediaEncoder {
    private static final boolean DEBUG = false;
    private static final String TAG = "PSR MediaAudioEncoder";

    // common audio parameters
    private static final String MIME_TYPE = "audio/mp4a-latm";    // mp4a-latm=aac

    // bgm parameters
    private static final int BGM_DEFAULT_SAMPLE_RATE = 44100;
    /**
     * Mixing runs only when the recorder's bits per sample divided by 8 equals this value, because
     * both mixing branches decode little-endian 16-bit samples.
     */
    private static final int BGM_BYTES_PER_SAMPLE = 2;           // 8bit=1, 16bit=2, etc.

    private final AudioRecorder mAudioRecorder;
    private AudioThread mAudioThread = null;

    /**
     * Holds the whole decoded PCM file in memory. mBGMMaxPos is its length in bytes and mBGPos is
     * the next byte to mix; mBGPos goes back to 0 near the end so the music loops.
     */
    private byte[] mBGMData = null;
    private int mBGMMaxPos = 0;
    private int mBGPos = 0;
    /**
     * Static, so every encoder instance shares it. Each load that reaches the format check
     * overwrites it, and that happens before isAudioMixer can become true.
     */
    private static int mBGMChannelCount = 2;
    private static final int mBGMBytesPerSample = 2;
    /**
     * Set true only after the PCM file has been read into mBGMData. While it stays false, the
     * mixing loop leaves recorder audio untouched.
     */
    private boolean isAudioMixer = false;

    public MediaAudioEncoder(final MediaMuxerWrapper muxer, final MediaEncoderListener listener,
                             final AudioRecorder recorder) {
        super(muxer, listener);
        mAudioRecorder = recorder;
    }

    @Override
    @TargetApi(16)
    protected void prepare() throws IOException {
        // Resets the per-session state inherited from MediaEncoder, so a reused encoder starts
        // with no muxer track and no end-of-stream.
        mTrackIndex = -1;
        mIsEOS = false;
        mMuxerStarted = false;
        final MediaCodecInfo audioCodecInfo = selectAudioCodec(MIME_TYPE);
        // With no AAC encoder available, prepare returns without creating mMediaCodec and without
        // throwing.
        if (audioCodecInfo == null) {
            LogUtil.e(TAG, "Unable to find an appropriate codec for " + MIME_TYPE);
            return;
        }

        final MediaFormat audioFormat = MediaFormat.createAudioFormat(MIME_TYPE,
                                                                      mAudioRecorder.getSampleRate(),
                                                                      mAudioRecorder
                                                                              .getChannelCount());
        audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE,
                               MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        audioFormat

                .setInteger(MediaFormat.KEY_CHANNEL_MASK, mAudioRecorder.getChannelMask());
        audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, mAudioRecorder.getBitRate());
        audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT,
                               mAudioRecorder.getChannelCount());

        // Only the WwiseAudioRecorder path sets a max input size. It uses the samples-per-frame
        // value, which readEncodeAudioRecordData also uses (capped at 4096) as its read length.
        if (mAudioRecorder instanceof WwiseAudioRecorder) {
            audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, mAudioRecorder.getSamplesPerFrame());
        }

        // The codec picked by createEncoderByType need not be the one selectAudioCodec found; that
        // lookup only decides whether prepare continues.
        mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        mMediaCodec.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mMediaCodec.start();
    }

    @Override
    protected void startRecording() {
        super.startRecording();
        // create and start the audio capturing thread
        if (mAudioThread == null) {
            // Because of the null check, repeated startRecording calls start only one thread.
            // release() only drops the reference; the thread's own loop ends once mIsCapturing is
            // false.
            mAudioThread = new AudioThread();
            mAudioThread.start();
        }
    }

    @Override
    protected void release() {
        mAudioThread = null;
        super.release();
    }

    private class AudioThread extends Thread {
        public AudioThread() {
            super("GR-AudioThread");
        }

        @Override
        public void run() {
            // URGENT_AUDIO is Android's highest thread-priority class for audio work, so capture
            // gets CPU time ahead of ordinary threads.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            try {
                // Runs before the capture loop, so the mixing state is settled before the first
                // read.
                prepareBgmMix();

                if (mAudioRecorder != null) {
                    try {
                        while (mIsCapturing) {
                            // wait while recording is paused
                            synchronized (mSync) {
                                // Only a pause request, while capture is on and no stop is
                                // requested, blocks here. In every other case the empty branch
                                // falls through to capture.
                                if (!mIsCapturing || mRequestStop || !mRequestPause) {

                                } else {
                                    try {
                                        // Waits until another thread notifies mSync. The continue
                                        // re-checks mIsCapturing; an interrupt leaves the loop,
                                        // and the finally still releases the recorder.
                                        mSync.wait();
                                    } catch (final InterruptedException e) {
                                        break;
                                    }
                                    continue;
                                }
                            }

                            // The flags are checked again outside the lock because they can change
                            // after the lock is released.
                            if (!mIsCapturing || mRequestStop || mRequestPause) {
                                continue;
                            }
                            try {
                                // Returns once capture stops, a pause or stop is requested, or
                                // end-of-stream is set. The finally then stops the recorder before
                                // the loop decides whether to wait again.
                                readEncodeAudioRecordData();
                                frameAvailableSoon();
                            } finally {
                                mAudioRecorder.stop();
                            }
                        }
                    } finally {
                        // Runs even when reading throws, before the outer catch logs the error.
                        mAudioRecorder.release();
                    }
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "AudioThread#run", e);
                e.printStackTrace();
            }
        }
    }

    /**
     * bgm 通过资源文件夹下audio混音初始化相关参数
     */
    private void prepareBgmMix() {
        // Mixing needs all of these: a positive asset count, the user's mix switch, a context, an
        // existing asset, a readable format and a recorder sample rate. Each missing one logs and
        // returns with isAudioMixer left false.
        int bgmCount = DefaultSettings.getInstance().getBGMAudioCount(0);

        if (bgmCount > 0) {
            boolean bBGMMixSettings = UserSettings.getBoolean(UserSettings.KEY_BGM_MIX_ENABLE, false);
            if (!bBGMMixSettings) {
                LogUtil.i(TAG, "bgm mix settings disabled");
                return;
            }

            if (SRCommon.getContext() == null) {
                LogUtil.i(TAG, "bgm mix failed, context is null");
                return;
            }

            // 从BGM序列中随机选取一个bgm文件
            Random rand = new Random();
            // nextInt(bgmCount) gives 0 to bgmCount-1, so nIndex runs from 1 to bgmCount. With 3
            // tracks it picks BGM1, BGM2 or BGM3.aac.
            int nIndex = rand.nextInt(bgmCount) + 1;

            // bgm文件名, 如BGM1.aac (assets)
            String srcFilepath = "BGM" + nIndex + ".aac";
            boolean srcBGMExists = isAssetsFileExists(SRCommon.getContext(), srcFilepath);

            if (!srcBGMExists) {
                LogUtil.i(TAG, "src bgm file not exists, cancel mix bgm audio.");
                return;
            }

            // 获取bgm文件属性
            MediaFormat audioFormat = MediaAudioUtils.
                    getAudioFormatByMediaExtractor(SRCommon.getContext(), srcFilepath);
            if (audioFormat == null) {
                LogUtil.i(TAG, "failed to get bgm audio format.");
                return;
            }

            //音轨信息检测
            //通道数/bgm-channel-count
            int srcBgmChannelCount = MediaAudioUtils.getAudioChannelCount(audioFormat);
            //采样率/bgm-sample-rate
            int srcBgmSampleRate = MediaAudioUtils.getAudioSampleRate(audioFormat);
            if (srcBgmChannelCount == 0 || srcBgmSampleRate == 0) {
                LogUtil.i(TAG, "failed to get bgm audio channel count or sample rate.");
                return;
            }

            //目标bgm文件音轨信息
            mBGMChannelCount = srcBgmChannelCount;
            int destBgmSampleRate = 0;
            if (mAudioRecorder != null && mAudioRecorder.getSampleRate() > 0) {
                destBgmSampleRate = mAudioRecorder.getSampleRate();
            }

            if (destBgmSampleRate <= 0) {
                LogUtil.i(TAG, "failed to get recorder sample rate " + destBgmSampleRate);
                return;
            }

            // 1. bgm需要转码成pcm
            // 目标bgm文件, 如VRecorder目录下的BGM1-44100.pcm
            String destFilepath = String.format("BGM%d-%5d.pcm", nIndex, destBgmSampleRate);
            File destBgmFile = new File(
                    SRCommon.getContext().getDir("VRecorder", Context.MODE_PRIVATE),
                    destFilepath);
            if (destBgmFile == null) {
                LogUtil.i(TAG, "failed to get dest bgm file path.");
                return;
            }

            // The decoded PCM is kept per track and rate in the app's private VRecorder directory,
            // and decoding runs only when that file is absent. The file's existence is checked
            // again below before reading.
            if (!destBgmFile.exists()) {
                // decode the bgm asset into the pcm file
                MMCodecSdk.getInstance().AudioDecode(SRCommon.getContext().getAssets(),
                                                     srcFilepath, destBgmSampleRate);
            }

            // 2. 读取pcm数据到内存中
            FileInputStream bgmFileInputStream = null;
            try {
                long lBGMFileSize = 0L;
                if (destBgmFile.exists()) {
                    // The size is counted in 1024-byte units and compared against 1000 and 10000.
                    // For example, a 3145728-byte file gives 3072 and is loaded, while a value of
                    // 1000 or less leaves mixing off.
                    lBGMFileSize = destBgmFile.length() / 1024;
                }

                // only load files between 1000 KB and 10000 KB
                if (lBGMFileSize > 1 * 1000 && lBGMFileSize < 10 * 1000) {
                    bgmFileInputStream = new FileInputStream(destBgmFile);
                    // available() supplies the byte count used to size the array, and a single
                    // read() call then fills it.
                    mBGMMaxPos = bgmFileInputStream.available();
                    mBGMData = new byte[mBGMMaxPos];
                    bgmFileInputStream.read(mBGMData);
                    isAudioMixer = true;
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "audio mixer error", e);
            } finally {
                if (bgmFileInputStream != null) {
                    try {
                        bgmFileInputStream.close();
                    } catch (Exception e) {
                        LogUtil.e(TAG, "audio mixer close bgm file error.", e);
                    }
                }
            }
        }
    }

    /**
     * 通过mAudioRecorder读取音轨数据,AudioThread.run()中调用
     * buff混音，buff编码
     *
     * @throws InterruptedException
     */
    private void readEncodeAudioRecordData() throws InterruptedException {
        // The read length is capped at 4096, and the direct buffer is allocated with that same
        // number as its byte capacity.
        final int readSamplesPerFrame = Math.min(mAudioRecorder.getSamplesPerFrame(), 4096);

        final ByteBuffer buf = ByteBuffer.allocateDirect(readSamplesPerFrame);

        //每个采样的字节数
        int bytePerSample = mAudioRecorder.getBitsPerSample() / 8;
        int readBytes;
        // feed buffers to the encoder queue

        int i;
        while (mIsCapturing && !mRequestStop && !mRequestPause && !mIsEOS) {
            //read audio data from the recorder
            ((Buffer) buf).clear();
            //这里读取音轨数据
            readBytes = mAudioRecorder
                    .read(buf, readSamplesPerFrame);

            if (readBytes > 0) {
                //在这个判断里进行混音，把BGM数据混入buf
                if (isAudioMixer && mAudioRecorder.getChannelCount() !=0) {
                    if (mAudioRecorder.getChannelCount() == mBGMChannelCount &&
                            bytePerSample == BGM_BYTES_PER_SAMPLE) {
                        // The test i + 1 < readBytes keeps the loop on whole 2-byte samples, so an
                        // odd trailing byte passes through unmixed.
                        for (i = 0; i + 1 < readBytes; i += 2) {
                            // Equal layouts: each 16-bit sample is averaged with the BGM sample at
                            // the same position, halving both. The wrap at mBGMMaxPos loops the BGM.
                            int rec = (short) ((buf.get(i) & 0xff) | (buf.get(i + 1) << 8));
                            int bgm = (short) ((mBGMData[mBGPos] & 0xff) | (mBGMData[mBGPos + 1] << 8));
                            // Example: rec 1000 and bgm -400 give 600 / 2 = 300. The average of
                            // two 16-bit values always fits back into 16 bits.
                            int mixed = (rec + bgm) / 2;
                            buf.put(i, (byte) mixed);
                            buf.put(i + 1, (byte) (mixed >> 8));
                            mBGPos += 2;
                            // Returns to 0 once fewer than two bytes remain after mBGPos, so the
                            // music restarts from its first sample.
                            if (mBGPos + 1 >= mBGMMaxPos) {
                                mBGPos = 0;
                            }
                        }
                    } else if (mAudioRecorder.getChannelCount() < mBGMChannelCount &&
                            bytePerSample == BGM_BYTES_PER_SAMPLE) {
                        // Fewer recorder channels: each 2-byte output sample takes weight 2 and is
                        // combined with the two BGM channel samples of a frame, each at weight 1,
                        // divided by 4.
                        // This uses 4 BGM bytes per 2 output bytes.
                        for (i = 0; i < readBytes; i += 2) {
                            // Checked before reading, so four bytes starting at mBGPos fit in the
                            // array. Exactly one left/right pair is read for each output sample.
                            if (mBGPos + 3 >= mBGMMaxPos) {
                                mBGPos = 0;
                            }

                            int rec = (short) ((buf.get(i) & 0xff) | (buf.get(i + 1) << 8));
                            int left = (short) ((mBGMData[mBGPos] & 0xff) | (mBGMData[mBGPos + 1] << 8));
                            int right = (short) ((mBGMData[mBGPos + 2] & 0xff) | (mBGMData[mBGPos + 3] << 8));
                            // Example: rec 1000, left 200, right -600 give (2000 + 200 - 600) / 4
                            // = 400. The worst case, all values at 32767, still gives 32767.
                            int mixed = (rec * 2 + left + right) / 4;
                            buf.put(i, (byte) mixed);
                            buf.put(i + 1, (byte) (mixed >> 8));
                            mBGPos += 4;
                        }
                    }
                }

                // Encodes the full readBytes whether or not mixing ran, stamped with the time from
                // getPTSUs().
                encode(buf, readBytes, getPTSUs());
                frameAvailableSoon();
            } else {
                // When a read returns nothing, the thread waits 1 ms instead of looping tightly on
                // an idle recorder.
                Thread.sleep(1);
            }
        }
    }

    /**
     * Checks whether an asset exists by opening it: any IOException means absent, and the stream
     * is closed either way.
     */
    private static boolean isAssetsFileExists(Context context, String fileName) {
        if (context == null || TextUtils.isEmpty(fileName)) {
            return false;
        }

        boolean result = false;
        InputStream is = null;
        try {
            is = context.getAssets().open(fileName);
            if (is != null) {
                result = true;
            }
        } catch (IOException e) {
            result = false;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                //hide exception.
            }
        }
        return result;
    }

    /**
     * select the first codec that match a specific MIME type
     *
     * @param mimeType
     * @return null if no codec matched
     */
    @TargetApi(16)
    private static final MediaCodecInfo selectAudioCodec(
            final String mimeType) {
        MediaCodecInfo result = null;
        // get the list of available codecs
        final int numCodecs = MediaCodecList.getCodecCount();
        // The label lets the inner match end both loops at the first encoder that lists the MIME
        // type, compared without regard to case.
        LOOP:
        for (int i = 0; i < numCodecs; i++) {
            final MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder()) { // skip decoders
                continue;
            }
            // select first codec that match a specific MIME type
            final String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mimeType)) {
                    result = codecInfo;
                    break LOOP;
                }
            }
        }
        return result;
    }
}
