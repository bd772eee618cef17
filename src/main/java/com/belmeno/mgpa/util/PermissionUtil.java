/*
 * Reports whether this app, or the process calling into it, holds a permission, answering false
 * while ConfigHolder.getContext() returns null.
 */
package com.belmeno.mgpa.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionUtil {

    public static boolean hasPermission(String permission) {
        Context context = ConfigHolder.getContext();
        return context != null
                && context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
