package com.tencent.slugsdk.cache;

import android.content.Context;
import android.webkit.MimeTypeMap;

import com.tencent.slugsdk.config.SlugConfig;
import com.tencent.slugsdk.config.SlugConfigService;
import com.tencent.slugsdk.util.SlugFile;
import com.tencent.slugsdk.util.SlugLog;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;

/**
 * Serves a page's request from the files that SlugDowndoadCache pre-downloaded, while the config
 * enables the cache. Runs in the page process, so the switch is read from the shared config file.
 */
public class SlugGetLocalSource {
    private static final String TAG = "SlugGetLocalSource";

    /**
     * The cached copy of url, named as SlugDowndoadCache names it, or null to let the page fetch it.
     */
    public static WebResourceResponse getFilterSourceResponse(String url, Context ctx) {
        try {
            if (!SlugConfig.getProcessValueBool(ctx, "enableCache")) {
                return null;
            }
            String name = SlugFile.getMd5FileName(url, null);
            File file = new File(SlugConfigService.getLocalCacheConfigPath(ctx), String.valueOf(name));
            if (name == null || !file.isFile()) {
                return null;
            }
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(String.valueOf(SlugFile.getFileExt(url)));
            SlugLog.i(TAG, "serve " + url + " from " + file);
            return new WebResourceResponse(mime == null ? "application/octet-stream" : mime, "UTF-8", new FileInputStream(file));
        } catch (Exception e) {
            SlugLog.e(TAG, e);
            return null;
        }
    }
}
