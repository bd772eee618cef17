/*
 * Drives the background pre-download end to end against an in-process HTTP server that plays both
 * the version server (/version, answering with versionAnswer) and the package host (/files/<name>,
 * serving bytes from files). setUp passes the server URL through a system property, gives both
 * ConfigHolder and AppContext the application, and collects each JSON message the dispatcher sends
 * to the game in toGame. Work happens on the pre-download's own threads, so the helpers observe it
 * by polling shared preferences, waiting on toGame and counting Robolectric log lines. The single
 * test runs three phases in order: game control, TGPA control, and "start" sent before the list
 * arrives.
 */
package com.belmeno.tgpa.bgdownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;

import com.belmeno.mgpa.common.EventType;
import com.belmeno.mgpa.data.ReportItem;
import com.belmeno.mgpa.data.SimpleDataDealer;
import com.belmeno.mgpa.download.BgDownloadModuleAdapter;
import com.belmeno.mgpa.message.MessageDispatcher;
import com.belmeno.mgpa.predownload.GamePredownloadHelper;
import com.belmeno.mgpa.util.ConfigHolder;
import com.belmeno.mgpa.util.KeyValueStore;
import com.belmeno.tgpa.bgdownload.constant.SceneType;
import com.belmeno.tgpa.bgdownload.helper.BgPreDownloadHelper;
import com.belmeno.tgpa.bgdownload.util.AppContext;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * The background pre-download as the game drives it, against a local version and package server.
 * One test: the pre-download's classes are singletons that keep the first context they see.
 */
@RunWith(RobolectricTestRunner.class)
public class BgPreDownloadTest {
    /**
     * Package name to body; the /files/ handler serves from it and answer() takes MD5 and size
     * from it, so a package must be added here before answer() names it.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    /**
     * Guarded by its own monitor: the dispatcher callback appends and notifies, and awaitState
     * reads and waits.
     */
    private final List<String> toGame = new ArrayList<>();
    private HttpServer server;
    private String base;
    /**
     * Volatile because the test thread writes it and the server's handler thread reads it.
     */
    private volatile String versionAnswer;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; base is built from the bound port afterwards.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/version", exchange -> {
            // Must be set before the helper asks for the list; a null here throws inside the
            // handler.
            byte[] body = versionAnswer.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/files/", exchange -> {
            // "/files/p1.zip" becomes "p1.zip"; an unknown name gives null, and body.length then
            // throws.
            byte[] body = files.get(exchange.getRequestURI().getPath().substring("/files/".length()));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The helper finds the version server through this property, so it must be set before
        // initAndCheck; tearDown clears it.
        System.setProperty(GamePredownloadHelper.SERVER_PROPERTY, base + "/version");
        app = RuntimeEnvironment.getApplication();
        ConfigHolder.setContext(app);
        AppContext.setContext(app);
        // Runs on the SDK's threads; adding and notifying under the lock wakes awaitState.
        MessageDispatcher.getInstance().setCallback(json -> {
            synchronized (toGame) {
                toGame.add(json);
                toGame.notifyAll();
            }
        });
        // 200 * 1024 = 204800 zero bytes with one 7 at index 1234, so the byte-for-byte comparison
        // notices misplaced data.
        files.put("p1.zip", new byte[200 * 1024]);
        files.get("p1.zip")[1234] = 7;
        files.put("p2.zip", "p2".getBytes("UTF-8"));
        files.put("p3.zip", "p3".getBytes("UTF-8"));
        Environment.getExternalStorageDirectory().mkdirs();
        // Registers 1000 total, free and available blocks for the storage directory, so free-space
        // queries on it return these counts.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty(GamePredownloadHelper.SERVER_PROPERTY);
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Each of the 16 digest bytes becomes two lowercase hex digits, giving 32 characters.
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** The version server's answer for the game: each package, "bad:" ones with a wrong MD5. */
    private String answer(String... names) throws Exception {
        JSONArray list = new JSONArray();
        for (String name : names) {
            boolean bad = name.startsWith("bad:");
            String pkg = bad ? name.substring(4) : name;
            // A "bad:" package advertises the MD5 of a single zero byte, which differs from the
            // served file, and the test expects that file to end FAILED.
            list.put(new JSONObject().put("pkg", pkg).put("md5", bad ? md5(new byte[1]) : md5(files.get(pkg)))
                    .put("url", base + "/files/" + pkg).put("size", files.get(pkg).length));
        }
        // The list sits under data, keyed by the app's package name, in pkgList, next to ret 0.
        return new JSONObject().put("ret", 0).put("msg", "")
                .put("data", new JSONObject().put(app.getPackageName(), new JSONObject().put("pkgList", list))).toString();
    }

    private String latestList() {
        // The helper records the received list here as names each followed by ';'; the order is
        // not fixed, so callers accept either order.
        return app.getSharedPreferences("tgpa", Context.MODE_PRIVATE).getString("latestBgPreDownload", "");
    }

