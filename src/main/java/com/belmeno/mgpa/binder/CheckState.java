/*
 * Progress of a support check: not started, running, or finished.
 */
package com.belmeno.mgpa.binder;

public enum CheckState {
    NotCheck(0),  // 未检测
    CheckNow(1),  // 正在检测
    Finished(2);  // 检测完成

    private int code;
    CheckState(int code) {
        this.code = code;
    }
}
