/*
 * Keeps user settings in memory for the life of the process, in one static SparseArray keyed by
 * the int constants below. The put overloads store boxed values, and each getter returns the
 * stored value only when its boxed type matches, otherwise a fallback. Nothing here is saved to
 * disk.
 */
package com.rallaria.pandora.srp.cache;

import android.util.SparseArray;

public class UserSettings {
  /**
   * A String key, so it cannot be used with the put and get methods here, which all take int keys.
   */
  public static final String MOMENT_VIDEO_SHARE_CLOSE_KEY =
      "moment_video_share_close_key";

  /**
   * Each key takes a single slot in the cache, so two constants with the same value would
   * overwrite each other's settings. A put of a new type on an existing key replaces the old
   * value.
   */
  public static final int KEY_QUALITY_FLAG = 100001;
  public static final int KEY_VIDEO_PATH = 100002;
  public static final int KEY_AUDIO_SOURCE_TYPE = 100003;
  public static final int KEY_BGM_MIX_ENABLE = 100004;
  public static final int KEY_LOCK_POSITION = 100005;
  public static final int KEY_POSITION_X = 100006;
  public static final int KEY_POSITION_Y = 100007;
  public static final int KEY_OPEN_AUDIO = 100008;
  public static final int KEY_OPEN_VIDEO_DELETE = 100009;
  public static final int KEY_OPEN_RED_DOT = 100010;
  /**
   * 上传视频完成通知KEY
   */
  public static final int KEY_NEW_UPLOAD_VIDEO_ID = 100011;
  public static final int KEY_OPEN_MOMENT_NEW_LABEL = 100012;
  public static final int KEY_OPEN_MANUAL_NEW_LABEL = 100013;
  public static final int KEY_OPEN_UPLOAD_DONE_LABEL = 100014;
  public static final int KEY_COMMON_CONFIG_INFO = 100015;
  public static final int KEY_COVER_WIDTH = 100016;
  public static final int KEY_COVER_HEIGHT = 100017;
  public static final int KEY_WATER_MARK_SRC = 100018;
  public static final int KEY_WATER_MARK_X = 100019;
  public static final int KEY_WATER_MARK_Y = 100020;
  public static final int KEY_HIGH_PERFORMANCE = 100021;
  public static final int KEY_ORIENTATION_SUPPORT = 100022;
  public static final int KEY_ACTIVITY_LAYER_SUPPORT = 100023;
  public static final int KEY_CODEC_PROFILE_HIGH_SUPPORT = 100024;
  public static final int KEY_CODEC_FRAME_RATE = 100025;
  public static final int KEY_REUSE_PROJECTION_PERM = 100026;


  //Cst相关参数===============================
  /**
   * 视频画质
   */
  public static final int KEY_CST_QUALITY = 101100;
  /**
   * 视频码率
   */
  public static final int KEY_CST_BITRATE = 101200;

  /**
   * The shared static cache. Every caller in the process reads and writes this one map.
   */
  private static SparseArray<Object> mUserSettingCache = new SparseArray<>();

  public static void put(int key, int val) {
    mUserSettingCache.put(key, val);
  }

  public static void put(int key, boolean val) {
    mUserSettingCache.put(key, val);
  }

  public static void put(int key, float val) {
    mUserSettingCache.put(key, val);
  }

  public static void put(int key, String val) {
    mUserSettingCache.put(key, val);
  }

  public static boolean getBoolean(int key, boolean defVal) {
    Object obj = mUserSettingCache.get(key);
    
    // Type checks are exact. After put(KEY_COVER_WIDTH, 720), getFloat(KEY_COVER_WIDTH, 1f)
    // returns 1f, because the stored value is an Integer, not a Float. Missing keys also return
    // defVal.
    return (obj != null && obj instanceof Boolean) ?
        (boolean) mUserSettingCache.get(key) :
        defVal;
  }

  public static float getFloat(int key, float defVal) {
    Object obj = mUserSettingCache.get(key);
    
    return (obj != null && obj instanceof Float) ?
        (float) mUserSettingCache.get(key) :
        defVal;
  }

  public static int getInt(int key, int defVal) {
    Object obj = mUserSettingCache.get(key);
    
    return (obj != null && obj instanceof Integer) ?
        (int) mUserSettingCache.get(key) :
        defVal;
  }

  /**
   * Has no default parameter. A missing key, a null value or a value of another type all give "".
   */
  public static String getString(int key) {
    Object obj = mUserSettingCache.get(key);
    
    return (obj != null && obj instanceof String) ?
        (String) mUserSettingCache.get(key) :
        "";
  }
}
