package com.rallaria.pandora.srp.util.clock;

import android.os.Handler;
import android.os.Looper;

/**
 * Ticks on the main thread every period ms, the first tick after delay ms, until it is
 * cancelled or its listener returns false.
 */
public class SimpleClock implements Clock, Runnable {
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    private final long mPeriod;
    private final OnClockListener mListener;
    private volatile boolean mCanceled;

    private SimpleClock(long period, OnClockListener listener) {
        mPeriod = period;
        mListener = listener;
    }

    public static SimpleClock set(long period, long delay, OnClockListener listener) {
        SimpleClock clock = new SimpleClock(period, listener);
        sHandler.postDelayed(clock, delay);
        return clock;
    }

    /**
     * Cancels the clock; null is ignored.
     */
    public static void cancel(SimpleClock clock) {
        if (clock != null) {
            clock.cancel();
        }
    }

    @Override
    public void run() {
        if (mCanceled) {
            return;
        }
        if (mListener.onClockArrived(this)) {
            if (!mCanceled) {
                sHandler.postDelayed(this, mPeriod);
            }
        } else {
            mCanceled = true;
        }
    }

    @Override
    public void cancel() {
        mCanceled = true;
        sHandler.removeCallbacks(this);
    }

    @Override
    public boolean isCanceled() {
        return mCanceled;
    }
}
