/*
 * Keeps a bounded in-memory log of network state changes. register installs a ConnectivityManager
 * callback that records the current state from NetUtil, with a timestamp, each time a network
 * appears or is lost. getNetworkChangeInfo then filters that log by time. The lists and the
 * callback field are touched only under the instance lock, since the callbacks and the readers may
 * run on different threads.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;

import com.belmeno.tgpatask.TransceiverManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the network changes while registered, so that a report can tell what changed in its
 * time window.
 */
public class NetworkChangeMonitor {
    private static final NetworkChangeMonitor INSTANCE = new NetworkChangeMonitor();
    /**
     * Once 100 entries exist, each new entry drops the oldest one.
     */
    private static final int MAX_CHANGES = 100;

    private final List<Long> times = new ArrayList<>();
    /**
     * Parallel lists: index i in both forms one change, and they are added and removed together.
     */
    private final List<String> states = new ArrayList<>();
    /**
     * Non-null while registered; this also stops a second registration.
     */
    private ConnectivityManager.NetworkCallback callback;

    public static NetworkChangeMonitor getInstance() {
        return INSTANCE;
    }

    public synchronized void register() {
        final Context context = TransceiverManager.getInstance().getAppContext();
        // With no context, or when already registered, nothing happens, so repeat calls are
        // harmless.
        if (context == null || callback != null) {
            return;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            ConnectivityManager.NetworkCallback cb = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // The state is that of the active network when the callback runs, not of the
                    // network passed in; losing mobile while Wi-Fi stays up records "WIFI".
                    record(NetUtil.getNetworkState(context));
                }

                @Override
                public void onLost(Network network) {
                    record(NetUtil.getNetworkState(context));
                }
            };
            cm.registerNetworkCallback(new NetworkRequest.Builder().build(), cb);
            // Stored only after registration succeeds, so a failed register can be tried again.
            callback = cb;
        } catch (Exception e) {
            LogUtil.e("ENQSDK", "register network callback failed:" + e);
        }
    }

    public synchronized void unregister() {
        Context context = TransceiverManager.getInstance().getAppContext();
        if (context == null || callback == null) {
            return;
        }
        try {
            ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(callback);
        } catch (Exception e) {
            LogUtil.e("ENQSDK", "unregister network callback failed:" + e);
        }
        // Cleared even if unregistering threw, so register can install a fresh callback.
        callback = null;
    }

    private synchronized void record(String state) {
        // Checked before adding, so the size never goes past MAX_CHANGES.
        if (times.size() == MAX_CHANGES) {
            times.remove(0);
            states.remove(0);
        }
        times.add(System.currentTimeMillis());
        states.add(state);
    }

    /**
     * The changes from fromMs to toMs, as "time:state;" each, e.g. "1700000000000:WIFI;".
     */
    public synchronized String getNetworkChangeInfo(long fromMs, long toMs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < times.size(); i++) {
            long time = times.get(i);
            // Both ends of the window are inclusive.
            if (time >= fromMs && time <= toMs) {
                sb.append(time).append(':').append(states.get(i)).append(';');
            }
        }
        return sb.toString();
    }
}
