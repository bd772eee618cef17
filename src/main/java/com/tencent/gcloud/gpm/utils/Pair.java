/*
 * Holds two values of independent types, fixed at construction. Either may be null, and the
 * getters return them as stored.
 */
package com.tencent.gcloud.gpm.utils;

/**
 * An immutable pair of values.
 */
public class Pair<L, R> {
    private final L mLeft;
    private final R mRight;

    public Pair(L left, R right) {
        mLeft = left;
        mRight = right;
    }

    public L getLeft() {
        return mLeft;
    }

    public R getRight() {
        return mRight;
    }
}
