/*
 * Resolves and caches the Application object from any Context. get tries the given context, then
 * Platform.get().getActivity(), and keeps the first non-null result in a static field. While both
 * yield null nothing is cached, so each later call tries again.
 */
package com.tencent.gcloud.gpm.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

/**
 * 用来提供Android Application实例
 */
public final class ApplicationProvider {
    private static Application sApplication = null;

    /**
     * 获取Application实例
     * @return Application实例
     */
    public static Application get(Context context) {
        if (sApplication == null) {
            sApplication = getApplication(context);
            if (sApplication == null) {
                sApplication = getApplication(Platform.get().getActivity());
            }
        }
        return sApplication;
    }

    private static Application getApplication(Context context) {
        Application ret = null;
        try {
            // Order of checks: null gives null, an Application is itself, an Activity gives
            // getApplication(), and anything else gives its application context if that is an
            // Application.
            ret = (Application) (context == null ? null :
                    context instanceof Application ? context :
                            context instanceof Activity ? ((Activity) context).getApplication() :
                                    context.getApplicationContext() instanceof Application ? (Application) context.getApplicationContext() : null);
        } catch (Exception ex) {
            GPMLogger.e("Get Application failed");
        }
        return ret;
    }
}
