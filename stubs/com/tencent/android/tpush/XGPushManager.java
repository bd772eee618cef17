// Stand-in for the XG push SDK's manager: plain, no push service. Registration needs the access
// id and key (XGPushConfig) and gives the device a token made here; account calls answer with
// it. Unregistering and tag calls answer the app's XGPushBaseReceiver by broadcast (an empty tag
// fails with -1). Local notifications are kept and logged under the tag "XG", not shown.
package com.tencent.android.tpush;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class XGPushManager {
    private static final String TAG = "XG";
    private static String token;
    private static final List<XGLocalMessage> localMessages = new ArrayList<>();
    private static long lastId;

    public static synchronized void registerPush(Context context, XGIOperateCallback callback) {
        Object accessId = XGPushConfig.settings.get("accessId");
        Object accessKey = XGPushConfig.settings.get("accessKey");
        if (!(accessId instanceof Long) || (Long) accessId <= 0 || accessKey == null || accessKey.toString().isEmpty()) {
            callback.onFail(null, -1, "access id or access key is not set");
            return;
        }
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
        }
        callback.onSuccess(token, 0);
        feedback(context, "register", 0, token);
    }

    public static synchronized void unregisterPush(Context context) {
        token = null;
        feedback(context, "unregister", 0, null);
    }

    public static synchronized void bindAccount(Context context, String account, XGIOperateCallback callback) {
        Log.i(TAG, "bind account " + account);
        callback.onSuccess(token, 0);
    }

    public static synchronized void delAccount(Context context, String account, XGIOperateCallback callback) {
        Log.i(TAG, "delete account " + account);
        callback.onSuccess(token, 0);
    }

    public static void setTag(Context context, String tag) {
        feedback(context, "setTag", tag == null || tag.isEmpty() ? -1 : 0, tag);
    }

    public static void deleteTag(Context context, String tag) {
        feedback(context, "deleteTag", tag == null || tag.isEmpty() ? -1 : 0, tag);
    }

    public static synchronized long addLocalNotification(Context context, XGLocalMessage message) {
        localMessages.add(message);
        Log.i(TAG, "local notification " + (lastId + 1) + " " + message);
        return ++lastId;
    }

    public static synchronized void clearLocalNotifications(Context context) {
        Log.i(TAG, "local notifications cleared: " + localMessages.size());
        localMessages.clear();
    }

    private static void feedback(Context context, String operation, int code, String data) {
        context.sendBroadcast(new Intent(XGPushBaseReceiver.ACTION).setPackage(context.getPackageName())
                .putExtra("operation", operation).putExtra("code", code).putExtra("data", data));
    }
}
