package com.tencent.wedo.Notch;

/**
 * What obtainNotch found: the vendor, whether the screen has a notch, its size in pixels, the safe
 * insets and the real screen size.
 */
public class NotchInfo {
    private String manufacturer;
    private boolean notchEnable;
    private int notchWidth;
    private int notchHeight;
    private int safeInsetBottom;
    private int safeInsetRight;
    private int screenWidth;
    private int screenHeight;

    public String getManufacturer() { return manufacturer; }

    public void setManufacturer(String manufacturer) { this.manufacturer = manufacturer; }

    public boolean isNotchEnable() { return notchEnable; }

    public void setNotchEnable(boolean notchEnable) { this.notchEnable = notchEnable; }

    public int getNotchWidth() { return notchWidth; }

    public void setNotchWidth(int notchWidth) { this.notchWidth = notchWidth; }

    public int getNotchHeight() { return notchHeight; }

    public void setNotchHeight(int notchHeight) { this.notchHeight = notchHeight; }

    public int getSafeInsetBottom() { return safeInsetBottom; }

    public void setSafeInsetBottom(int safeInsetBottom) { this.safeInsetBottom = safeInsetBottom; }

    public int getSafeInsetRight() { return safeInsetRight; }

    public void setSafeInsetRight(int safeInsetRight) { this.safeInsetRight = safeInsetRight; }

    public int getScreenWidth() { return screenWidth; }

    public void setScreenWidth(int screenWidth) { this.screenWidth = screenWidth; }

    public int getScreenHeight() { return screenHeight; }

    public void setScreenHeight(int screenHeight) { this.screenHeight = screenHeight; }
}
