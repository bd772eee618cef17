/*
 * Provides a template for delay probes. getDelay runs the subclass's getDelayInternal and passes
 * its result, whatever value it has, to the registered listener before returning it.
 */
package com.tencent.gcloud.gpm.gem.core.speed;

import java.net.InetAddress;

abstract class AbsSpeedTester implements ISpeedTester {
    private IOnGetDelayListener mOnGetDelayListener;

    @Override
    public void setOnDelayListener(IOnGetDelayListener onGetDelayListener) {
        mOnGetDelayListener = onGetDelayListener;
    }

    @Override
    public short getDelay(InetAddress ip, int port, int timeout) {
        short delay = getDelayInternal(ip, port, timeout);
        if(mOnGetDelayListener != null) {
            mOnGetDelayListener.onGetDelay(delay);
        }
        return delay;
    }

    protected abstract short getDelayInternal(InetAddress ip, int port, int timeout);
}
