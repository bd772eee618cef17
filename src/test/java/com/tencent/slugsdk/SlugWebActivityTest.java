/*
 * Opens H5 pages through SlugWebAdapter.openIngameCommunityByUrl after init, builds
 * SlugWebActivity from the started intent, and acts as the page by sending prompt() messages to
 * the WebChromeClient or calling WebViewClient callbacks. Answers come back as "1" or "0", as null
 * when the bridge is withheld, or as activities, services, broadcasts and alert dialogs that
 * Robolectric records. Messages for the game go out as a started SlugMainService, which a test
 * runs by hand before reading the "Unity" log. Both the newest and the stable web view copies are
 * covered, picked through SlugConfig.setIsNewVersion.
 */
package com.tencent.slugsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;

import com.tencent.slugsdk.config.SlugConfig;
import com.tencent.slugsdk.config.SlugMainService;
import com.tencent.slugsdk.minprogram.SlugMiniProgramActivity;
import com.tencent.slugsdk.newest.webview.SlugWebActivityMethod;
import com.tencent.slugsdk.util.SlugUtil;
import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * An H5 page opened by the engine: the container, its dialogs, and the page's prompt() bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class SlugWebActivityTest extends SlugTestBase {
    private Activity game() {
        SlugWebAdapter.initSlugSDKConfig(app);
        // Takes the config service's start off the queue, so later getNextStartedService calls see
        // only what the page starts.
        shadowOf(app).getNextStartedService();
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private ActivityController<SlugWebActivity> open(String url) {
        Activity game = game();
        // GameObj and OnWebClose name the object and method the close message is addressed to, as
        // the first test checks.
        SlugWebAdapter.openIngameCommunityByUrl(game, url, 3, "1100000000", "wx0123456789abcdef", "GameObj", "OnWebClose", "#FF000000");
        Intent next = shadowOf(game).getNextStartedActivity();
        assertEquals(SlugWebActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(SlugWebActivity.class, next).setup();
    }

    private WebView page() {
        // Read from SlugWebActivityMethod rather than the activity, so it is the view of the
        // newest copy's page.
        return SlugWebActivityMethod.getWebView();
    }

    @Test
    public void pageOpensAndItsCloseIsSentToTheGame() {
        ActivityController<SlugWebActivity> controller = open("https://community.example.com/i.html?ingameorient=2");
        SlugWebActivity activity = controller.get();
        assertEquals("https://community.example.com/i.html?ingameorient=2", shadowOf(page()).getLastLoadedUrl());
        // ingameorient=2 in the URL gives sensor portrait orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        assertEquals("1", prompt(page(), "{\"method\":\"isAndroid\"}"));

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // The service start is looked for after destroy, and running that service writes the
        // message to the "Unity" log.
        controller.pause().stop().destroy();
        Intent message = shadowOf(app).getNextStartedService();
        assertEquals(SlugMainService.class.getName(), message.getComponent().getClassName());
        Robolectric.buildService(SlugMainService.class, message).create().startCommand(0, 1);
        assertTrue(ShadowLog.getLogsForTag("Unity").get(0).msg.contains("GameObj.OnWebClose: close"));
    }

    @Test
    public void nothingOpensWithoutAnAppId() {
        Activity game = game();
        // An empty app id means no activity is started.
        SlugWebAdapter.openIngameCommunityByUrl(game, "https://community.example.com/", 3, "", "wx0123456789abcdef");
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void fileUrlIsRefusedAndReported() throws Exception {
        // Turns reporting on so that refusing the file URL produces a report to the sentry path.
        SlugUtil.writeLocalFile(app, "slugsdkconfig.json", "{\"enableReport\":true}");
        Intent page = new Intent(app, SlugWebActivity.class).putExtra("url", "file:///sdcard/page.html");
        SlugWebActivity activity = Robolectric.buildActivity(SlugWebActivity.class, page).setup().get();
        assertTrue(activity.isFinishing());
        await("the report", () -> !requestsTo("/report/sentry").isEmpty());
        // The report body is form-encoded, starting with business=sdk and then the data field.
        assertTrue(requestsTo("/report/sentry").get(0).body.startsWith("business=sdk&data="));
    }

    @Test
    public void mainFrameErrorAndTimeoutShowTheErrorDialog() {
        SlugWebActivity activity = open("https://community.example.com/").get();
        WebView view = page();
        // An error on a subresource shows no dialog; the same error on the main frame does, with
        // its code at the end of the message.
        shadowOf(view).getWebViewClient().onReceivedError(view, request(false), error(-2));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(view).getWebViewClient().onReceivedError(view, request(true), error(-2));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("页面加载失败，请尝试重新打开 -2", shadowOf(dialog).getMessage().toString());
        // Confirming the dialog finishes the activity once the looper has run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());

        open("https://community.example.com/");
        // straight to the timeout, past the frames of the spinner
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        // Idling after the 61 s jump runs the timeout, whose dialog message ends with the timeout
        // text.
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("加载超时"));
    }

    @Test
    public void pageBridgeAnswersAndHandsBackToTheGame() throws Exception {
        // Installs a package named com.tencent.mm so the platform checks below find it present.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(app.getPackageManager()).installPackage(weChat);
        SlugWebActivity activity = open("https://community.example.com/").get();
        WebView view = page();

        // encrypt with a 16-character key gives something other than the input and decrypt with
        // the same key restores it; a key of five characters is refused with "0".
        String sealed = prompt(view, "{\"method\":\"encrypt\",\"data\":\"秘密\",\"key\":\"0123456789abcdef\"}");
        assertNotEquals("秘密", sealed);
        assertEquals("秘密", prompt(view, "{\"method\":\"decrypt\",\"data\":\"" + sealed + "\",\"key\":\"0123456789abcdef\"}"));
        assertEquals("0", prompt(view, "{\"method\":\"encrypt\",\"data\":\"x\",\"key\":\"short\"}"));
        // With that package installed, platformType 1 answers "1" and 2 answers "0".
        assertEquals("1", prompt(view, "{\"method\":\"isPlatformInstalled\",\"platformType\":1}"));
        assertEquals("0", prompt(view, "{\"method\":\"isPlatformInstalled\",\"platformType\":2}"));
        // openMiniProgram and sendToWeixinWithUrl answer "0", yet each leads to an activity start
        // aimed at com.tencent.mm, collected below.
        assertEquals("0", prompt(view, "{\"method\":\"openMiniProgram\",\"id\":\"gh_0001\",\"path\":\"pages/a\"}"));
        assertEquals("0", prompt(view, "{\"method\":\"sendToWeixinWithUrl\",\"scene\":2,\"title\":\"t\",\"desc\":\"d\",\"url\":\"https://x.example\",\"imgUrl\":\"\"}"));
        List<Integer> weChatRequests = new ArrayList<>();
        await("both WeChat requests", () -> {
            // getNextStartedActivity gives the newest first, so each batch is put back in start order
            List<Integer> batch = new ArrayList<>();
            for (Intent sent; (sent = shadowOf(app).getNextStartedActivity()) != null; ) {
                if ("com.tencent.mm".equals(sent.getPackage())) {
                    batch.add(0, sent.getIntExtra("_wxapi_command_type", 0));
                }
            }
            weChatRequests.addAll(batch);
            // Polling goes on until requests from both calls have been gathered across batches.
            return weChatRequests.size() == 2;
        });
        // a mini program's launch, then a message to send
        assertEquals(Arrays.asList(19, 2), weChatRequests);

        // hideUi hides the back button; a new page start brings it back once the looper has run
        // two seconds.
        assertEquals("0", prompt(view, "{\"method\":\"hideUi\"}"));
        assertEquals(View.GONE, backButton(activity).getVisibility());
        shadowOf(view).getWebViewClient().onPageStarted(view, "https://community.example.com/next", null);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, backButton(activity).getVisibility());

        assertEquals("0", prompt(view, "{\"method\":\"navigateToMiniProgram\",\"appId\":\"ABC\",\"path\":\"/\"}"));
        assertEquals("1", prompt(view, "{\"method\":\"navigateToMiniProgram\",\"appId\":\"abc123\",\"path\":\"pages/index\"}"));
        Intent mini = shadowOf(activity).getNextStartedActivity();
        assertEquals(SlugMiniProgramActivity.class.getName(), mini.getComponent().getClassName());
        assertEquals("https://abc123/pages/index", mini.getStringExtra("url"));

        // an unknown method is an ordinary prompt dialog
        prompt(view, "{\"method\":\"noSuchMethod\"}");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("noSuchMethod"));

        // a page on another site, reached by a link, gets that dialog too and not the bridge
        String send = "{\"method\":\"unitySendMessage\",\"gameObjectName\":\"GameObj\",\"methodName\":\"OnMsg\",\"message\":\"hi\"}";
        // From another site the message gets null and the page stays open; from the page's own URL
        // it answers "1", finishes the page and passes method and message to the started service.
        assertNull(prompt(view, "https://other.example/", send));
        assertFalse(activity.isFinishing());
        assertEquals("1", prompt(view, send));
        assertTrue(activity.isFinishing());
        Intent message = shadowOf(app).getNextStartedService();
        assertEquals("OnMsg", message.getStringExtra("unityMethodName"));
        assertEquals("hi", message.getStringExtra("unityMessage"));
    }

    @Test
    public void shortcutAndFileChooserReachTheSystem() throws Exception {
        SlugWebActivity activity = open("https://community.example.com/").get();
        WebView view = page();
        // Serves the app's own icon as the image the shortcut request downloads.
        responses.put("/icon.png", java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/res/drawable/app_icon.png")));

        // An empty name answers "1"; a full request answers "0" and later broadcasts the
        // launcher's install-shortcut intent with the given name.
        assertEquals("1", prompt(view, "{\"method\":\"addShortcut\",\"name\":\"\",\"imgUrl\":\"x\",\"url\":\"y\"}"));
        assertEquals("0", prompt(view, "{\"method\":\"addShortcut\",\"name\":\"Club\",\"imgUrl\":\"" + base + "/icon.png\",\"url\":\"xfight://club\"}"));
        await("the shortcut broadcast", () -> !shadowOf(app).getBroadcastIntents().isEmpty());
        Intent shortcut = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals("Club", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

        final Uri[][] chosen = {null};
        // The lambda receives the chosen URIs; the chooser's result data URI is handed to it as
        // the first element.
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, uris -> chosen[0] = uris, null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/1")));
        assertEquals(Uri.parse("content://files/1"), chosen[0][0]);
    }

    @Test
    public void upperCaseFileUrlIsRefusedUnderATurkishLocale() {
        Locale locale = Locale.getDefault();
        // Under Turkish rules "FILE".toLowerCase() gives "fıle" with a dotless i, so a
        // locale-dependent lower-casing would not see "file"; both copies must still refuse the
        // URL.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            Intent page = new Intent(app, SlugWebActivity.class).putExtra("url", "FILE:///sdcard/page.html");
            assertTrue(Robolectric.buildActivity(SlugWebActivity.class, page).setup().get().isFinishing());
            // the stable copy, which a server's "newVersion":"0" picks
            SlugConfig.getInstance().setIsNewVersion(false);
            assertTrue(Robolectric.buildActivity(SlugWebActivity.class, page).setup().get().isFinishing());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void stableCopyAnswersOnlyTheGamesSite() {
        open("https://community.example.com/");
        // Switches to the stable copy, so the second open builds the stable activity and its own
        // web view.
        SlugConfig.getInstance().setIsNewVersion(false);
        open("https://community.example.com/");
        WebView view = com.tencent.slugsdk.stable.webview.SlugWebActivityMethod.getWebView();
        assertEquals("1", prompt(view, "{\"method\":\"isAndroid\"}"));
        // The stable copy answers its own site and gives null to a page elsewhere.
        assertNull(prompt(view, "https://other.example/", "{\"method\":\"isAndroid\"}"));
    }

    private static View backButton(Activity activity) {
        // The back button is found among the siblings of the view with id 1.
        android.view.ViewGroup group = (android.view.ViewGroup) activity.findViewById(1).getParent();
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof com.tencent.slugsdk.newest.webview.BackButton) {
                return group.getChildAt(i);
            }
        }
        return null;
    }

    private static WebResourceRequest request(final boolean mainFrame) {
        // Minimal request whose main-frame flag is the only thing the tests vary; every other
        // field is fixed.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://community.example.com/"); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static WebResourceError error(final int code) {
        // Error whose code ends up at the end of the dialog message, e.g. -2.
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return "net error"; }
        };
    }
}
