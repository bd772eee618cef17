package com.belmeno.tgpatask;

/**
 * What the host hands to TransceiverManager (registerCallback, localTaskApi) to receive the SDK's
 * results: each one is a JSON text, or a latency list for the continuous monitor.
 */
public interface VmpCallback {
    void notifySystemInfo(String json);
}
