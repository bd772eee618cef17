package com.tencent.gcloud.gpm.messageobserver;

/**
 * Receives the messages that the SDK hands on to the engine (log lines, frame-rate notices).
 */
public interface IMessageObserver {
    void onMessage(String msg);
}
