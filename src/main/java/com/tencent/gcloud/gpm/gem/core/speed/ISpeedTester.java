package com.tencent.gcloud.gpm.gem.core.speed;

import java.net.InetAddress;

/**
 * Measures the delay to a server, in milliseconds.
 */
interface ISpeedTester {
    void setOnDelayListener(IOnGetDelayListener onGetDelayListener);

    short getDelay(InetAddress ip, int port, int timeout);
}
