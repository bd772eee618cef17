package com.belmeno.mgpa.binder;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Parcel;

import com.belmeno.mgpa.message.GameInfoBuilder;
import com.belmeno.mgpa.util.ConfigHolder;
import com.belmeno.mgpa.util.Logger;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A channel to a phone maker's service. init() binds the service for the channel's action; the
 * listener hears whether it opened, and ends the check that InitRunnable waits for.
 */
public abstract class BinderBase {
    /** Calls to a vendor service: the action as interface token, then a string or a binder. */
    public static final int CALL_GAME_INFO = IBinder.FIRST_CALL_TRANSACTION;
    public static final int CALL_REGISTER_CALLBACK = IBinder.FIRST_CALL_TRANSACTION + 1;
    public static final int CALL_SUPPORT_STATE = IBinder.FIRST_CALL_TRANSACTION + 2;
    public static final int CALL_SUPPORT_STRATEGY = IBinder.FIRST_CALL_TRANSACTION + 3;

    private volatile CheckState checkState = CheckState.NotCheck;
    private final CountDownLatch checked = new CountDownLatch(1);
    /** The bound service; null while none is bound. */
    volatile IBinder service;

    public abstract void init();

    public abstract BinderType getBinderType();

    public void reportEvent(int eventType, String data) {
        send(GameInfoBuilder.fromEvent(eventType, data, getBinderType()));
    }

    public void reportMap(HashMap<String, String> data) {
        send(GameInfoBuilder.fromMap(data, getBinderType()));
    }

    public void forwardEvent(int eventType, String data) {
        reportEvent(eventType, data);
    }

    public void forwardMap(HashMap<String, String> data) {
        reportMap(data);
    }

    public boolean isAvailable() {
        return service != null;
    }

    public String getErrorMessage() {
        return isAvailable() ? "" : "ERROR";
    }

    /** Binds this channel's service; the listener hears the result. */
    protected void probe(SocketListener listener) {
        checkState = CheckState.CheckNow;
        bindService(ConfigHolder.getContext(), getBinderType().getAction(), new BindConnection(this, listener));
    }

    public void finishCheck() {
        checkState = CheckState.Finished;
        checked.countDown();
    }

    public CheckState getCheckState() {
        return checkState;
    }

    /** Waits until the check has finished; false if it has not within the time. */
    public boolean waitCheck(long millis) throws InterruptedException {
        return checked.await(millis, TimeUnit.MILLISECONDS);
    }

    void send(String json) {
        Parcel reply = call(service, getBinderType().getAction(), CALL_GAME_INFO, json, null);
        if (reply != null) {
            reply.recycle();
        }
    }

    /**
     * Binds the service that handles the action. Without a context, or on a phone with no such
     * service, the connection hears onNullBinding at once.
     */
    public static void bindService(Context context, String action, ServiceConnection connection) {
        Intent intent = new Intent(action);
        ResolveInfo info = context == null ? null : context.getPackageManager().resolveService(intent, 0);
        if (info == null || info.serviceInfo == null || !context.bindService(
                intent.setClassName(info.serviceInfo.packageName, info.serviceInfo.name), connection, Context.BIND_AUTO_CREATE)) {
            Logger.debug("TGPA", "no service for " + action);
            connection.onNullBinding(null);
        }
    }

    /**
     * One call to a service: the interface token, then the text and the binder when given. Returns
     * the reply, read past its exception header, for the caller to read and recycle; null when
     * there is no service or the call fails.
     */
    public static Parcel call(IBinder remote, String token, int code, String text, IBinder binder) {
        if (remote == null) {
            return null;
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(token);
            if (text != null) {
                data.writeString(text);
            }
            if (binder != null) {
                data.writeStrongBinder(binder);
            }
            remote.transact(code, data, reply, 0);
            reply.readException();
            return reply;
        } catch (Exception e) {
            Logger.debug("TGPA", "call " + code + " to " + token + " failed: " + e);
            reply.recycle();
            return null;
        } finally {
            data.recycle();
        }
    }
}