    /** The pre-download runs on its own threads and gives no sign when a list is read. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 30 seconds and fails the test once the deadline passes.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Waits until the game has been sent a download state that the test accepts, and returns it. */
    private JSONObject awaitState(Predicate<JSONObject> accept) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        synchronized (toGame) {
            // seen survives each wait, so every message is checked once; wait releases the monitor
            // so the callback can add more.
            for (int seen = 0; ; ) {
                for (; seen < toGame.size(); seen++) {
                    // Messages without a BgPreDownload object are skipped.
                    JSONObject state = new JSONObject(toGame.get(seen)).optJSONObject("BgPreDownload");
                    if (state != null && accept.test(state)) {
                        return state;
                    }
                }
                long left = end - System.currentTimeMillis();
                // Asserting left > 0 first matters because wait(0) would block with no timeout.
                assertTrue("timed out", left > 0);
                toGame.wait(left);
            }
        }
    }

    private static Predicate<JSONObject> finished(String... statuses) {
        return state -> {
            JSONArray list = state.optJSONArray("fileList");
            if (list == null || list.length() != statuses.length) {
                return false;
            }
            List<String> seen = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject file = list.optJSONObject(i);
                seen.add(file.optString("fileName") + " " + file.optString("downloadStatus"));
            }
            // Sorting makes the check independent of file order; callers pass statuses already
            // sorted, such as "p1.zip COMPLETE" before "p2.zip FAILED".
            seen.sort(null);
            return seen.equals(java.util.Arrays.asList(statuses));
        };
    }

    private static int count(String tag, String start, String... parts) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // A line counts when it starts with start and contains every part; with no parts,
            // every line that starts with start counts.
            if (item.msg.startsWith(start) && java.util.Arrays.stream(parts).allMatch(item.msg::contains)) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void preDownloadFollowsTheGameThenTheAppState() throws Exception {
        BgPreDownloadHelper helper = BgPreDownloadHelper.getInstance();
        // Before any list is known, the cached info says no pre-download is needed.
        assertEquals("{\"needBgPreDownload\":0}", helper.getCachedPreDownloadInfo());
        File folder = new File(AppContext.getDownloadFolder());

        // The game controls: the list comes from the version server, "start" downloads it.
        KeyValueStore.putString(BgDownloadModuleAdapter.CONFIG_KEY, "{\"open\":true,\"whoCtrl\":\"game\"}");
        versionAnswer = answer("p1.zip", "bad:p2.zip");
        helper.checkCloudCtlConfig();
        helper.initAndCheck();
        // Both packages appear in the list even though p2's MD5 is wrong; the mismatch only shows
        // after the download.
        waitFor(() -> latestList().equals("p1.zip;p2.zip;") || latestList().equals("p2.zip;p1.zip;"));
        // Truncated JSON is logged once as a parse error and starts nothing.
        helper.handleBgPreDownloadValue("{\"Patchfile\":");
        assertEquals(1, count("TGPA_BD_BgPreDownloadHelper", "parse BgPreDownLoad value error!"));
        helper.handleBgPreDownloadValue("start");
        JSONObject state = awaitState(finished("p1.zip COMPLETE", "p2.zip FAILED"));
        // Progress reaches 100 even though one file failed.
        assertEquals(100, state.getInt("progress"));
        assertArrayEquals(files.get("p1.zip"), Files.readAllBytes(new File(folder, "p1.zip").toPath()));
        assertFalse(new File(folder, "p2.zip").exists());
        synchronized (toGame) {
            assertTrue(toGame.toString(), toGame.contains("{\"-75\":\"100\"}"));
        }
        JSONObject info = new JSONObject(helper.getBgPreDownloadInfo());
        assertEquals(0, info.getInt("needBgPreDownload"));
        // 204800 bytes of p1 plus 2 of p2 give 204802, so totalSize counts the failed package too.
        assertEquals(200 * 1024 + 2, info.getLong("totalSize"));

        // The game reports its patch result; a value that is no update report is not sent.
        String report = ReportItem.BG_PREDOWNLOAD.getName() + ": ";
        helper.handleBgPreDownloadValue("{\"Patchfile\":\"p.zip\",\"ErrCode\":\"0\",\"Type\":\"reportUpdate\"}");
        helper.handleBgPreDownloadValue("{\"Patchfile\":\"q.zip\",\"ErrCode\":\"0\",\"Type\":\"other\"}");
        // Only the reportUpdate value produced an action=3 report; the "other" type sent nothing.
        assertEquals(1, count("TGPA", report, "action=3"));
        assertEquals(1, count("TGPA", report, "action=3", "pkgName=p.zip", "state=1"));

        // After destroy the file list is empty.
        helper.handleBgPreDownloadValue("destroy");
        info = new JSONObject(helper.getBgPreDownloadInfo());
        assertEquals(0, info.getJSONArray("fileList").length());

        // TGPA controls: the download starts when the app goes to the background on Wi-Fi, with
        // enough battery, from the main screen.
        KeyValueStore.putString(BgDownloadModuleAdapter.CONFIG_KEY,
                "{\"open\":true,\"whoCtrl\":\"tgpa\",\"needWifi\":true,\"batteryMin\":50}");
        versionAnswer = answer("p3.zip");
        helper.checkCloudCtlConfig();
        helper.initAndCheck();
        // Advances the main looper 100 ms so work posted to it runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitFor(() -> latestList().equals("p3.zip;"));
        // Capacity 80 is above batteryMin 50, and the connected Wi-Fi network meets needWifi.
        shadowOf(app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        new SimpleDataDealer().handleEvent(EventType.SCENE.getId(), SceneType.MAIN_UI.getValue());
        // Pausing and stopping the only activity puts the app in the background, which starts the
        // TGPA-controlled download.
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        awaitState(finished("p3.zip COMPLETE"));
        assertArrayEquals(files.get("p3.zip"), Files.readAllBytes(new File(folder, "p3.zip").toPath()));

        // The game says "start" before the list has come: the list downloads when it comes.
        files.put("p4.zip", "p4".getBytes("UTF-8"));
        KeyValueStore.putString(BgDownloadModuleAdapter.CONFIG_KEY, "{\"open\":true,\"whoCtrl\":\"game\"}");
        versionAnswer = answer("p4.zip");
        helper.checkCloudCtlConfig();
        helper.initAndCheck();
        // Sent without waiting for the list; the list downloads once it arrives.
        helper.handleBgPreDownloadValue("start");
        awaitState(finished("p4.zip COMPLETE"));
    }
}
