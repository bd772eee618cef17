package com.tencent.gcloud.gpm.messageobserver;

import com.tencent.gcloud.gpm.jni.GPMNativeHelper;
import com.tencent.gcloud.gpm.utils.GPMLogger;
import com.tencent.gcloud.gpm.utils.RefInvoke;

/**
 * Hands each message to the engine callback of GPMNativeHelper named at construction (GPMOnLog,
 * GPMOnFpsNotify, ...), on the caller's thread or, when async, on a thread of its own.
 */
public class GeneralObserver implements IMessageObserver {
    private final String mCallbackName;
    private final boolean mAsync;

    public GeneralObserver(String callbackName, boolean async) {
        mCallbackName = callbackName;
        mAsync = async;
    }

    @Override
    public void onMessage(final String msg) {
        if (msg == null) {
            return;
        }
        if (mAsync) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    deliver(msg);
                }
            }, "GPM-" + mCallbackName).start();
        } else {
            deliver(msg);
        }
    }

    private void deliver(String msg) {
        try {
            RefInvoke.invokeStaticMethod(GPMNativeHelper.class.getName(), mCallbackName,
                    new Class[]{String.class}, new Object[]{msg});
        } catch (Exception e) {
            GPMLogger.e("callback " + mCallbackName + " failed: " + e);
        }
    }
}
