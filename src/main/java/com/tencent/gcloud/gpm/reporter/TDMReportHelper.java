/*
 * Wraps one native report event. The constructor asks GPMNativeHelper to create it from an event
 * name, the add methods attach key/value pairs, report sends it and destory frees it.
 */
package com.tencent.gcloud.gpm.reporter;

import com.tencent.gcloud.gpm.jni.GPMNativeHelper;

public class TDMReportHelper {
    /**
     * Handle returned by createReportEvent. Every method passes this same value back to
     * GPMNativeHelper, and it is never reset, even after destory.
     */
    private long mEventPtr;

    public TDMReportHelper(String eventName) {
        mEventPtr = GPMNativeHelper.createReportEvent(eventName);
    }

    public void addSS(String key, String value) {
        GPMNativeHelper.addSS(mEventPtr, key, value);
    }

    public void addIS(int key, String value) {
        GPMNativeHelper.addIS(mEventPtr, key, value);
    }

    public void addIL(int key, long value) {
        GPMNativeHelper.addIL(mEventPtr, key, value);
    }

    public void report() {
        GPMNativeHelper.report(mEventPtr);
    }

    public void destory() {
        GPMNativeHelper.destroyReportEvent(mEventPtr);
    }

}
