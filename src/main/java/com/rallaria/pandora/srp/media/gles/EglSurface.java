package com.rallaria.pandora.srp.media.gles;

import android.opengl.EGL14;
import android.opengl.EGLSurface;

/**
 * An EGL surface of an EglCore that can be made current and released.
 */
abstract class EglSurface {
    protected final EglCore mEglCore;
    protected EGLSurface mEGLSurface;

    EglSurface(EglCore eglCore, EGLSurface surface) {
        mEglCore = eglCore;
        mEGLSurface = surface;
    }

    public void makeCurrent() {
        mEglCore.makeCurrent(mEGLSurface);
    }

    public void release() {
        if (mEGLSurface != null && mEGLSurface != EGL14.EGL_NO_SURFACE) {
            mEglCore.releaseSurface(mEGLSurface);
        }
        mEGLSurface = EGL14.EGL_NO_SURFACE;
    }
}
