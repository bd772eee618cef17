package com.belmeno.mgpa.message;

import com.belmeno.mgpa.MgpaCallback;
import com.belmeno.mgpa.util.Logger;

/**
 * Hands the module's messages to the game's callback, on the caller's thread. Without a callback
 * they are logged and dropped.
 */
public class MessageDispatcher {
    private static final MessageDispatcher instance = new MessageDispatcher();
    private volatile MgpaCallback callback;

    public static MessageDispatcher getInstance() {
        return instance;
    }

    public void setCallback(MgpaCallback callback) {
        this.callback = callback;
    }

    public void post(DataMessage message) {
        MgpaCallback target = callback;
        Logger.debug("TGPA", "post " + message.type + ": " + message.data + (target == null ? " (no callback)" : ""));
        if (target != null) {
            target.notifySystemInfo(message.data);
        }
    }
}
