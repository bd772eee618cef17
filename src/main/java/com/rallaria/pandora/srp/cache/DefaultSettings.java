/*
 * Reads recording defaults from the asset file record_config.cfg through a shared instance. The
 * first getProperty(key) call runs init, which loads the file once into a Properties table. The
 * typed getters then turn the string values into ints and booleans, with caller-supplied defaults.
 * If loading fails, the table stays empty, so every lookup misses.
 */
package com.rallaria.pandora.srp.cache;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.PointF;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.rallaria.pandora.srp.util.SRCommon;
import com.rallaria.pandora.srp.util.StringUtils;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class DefaultSettings {
  private static final String TAG = "PSR DefaultSettings";
  private static final String RECORD_CONFIG_FILE_NAME = "record_config.cfg";
  private static final String showForceStopRecordWarn = "ShowForceStopRecordWarn";
  private static final String KEY_Reuse_SR_Permission = "ReuseScreenRecordPermission";
  // orientation
  private static final String KEY_SUPPORTED_ORIENTATION = "SupportedOrientation";
  public static final int ORIENTATION_PORTRAIT = 1;
  public static final int ORIENTATION_LANDSCAPE = 2;
  // 游戏内音乐二次合成
  private static final String KEY_SUPPORTED_MUSIC_IN_GAME = "IsSupportGameInnerMusic";
  private static final String KEY_MUSIC_ENGINE_IN_GAME = "GameInnerMusicEngine";
  // 可支持多音轨数量
  private static final String KEY_BGM_AUDIO_COUNT = "BgmAudioCount";
  // 自由创作最小时长
  private static final String KEY_FREE_RECORD_MIN_DURATION = "FreeRecordMinDuration";
  // 高,中,低码率
  private static final String KEY_HIGHEST_BITRATE = "HighestBitrate";
  private static final String KEY_NORMAL_BITRATE = "NormalBitrate";
  private static final String KEY_LOW_BITRATE = "LowBitrate";
  // 是否支持跳转本地相册
  private static final String KEY_SUPPORTED_GALLERY = "IsSupportGallery";
  // 是否支持录屏暂停和重新开始
  private static final String KEY_SUPPORTED_INTERRUPT = "IsSupportRecordPauseAndRestart";
  private static final String KEY_ENABLE_MATER_MASK = "EnableWaterMask";
  // 单例
  private static final DefaultSettings mInstance = new DefaultSettings();
  /**
   * Stays null until loadAssetProperties runs. After that it is never null, even if the asset
   * could not be read.
   */
  private Properties mAssetProperties;
  private volatile boolean isInit;
  private Context mContext;

  public DefaultSettings() {
  }

  public static DefaultSettings getInstance() {
    return mInstance;
  }

  /**
   * Uses double-checked locking on the volatile isInit, so concurrent first callers load the file
   * only once. The load uses the application context rather than the Context itself.
   */
  public void init() {
    if (!isInit) {
      if (mContext == null) {
        mContext = SRCommon.getContext();
      }
      synchronized (this) {
        if (!isInit) {
          loadAssetProperties(mContext.getApplicationContext());
          isInit = true;
        }
      }
    }
  }

  private void loadAssetProperties(Context context) {
    // The table is created before the read, so an open or parse failure still leaves an empty
    // Properties table instead of null.
    mAssetProperties = new Properties();
    // asset config
    InputStream inputStream = null;
    try {
      AssetManager assets = context.getAssets();
      inputStream = assets.open(RECORD_CONFIG_FILE_NAME);
      // Reads through a UTF-8 reader, because Properties.load on a raw stream would decode the
      // file as ISO-8859-1. Closing inputStream in finally also releases this reader.
      InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
      mAssetProperties.load(reader);
    } catch (final Exception e) {
      LogUtil.e(TAG, "load asset properties failed: " + e);
      ThrowableExtension.printStackTrace(e);
    } finally {
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (Exception e) {
          LogUtil.e(TAG, "load asset properties close failed: " + e);
        }
      }
    }
  }

  /**
   * The only overload that calls init. It passes "" as the default, so a missing key yields ""
   * rather than null. The int and boolean overloads go through here.
   */
  public String getProperty(String key) {
    init();
    return getProperty(key, "");
  }

  /**
   * Does not call init itself, so it returns null, not defVal, while the table is still unloaded.
   */
  public String getProperty(String key, String defVal) {
    if (mAssetProperties == null) {
      return null;
    }
    String val = mAssetProperties.getProperty(key);
    if (val == null) {
      // check vals
      val = mAssetProperties.getProperty(key);
      LogUtil.i(TAG, "try read from assets debug config: [" + key + "=" + val + "]");
    }

    if (val != null) {
      defVal = val;
    }

    return defVal;
  }

  public int getProperty(String key, int defVal) {
    String val = getProperty(key);
    return StringUtils.transStringToSafe(val, defVal);
  }

  /**
   * A missing or empty value returns defVal directly. Any other value is handed to
   * StringUtils.transStringToSafe with defVal.
   */
  public boolean getProperty(String key, boolean defVal) {
    String val = getProperty(key);
    if (val == null || val.isEmpty()) {
      return defVal;
    }
    return StringUtils.transStringToSafe(val, defVal);
  }

  /**
   * 获取手动录屏入口的位置
   */
  public PointF getDefaultManualRecorderPosition() {
    String posX = getProperty("x");
    String posY = getProperty("y");
    float x = StringUtils.transStringToSafe(posX, 0.0f);
    float y = StringUtils.transStringToSafe(posY, 0.0f);
    // Flips the vertical axis. A configured y of 0.25 becomes 0.75, while x is used as given.
    return new PointF(x, 1.0f - y);
  }

  public boolean isShowForceStopRecordWarn() {
    String ret = getProperty(showForceStopRecordWarn);
    // Passes 1 as the default and returns true only when the result equals 1.
    int result = StringUtils.transStringToSafe(ret, 1);
    return result == 1;
  }

  /**
   * 获取录屏设备横竖屏显示，1竖屏，2横屏
   */
  public int getSupportedOrientation(int defaultValue) {
    return getProperty(KEY_SUPPORTED_ORIENTATION, defaultValue);
  }

  /**
   * 是否支持游戏内音乐二次编辑
   */
  public boolean getSupportMusicInGame() {
    return getProperty(KEY_SUPPORTED_MUSIC_IN_GAME, false);
  }

  /**
   * 若支持游戏内音乐，需要游戏提供具体的musicengine的名称
   */
  public String getMusicEngineInGame() {
    return getProperty(KEY_MUSIC_ENGINE_IN_GAME);
  }

  /**
   * 需要传入的音轨数，音轨数=原声数量+背景音数量
   */
  public int getBGMAudioCount(int defaultValue) {
    return getProperty(KEY_BGM_AUDIO_COUNT, defaultValue);
  }

  /**
   * 获取自由创作最小时长,未配置或配置值不大于0时使用默认值
   */
  public int getFreeRecordMinDuration(int defaultValue) {
    int minute;
    minute = getProperty(KEY_FREE_RECORD_MIN_DURATION, defaultValue);
    // A configured value of 0 or less, say -5, is replaced by defaultValue, as is the value
    // already returned when the key is missing.
    if (minute <= 0) {
      minute = defaultValue;
    }
    return minute;
  }

  public int getHighBitRate(int defaultValue) {
    return getProperty(KEY_HIGHEST_BITRATE, defaultValue);
  }

  public int getNormalBitRate(int defaultValue) {
    return getProperty(KEY_NORMAL_BITRATE, defaultValue);
  }

  public int getLowBitRate(int defaultValue) {
    return getProperty(KEY_LOW_BITRATE, defaultValue);
  }

  /**
   * 是否支持跳转本地相册
   */
  public boolean getSupportGallery() {
    return getProperty(KEY_SUPPORTED_GALLERY, false);
  }

  /**
   * 是否支持录屏暂停和重新开始
   */
  public boolean getSupportInterrupt() {
    return getProperty(KEY_SUPPORTED_INTERRUPT, false);
  }

  public boolean getEnableWaterMask() {
    return getProperty(KEY_ENABLE_MATER_MASK, true);
  }
}
