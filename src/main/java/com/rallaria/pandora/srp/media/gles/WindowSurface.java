package com.rallaria.pandora.srp.media.gles;

import android.view.Surface;

/**
 * An EGL surface over an Android Surface, e.g. a MediaCodec input surface.
 */
public class WindowSurface extends EglSurface {
    private Surface mSurface;
    private final boolean mReleaseSurface;

    /**
     * With releaseSurface set, release() also releases the Surface.
     */
    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        super(eglCore, eglCore.createWindowSurface(surface));
        mSurface = surface;
        mReleaseSurface = releaseSurface;
    }

    /** Stamps the next swapped frame, in nanoseconds. */
    public void setPresentationTime(long nsecs) {
        mEglCore.setPresentationTime(mEGLSurface, nsecs);
    }

    public boolean swapBuffers() {
        return mEglCore.swapBuffers(mEGLSurface);
    }

    @Override
    public void release() {
        super.release();
        if (mReleaseSurface && mSurface != null) {
            mSurface.release();
        }
        mSurface = null;
    }
}
