/*
 * One monitor per process, registered with the Application on the first getInstance, counts
 * started activities and notifies its listeners when that count leaves or returns to zero.
 * Foreground fires when an activity starts while the app is marked as in the background;
 * background fires when the count falls to zero, unless the stopping activity is being recreated
 * for a configuration change. Listeners sit in a copy-on-write list, so one may add or remove
 * itself while being notified.
 */
package com.belmeno.tgpa.bgdownload.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells when the app goes to the background (its last started activity stops) and back to the
 * foreground (an activity starts again), from the activity lifecycle.
 */
public class AppStateMonitor implements Application.ActivityLifecycleCallbacks {
    private static AppStateMonitor instance;
    private final List<AppStateListener> listeners = new CopyOnWriteArrayList<>();
    private int started;
    /**
     * Starts true, so the first activity start after the monitor is made fires onBecameForeground.
     */
    private boolean inBackground = true;

    public interface AppStateListener {
        void onBecameForeground();

        void onBecameBackground();
    }

    /**
     * Synchronized so two threads cannot both create and register a monitor; the context is used
     * only on that first call.
     */
    public static synchronized AppStateMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new AppStateMonitor();
            ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public void addListener(AppStateListener listener) {
        // Adding the same listener twice is ignored, so it hears each event once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(AppStateListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The post-increment tests the count before this start; going from 0 to 1 fires only if
        // background was set, so the restart after a rotation, where it never was, fires nothing.
        if (started++ == 0 && inBackground) {
            inBackground = false;
            for (AppStateListener listener : listeners) {
                listener.onBecameForeground();
            }
        }
    }

    /** An activity started before the monitor was made is not counted, so none left also counts as 0. */
    @Override
    public void onActivityStopped(Activity activity) {
        started = Math.max(0, started - 1);
        // On a configuration change the count reaches 0 with no background event, and the
        // recreated activity's start brings it back to 1.
        if (started == 0 && !activity.isChangingConfigurations()) {
            inBackground = true;
            for (AppStateListener listener : listeners) {
                listener.onBecameBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
