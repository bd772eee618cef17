/*
 * Resolves the encoder bit rate for a definition level and formats native media info as a string.
 * Each bit-rate level starts from a built-in default, lets DefaultSettings replace it, then lets a
 * UserSettings entry replace that result.
 */
package com.rallaria.pandora.srp.media.info;

import android.util.Log;

import com.rallaria.pandora.srp.cache.DefaultSettings;
import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.sdk.MMCodecSdk;

public class MediaInfo {

    public static final String TAG = "PSR MediaInfo";

    public static final int LOW_DEFINITION = 0x01; // 流畅
    public static final int STANDARD_DEFINITION = 0x02; // 标清
    public static final int HIGH_DEFINITION = 0x03; // 高清

    public static int DEFAULT_FRAMERATE = 15; // 帧率

    public static int HIGH_BITRATE = 4000000;
    public static int MID_BITRATE = 2500000;
    public static int LOW_BITRATE = 1200000;

    /**
     * A definition other than LOW, STANDARD or HIGH skips both lookups and returns HIGH_BITRATE
     * unchanged.
     */
    public static int getBitRate(int definition) {
        int bitrate = HIGH_BITRATE;

        switch (definition) {
            case LOW_DEFINITION:
                bitrate = DefaultSettings.getInstance().getLowBitRate(LOW_BITRATE);
                bitrate = UserSettings.getInt(101201, bitrate);
                break;
            case STANDARD_DEFINITION:
                bitrate = DefaultSettings.getInstance().getNormalBitRate(MID_BITRATE);
                bitrate = UserSettings.getInt(101202, bitrate);
                break;
            case HIGH_DEFINITION:
                bitrate = DefaultSettings.getInstance().getHighBitRate(HIGH_BITRATE);
                bitrate = UserSettings.getInt(101203, bitrate);
                break;
            default:
                break;
        }

        return bitrate;
    }

    /**
     * Joins the floats from MMCodecSdk with a pipe, e.g. {1.0, 2.5} builds 1.0|2.5| and returns
     * 1.0|2.5; an empty array leaves an empty buffer, which the length check returns as the empty
     * string.
     */
    public static String getMediaInfo(String path) {
        String med = "";
        float[] mediaInfos = MMCodecSdk.getInstance().GetMediaInfo(path);
        StringBuffer bf = new StringBuffer();
        for (float info : mediaInfos) {
            bf.append(info);
            bf.append("|");
        }
        // drop the trailing separator
        if (bf.length() > 1) {
            med = bf.substring(0, bf.length() - 1);
        } else {
            med = bf.toString();
        }
        Log.i(TAG, "mediaInfoStr:" + med);
        return med;
    }
}
