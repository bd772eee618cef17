/*
 * Binds to the phone maker's TGPA service through BinderBase, passes each connection event on to
 * the caller's own ServiceConnection, and keeps the service's binder for later requests. Each
 * request goes through BinderBase.call with the service's action and a call code, and the reply
 * Parcel, when there is one, is read and then recycled here. bind must come first, since it sets
 * the client that the connection callbacks forward to.
 */
package com.belmeno.mgpa.vendorsdk.v2_0;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import com.belmeno.mgpa.binder.BinderBase;
import com.belmeno.mgpa.binder.BinderType;

/**
 * Client of the phone maker's TGPA service (second SDK version). Until the service is bound, and
 * on a phone without one, the state is -1 (unsupported), the strategy null and the other calls do
 * nothing.
 */
public class TGPAManager implements ServiceConnection {
    private static final String ACTION = BinderType.TGPABINDER2.getAction();
    /**
     * Set on connect and cleared on disconnect; volatile so a request made on another thread sees
     * the latest binding.
     */
    private volatile IBinder remote;
    /**
     * Must be set by bind before any connection callback arrives, since every callback calls it
     * without a null check.
     */
    private ServiceConnection client;

    public void bind(Context context, ServiceConnection connection) {
        client = connection;
        // This object, not the client, is the registered connection, so it captures the binder
        // before passing the event on.
        BinderBase.bindService(context, ACTION, this);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        remote = service;
        client.onServiceConnected(name, service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        remote = null;
        client.onServiceDisconnected(name);
    }

    @Override
    public void onNullBinding(ComponentName name) {
        client.onNullBinding(name);
    }

    public void registerGameCallback(ICallBack callback) {
        // The callback's binder goes to the service so it can call back; nothing is read from the
        // reply, which is only recycled.
        recycle(BinderBase.call(remote, ACTION, BinderBase.CALL_REGISTER_CALLBACK, null, callback.asBinder()));
    }

    public void updateGameInfo(String json) {
        recycle(BinderBase.call(remote, ACTION, BinderBase.CALL_GAME_INFO, json, null));
    }

    /** 0 supported, 1 authorisation failed, -1 unsupported. */
    public int getSupportState() {
        Parcel reply = BinderBase.call(remote, ACTION, BinderBase.CALL_SUPPORT_STATE, null, null);
        if (reply == null) {
            return -1;
        }
        int state = reply.readInt();
        // The reply is released right after its one value is read, so nothing more may be read
        // from it.
        reply.recycle();
        return state;
    }

    public String getSupportStrategy() {
        Parcel reply = BinderBase.call(remote, ACTION, BinderBase.CALL_SUPPORT_STRATEGY, null, null);
        if (reply == null) {
            return null;
        }
        String strategy = reply.readString();
        reply.recycle();
        return strategy;
    }

    private static void recycle(Parcel reply) {
        if (reply != null) {
            reply.recycle();
        }
    }
}
