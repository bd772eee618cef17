package com.tencent.gcloud.gpm.stepevent;

import android.content.Context;

import com.tencent.gcloud.gpm.apm.NetworkUtil;
import com.tencent.gcloud.gpm.jni.GPMNativeHelper;
import com.tencent.gcloud.gpm.portal.SessionState;
import com.tencent.gcloud.gpm.utils.GPMLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Sends each step of a step funnel (login, update, ...) as one "apm_step" packet, in the same
 * shape as the start-up packet. A category's steps carry the launch's session id until
 * linkSession gives the category a session of its own.
 */
public class StepEventPortal {
    private final Context mContext;
    private final SessionState mSessionState;
    private final Map<String, String> mCategorySessions = new HashMap<String, String>();
    private final Random mRandom = new Random();

    public StepEventPortal(Context context, SessionState sessionState) {
        mContext = context;
        mSessionState = sessionState;
    }

    public synchronized void postStepEvent(String category, int stepId, int status, int code, String msg, String extraKey) {
        if (category == null) {
            GPMLogger.e("postStepEvent: category is null");
            return;
        }
        String stepSession = mCategorySessions.get(category);
        GPMNativeHelper.packetAndSendByTDM("apm_step", stepId, status, code, msg == null ? "NA" : msg,
                NetworkUtil.getNetworkState(mContext), System.currentTimeMillis(), 0, mRandom.nextInt(),
                mSessionState.getSessionId(), stepSession == null ? mSessionState.getSessionId() : stepSession,
                category, extraKey == null ? "NA" : extraKey);
    }

    public synchronized void linkSession(String category) {
        if (category != null) {
            mCategorySessions.put(category, UUID.randomUUID().toString());
        }
    }
}
