/*
 * Installs one Application-level lifecycle listener (API 14 and up) that logs each Activity event
 * and passes it on to every wrapper registered through the static register and unregister methods.
 * The lock, the detected flag and the wrapper list are static state shared by all of these paths.
 * install must find an Application before register will accept anything. Until then, register and
 * unregister return false and store nothing.
 */
package com.tencent.gcloud.gpm.gem.base.lifecycle;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.tencent.gcloud.gpm.utils.ApplicationProvider;
import com.tencent.gcloud.gpm.utils.GPMLogger;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Activity 生命周期管理
 */
public final class ActivityLifecycleDetector {

    /**
     * Guards sDetected and the swapping of the list. Dispatch also holds it, so list changes made
     * from other threads wait for the current event to finish.
     */
    private final static Object LIFE_CYCLE_LOCK = new Object();
    /**
     * Starts as the shared immutable empty list. The first successful register swaps in a
     * CopyOnWriteArrayList, so nothing is ever added to the empty list.
     */
    private static List<ActivityLifecycleCallbacksWrapper> sActivityLifecycleCallbacks = Collections.emptyList();
    /**
     * Set to true only in detectActivityLifecycleV14 once an Application is found, and never
     * reset. It is the return value of both register and unregister.
     */
    private static boolean sDetected = false;

    /**
     * Below API 14 nothing happens, so sDetected stays false and every later register call returns
     * false.
     */
    public static void install(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            synchronized (LIFE_CYCLE_LOCK) {
                detectActivityLifecycleV14(context);
            }
        }
    }

    /**
     * Returns whether detection is active. When it is false, the wrapper is dropped rather than
     * queued for later. A null wrapper is stored, but dispatch skips it.
     */
    public static boolean registerActivityLifecycleCallbacks(ActivityLifecycleCallbacksWrapper callbacks) {
        synchronized (LIFE_CYCLE_LOCK) {
            if (sDetected) {
                // This check is also true after every wrapper has been removed. The list is then
                // replaced by a fresh empty CopyOnWriteArrayList, which behaves the same.
                if (sActivityLifecycleCallbacks.isEmpty()) {
                    sActivityLifecycleCallbacks = new CopyOnWriteArrayList<ActivityLifecycleCallbacksWrapper>();
                }

                sActivityLifecycleCallbacks.add(callbacks);
            }

            return sDetected;
        }
    }

    /**
     * The result reflects sDetected, not whether the wrapper was found. For example, with only A
     * registered, unregistering B still returns true. With an empty list it returns false.
     */
    public static boolean unregisterActivityLifecycleCallbacks(ActivityLifecycleCallbacksWrapper callbacks) {
        synchronized (LIFE_CYCLE_LOCK) {
            if (sDetected) {
                if (sActivityLifecycleCallbacks.isEmpty()) {
                    return false;
                }

                // Removes only the first entry equal to the argument, so a wrapper registered
                // twice needs two unregister calls to stop receiving events.
                sActivityLifecycleCallbacks.remove(callbacks);
            }

            return sDetected;
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static void detectActivityLifecycleV14(Context context) {
        // If no Application can be resolved, no listener is installed and sDetected stays false.
        Application application = ApplicationProvider.get(context);
        if (null != application) {
            // The flag is set while install still holds the lock, so no register call can see it
            // true before the listener exists.
            sDetected = true;
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    GPMLogger.d(activity + ".onCreate");

                    // Callbacks run while LIFE_CYCLE_LOCK is held. Other threads wait in register
                    // or unregister until dispatch ends. A callback that registers or unregisters
                    // on this thread re-enters the lock; the loop iterates a snapshot of the list,
                    // so such changes take effect from the next event.
                    synchronized (LIFE_CYCLE_LOCK) {
                        for (ActivityLifecycleCallbacksWrapper callbacks : sActivityLifecycleCallbacks) {
                            // Skips null entries that register let into the list.
                            if (null != callbacks) {
                                callbacks.onActivityCreated(activity, savedInstanceState);
                            }
                        }
                    }
                }

                @Override
                public void onActivityStarted(Activity activity) {
                    GPMLogger.d(activity + ".onStart");

                    // Same locked fan-out as in onActivityCreated; each remaining event below
                    // follows this pattern.
                    synchronized (LIFE_CYCLE_LOCK) {
                        for (ActivityLifecycleCallbacksWrapper callbacks : sActivityLifecycleCallbacks) {
                            if (null != callbacks) {
                                callbacks.onActivityStarted(activity);
                            }
                        }
                    }
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    GPMLogger.d(activity + ".onResume");

                    synchronized (LIFE_CYCLE_LOCK) {
                        for (ActivityLifecycleCallbacksWrapper callbacks : sActivityLifecycleCallbacks) {
                            if (null != callbacks) {
                                callbacks.onActivityResumed(activity);
                            }
                        }
                    }
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    GPMLogger.d(activity + ".onPause");

                    synchronized (LIFE_CYCLE_LOCK) {
                        for (ActivityLifecycleCallbacksWrapper callbacks : sActivityLifecycleCallbacks) {
                            if (null != callbacks) {
                                callbacks.onActivityPaused(activity);
                            }
                        }
                    }
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    GPMLogger.d(activity + ".onStop");

                    synchronized (LIFE_CYCLE_LOCK) {
                        for (ActivityLifecycleCallbacksWrapper callbacks : sActivityLifecycleCallbacks) {
                            if (null != callbacks) {
                                callbacks.onActivityStopped(activity);
                            }
                        }
                    }
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                    GPMLogger.d(activity + ".onSaveInstanceState");

                    synchronized (LIFE_CYCLE_LOCK) {
                        for (ActivityLifecycleCallbacksWrapper callbacks : sActivityLifecycleCallbacks) {
                            if (null != callbacks) {
                                callbacks.onActivitySaveInstanceState(activity, outState);
                            }
                        }
                    }
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    GPMLogger.d(activity + ".onDestroy");

                    synchronized (LIFE_CYCLE_LOCK) {
                        for (ActivityLifecycleCallbacksWrapper callbacks : sActivityLifecycleCallbacks) {
                            if (null != callbacks) {
                                callbacks.onActivityDestroyed(activity);
                            }
                        }
                    }
                }
            });
        }
    }
}
