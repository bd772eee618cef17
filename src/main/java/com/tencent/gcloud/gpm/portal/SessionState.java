package com.tencent.gcloud.gpm.portal;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.gcloud.gpm.utils.GPMLogger;

import java.util.UUID;

/**
 * The session the SDK reports under: a session id made for each launch, and a universal session
 * id made once per install and kept in the "apm_cfg" preferences.
 */
public class SessionState {
    private static final String USID_KEY = "apm_usid";
    private static volatile SessionState sInstance = null;

    private final String mSessionId = UUID.randomUUID().toString();
    private String mUniversalSessionId = "";
    // the QCC rules CDN: domestic unless the game asks for the overseas one
    private boolean mDomCDN = true;

    public static SessionState getInstance() {
        if (sInstance == null) {
            synchronized (SessionState.class) {
                if (sInstance == null) {
                    sInstance = new SessionState();
                }
            }
        }
        return sInstance;
    }

    public synchronized void initSessionState(Context context, String appId, String bundleId, String appDistVersion,
                                              int appBuildVersion, String channelId) {
        SharedPreferences settings = context.getSharedPreferences("apm_cfg", Context.MODE_PRIVATE);
        mUniversalSessionId = settings.getString(USID_KEY, null);
        if (mUniversalSessionId == null) {
            mUniversalSessionId = UUID.randomUUID().toString();
            settings.edit().putString(USID_KEY, mUniversalSessionId).commit();
        }
        GPMLogger.i("session " + mSessionId + " of app " + appId + " (" + bundleId + " " + appDistVersion + "."
                + appBuildVersion + ", channel " + channelId + ")");
    }

    public String getSessionId() {
        return mSessionId;
    }

    public synchronized String getUniversalSessionId() {
        return mUniversalSessionId;
    }

    public synchronized void disableDomCDNURL() {
        mDomCDN = false;
    }
}
