package com.rallaria.pandora.srp.sdk;

/**
 * Results of the native cut and merge, handed to MMCodecSdk.SetCallback.
 */
public interface RecordCallback {
    /**
     * A status code of the running cut and its speed.
     */
    void onStatus(int statusCode, int speed);

    /**
     * The actual start and end times of each cut slice, one row per cut entry.
     */
    void onVideoTime(long[][] timeArray, long[][] encodeSecondTimeArray);
}
