package com.tencent.gcloud.msdk.push;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Push helpers.
 */
public class XGPushUtils {
    /** Removes every notification of the app from the notification center. */
    public static void cancelAllNotifaction(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancelAll();
        }
    }
}
