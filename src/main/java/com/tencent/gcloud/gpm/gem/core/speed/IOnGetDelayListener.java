package com.tencent.gcloud.gpm.gem.core.speed;

/**
 * Told each delay a speed tester measures.
 */
interface IOnGetDelayListener {
    void onGetDelay(short delay);
}
