/*
 * Opens mini programs through SlugWebAdapter.openIngameCommunityByUrl, takes the
 * SlugMiniProgramActivity intent it starts and builds that activity, then acts as the page. It
 * sends prompt() messages through the web chrome client and calls the MinProgramToJs object
 * registered as customBrowserInterface directly. The package endpoint on the local server decides
 * whether a zip is downloaded, the installed copy is kept, or the app is disabled; installPackage
 * writes the same files straight into miniprogramZip/abc123 when no download is wanted. Login data
 * given through MSDKCore callbacks is process-wide, so signOut clears it after each test. Results
 * come from the top fragment's web view, the activity's dialog view and the server's recorded
 * requests.
 */
package com.tencent.slugsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.gcloud.msdk.core.MSDKCore;
import com.tencent.slugsdk.minprogram.MinProgramToJs;
import com.tencent.slugsdk.minprogram.SlugMiniProgramActivity;
import com.tencent.slugsdk.util.SlugUtil;
import com.tencent.smtt.sdk.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/**
 * A mini program opened by the engine: its package, its pages and navigation, its bridges
 * (prompt() and MinProgramToJs) and its reports.
 */
@RunWith(RobolectricTestRunner.class)
public class SlugMiniProgramTest extends SlugTestBase {
    private static final String PACKAGE = "/mini_program/api/v1/package";
    /**
     * Alternating file names and contents, the layout both zip() and installPackage read;
     * mini-program.json names pages/index as the entry and "Club" as the title.
     */
    private static final String[] FILES = {"mini-program.json", "{\"entry\":\"pages/index\",\"title\":\"Club\"}",
            "pages/index.html", "<p>index</p>", "pages/detail.html", "<p>detail</p>"};

    @After
    public void signOut() {
        // Sends the plugin callback with "logout" so login data given in one test is gone before
        // the next.
        MSDKCore.onPluginRetCallback(108, "{}", "logout");
    }

    private File packageDir() {
        // Directory the activity loads pages from for the app id abc123, inside the SDK's download
        // path.
        return new File(SlugUtil.getLocalDownLoadFilePath(app) + "miniprogramZip/abc123");
    }

    private void installPackage() throws Exception {
        for (int i = 0; i < FILES.length; i += 2) {
            File file = new File(packageDir(), FILES[i]);
            // Creates pages/ and any other parent directory before the file is written.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), FILES[i + 1].getBytes(StandardCharsets.UTF_8));
        }
    }

    private ActivityController<SlugMiniProgramActivity> open(String url) {
        // Initialises the SDK config as the engine would before opening the page.
        SlugWebAdapter.initSlugSDKConfig(app);
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        SlugWebAdapter.openIngameCommunityByUrl(game, url, 3, "1100000000", "wx0123456789abcdef", Activity.class.getName(), true, "");
        Intent next = shadowOf(game).getNextStartedActivity();
        assertEquals(SlugMiniProgramActivity.class.getName(), next.getComponent().getClassName());
        // Robolectric does not launch started intents, so the activity is built from the intent
        // and taken through setup here.
        return Robolectric.buildActivity(SlugMiniProgramActivity.class, next).setup();
    }

    private static WebView top(SlugMiniProgramActivity activity) {
        return activity.getTopFragment().getWebView();
    }

    private static String loaded(SlugMiniProgramActivity activity) {
        // The URL most recently passed to loadUrl on the top fragment's view.
        return shadowOf(top(activity)).getLastLoadedUrl();
    }

