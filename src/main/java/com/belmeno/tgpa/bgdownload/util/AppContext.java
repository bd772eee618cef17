package com.belmeno.tgpa.bgdownload.util;

import android.content.Context;

import java.io.File;

/**
 * The context of the pre-download, handed in by the game before its first call (README), and the
 * one folder that the packages are downloaded into.
 */
public class AppContext {
    private static volatile Context context;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        AppContext.context = context == null ? null : context.getApplicationContext();
    }

    /** {external files dir, else files dir}/tgpa_bgdownload. */
    public static String getDownloadFolder() {
        File base = context.getExternalFilesDir(null);
        return new File(base != null ? base : context.getFilesDir(), "tgpa_bgdownload").getAbsolutePath();
    }

    public static String getDownloadDirPath() {
        return getDownloadFolder();
    }

    public static String getGamePkg() {
        return context.getPackageName();
    }
}
