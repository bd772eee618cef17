/*
 * Relays a vendor service's binding to its channel. Connecting sets the owner's service field, so
 * isAvailable turns true, and disconnecting clears it; each case then tells the listener.
 */
package com.belmeno.mgpa.binder;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Turns the binding of a vendor service into the channel's state and its listener's calls.
 */
class BindConnection implements ServiceConnection {
    final BinderBase owner;
    final SocketListener listener;

    BindConnection(BinderBase owner, SocketListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        owner.service = binder;
        listener.onAvailable();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        owner.service = null;
        listener.onUnavailable();
    }

    @Override
    public void onNullBinding(ComponentName name) {
        // bindService also calls this at once when nothing can be bound; the service field stays
        // as it was.
        listener.onUnavailable();
    }
}