    @Test
    public void packageIsDownloadedAndPagesNavigate() throws Exception {
        // need_update true with version 7 makes the activity fetch the zip from download_url
        // before it loads the entry page.
        respond(PACKAGE, "{\"code\":0,\"data\":{\"offline\":false,\"need_update\":true,\"version\":\"7\",\"download_url\":\"" + base + "/pkg.zip\"}}");
        responses.put("/pkg.zip", zip(FILES));
        SlugMiniProgramActivity activity = open("https://abc123/pages/index?scene=1001").get();

        // The scene query is kept on the local file URL, with its = percent-encoded as %3D.
        await("the downloaded first page", () -> loaded(activity).endsWith("/abc123/pages/index.html?scene%3D1001"));
        assertTrue(requestsTo(PACKAGE).get(0).query.contains("mp_appid=abc123"));
        assertTrue(SlugUtil.readLocalFile(app, "miniprogram.json").contains("\"7\""));

        // Navigating to a page absent from the package answers "0" and puts the load-failure text
        // in the activity's dialog view, whose confirm button is clicked before the next step.
        assertEquals("0", prompt(top(activity), "{\"method\":\"navigateTo\",\"url\":\"/pages/missing\"}"));
        assertEquals("页面加载失败", text(activity.dialog, "页面加载失败").getText());
        text(activity.dialog, "确定").performClick();
        assertEquals("1", prompt(top(activity), "{\"method\":\"navigateTo\",\"url\":\"/pages/detail?id=3\"}"));
        await("the second page", () -> activity.getValidFragments().size() == 2);
        // Bridge paths keep their leading slash, so the file URL shows a double slash; the query
        // passes through unchanged.
        assertTrue(loaded(activity), loaded(activity).endsWith("/abc123//pages/detail.html?id=3"));

        activity.onBackPressed();
        await("the first page on top", () -> activity.getValidFragments().size() == 1);
        // navigateToH5 pushes a second fragment, and the entry URL's scene parameter is appended
        // to the H5 address.
        assertEquals("1", prompt(top(activity), "{\"method\":\"navigateToH5\",\"url\":\"https://h5.example/news\"}"));
        await("the H5 page", () -> activity.getValidFragments().size() == 2);
        assertEquals("https://h5.example/news?scene=1001", loaded(activity));
        // a page on another site, reached from the H5 page by a link, gets no bridge
        assertNull(prompt(top(activity), "https://other.example/", "{\"method\":\"navigateToH5\",\"url\":\"https://other.example/a\"}"));
        // The same address over plain http is refused with "0".
        assertEquals("0", prompt(top(activity), "{\"method\":\"navigateToH5\",\"url\":\"http://h5.example/news\"}"));

        // reLaunch leaves a single fragment holding the new page; by then the dialog shown earlier
        // is invisible again.
        assertEquals("1", prompt(top(activity), "{\"method\":\"reLaunch\",\"url\":\"/pages/detail\"}"));
        await("one page again", () -> activity.getValidFragments().size() == 1);
        assertTrue(loaded(activity), loaded(activity).endsWith("/abc123//pages/detail.html"));
        assertEquals(View.INVISIBLE, activity.dialog.getVisibility());
        // redirectTo loads the new page into the current top fragment, with its query kept.
        assertEquals("1", prompt(top(activity), "{\"method\":\"redirectTo\",\"url\":\"/pages/index?from=detail\"}"));
        assertTrue(loaded(activity), loaded(activity).endsWith("/abc123//pages/index.html?from=detail"));

        // Reports are sent in the background; the visit event is looked for in a POST body sent to
        // the report endpoint.
        await("the visit report", () -> {
            for (Request report : requestsTo("/mini_program/api/v1/report")) {
                if (report.method.equals("POST") && report.body.contains("visit_mini_program")) {
                    return true;
                }
            }
            return false;
        });
        // Back on the only remaining page finishes the activity, and the intent it starts carries
        // routeInfo "close".
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals("close", shadowOf(activity).getNextStartedActivity().getStringExtra("routeInfo"));
    }

