package com.rallaria.pandora.srp.media.gles;

/**
 * A pbuffer surface, so the context can be current before any window surface exists.
 */
public class OffscreenSurface extends EglSurface {
    public OffscreenSurface(EglCore eglCore, int width, int height) {
        super(eglCore, eglCore.createOffscreenSurface(width, height));
    }
}
