package com.tencent.gcloud.gpm.utils;

import android.content.Context;

import com.tencent.gcloud.gpm.apm.Constant;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies and deletes files of the app's private files directory; every name is a file there.
 */
public class FileUtil {

    /**
     * Removes what a run may leave behind: a half-fetched QCC rule file.
     */
    public static void cleanSpace(Context context) {
        context.deleteFile(Constant.APM_QCC_FILENAME_PRE_DOWNLOAD_CACHE);
    }

    /**
     * A missing asset is logged and leaves no file.
     */
    public static void cpAssetFile(Context context, String assetName, String destName) {
        try {
            copy(context.getAssets().open(assetName), context, destName);
        } catch (IOException e) {
            GPMLogger.e("copy asset " + assetName + " failed: " + e.getMessage());
        }
    }

    public static void deleteFile(Context context, String name) {
        context.deleteFile(name);
    }

    /**
     * A missing source is logged and leaves no file.
     */
    public static void cpFileWithCtx(Context context, String srcName, String destName) {
        try {
            copy(new FileInputStream(context.getFileStreamPath(srcName)), context, destName);
        } catch (IOException e) {
            GPMLogger.e("copy " + srcName + " failed: " + e.getMessage());
        }
    }

    private static void copy(InputStream in, Context context, String destName) throws IOException {
        try (InputStream src = in; OutputStream out = context.openFileOutput(destName, Context.MODE_PRIVATE)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = src.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }
}
