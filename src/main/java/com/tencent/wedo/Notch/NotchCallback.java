package com.tencent.wedo.Notch;

/**
 * Called on the UI thread once per obtainNotch call. It is called even if reading the notch
 * failed, in which case fields may be unset.
 */
public interface NotchCallback {
    /**
     * 刘海已经准备好
     *
     * @param notchInfo 刘海信息
     */
    void onNotchReady(NotchInfo notchInfo);
}
