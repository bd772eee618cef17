package com.rallaria.pandora.srp.media.gles;

import java.nio.FloatBuffer;

/**
 * The vertices and texture coordinates of a 2D shape, drawn as a triangle strip.
 */
public class Drawable2d {
    public enum Prefab {
        /** A unit square centred on the origin, textured the right way up. */
        RECTANGLE
    }

    private static final float[] RECTANGLE_COORDS = {
            -0.5f, -0.5f, 0.5f, -0.5f, -0.5f, 0.5f, 0.5f, 0.5f};
    private static final float[] RECTANGLE_TEX_COORDS = {
            0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

    final FloatBuffer mVertices;
    final FloatBuffer mTexCoords;
    final int mVertexCount;

    public Drawable2d(Prefab shape) {
        mVertices = GlUtil.createFloatBuffer(RECTANGLE_COORDS);
        mTexCoords = GlUtil.createFloatBuffer(RECTANGLE_TEX_COORDS);
        mVertexCount = RECTANGLE_COORDS.length / 2;
    }
}
