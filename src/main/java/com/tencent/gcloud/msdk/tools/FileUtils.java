package com.tencent.gcloud.msdk.tools;

import android.content.Context;

import com.tencent.gcloud.msdk.api.MSDKPlatform;

import java.io.File;

/**
 * Files of the plug-ins: the MSDK folder of the app, on external storage or in the app's own.
 */
public class FileUtils {
    /** The app's "msdk" folder, made if missing: on external storage when asked and present, else internal. */
    public String filePathForMSDK(boolean external) {
        Context context = MSDKPlatform.getActivity();
        File base = external ? context.getExternalFilesDir(null) : null;
        File dir = new File(base != null ? base : context.getFilesDir(), "msdk");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            MSDKLog.e("cannot make " + dir);
        }
        return dir.getPath();
    }

    public static boolean isFileExist(String path) {
        return IT.isNonEmpty(path) && new File(path).isFile();
    }
}
