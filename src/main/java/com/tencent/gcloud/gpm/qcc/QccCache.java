/*
 * Stores integer entries in a private SharedPreferences file named by Constant.QCC_CACHE_FILE_SP:
 * one int per domain name, plus a version int under Constant.QCC_CACHE_VERSION_KEY. Each call
 * opens the preferences again. Writes use commit(), so they are on disk when the method returns.
 * With a null context, writes do nothing and reads return their defaults.
 */
package com.tencent.gcloud.gpm.qcc;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.gcloud.gpm.apm.Constant;
import com.tencent.gcloud.gpm.utils.GPMLogger;

public class QccCache {

	private Context mContext;

	public QccCache(Context ctx) {
		this.mContext = ctx;
	}

	/**
	 * 写缓存
	 */
	public void writeQccValueCache(final String domainName, int quality) {

		// A null context or domain name skips the write without logging anything.
		if (mContext != null && domainName != null) {

			SharedPreferences settings = mContext.getSharedPreferences(
					Constant.QCC_CACHE_FILE_SP, Context.MODE_PRIVATE);

			if (settings != null) {

				SharedPreferences.Editor editor = settings.edit();

				if (editor != null) {

					editor.putInt(domainName, quality);
					// commit() blocks until the write finishes, and its boolean result is ignored.
					editor.commit();

					GPMLogger.d("writeQualityCache");
				}

			} else {
				GPMLogger.e("writeQualityCache error");
			}

		}

	}

	public void writeQccVersionCache(int version) {

		if (mContext != null) {

			SharedPreferences settings = mContext.getSharedPreferences(
					Constant.QCC_CACHE_FILE_SP, Context.MODE_PRIVATE);

			if (settings != null) {

				SharedPreferences.Editor editor = settings.edit();

				if (editor != null) {

					// The version shares a file with the domain values, so when QccAgent clears
					// that file the version reads back as the default 0.
					editor.putInt(Constant.QCC_CACHE_VERSION_KEY, version);
					editor.commit();

					GPMLogger.d("writeQualityCache");
				}

			} else {
				GPMLogger.e("writeQualityCache error");
			}

		}

	}

	/**
	 * 读缓存
	 */
	public int readQccValueCache(final String domainName) {

		// Returned when no entry or no context exists; for example, an unknown domain gives
		// -111111 instead of 0, so a missing entry can be told apart from a stored 0.
		int value = -111111;

		if (mContext != null) {

			SharedPreferences settings = mContext.getSharedPreferences(
					Constant.QCC_CACHE_FILE_SP, Context.MODE_PRIVATE);

			if (settings != null) {
				value = settings.getInt(domainName, value);
			}

		}

		return value;
	}

	/**
	 * 读缓存
	 */
	public int readQccVersionCache() {

		// 0 is returned when no version has been stored or the context is null.
		int value = 0;

		if (mContext != null) {

			SharedPreferences settings = mContext.getSharedPreferences(
					Constant.QCC_CACHE_FILE_SP, Context.MODE_PRIVATE);

			if (settings != null) {
				value = settings.getInt(Constant.QCC_CACHE_VERSION_KEY, value);
			}

		}

		return value;
	}

}
