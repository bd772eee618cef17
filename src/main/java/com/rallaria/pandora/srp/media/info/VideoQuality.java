/*
 * Chooses an even video width and height for a quality level, keeping the screen's aspect ratio
 * and staying within the screen size and the AVC encoder's largest supported size. The
 * one-argument constructor records encoder limits and screen size first; compareQuality then asks
 * createQuality for a size and steps down one level while that size is too large. Heights come
 * from UserSettings with built-in defaults. An orientation setting decides whether the short side
 * is the width or the height.
 */
package com.rallaria.pandora.srp.media.info;

import android.graphics.Point;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

import com.rallaria.pandora.srp.cache.UserSettings;
import com.rallaria.pandora.srp.util.DisplayUtil;
import com.rallaria.pandora.srp.util.SRCommon;
import com.rallaria.pandora.srp.util.log.LogUtil;

public class VideoQuality {
    private String TAG = "PSR VideoQuality";

    public static final int QUALITY_LOW_VALUE = 0x01;
    public static final int QUALITY_MID_VALUE = 0x02;
    public static final int QUALITY_HIGH_VALUE = 0x03;

    public int mVideoWidth;
    public int mVideoHeight;
    public int mType; // quality type

    /**
     * These start at Integer.MAX_VALUE so getCodecVideoCapability can only lower them; on newer
     * API levels they stay there if the encoder query fails.
     */
    private int mMinMaxSupportWidth = Integer.MAX_VALUE; // 编码能力支持的最大宽
    private int mMinMaxSupportHeight = Integer.MAX_VALUE; // 编码能力支持的最大高
    private int mScreenWidth; // 设备显示宽
    private int mScreenHeight; // 设备显示高

    public VideoQuality(int type) {
        Point screenP = DisplayUtil.getScreenRealMetrics(SRCommon.getContext());
        // Passes the screen size as arguments because the screen fields are only assigned on the
        // next lines.
        getCodecVideoCapability(screenP.x, screenP.y);
        mScreenWidth = screenP.x;
        mScreenHeight = screenP.y;
        mType = type;
        LogUtil.i(TAG, "mType:" + type + ",ScreenWidth:" + mScreenWidth + ",ScreenHeight:" + mScreenHeight);

        Point point = compareQuality(type);
        // Odd dimensions are lowered by one, e.g. 1171 becomes 1170, so both sides always end up
        // even.
        mVideoWidth = isOdd(point.x) ? point.x - 1 : point.x;
        mVideoHeight = isOdd(point.y) ? point.y - 1 : point.y;
    }

    /**
     * Takes the size as given, with no screen or encoder check and no rounding to even values.
     */
    public VideoQuality(int width, int height, int type) {
        mVideoWidth = width;
        mVideoHeight = height;
        mType = type;
    }

    private boolean isOdd(int n) {
        return !((n & 1) == 0);
    }

    /**
     * Recurses with type - 1 while the size exceeds a limit. Type 1 falls to 0, which
     * createQuality treats as unknown and gives the 360 default height; if even that is too large,
     * -1 is not tried and the oversized type 0 size is returned after logging.
     */
    private Point compareQuality(int type) {
        Point point = createQuality(type);

        // fall back to a lower quality while the size exceeds the encoder or screen limits
        if (point.x > mMinMaxSupportWidth || point.y > mMinMaxSupportHeight
                || point.x > mScreenWidth || point.y > mScreenHeight) {
            int newType = type - 1;
            if (newType < 0) {
                LogUtil.e(TAG, "It's supposed to be landscape, but it looks like it's portrait,  maybe there's something wrong with the video！！！");
            } else {
                point = compareQuality(newType);
            }
        }

        return point;
    }

    private Point createQuality(int type) {
        int w, h;
        switch (type) {
            case QUALITY_LOW_VALUE:
                h = UserSettings.getInt(101101, 540);
                break;
            case QUALITY_HIGH_VALUE:
                h = UserSettings.getInt(101103, 1080);
                break;
            case QUALITY_MID_VALUE:
                h = UserSettings.getInt(101102, 720);
                break;
            default:
                h = UserSettings.getInt(101100, 360);
                LogUtil.e(TAG, "Unexpected VideoQuality mType!");
                break;
        }
        int min = Math.min(mScreenWidth, mScreenHeight);
        int max = Math.max(mScreenWidth, mScreenHeight);
        // Derives the long side from the short one, keeping the screen ratio, e.g. a 1080x2340
        // screen with height 720 gives 720 * 2340 / 1080 = 1560; integer division drops any
        // remainder.
        w = h * max / min;
        Point point;

        int orientation = UserSettings.getInt(UserSettings.KEY_ORIENTATION_SUPPORT, 2);
        // Orientation setting 1 puts the short side in x (portrait); any other value, including
        // the default 2, puts it in y (landscape).
        if (orientation == 1) {
            point = new Point(h, w);
        } else {
            point = new Point(w, h);
        }
        LogUtil.d(TAG, "createQuality mType:" + type + ",width:" + point.x + ",height:" + point.y);
        return point;
    }

    public static String getQualityByType(int qualityType) {
        VideoQuality vq = new VideoQuality(qualityType);
        return vq.mVideoWidth + "*" + vq.mVideoHeight;
    }

    /**
     * On API level 21 and below the limits are simply the screen size. Newer levels create an AVC
     * encoder, lower the limits to the upper bounds of its supported widths and heights, and
     * release it in the finally block. Any exception leaves the limits unchanged.
     */
    private void getCodecVideoCapability(int minMaxSupportWidth, int minMaxSupportHeight) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            mMinMaxSupportWidth = minMaxSupportWidth;
            mMinMaxSupportHeight = minMaxSupportHeight;
        } else {
            MediaCodec mc = null;
            try {
                mc = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                MediaCodecInfo mci = mc.getCodecInfo();
                MediaCodecInfo.CodecCapabilities cc = mci.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
                if (cc != null) {
                    MediaCodecInfo.VideoCapabilities vc = cc.getVideoCapabilities();
                    int maxSupportWidth = vc.getSupportedWidths().getUpper();
                    int maxSupportHeight = vc.getSupportedHeights().getUpper();

                    if (mMinMaxSupportWidth > maxSupportWidth) {
                        mMinMaxSupportWidth = maxSupportWidth;
                    }
                    if (mMinMaxSupportHeight > maxSupportHeight) {
                        mMinMaxSupportHeight = maxSupportHeight;
                    }
                }
            } catch (Exception e) {
            } finally {
                if (mc != null) {
                    mc.release();
                }
            }
        }
        LogUtil.d(TAG, "mMinMaxSupportWidth = " + mMinMaxSupportWidth + ", mMinMaxSupportHeight = " + mMinMaxSupportHeight);
    }

    @Override
    public String toString() {
        return "VideoQuality{" +
                "mVideoWidth=" + mVideoWidth +
                ", mVideoHeight=" + mVideoHeight +
                ", mType=" + mType +
                '}';
    }
}
