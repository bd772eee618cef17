package com.rallaria.pandora.srp.media.gles;

import android.opengl.Matrix;

/**
 * A textured shape placed in pixel coordinates: centred on its position, scaled to its size.
 */
public class Sprite2d {
    private final Drawable2d mDrawable;
    private final float[] mModelMatrix = new float[16];
    private final float[] mMvpMatrix = new float[16];
    private float mScaleX = 1f;
    private float mScaleY = 1f;
    private float mPosX;
    private float mPosY;
    private int mTextureId = -1;

    public Sprite2d(Drawable2d drawable) {
        mDrawable = drawable;
    }

    public void setScale(float scaleX, float scaleY) {
        mScaleX = scaleX;
        mScaleY = scaleY;
    }

    public void setPosition(float x, float y) {
        mPosX = x;
        mPosY = y;
    }

    public void setTexture(int textureId) {
        mTextureId = textureId;
    }

    /**
     * Draws with the projection that maps pixels to clip space.
     */
    public void draw(Texture2dProgram program, float[] projectionMatrix) {
        Matrix.setIdentityM(mModelMatrix, 0);
        Matrix.translateM(mModelMatrix, 0, mPosX, mPosY, 0f);
        Matrix.scaleM(mModelMatrix, 0, mScaleX, mScaleY, 1f);
        Matrix.multiplyMM(mMvpMatrix, 0, projectionMatrix, 0, mModelMatrix, 0);
        program.draw(mMvpMatrix, mDrawable, GlUtil.IDENTITY_MATRIX, mTextureId);
    }
}
