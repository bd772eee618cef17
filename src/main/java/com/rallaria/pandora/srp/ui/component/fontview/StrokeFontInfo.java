/*
 * Immutable holder for the four values read from the shared stroke style: outline colour, outline
 * width, fill colour and font path. The stroked views read it as their defaults.
 */
package com.rallaria.pandora.srp.ui.component.fontview;

public class StrokeFontInfo {
    private int mStrokeColor;
    private float mStrokeWidth;
    private int mTextColor;
    private String mFontPath;

    public StrokeFontInfo(int mStrokeColor, float mStrokeWidth, int mTextColor, String mFontPath) {
        this.mStrokeColor = mStrokeColor;
        this.mStrokeWidth = mStrokeWidth;
        this.mTextColor = mTextColor;
        this.mFontPath = mFontPath;
    }

    public int getStrokeColor() {
        return mStrokeColor;
    }

    public float getStrokeWidth() {
        return mStrokeWidth;
    }

    /**
     * Returns the fill colour drawn over the outline, not the outline colour.
     */
    public int getStrokeTextColor() {
        return mTextColor;
    }

    public String getFontPath() {
        return mFontPath;
    }
}
