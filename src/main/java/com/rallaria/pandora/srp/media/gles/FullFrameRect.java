package com.rallaria.pandora.srp.media.gles;

import android.opengl.Matrix;

/**
 * Draws a texture over the whole viewport.
 */
public class FullFrameRect {
    private final Drawable2d mRect = new Drawable2d(Drawable2d.Prefab.RECTANGLE);
    private final float[] mMvpMatrix = new float[16];
    private Texture2dProgram mProgram;

    public FullFrameRect(Texture2dProgram program) {
        mProgram = program;
        // the unit square scaled to clip space, -1..1
        Matrix.setIdentityM(mMvpMatrix, 0);
        Matrix.scaleM(mMvpMatrix, 0, 2f, 2f, 1f);
    }

    public int createTextureObject() {
        return mProgram.createTextureObject();
    }

    public void drawFrame(int textureId, float[] texMatrix) {
        mProgram.draw(mMvpMatrix, mRect, texMatrix, textureId);
    }

    /**
     * With doEglCleanup the GL program is deleted too, which needs the context current.
     */
    public void release(boolean doEglCleanup) {
        if (mProgram != null) {
            if (doEglCleanup) {
                mProgram.release();
            }
            mProgram = null;
        }
    }
}
