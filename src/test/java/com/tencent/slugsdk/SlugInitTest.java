/*
 * Drives SlugWebAdapter.initSlugSDKConfig against the local server from SlugTestBase. The call
 * starts SlugConfigService, which the tests build and run by hand, and the service fetches the
 * preload config and then the static files and mini program zips it lists. Because the downloads
 * finish in the background, tests poll for the files the service writes (miniprogram.json,
 * slugsdkconfig.json, md5-named cache files) and then check the requests the server recorded. The
 * first test also opens a SlugWebActivity and asks its WebViewClient for the cached script,
 * showing that pre-downloaded bytes are served to pages.
 */
package com.tencent.slugsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebResourceResponse;

import com.tencent.slugsdk.config.SlugConfigService;
import com.tencent.slugsdk.newest.webview.SlugWebActivityMethod;
import com.tencent.slugsdk.util.SlugUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * The engine's initSlugSDKConfig: the config download, the pre-download of page files and mini
 * programs, and the pre-downloaded files served to pages.
 */
@RunWith(RobolectricTestRunner.class)
public class SlugInitTest extends SlugTestBase {
    private static final String PRELOAD = "/mini_program/api/v1/preload";

    /**
     * Robolectric only records started services, so the intent from initSlugSDKConfig is taken off
     * the queue and the service is built and run through create and one startCommand here.
     */
    private SlugConfigService startConfigService() {
        SlugWebAdapter.initSlugSDKConfig(app);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SlugConfigService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(SlugConfigService.class, started).create().startCommand(0, 1).get();
    }

    /**
     * Where the service keeps a downloaded file: the local config cache directory plus the
     * md5-based name from SlugFile.getMd5FileName, with null as its second argument.
     */
    private File cached(String url) throws Exception {
        return new File(SlugConfigService.getLocalCacheConfigPath(app),
                com.tencent.slugsdk.util.SlugFile.getMd5FileName(url, null));
    }

    @Test
    public void initDownloadsConfigPageFilesAndMiniProgramsAndPagesAreServedTheFiles() throws Exception {
        String script = base + "/static/app.js";
        // enableCache is sent as the string "1" here, yet slugsdkconfig.json is later read with
        // getBoolean, so the stored config holds a true boolean.
        respond(PRELOAD, "{\"code\":0,\"data\":{\"enableCache\":\"1\",\"enableReport\":\"0\",\"newVersion\":\"1\",\"maxAge\":\"60\","
                + "\"static\":{\"enableCache\":true,\"list\":[{\"url\":\"" + script + "\",\"version\":\"1\"}]},"
                + "\"mini_program\":{\"enableCache\":true,\"list\":[{\"appid\":\"abc123\",\"version\":\"7\",\"downloadURL\":\"" + base + "/pkg.zip\"}]}}}");
        respond("/static/app.js", "var cached = 1;");
        responses.put("/pkg.zip", zip("mini-program.json", "{\"entry\":\"pages/index\"}", "pages/index.html", "<p>index</p>"));

        startConfigService();
        // The download runs off the test thread, so this polls until the stored mini program info
        // names version 7.
        await("the mini program's version", () -> {
            String info = SlugUtil.readLocalFile(app, "miniprogram.json");
            return info != null && info.contains("\"7\"");
        });
        await("the cached script", () -> {
            try {
                // cached can throw; that counts as not ready yet, so await keeps polling.
                return cached(script).isFile();
            } catch (Exception e) {
                return false;
            }
        });

        // The zip was unpacked under miniprogramZip/ followed by the app id from the config list.
        assertTrue(new File(SlugUtil.getLocalDownLoadFilePath(app) + "miniprogramZip/abc123/pages/index.html").isFile());
        assertTrue(new JSONObject(SlugUtil.readLocalFile(app, "slugsdkconfig.json")).getBoolean("enableCache"));
        // the signed query carries one mp_time, the signed one, and no "null" for missing login data
        String query = requestsTo(PRELOAD).get(0).query;
        assertEquals(query, query.indexOf("mp_time="), query.lastIndexOf("mp_time="));
        assertFalse(query, query.contains("null"));

        Intent page = new Intent(app, SlugWebActivity.class).putExtra("url", "https://community.example.com/");
        Robolectric.buildActivity(SlugWebActivity.class, page).setup();
        android.webkit.WebView view = SlugWebActivityMethod.getWebView();
        // The ?v=2 suffix differs from the URL in the config, yet the cached bytes are returned;
        // an unlisted URL gets null, which leaves the web view to load it itself.
        WebResourceResponse served = shadowOf(view).getWebViewClient().shouldInterceptRequest(view, script + "?v=2");
        assertArrayEquals("var cached = 1;".getBytes(StandardCharsets.UTF_8), readAll(served.getData()));
        assertNull(shadowOf(view).getWebViewClient().shouldInterceptRequest(view, base + "/other.js"));
    }

    @Test
    public void configWithoutMiniProgramsIsReadOnceAndStillFillsTheCache() throws Exception {
        String script = base + "/static/app.js";
        // maxAge is "0", there is no mini_program section, and static has no enableCache flag.
        respond(PRELOAD, "{\"code\":0,\"data\":{\"enableCache\":\"1\",\"enableReport\":\"0\",\"newVersion\":\"1\",\"maxAge\":\"0\","
                + "\"static\":{\"list\":[{\"url\":\"" + script + "\",\"version\":\"1\"}]}}}");
        respond("/static/app.js", "var cached = 1;");

        startConfigService();
        await("the cached script", () -> {
            try {
                return cached(script).isFile();
            } catch (Exception e) {
                return false;
            }
        });
        // Exactly one preload request: the missing mini_program block does not make the service
        // ask again.
        assertEquals(1, requestsTo(PRELOAD).size());
    }

    @Test
    public void refusedConfigIsTriedThreeTimesThenTheServiceStops() throws Exception {
        // A nonzero code is taken as a refusal of the config.
        respond(PRELOAD, "{\"code\":1}");

        SlugConfigService service = startConfigService();
        // isStoppedBySelf turns true once the service has called stopSelf.
        await("the service to stop", () -> shadowOf(service).isStoppedBySelf());
        assertEquals(3, requestsTo(PRELOAD).size());
        // Nothing is written to slugsdkconfig.json when every attempt is refused.
        assertNull(SlugUtil.readLocalFile(app, "slugsdkconfig.json"));
    }
}
