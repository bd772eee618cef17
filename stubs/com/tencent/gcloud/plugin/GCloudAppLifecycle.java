// Stand-in for the GCloud plug-in host's lifecycle dispatch: observers are created by class name
// (names absent here are skipped) and each lifecycle call is forwarded, by method name, to the
// observers that have that method.
package com.tencent.gcloud.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Each lifecycle call copies the observer list under its lock, then invokes the call by reflection
 * on every observer with a public method of that exact name and parameter types; the other
 * observers are skipped. addObserverByName drops a second observer of an existing class. An
 * exception thrown by an observer is logged, so later observers still run.
 */
public class GCloudAppLifecycle {
    private static final String TAG = "GCloudAppLifecycle";
    public static final GCloudAppLifecycle Instance = new GCloudAppLifecycle();

    private final List<Object> observers = new ArrayList<>();

    public void addObserverByName(String className) {
        try {
            Object observer = Class.forName(className).getDeclaredConstructor().newInstance();
            synchronized (observers) {
                for (Object o : observers) {
                    if (o.getClass() == observer.getClass()) {
                        return;
                    }
                }
                observers.add(observer);
            }
        } catch (Throwable e) {
            Log.i(TAG, "observer " + className + " skipped: " + e);
        }
    }

    public void onCreate(Activity activity, Bundle savedInstanceState) {
        dispatch("onCreate", new Class<?>[]{Activity.class, Bundle.class}, activity, savedInstanceState);
    }

    public void onStart() { dispatch("onStart", new Class<?>[0]); }

    public void onResume() { dispatch("onResume", new Class<?>[0]); }

    public void onPause() { dispatch("onPause", new Class<?>[0]); }

    public void onStop() { dispatch("onStop", new Class<?>[0]); }

    public void onDestroy() { dispatch("onDestroy", new Class<?>[0]); }

    public void onRestart() { dispatch("onRestart", new Class<?>[0]); }

    public void onNewIntent(Intent intent) {
        dispatch("onNewIntent", new Class<?>[]{Intent.class}, intent);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        dispatch("onActivityResult", new Class<?>[]{int.class, int.class, Intent.class}, requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        dispatch("onRequestPermissionsResult", new Class<?>[]{int.class, String[].class, int[].class},
                requestCode, permissions, grantResults);
    }

    private void dispatch(String name, Class<?>[] types, Object... args) {
        List<Object> copy;
        synchronized (observers) {
            copy = new ArrayList<>(observers);
        }
        for (Object observer : copy) {
            Method method;
            try {
                method = observer.getClass().getMethod(name, types);
            } catch (NoSuchMethodException e) {
                continue;
            }
            try {
                method.invoke(observer, args);
            } catch (InvocationTargetException e) {
                Log.e(TAG, observer.getClass().getName() + "." + name + " failed", e.getCause());
            } catch (IllegalAccessException e) {
                Log.e(TAG, observer.getClass().getName() + "." + name + " not accessible", e);
            }
        }
    }
}
