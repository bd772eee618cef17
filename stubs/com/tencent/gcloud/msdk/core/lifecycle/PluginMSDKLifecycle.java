// Stand-in for the sign-in SDK core's GCloud lifecycle observer, which WeDoActivity registers by
// name: plain. On create it starts the core with the activity and creates each login channel's
// observer by class name (com.tencent.gcloud.msdk.<Channel>LifeCycleObserver; absent ones are
// skipped). It forwards each lifecycle call to them, and hands the intent that started or woke
// the game to those that take wake-ups.
package com.tencent.gcloud.msdk.core.lifecycle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.gcloud.msdk.core.MSDKCore;
import com.tencent.gcloud.msdk.core.interfaces.ILifeCycle;
import com.tencent.gcloud.msdk.core.interfaces.IWakeup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PluginMSDKLifecycle {
    private final List<ILifeCycle> observers = new CopyOnWriteArrayList<>();

    public void onCreate(Activity activity, Bundle savedInstanceState) {
        MSDKCore.initialize(activity);
        observers.clear();
        for (String channel : MSDKCore.CHANNELS) {
            String name = "com.tencent.gcloud.msdk." + channel + "LifeCycleObserver";
            try {
                observers.add((ILifeCycle) Class.forName(name).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                Log.i("MSDKCore", "observer " + name + " skipped: " + e);
            }
        }
        for (ILifeCycle observer : observers) {
            observer.onCreate(savedInstanceState);
        }
        wakeup(activity.getIntent());
    }

    public void onStart() {
        for (ILifeCycle observer : observers) observer.onStart();
    }

    public void onResume() {
        for (ILifeCycle observer : observers) observer.onResume();
    }

    public void onPause() {
        for (ILifeCycle observer : observers) observer.onPause();
    }

    public void onStop() {
        for (ILifeCycle observer : observers) observer.onStop();
    }

    public void onDestroy() {
        for (ILifeCycle observer : observers) observer.onDestroy();
    }

    public void onNewIntent(Intent intent) {
        for (ILifeCycle observer : observers) observer.onNewIntent(intent);
        wakeup(intent);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (ILifeCycle observer : observers) observer.onActivityResult(requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (ILifeCycle observer : observers) observer.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void wakeup(Intent intent) {
        if (intent == null) return;
        for (ILifeCycle observer : observers) {
            if (observer instanceof IWakeup) ((IWakeup) observer).notifyReceiveIntent(intent);
        }
    }
}
