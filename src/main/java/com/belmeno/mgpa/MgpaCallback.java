package com.belmeno.mgpa;

/**
 * What the game implements (from the engine, as a Java proxy) to hear from the module, and hands
 * in through MessageDispatcher.setCallback.
 */
public interface MgpaCallback {
    /** A JSON object of string keys and values, for example {"1":"2","2":"1"}. */
    void notifySystemInfo(String json);
}
