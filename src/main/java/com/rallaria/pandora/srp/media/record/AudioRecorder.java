package com.rallaria.pandora.srp.media.record;

import java.nio.ByteBuffer;

/**
 * A source of PCM audio for MediaAudioEncoder: the system microphone or the game's audio engine.
 */
public interface AudioRecorder {
    /** Opens the source; false when it cannot record. */
    boolean init();

    int getChannelCount();

    int getChannelMask();

    int getSampleRate();

    int getBitsPerSample();

    int getBitRate();

    /** Bytes to read per frame. */
    int getSamplesPerFrame();

    void stop();

    void release();

    /** Reads up to size bytes into buffer; returns the bytes read, 0 or less when none. */
    int read(ByteBuffer buffer, int size);

    int read(byte[] data, int offsetInBytes, int sizeInBytes);
}
