package com.belmeno.mgpa.common;

/**
 * Sampling limits of the performance records.
 */
public class Config {
    /** Frames the buffered dealer holds before it reports them all. */
    public static int maxFrameCount = 600;
    /** Frames in one record. */
    public static int samplesPerRecord = 10;
}
