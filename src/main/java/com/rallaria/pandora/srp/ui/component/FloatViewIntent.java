/*
 * Extends Intent with an int launch mode, set through the three-argument constructor or the setter
 * and read back with the getter; it starts at the standard mode and is not checked against the
 * three constants.
 */
package com.rallaria.pandora.srp.ui.component;

import android.content.Context;
import android.content.Intent;

public class FloatViewIntent extends Intent {
    /**
     * standard
     */
    public final static int LAUNCH_MODE_STANDARD = 1;
    /**
     * singleTop
     */
    public final static int LAUNCH_MODE_SINGLE_TOP = 2;
    /**
     * singleTask
     */
    public final static int LAUNCH_MODE_SINGLE_TASK = 3;

    /**
     * Kept only as a field of this object, not put into the Intent's extras, so only code that
     * holds this same instance can read it.
     */
    private int mLaunchMode = LAUNCH_MODE_STANDARD;

    /**
     * @param launchMode {@link #LAUNCH_MODE_STANDARD} or {@link #LAUNCH_MODE_SINGLE_TOP} or {@link #LAUNCH_MODE_SINGLE_TASK}
     */
    public void setLaunchMode(int launchMode) {
        mLaunchMode = launchMode;
    }

    /**
     * @return {@link #LAUNCH_MODE_STANDARD} or {@link #LAUNCH_MODE_SINGLE_TOP} or {@link #LAUNCH_MODE_SINGLE_TASK}
     */
    public int getLaunchMode() {
        return mLaunchMode;
    }

    public FloatViewIntent() {
        super();
    }

    public FloatViewIntent(Context packageContext, Class<?> cls) {
        super(packageContext, cls);
    }

    public FloatViewIntent(Context packageContext, Class<?> cls, int launchMode) {
        super(packageContext, cls);
        // Goes through the setter, so a subclass that overrides setLaunchMode also sees the
        // constructor's value.
        setLaunchMode(launchMode);
    }
}
