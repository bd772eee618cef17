package com.belmeno.mgpa.binder;

/**
 * Result of opening a vendor channel.
 */
public interface SocketListener {
    void onAvailable();

    void onUnavailable();
}
