// Stand-in for the sign-in SDK core's push plug-in interface.
package com.tencent.gcloud.msdk.core.push;

import com.tencent.gcloud.msdk.api.push.MSDKLocalNotification;

/**
 * MSDKCore's push calls each pass a fresh seqID last.
 */
public interface PushInterface {
    void registerPush(String account, String seqID);

    void unregisterPush(String seqID);

    void setAccount(String account, String seqID);

    void deleteAccount(String account, String seqID);

    void setTag(String tag, String seqID);

    void deleteTag(String tag, String seqID);

    void addLocalNotification(MSDKLocalNotification notification, String seqID);

    void clearLocalNotifications(String seqID);
}
