/*
 * Collects delay probe results under a write lock. Every result goes into the overall list and
 * sum. Only results below the timeout also go into the delay list and sum, so that pair measures
 * successful probes alone.
 */
package com.tencent.gcloud.gpm.gem.core.speed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class SpeedTestStatHelper implements IOnGetDelayListener {
    private final ReentrantReadWriteLock mReadWriteLock = new ReentrantReadWriteLock();
    final ReentrantReadWriteLock.ReadLock mReadLock = mReadWriteLock.readLock();
    final ReentrantReadWriteLock.WriteLock mWriteLock = mReadWriteLock.writeLock();
    /**
     * Both lists start as the shared empty list and are replaced by an ArrayList on the first add.
     * The identity checks in onGetDelay depend on this.
     */
    List<Short> mSpeedTestResultList = Collections.emptyList();
    List<Short> mDelayList = Collections.emptyList();
    long mSpeedTestResultSum;
    long mDelaySum;
    private int mTimeout;

    SpeedTestStatHelper(int timeout) {
        mSpeedTestResultSum = 0;
        mDelaySum = 0;
        mTimeout = timeout;
    }

    @Override
    public void onGetDelay(short delay) {
        // A result of -1 is counted as the timeout. With timeout 3000, it adds 3000 to the overall
        // sum, but it is left out of the delay list because 3000 is not below 3000.
        if(-1 == delay) {
            delay = (short) mTimeout;
        }
        Short delayWrapper = delay;
        try {
            mWriteLock.lock();
            if(mSpeedTestResultList == Collections.<Short>emptyList()) {
                mSpeedTestResultList = new ArrayList<>();
            }
            mSpeedTestResultList.add(delayWrapper);
            mSpeedTestResultSum += delay;

            // Only delays strictly below the timeout count as successful, so a probe that took
            // exactly the timeout is excluded.
            if(delay != -1 && delay < mTimeout) {
                if(mDelayList == Collections.<Short>emptyList()) {
                    mDelayList = new ArrayList<>();
                }
                mDelayList.add(delayWrapper);
                mDelaySum += delay;
            }
        } finally {
            mWriteLock.unlock();
        }
    }
}
