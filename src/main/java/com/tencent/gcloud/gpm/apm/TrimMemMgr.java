/*
 * Reports the system's memory-pressure callbacks to native code, but only while the app is in the
 * foreground. The constructor registers a ComponentCallbacks2 only on API 14 and later, and only
 * when the strategy enables LOW_MEM_STATE_REPORT. backgroud and foreground toggle a flag that both
 * callbacks read, and onDestroy unregisters the callback. Trim and low-memory events share one
 * timestamp, so together they are throttled to a single post per window.
 */
package com.tencent.gcloud.gpm.apm;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import com.tencent.gcloud.gpm.cloudcontrol.APMCCStrategy;
import com.tencent.gcloud.gpm.jni.GPMNativeHelper;

public class TrimMemMgr implements ActivityStatusChangedInterface {
    private ComponentCallbacks2 mComponentCallbacks2;
    private Context mContext;
    private boolean mIsBackgroud;
    /**
     * Epoch seconds of the last post, or -1 before any post. Both callbacks share it, so a trim
     * post also suppresses a low-memory post in the same window, and the other way round.
     */
    private long mLastPostTime;
    /**
     * Throttle window in seconds. Because the comparison is strict, two posts must be at least two
     * whole seconds apart.
     */
    private final int INTERVALS = 1;

    public TrimMemMgr(Context context, APMCCStrategy cc) {
        mContext = context;
        mLastPostTime = -1;
        mIsBackgroud = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                && cc.isFeatureEnabled("LOW_MEM_STATE_REPORT")) {
            mComponentCallbacks2 = new ComponentCallbacks2() {
                @Override
                public void onTrimMemory(int level) {
                    // Events that arrive in the background are dropped and do not move the
                    // throttle timestamp.
                    if (!mIsBackgroud) {
                        long tmpTime = System.currentTimeMillis() / 1000;
                        // Example: with the last post at 100 s, an event at 101 s gives 1 > 1,
                        // which is false, so it is dropped; an event at 102 s posts. The -1 check
                        // lets the first event through.
                        if (mLastPostTime == -1 || tmpTime - mLastPostTime > INTERVALS) {
                            int pss = MemInfoFetcher.getsPssCache();
                            // Type 1 marks a trim event and forwards the system's trim level
                            // together with the cached PSS value.
                            GPMNativeHelper.postLowMemoryStatus(1, level, pss);
                            mLastPostTime = tmpTime;
                        }
                    }
                }

                @Override
                public void onConfigurationChanged(Configuration newConfig) {
                }

                @Override
                public void onLowMemory() {
                    if (!mIsBackgroud) {
                        long tmpTime = System.currentTimeMillis() / 1000;
                        if (mLastPostTime == -1 || tmpTime - mLastPostTime > INTERVALS) {
                            int pss = MemInfoFetcher.getsPssCache();
                            // Type 2 marks a low-memory event; it has no trim level, so 0 is sent
                            // in its place.
                            GPMNativeHelper.postLowMemoryStatus(2, 0, pss);
                            mLastPostTime = tmpTime;
                        }
                    }
                }
            };
            mContext.registerComponentCallbacks(mComponentCallbacks2);
        }
    }

    @Override
    public void backgroud() {
        mIsBackgroud = true;
    }

    @Override
    public void foreground() {
        if (mIsBackgroud) { mIsBackgroud = false; }
    }

    @Override
    public void onDestroy() {
        // The callback is null when the constructor skipped registration, and then there is
        // nothing to unregister.
        if (mComponentCallbacks2 != null) {
            mContext.unregisterComponentCallbacks(mComponentCallbacks2);
        }
    }
}
