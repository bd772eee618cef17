// Stand-in for the XG push SDK's settings: plain. Each setting is kept and logged under the tag
// "XG"; the access id and key are what registration needs.
package com.tencent.android.tpush;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each setter only stores its value in the shared settings map, which XGPushManager reads at
 * registration, and logs it under "XG" with the access key masked.
 */
public class XGPushConfig {
    static final Map<String, Object> settings = new ConcurrentHashMap<>();

    private static void set(String name, Object value) {
        settings.put(name, value);
        Log.i("XG", "config " + name + " = " + ("accessKey".equals(name) ? "***" : value));
    }

    public static void enableDebug(Context context, boolean enable) { set("debug", enable); }

    public static void enablePullUpOtherApp(Context context, boolean enable) { set("pullUpOtherApp", enable); }

    public static void enableFcmPush(Context context, boolean enable) { set("fcm", enable); }

    public static void setHuaweiDebug(boolean enable) { set("huaweiDebug", enable); }

    public static void setMiPushAppId(Context context, String id) { set("miAppId", id); }

    public static void setMiPushAppKey(Context context, String key) { set("miAppKey", key); }

    public static void setMzPushAppId(Context context, String id) { set("mzAppId", id); }

    public static void setMzPushAppKey(Context context, String key) { set("mzAppKey", key); }

    public static void setOppoPushAppId(Context context, String id) { set("oppoAppId", id); }

    public static void setOppoPushAppKey(Context context, String key) { set("oppoAppKey", key); }

    public static void enableOtherPush(Context context, boolean enable) { set("otherPush", enable); }

    public static void setAccessId(Context context, long accessId) { set("accessId", accessId); }

    public static void setAccessKey(Context context, String accessKey) { set("accessKey", accessKey); }
}
