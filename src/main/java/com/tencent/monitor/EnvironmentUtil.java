/*
 * Resolves storage paths: the external storage root when it is mounted and the data directory
 * otherwise, plus the app's external files directory with a "GWGO" folder under that root as the
 * fallback.
 */
package com.tencent.monitor;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class EnvironmentUtil {

    public static String getApolloParentPath() {
        return getSDParentPath() + File.separator + "GWGO";
    }

    public static String getSDParentPath() {
        // If reading the state throws, it stays null and the data-directory branch is taken.
        String storageState = null;
        try {
            storageState = Environment.getExternalStorageState();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            return (Environment.getExternalStorageDirectory()).getAbsolutePath();
        } else {
            return (Environment.getDataDirectory()).getAbsolutePath();
        }
    }

    public static String getUserDirectoryExternal(Context context) {
        File parent = context.getExternalFilesDir(null);
        // The fallback is used when getExternalFilesDir returns null.
        return parent == null ? getApolloParentPath() : parent.getAbsolutePath();
    }

}
