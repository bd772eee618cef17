// Stand-in for the Beacon report SDK: plain. Events are logged under the tag "Beacon" with what
// would go along with them (app key, channel, user and device ids, process-info switch), not
// sent. A report before start, or without an app key or event code, fails.
package com.tencent.beacon.event.open;

import android.content.Context;
import android.util.Log;

public class BeaconReport {
    private static final String TAG = "Beacon";
    private static final BeaconReport INSTANCE = new BeaconReport();

    private volatile boolean started;
    private volatile String appKey = "";
    private volatile String channelID = "";
    private volatile String userID = "";
    private volatile String androidID = "";
    private volatile String mac = "";
    private volatile String imei = "";
    private volatile boolean collectProcessInfo;

    public static BeaconReport getInstance() {
        return INSTANCE;
    }

    public void setLogAble(boolean logAble) {
        Log.i(TAG, "log " + logAble);
    }

    public void setCollectProcessInfo(boolean collect) {
        collectProcessInfo = collect;
    }

    public void setChannelID(String channel) {
        channelID = channel;
    }

    public void setUserID(String user) {
        userID = user;
    }

    public void setAndroidID(String id) {
        androidID = id;
    }

    public void setMac(String address) {
        mac = address;
    }

    public void setImei(String id) {
        imei = id;
    }

    public void start(Context context, String key, BeaconConfig config) {
        appKey = key == null ? "" : key;
        started = true;
        Log.i(TAG, "start " + appKey + " " + config);
    }

    public String getSDKVersion() {
        return "0.0.0";
    }

    public EventResult report(BeaconEvent event) {
        String key = event.appKey != null ? event.appKey : appKey;
        boolean ok = started && !key.isEmpty() && event.code != null && !event.code.isEmpty();
        Log.i(TAG, "report " + event.code + " " + event.type + " " + event.params + " appKey=" + key
                + " channel=" + channelID + " user=" + userID + " androidID=" + androidID + " mac=" + mac
                + " imei=" + imei + " processInfo=" + collectProcessInfo + (ok ? "" : " (not reported)"));
        return new EventResult(ok);
    }
}
