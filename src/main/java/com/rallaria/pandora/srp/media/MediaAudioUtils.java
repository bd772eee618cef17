/*
 * Reads the format of the first audio track of a media file, opened either by path or from app
 * assets, and offers getters for channel count, channel mask, sample rate and bit rate that accept
 * a null format. Both loaders build a MediaExtractor and pass it to getAudioTrackFormat, which
 * finds the track through getAudioTrackIndex and isAudioFormat. They release the extractor whether
 * or not that succeeded. Failures are printed and reach the caller only as a null format, so
 * callers must check for null before reading values.
 */
package com.rallaria.pandora.srp.media;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.text.TextUtils;

import java.io.IOException;

public class MediaAudioUtils {

    // FIXME: 返回的MediaFormat可以增加释放操作

    public static MediaFormat getAudioFormatByMediaExtractor(String audioFilePath){
        MediaFormat trackFormat = null;

        if (TextUtils.isEmpty(audioFilePath)){
            return trackFormat;
        }

        final MediaExtractor mediaExtractor = new MediaExtractor();
        try{
            mediaExtractor.setDataSource(audioFilePath);
            trackFormat = getAudioTrackFormat(mediaExtractor);
        }catch (IOException e){
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            mediaExtractor.release();
        }

        return trackFormat;
    }

    /**
     * Works like the path version but reads from an asset: the descriptor's start offset and
     * length pick the asset's bytes out of the package file. Try-with-resources closes the
     * descriptor before the extractor is released, and a null context or empty asset path returns
     * null at once.
     */
    public static MediaFormat getAudioFormatByMediaExtractor(final Context context, final String assetAudioFilePath){
        MediaFormat trackFormat = null;

        if (context == null || TextUtils.isEmpty(assetAudioFilePath)){
            return trackFormat;
        }

        AssetManager assetManager = context.getAssets();
        final MediaExtractor mediaExtractor = new MediaExtractor();
        try (AssetFileDescriptor afd = assetManager.openFd(assetAudioFilePath)) {
            mediaExtractor.setDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(),
                    afd.getLength());

            trackFormat = getAudioTrackFormat(mediaExtractor);
        }catch (IOException e){
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            mediaExtractor.release();
        }

        return trackFormat;
    }

    /**
     * 返回一个媒体音频数据对应的MediaExtractor的track的index值。
     */
    public static int getAudioTrackIndex(final MediaExtractor mediaExtractor) throws Exception {
        // Stays -1 when the extractor is null, has no tracks, or has no track whose MIME type
        // starts with audio/; otherwise the first match wins, e.g. video at 0 and audio at 1
        // returns 1.
        int index = -1;
        MediaFormat mediaFormat;

        if (mediaExtractor != null) {
            int tracks = mediaExtractor.getTrackCount();
            for (int i = 0; i < tracks; i++) {
                mediaFormat = mediaExtractor.getTrackFormat(i);
                if (mediaFormat != null && isAudioFormat(mediaFormat)) {
                    index = i;
                    break;
                }
            }
        }

        return index;
    }

    /**
     * 返回一个媒体音频数据对应的MediaExtractor的track的MediaFormat。
     */
    public static MediaFormat getAudioTrackFormat(final MediaExtractor mediaExtractor) throws Exception {
        MediaFormat mediaFormat = null;
        if (mediaExtractor != null) {
            int trackIndex = getAudioTrackIndex(mediaExtractor);
            if (trackIndex >= 0) {
                mediaFormat = mediaExtractor.getTrackFormat(trackIndex);
            }
        }

        return mediaFormat;
    }

    /**
     * 判断数据是否为音频类型。
     */
    public static boolean isAudioFormat(final MediaFormat mediaFormat) {
        return getMimeTypeFor(mediaFormat).startsWith("audio/");
    }

    public static String getMimeTypeFor(MediaFormat format) {
        return format.getString(MediaFormat.KEY_MIME);
    }

    /**
     * These getters return 0 for a null format instead of reading the key.
     */
    public static int getAudioChannelCount(MediaFormat audioFormat){
        return audioFormat != null ? audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 0;
    }

    @SuppressWarnings("SpellCheckingInspection")
    public static int getAudioChannelMask(MediaFormat audioFormat){
        return audioFormat != null ? audioFormat.getInteger(MediaFormat.KEY_CHANNEL_MASK) : 0;
    }

    public static int getAudioSampleRate(MediaFormat audioFormat){
        return audioFormat != null ? audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE) : 0;
    }

    public static int getAudioBitRate(MediaFormat audioFormat){
        return audioFormat != null ? audioFormat.getInteger(MediaFormat.KEY_BIT_RATE) : 0;
    }
}
