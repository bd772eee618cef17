/*
 * Detects whether the app version changed since the last run by comparing a combined version
 * string with the one stored in the apm_cfg shared preferences. isVersionUpdated reads the stored
 * value, and on a first run or a mismatch it overwrites that value. A second call in the same
 * install therefore returns false.
 */
package com.tencent.gcloud.gpm.apm;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.gcloud.gpm.utils.DeviceInfoHelper;
import com.tencent.gcloud.gpm.utils.GPMLogger;

public class VersionUpdateChecker {
    private String mAppVersion;
    private Context mContext;

    public VersionUpdateChecker(Context context, DeviceInfoHelper dhp) {
        mContext = context;
        // Joins the dist version and the build number with no separator; for example "1.2" and 34
        // give "1.234".
        mAppVersion = dhp.mAppDistVersion + String.valueOf(dhp.mAppBuildVersion);
    }

    private String getBundleCached() {
        SharedPreferences settings = mContext.getSharedPreferences("apm_cfg", 0);
        // N/A means no stored value. It is returned both when the key is missing and when no
        // preferences object comes back.
        String temp = "N/A";
        if (settings != null) {
            temp = settings.getString("APP_VERSION", "N/A");
        }

        return temp;
    }

    private void flushBundle() {
        SharedPreferences settings = mContext.getSharedPreferences("apm_cfg", 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("APP_VERSION", mAppVersion);
                // commit writes synchronously, so the new version is stored before
                // isVersionUpdated returns.
                editor.commit();

                GPMLogger.d("WriteVersionInfo");
            }
        } else {
            GPMLogger.e("WriteVersionInfo error");
        }
    }

    public boolean isVersionUpdated() {
        boolean updated = false;
        // Without a context nothing is read or written, and the result is false.
        if (mContext != null) {
            String cached = getBundleCached();
            // A first run with nothing stored counts as an update, and the current version is
            // recorded.
            if (cached.equals("N/A")) {
                flushBundle();
                updated = true;
            } else {
                if (!mAppVersion.equals(cached)) {
                    flushBundle();
                    updated = true;
                }
            }
        }
        return updated;
    }
}
