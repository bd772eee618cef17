// Stand-in for the Unity engine's player view (com.unity3d.player.UnityPlayer): a plain view,
// no engine. Messages that the Java side sends to the engine are logged under the tag "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", "UnitySendMessage " + gameObject + "." + method + ": " + message);
    }

    public static void EnableZstdCompress(Context context, String dictionaryAsset) {
        Log.i("Unity", "EnableZstdCompress " + dictionaryAsset);
    }
}
