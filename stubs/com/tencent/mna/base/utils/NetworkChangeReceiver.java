// Stand-in for the network-acceleration SDK's network-change receiver (plain): it keeps the
// listeners; no network change is watched here, so none is called.
package com.tencent.mna.base.utils;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class NetworkChangeReceiver {
    public interface OnNetworkChangeListener {
        void onNetworkChange(int newNetType, NetUtil.NetInfo netInfo);
    }

    private static final Set<OnNetworkChangeListener> listeners = new CopyOnWriteArraySet<>();

    public static void register(OnNetworkChangeListener listener) {
        listeners.add(listener);
    }

    public static void unregister(OnNetworkChangeListener listener) {
        listeners.remove(listener);
    }
}