    @Test
    public void disabledAppIsRemovedAndClosed() throws Exception {
        installPackage();
        // offline true marks the app disabled; the installed copy is still loaded first and the
        // alert appears afterwards.
        respond(PACKAGE, "{\"code\":0,\"data\":{\"offline\":true}}");
        SlugMiniProgramActivity activity = open("https://abc123/").get();
        assertTrue(loaded(activity).endsWith("/abc123/pages/index.html"));

        await("the alert", () -> activity.dialog.getVisibility() == View.VISIBLE);
        assertEquals("应用已被禁用", text(activity.dialog, "应用已被禁用").getText());
        text(activity.dialog, "确定").performClick();
        // Confirming the alert deletes the installed package directory and finishes the activity.
        assertFalse(packageDir().exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageBridgesKeepDataAndCallBack() throws Exception {
        installPackage();
        // Supplies login data through the plugin callback with a channel and an open id, for the
        // login-code and session bridge calls below.
        MSDKCore.onPluginRetCallback(109, "{\"channel\":\"WeChat\",\"channelOpenID\":\"o1\"}", "login");
        respond(PACKAGE, "{\"code\":0,\"data\":{\"offline\":false,\"need_update\":false}}");
        // Answer for the login-code request; its code field is what reaches the page's l1
        // callback.
        respond("/mini_program/api/v1/code", "{\"code\":\"c9\"}");
        respond("/api/data", "{\"ok\":1}");
        SlugMiniProgramActivity activity = open("https://abc123/").get();
        WebView page = top(activity);
        MinProgramToJs js = (MinProgramToJs) shadowOf(page).getJavascriptInterface("customBrowserInterface");

        assertEquals("1", js.setStorage("{\"key\":\"k\",\"data\":\"v\"}"));
        assertEquals("v", js.getStorage("{\"key\":\"k\"}"));
        // getStorageInfo returns JSON whose keys array lists the one stored key.
        assertEquals("[\"k\"]", new org.json.JSONObject(js.getStorageInfo()).getJSONArray("keys").toString());
        StringBuilder big = new StringBuilder();
        // Grows the text in 10-character steps until it passes 1024 * 1024 characters, a value
        // setStorage refuses with "0".
        while (big.length() <= 1024 * 1024) {
            big.append("0123456789");
        }
        assertEquals("0", js.setStorage("{\"key\":\"big\",\"data\":\"" + big + "\"}"));
        assertEquals("1", js.removeStorage("{\"key\":\"k\"}"));
        assertNull(js.getStorage("{\"key\":\"k\"}"));
        assertEquals("1", js.setGlobalData("{\"key\":\"g\",\"data\":\"1\"}"));
        assertEquals("1", js.getGlobalData("{\"key\":\"g\"}"));

        // fetch sends params.data as the query, each pair followed by &, and answers by evaluating
        // the page callback with the response body.
        js.fetch("{\"url\":\"" + base + "/api/data\",\"params\":{\"data\":{\"a\":\"1\"}},\"callbackId\":\"f1\"}");
        await("the fetch callback", () -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).contains("[\"f1\"]({\"ok\":1})"));
        assertEquals("a=1&", requestsTo("/api/data").get(0).query);

        assertEquals("1", prompt(page, "{\"method\":\"getLoginCode\",\"callbackId\":\"l1\"}"));
        await("the login code callback", () -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).contains("[\"l1\"]({\"code\":\"c9\"})"));
        // checkSession answers "1" straight from the prompt.
        assertEquals("1", prompt(page, "{\"method\":\"checkSession\"}"));

        assertEquals("1", prompt(page, "{\"method\":\"onAppShow\",\"callbackId\":\"s1\"}"));
        // This callback is written with single quotes and no argument, unlike the fetch and login
        // ones.
        await("the app-show callback", () -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).contains("['s1']()"));

