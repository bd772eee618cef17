/*
 * Persists the red-dot flag in a private Android preference file, through a single instance
 * created when the class loads.
 */
package com.rallaria.pandora.srp.cache;

import android.content.Context;

import com.rallaria.pandora.srp.util.SRCommon;

public class SharedPreferences {

  /**
   * 红点展示标志位，true为展示，false不展示
   * Value type: boolean
   */
  public static final String KEY_OPEN_RED_DOT = "is_open_red_dot";

  /**
   * config文件名
   */
  public static final String CONFIG_NAME = "qmi.srp.setting";

  private static SharedPreferences sInstance = new SharedPreferences();
  private android.content.SharedPreferences mSharedPreferences = null;

  /**
   * Takes the context from SRCommon at class load. If that context is null, the preference handle
   * stays null, every write is dropped and every read gives false.
   */
  private SharedPreferences() {
    Context context = SRCommon.getContext();
    if (context != null && mSharedPreferences == null) {
      mSharedPreferences =
          context.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
    }
  }

  public static SharedPreferences getInstance() {
    return sInstance;
  }

  public void setOpenRedDot(boolean state) {
    if (mSharedPreferences != null) {
      mSharedPreferences.edit().putBoolean(KEY_OPEN_RED_DOT, state).apply();
    }
  }

  public boolean isRedDotShow() {
    // Returns false both when the flag was never set and when no preference handle exists.
    // setOpenRedDot uses apply, so the disk write happens in the background.
    return mSharedPreferences != null ?
        mSharedPreferences.getBoolean(KEY_OPEN_RED_DOT, false) : false;
  }
}
