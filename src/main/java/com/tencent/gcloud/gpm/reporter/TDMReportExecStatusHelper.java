/*
 * Provides one lazily created, shared instance through getInstance, on which callers pass a
 * function's name, parameter, result code, error code, error message and cost time to
 * postFunctionStatus.
 */
package com.tencent.gcloud.gpm.reporter;

public class TDMReportExecStatusHelper {
    /**
     * volatile lets the unsynchronized first null check see a fully built instance, so the lock is
     * taken only while no instance exists yet.
     */
    private static volatile TDMReportExecStatusHelper sInstance = null;

    public static TDMReportExecStatusHelper getInstance() {
        if (sInstance == null) {
            synchronized (TDMReportExecStatusHelper.class) {
                if (sInstance == null) {
                    sInstance = new TDMReportExecStatusHelper();
                }
            }
        }
        return sInstance;
    }

    public void postFunctionStatus(final String methodName, final String methodParam, final int resultCode, final int errorCode, final String errorMsg, final int costTime) {
        // If you just want to use this, add an implementation of this method.
    }

}
