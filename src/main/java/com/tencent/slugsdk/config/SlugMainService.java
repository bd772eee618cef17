/*
 * Relays a message to the Unity player. Each start intent carries a game object name, a method
 * name and a message, which are passed by reflection to the static UnityPlayer.UnitySendMessage.
 * The service is never bound and does not ask to be restarted.
 */
package com.tencent.slugsdk.config;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.tencent.slugsdk.util.SlugLog;
import com.tencent.slugsdk.util.SlugUtil;

import java.lang.reflect.Method;

/**
 * 接收 Intent，通知unity
 */
public class SlugMainService extends Service {
    private static final String TAG = "SlugMainService";

    @Override
    public int onStartCommand(android.content.Intent intent, int flags, int startId) {
        try {
            SlugLog.i(TAG, "start onStartCommand");

            if (intent == null) {
                SlugLog.e(TAG, "Intent is null");
                return START_NOT_STICKY;
            }
            SlugLog.i(TAG, "start onStartCommand intent");
            // Only the object and method names are required; a missing unityMessage is passed on
            // as null.
            String unityGameObjectName = intent.getStringExtra("unityGameObjectName");
            String unityMethodName = intent.getStringExtra("unityMethodName");
            String unityMessage = intent.getStringExtra("unityMessage");
            SlugLog.i(TAG, "unityGameObjectName:" + unityGameObjectName + ";unityMethodName:" + unityMethodName + ";unityMessage:" + unityMessage);
            if (SlugUtil.strIsEmpty(unityGameObjectName) || SlugUtil.strIsEmpty(unityMethodName)) {
                SlugLog.e(TAG, "SlugMainService unityGameObjectName or unityMethodName is null");
                return START_NOT_STICKY;
            }
            try {
                SlugLog.i(TAG, "start unitysendmessage");
                //使用unity 通信
                Class clazz = Class.forName("com.unity3d.player.UnityPlayer");
                Method m = clazz.getDeclaredMethod("UnitySendMessage", new Class[]{String.class, String.class, String.class});
                m.invoke(null, unityGameObjectName, unityMethodName, unityMessage);
                SlugLog.i(TAG, "SlugMainService unitysendmessage executed");
            } catch (Exception e) {
                SlugLog.e(TAG, e);
            }
        } catch (Exception e) {
            SlugLog.e(TAG, e);
        }

        // START_NOT_STICKY is returned on every path, so the system does not recreate the service
        // with a null intent after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