        // customReport without an event is refused; with one, the event reaches the report body as
        // user_event.
        assertEquals("0", prompt(page, "{\"method\":\"customReport\"}"));
        assertEquals("1", prompt(page, "{\"method\":\"customReport\",\"event\":\"tap\"}"));
        await("the custom report", () -> {
            for (Request report : requestsTo("/mini_program/api/v1/report")) {
                if (report.body.contains("\"user_event\":\"tap\"")) {
                    return true;
                }
            }
            return false;
        });
    }

    /** The visible text view in group that shows text. */
    private static TextView text(ViewGroup group, String text) {
        // Depth-first: each child is tested itself before its own children are searched, the first
        // visible match wins, and null means none in the whole tree.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && text.contentEquals(((TextView) child).getText()) && child.getVisibility() == View.VISIBLE) {
                return (TextView) child;
            }
            if (child instanceof ViewGroup) {
                TextView found = text((ViewGroup) child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void appIdWithUppercaseClosesThePage() {
        // An app id with capital letters is refused and the activity finishes during setup, with
        // no server answer set up for this test.
        SlugMiniProgramActivity activity = open("https://Abc123/").get();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reLaunchToAMissingPageKeepsTheCurrentPage() throws Exception {
        installPackage();
        respond(PACKAGE, "{\"code\":0,\"data\":{\"offline\":false,\"need_update\":false}}");
        SlugMiniProgramActivity activity = open("https://abc123/").get();

        // reLaunch still answers "1", but with the page missing it shows the load-failure text and
        // leaves the entry page loaded.
        assertEquals("1", prompt(top(activity), "{\"method\":\"reLaunch\",\"url\":\"/pages/missing\"}"));
        assertEquals("页面加载失败", text(activity.dialog, "页面加载失败").getText());
        assertTrue(loaded(activity), loaded(activity).endsWith("/abc123/pages/index.html"));
    }

    @Test
    public void loadedPageIsNotTimedOutWhileTheAppIsReopened() throws Exception {
        installPackage();
        // no answer from the package server, so the installed copy stays in use
        respond(PACKAGE, "{\"code\":1}");
        SlugMiniProgramActivity activity = open("https://abc123/").get();
        WebView page = top(activity);
        // Reports the first page as finished before time moves on.
        shadowOf(page).getWebViewClient().onPageFinished(page, loaded(activity));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        // the menu's "重新进入应用"
        activity.reloadMinProgram(null);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        ShadowLooper.idleMainLooper();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void fetchSendsDataValuesEncoded() throws Exception {
        installPackage();
        respond(PACKAGE, "{\"code\":0,\"data\":{\"offline\":false,\"need_update\":false}}");
        respond("/api/data", "{\"ok\":1}");
        SlugMiniProgramActivity activity = open("https://abc123/").get();
        WebView page = top(activity);
        MinProgramToJs js = (MinProgramToJs) shadowOf(page).getJavascriptInterface("customBrowserInterface");

        js.fetch("{\"url\":\"" + base + "/api/data\",\"params\":{\"data\":{\"q\":\"Tom & Jerry\"}},\"callbackId\":\"f1\"}");
        await("the fetch callback", () -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).contains("[\"f1\"]("));
        // A space becomes + and & becomes %26, so the value stays one parameter, again followed by
        // &.
        assertEquals("q=Tom+%26+Jerry&", requestsTo("/api/data").get(0).query);
    }

    @Test
    public void fetchPassesTextWithItsLineBreaks() throws Exception {
        installPackage();
        respond(PACKAGE, "{\"code\":0,\"data\":{\"offline\":false,\"need_update\":false}}");
        respond("/api/text", "line1\nline2");
        SlugMiniProgramActivity activity = open("https://abc123/").get();
        WebView page = top(activity);
        MinProgramToJs js = (MinProgramToJs) shadowOf(page).getJavascriptInterface("customBrowserInterface");

        js.fetch("{\"url\":\"" + base + "/api/text\",\"callbackId\":\"t1\"}");
        await("the fetch callback", () -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).contains("[\"t1\"]("));
        // The text body reaches the page as a JS string literal with its newline escaped as \n.
        assertTrue(String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).contains("(\"line1\\nline2\")"));
    }
}
