/*
 * Forwards each activity lifecycle step to native code as a status code plus the activity's class
 * name, and derives foreground, background and destroy notices from two counters. The started
 * count drives the foreground and background notices, and the created count drives onDestroy. The
 * config-change flag carries a rotation across the gap between one activity's stop and its
 * recreated copy's start. The counters have no locking, because the platform delivers these
 * callbacks on the main thread.
 */
package com.tencent.gcloud.gpm.apm;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.tencent.gcloud.gpm.jni.GPMNativeHelper;
import com.tencent.gcloud.gpm.utils.GPMLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows the app's activities: each lifecycle step goes to native code, the first started
 * activity brings the listeners to the foreground, the last stopped one sends them to the
 * background, and the last destroyed one ends them; an activity recreated for a configuration
 * change such as a rotation does neither. Activities already running when it is registered count
 * as none.
 */
public class LifeCycleMgr implements Application.ActivityLifecycleCallbacks {
    /**
     * This is a copy taken in the constructor, so later changes to the caller's list never reach
     * this manager.
     */
    private final List<ActivityStatusChangedInterface> mListeners;
    /**
     * Counts activities between start and stop; it is clamped at zero because an activity already
     * running at registration can stop without having been counted.
     */
    private int mStarted = 0;
    private int mCreated = 0;
    /**
     * Set only when the last started activity stops for a configuration change, and consumed by
     * the very next start.
     */
    private boolean mConfigChanging = false;

    private LifeCycleMgr(List<ActivityStatusChangedInterface> listeners) {
        mListeners = new ArrayList<ActivityStatusChangedInterface>(listeners);
    }

    /**
     * Each call registers a new manager, so calling it twice makes every listener hear every
     * notice twice; a null context or a non-Application app context registers nothing.
     */
    public static void registerLifeCycle(Context context, List<ActivityStatusChangedInterface> listeners) {
        Context app = context == null ? null : context.getApplicationContext();
        if (!(app instanceof Application)) {
            GPMLogger.e("registerLifeCycle: no application");
            return;
        }
        ((Application) app).registerActivityLifecycleCallbacks(new LifeCycleMgr(listeners));
    }

    private static void post(int status, Activity activity) {
        GPMNativeHelper.postFbStatus(status, activity.getClass().getName());
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        mCreated++;
        post(Constant.ACTIVITY_CREATED, activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        post(Constant.ACTIVITY_START, activity);
        // The flag is cleared on any start, so it can suppress at most one foreground notice and
        // never hides a later real return.
        boolean wasConfigChanging = mConfigChanging;
        mConfigChanging = false;
        // The comparison uses the count before the increment: in a rotation, A stops (1 to 0, flag
        // set), then the new A starts (0 to 1, flag read as true), so there is no foreground
        // notice.
        if (mStarted++ == 0 && !wasConfigChanging) {
            for (ActivityStatusChangedInterface listener : mListeners) {
                listener.foreground();
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        post(Constant.ACTIVITY_RESUMED, activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        post(Constant.ACTIVITY_PAUSED, activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        post(Constant.ACTIVITY_STOPPED, activity);
        mStarted = Math.max(0, mStarted - 1);
        if (mStarted == 0 && activity.isChangingConfigurations()) {
            mConfigChanging = true;
        } else if (mStarted == 0) {
            for (ActivityStatusChangedInterface listener : mListeners) {
                listener.backgroud();
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        post(Constant.ACTIVITY_DESTROYED, activity);
        mCreated = Math.max(0, mCreated - 1);
        // A destroy during a configuration change skips onDestroy even when the count reaches
        // zero, because the recreated activity is created again and brings the count back to 1.
        if (mCreated == 0 && !activity.isChangingConfigurations()) {
            for (ActivityStatusChangedInterface listener : mListeners) {
                listener.onDestroy();
            }
        }
    }
}
