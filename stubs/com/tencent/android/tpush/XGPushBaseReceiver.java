// Stand-in for the XG push SDK's receiver base: plain. XGPushManager (and, in the game, the push
// service) sends the app's receiver a broadcast with ACTION and the extras "operation", "code",
// "data", "title", "content" and "custom"; onReceive hands it to the method for that operation.
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * In this stub onReceive defaults code to 0, and a missing operation becomes the text "null",
 * matching no case.
 */
public abstract class XGPushBaseReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.tencent.android.tpush.action.PUSH";

    public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult result);

    public abstract void onUnregisterResult(Context context, int errorCode);

    public abstract void onSetTagResult(Context context, int errorCode, String tagName);

    public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

    public abstract void onQueryTagsResult(Context context, int errorCode, String data, String operateName);

    public abstract void onSetAccountResult(Context context, int errorCode, String account);

    public abstract void onDeleteAccountResult(Context context, int errorCode, String account);

    public abstract void onSetAttributeResult(Context context, int code, String message);

    public abstract void onDeleteAttributeResult(Context context, int code, String message);

    public abstract void onTextMessage(Context context, XGPushTextMessage message);

    public abstract void onNotificationClickedResult(Context context, XGPushClickedResult result);

    public abstract void onNotificationShowedResult(Context context, XGPushShowedResult result);

    @Override
    public final void onReceive(Context context, Intent intent) {
        String operation = String.valueOf(intent.getStringExtra("operation"));
        int code = intent.getIntExtra("code", 0);
        String data = intent.getStringExtra("data");
        String title = intent.getStringExtra("title");
        String content = intent.getStringExtra("content");
        String custom = intent.getStringExtra("custom");
        // Only seven operations are dispatched; the account, attribute and query-tag callbacks are
        // never called here, and other operations are ignored.
        switch (operation) {
            case "register": onRegisterResult(context, code, new XGPushRegisterResult(data)); break;
            case "unregister": onUnregisterResult(context, code); break;
            case "setTag": onSetTagResult(context, code, data); break;
            case "deleteTag": onDeleteTagResult(context, code, data); break;
            case "text": onTextMessage(context, new XGPushTextMessage(title, content, custom)); break;
            case "shown": onNotificationShowedResult(context, new XGPushShowedResult(title, content, custom)); break;
            case "clicked": onNotificationClickedResult(context, new XGPushClickedResult(title, content, custom)); break;
            default: break;
        }
    }
}
