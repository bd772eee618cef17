/*
 * Cuts each entry's listed time ranges out of one source video and joins them into a new MP4,
 * working on a background ClipThread. cutVideo opens a MediaExtractor on the first entry's source
 * path and starts the thread. For every entry, the thread creates a MediaMuxer and copies the
 * video and audio tracks. For each range it seeks to a sync sample and copies samples, with
 * shifted timestamps, until it passes the range end. The listener receives onCutSuccess with each
 * range's start time, or onCutFail on errors; the one extractor serves all entries and is released
 * when the thread ends.
 */
package com.rallaria.pandora.srp.media.record;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.rallaria.pandora.srp.sdk.VideoCutAudioInfo;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class MediaEditManager {
    private static String TAG = "MediaEditManager";
    private MediaExtractor mExtractor;
    /**
     * Static, so it is shared by every MediaEditManager instance, and the latest cutVideo call on
     * any of them sets it.
     */
    private static OnCutListener mListener;
    /**
     * Static fields; each clip thread keeps the listener that was set when it was created.
     */
    private static long cutStartTimeMs = 0;

    public void cutVideo(VideoCutAudioInfo[] videoCutAudioInfoList, OnCutListener cutListener) {
        try {
            cutStartTimeMs = System.currentTimeMillis();
            mListener = cutListener;
            mExtractor = new MediaExtractor();
            // Every entry is read from this one source, and the other entries' srcVideoPath values
            // are not read. An empty array throws here and is reported through onCutFail.
            mExtractor.setDataSource(videoCutAudioInfoList[0].srcVideoPath);  //原文件路径

            // cutVideo returns at once, and results arrive on the listener from the new thread.
            new ClipThread(mExtractor, videoCutAudioInfoList).start();
        } catch (Exception ex) {
            // Setup failures are logged and reported to the listener.
            LogUtil.e(TAG, ex.getMessage());
            if (cutListener != null) {
                cutListener.onCutFail();
            }
        }
    }

    public interface OnCutListener {
        void onCutSuccess(long[][] realTime);

        void onCutFail();
    }

    private static class ClipThread extends Thread {
        private MediaMuxer mediaMuxer;
        private MediaExtractor mediaExtractor;
        private VideoCutAudioInfo[] mCutInfoList;
        private final OnCutListener mCutListener = mListener;

        public ClipThread(MediaExtractor extractor, VideoCutAudioInfo[] videoCutAudioInfoList) {
            this.mediaExtractor = extractor;
            this.mCutInfoList = videoCutAudioInfoList;
        }

        @Override
        public void run() {
            long sp = System.currentTimeMillis();
            // Per entry, holds the adjusted start in ms of each segment, with at least 10 slots.
            // Skipped segments stay 0.
            long[][] realTime = new long[mCutInfoList.length][];
            try {

                for (int index = 0; index < mCutInfoList.length; index++) {

                    VideoCutAudioInfo cutInfo = mCutInfoList[index];
                    realTime[index] = new long[Math.max(10, cutInfo.timestamps.length)];
                    // Each entry writes its own MP4 at destVideoPath. The field is reassigned per
                    // entry, so the finally sees the most recent muxer.
                    mediaMuxer = new MediaMuxer(cutInfo.destVideoPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

                    int videoMaxInputSize = 0;
                    long videoDuration = 0;
                    // The extractor track index is passed to selectTrack, and muxerTrackIds maps
                    // the extractor's sample track index to the muxer track for writeSampleData.
                    int[] muxerTrackIds = new int[mediaExtractor.getTrackCount()];
                    // Tracks are selected again for each entry on the same extractor. Tracks that
                    // are neither video nor audio stay unselected and keep 0 in muxerTrackIds.
                    for (int i = 0; i < mediaExtractor.getTrackCount(); i++) {
                        MediaFormat mediaFormat = mediaExtractor.getTrackFormat(i);
                        String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
                        if (mime.startsWith("video/")) {
                            int width = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
                            int height = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
                            // The last video track found sets the copy-buffer size, and its
                            // duration, in microseconds, bounds the ranges. getInteger and getLong
                            // throw if a key is missing, which fails the whole cut.
                            videoMaxInputSize = mediaFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                            videoDuration = mediaFormat.getLong(MediaFormat.KEY_DURATION);
                            LogUtil.d(TAG, "width and height is " + width + " " + height + ";maxInputSize is " + videoMaxInputSize + ";duration is " + videoDuration);
                            final int trackId = mediaMuxer.addTrack(mediaFormat);
                            muxerTrackIds[i] = trackId;
                            mediaExtractor.selectTrack(i);
                        } else if (mime.startsWith("audio/")) {
                            final int trackId = mediaMuxer.addTrack(mediaFormat);
                            muxerTrackIds[i] = trackId;
                            mediaExtractor.selectTrack(i);
                        }
                        LogUtil.d(TAG, "file mime is " + mime);
                    }

                    // No video track found; the cut fails.
                    if (videoDuration == 0) {
                        LogUtil.e(TAG, "unknown error occur while video track not found");
                        throw new IllegalStateException("video track not found");
                    }

                    long et = 0;
                    long st = 0;
                    long interval = 0;
                    boolean wroteSample = false;

                    mediaMuxer.start();
                    LogUtil.e("ja", "耗时： " + (System.currentTimeMillis() - cutStartTimeMs));
                    for (int ind = 0; ind < cutInfo.timestamps.length; ind++) {
                        // Range times are multiplied by 1000 to match the extractor's microsecond
                        // clock; for example, 2500 becomes 2500000.
                        st = cutInfo.timestamps[ind].startTime * 1000;
                        long ett = cutInfo.timestamps[ind].endTime * 1000;


                        // A range is skipped when its start is below 0 or at or past the duration,
                        // or its end is not strictly between 0 and the duration. Its realTime slot
                        // stays 0 and it adds nothing to the gap sum.
                        if (st >= videoDuration || st < 0 || ett <= 0 || ett >= videoDuration) {
                            continue;
                        }

                        // Seeks to the sync sample at or before the requested start, so st can end
                        // up earlier than asked.
                        mediaExtractor.seekTo(st, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                        st = mediaExtractor.getSampleTime();

                        mediaExtractor.seekTo(st, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                        st = mediaExtractor.getSampleTime();

                        // The gaps since each previous segment's end are summed and subtracted
                        // from timestamps so segments join. For example, with end 5 s and next
                        // start 8 s, a sample at 8.2 s is written at 5.2 s.
                        if (et != 0) {
                            interval += st - et;
                        }

                        et = ett;

                        // One buffer per range, sized from the video track's max input size; audio
                        // samples are read into the same buffer.
                        ByteBuffer inputBuffer = ByteBuffer.allocate(videoMaxInputSize);
                        MediaCodec.BufferInfo videoInfo = new MediaCodec.BufferInfo();


                        while (true) {
                            int ret = mediaExtractor.readSampleData(inputBuffer, 0);
                            // At end of stream the range ends with no realTime entry, and et keeps
                            // the requested end.
                            if (ret < 0) {
                                // end of stream reached
                                break;
                            }
                            long sampleTime = mediaExtractor.getSampleTime();
                            videoInfo.offset = 0;

                            videoInfo.size = ret;
                            // Audio and video samples get the same offset, so the two tracks stay
                            // aligned after the gaps are removed.
                            videoInfo.presentationTimeUs = sampleTime - interval;
                            videoInfo.flags = mediaExtractor.getSampleFlags();
                            int trackId = mediaExtractor.getSampleTrackIndex();
                            // getSampleTrackIndex returns the extractor's track index, which
                            // muxerTrackIds maps to the muxer's track.
                            mediaMuxer.writeSampleData(muxerTrackIds[trackId], inputBuffer, videoInfo);
                            wroteSample = true;

                            // The first sample past the range end is still written before the loop
                            // stops. et then holds that sample's time for the next gap, and
                            // realTime records the sync start in ms; for example, st 2000000 gives
                            // 2000.
                            if (sampleTime > et) {
                                et = sampleTime;
                                realTime[index][ind] = st / 1000;
                                break;
                            }

                            mediaExtractor.advance();
                            ((Buffer) inputBuffer).clear();
                        }
                    }

                    try {
                        mediaMuxer.stop();
                    } catch (IllegalStateException stopEx) {
                        // A muxer that got no sample, because no segment was in range, can't
                        // stop; that entry is left without a video and the next ones go on.
                        if (wroteSample) {
                            throw stopEx;
                        }
                        LogUtil.e(TAG, "no segment in range for " + cutInfo.destVideoPath);
                    }
                    mediaMuxer.release();
                }
            } catch (Exception ex) {
                // Any failure abandons the remaining entries, and when a listener is set, the
                // return skips onCutSuccess.
                LogUtil.e(TAG, ex.getMessage());
                if (mCutListener != null) {
                    mCutListener.onCutFail();
                    return;
                }
            } finally {
                if (mediaMuxer != null) {
                    try {
                        mediaMuxer.release();
                    } catch (Exception releaseEx) {
                        LogUtil.e(TAG, releaseEx.getMessage());
                    }
                }
                // The extractor is released whether the cut succeeds or fails.
                mediaExtractor.release();
            }

            LogUtil.e(TAG, "elapse time : " + (System.currentTimeMillis() - sp));
            if (mCutListener != null) {
                mCutListener.onCutSuccess(realTime);
            }
        }
    }
}
