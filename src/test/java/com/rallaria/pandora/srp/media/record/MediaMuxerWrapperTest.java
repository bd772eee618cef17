/*
 * Builds a real MediaMuxerWrapper on a cache file and feeds it from MediaAudioEncoder reading
 * SystemAudioRecord, with an AAC encoder registered through the codec shadows. The order used is:
 * construct the encoders, then call prepare(), then startRecording(). Samples reach the file only
 * once every registered track has been added and the muxer started. The second test holds back one
 * track past the wait and shows the other still writes once that track arrives.
 */
package com.rallaria.pandora.srp.media.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.rallaria.pandora.srp.util.SRCommon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The recorder's muxing as ScreenRecordService drives it, with the microphone track alone (no
 * screen can be captured here): the muxer starts once the track is added, takes the encoded
 * samples, and reports once when the encoder has been released.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaMuxerWrapperTest {
    /**
     * The MIME type of AAC audio, used both for the codec list entry and for the encoder config.
     */
    private static final String AAC = "audio/mp4a-latm";

    /**
     * Shared by the codec capability and the late track that the second test adds by hand.
     */
    private final MediaFormat aac = new MediaFormat();

    /** The game's activity, with an AAC encoder installed. */
    private Activity setUpAacEncoder() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SRCommon.setGameActivity(activity);
        aac.setString(MediaFormat.KEY_MIME, AAC);
        // The codec list must advertise an AAC encoder so that creating an encoder by type finds
        // one.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.aac.encoder")
                .setIsEncoder(true).setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder
                        .newBuilder().setMediaFormat(aac).setIsEncoder(true).build()).build());
        // the stand-in codec hands its input on unchanged
        ShadowMediaCodec.addEncoder(AAC, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        return activity;
    }

    @Test
    public void microphoneTrackIsMuxedUntilStopAndFinishIsReportedOnce() throws Exception {
        Activity activity = setUpAacEncoder();
        File output = new File(activity.getCacheDir(), "mic.mp4");
        CountDownLatch finished = new CountDownLatch(1);
        AtomicInteger finishes = new AtomicInteger();
        // The listener counts finishes and releases the latch; stopRecording is called twice below
        // to show it fires only once.
        MediaMuxerWrapper muxer = new MediaMuxerWrapper(output.getPath(), m -> {
            finishes.incrementAndGet();
            finished.countDown();
        });
        SystemAudioRecord microphone = new SystemAudioRecord();
        // init() must report success before the encoder starts reading the microphone.
        assertTrue(microphone.init());
        new MediaAudioEncoder(muxer, null, microphone).start("test-audio");
        // prepare() and startRecording() come after the encoder is constructed, so its track is
        // part of the recording.
        muxer.prepare();
        muxer.startRecording();

        // Polls up to 10 s for the first bytes, since encoding and writing run on other threads.
        long end = System.currentTimeMillis() + 10000;
        while (output.length() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue("samples reach the file", output.length() > 0);
        muxer.stopRecording();
        assertTrue(finished.await(10, TimeUnit.SECONDS));
        // getOutputPath still names the file after the stop.
        assertEquals(output.getPath(), muxer.getOutputPath());
        // A second stop must not call the listener again, which the count of 1 checks.
        muxer.stopRecording();
        assertEquals(1, finishes.get());
    }

    @Test
    public void trackAddedAfterTheWaitStillLetsTheOtherTrackWrite() throws Exception {
        Activity activity = setUpAacEncoder();
        File output = new File(activity.getCacheDir(), "late.mp4");
        // A null listener is accepted when no finish report is wanted.
        MediaMuxerWrapper muxer = new MediaMuxerWrapper(output.getPath(), null);
        SystemAudioRecord microphone = new SystemAudioRecord();
        assertTrue(microphone.init());
        new MediaAudioEncoder(muxer, null, microphone).start("test-audio");
        // a second track, as the screen's, whose output format comes more than a second later
        new MediaEncoder(muxer, null) {
            @Override
            protected void prepare() throws IOException {
                // prepare only creates the codec; no format is configured on it.
                mMediaCodec = MediaCodec.createEncoderByType(AAC);
            }
        };
        muxer.prepare();
        muxer.startRecording();
        // 1.5 s outlasts the muxer's wait, yet nothing is written while the second track is
        // missing.
        Thread.sleep(1500);
        assertEquals(0, output.length());
        // Adding the missing track and starting the muxer lets the microphone's samples through.
        muxer.addTrack(aac);
        muxer.start();

        long end = System.currentTimeMillis() + 10000;
        while (output.length() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue("the microphone's samples reach the file", output.length() > 0);
        muxer.stopRecording();
    }
}
