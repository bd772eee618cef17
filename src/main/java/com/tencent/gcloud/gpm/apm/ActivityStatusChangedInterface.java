package com.tencent.gcloud.gpm.apm;

/**
 * Told by LifeCycleMgr when the app goes to the background, comes back to the foreground, and
 * when its last activity is destroyed.
 */
public interface ActivityStatusChangedInterface {
    void backgroud();

    void foreground();

    void onDestroy();
}
