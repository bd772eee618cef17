package com.tencent.slugsdk;

import static org.junit.Assert.fail;

import android.app.Application;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

import com.sun.net.httpserver.HttpServer;
import com.tencent.slugsdk.config.SlugConfig;
import com.tencent.slugsdk.minprogram.MinProgramConfig;
import com.tencent.smtt.sdk.WebView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * A local HTTP server on 127.0.0.1 that every server the SDK names points at, and the SDK's
 * process-wide state cleared between tests.
 */
public abstract class SlugTestBase {
    /**
     * Server names that are each set to the local server's base as a slugsdk.server.<name>
     * property before a test and cleared after it.
     */
    static final String[] HOSTS = {"preload.example", "api.miniapp.example", "app.minigame.example",
            "api.report.example", "app.report.example"};

    /** One request as the server saw it. */
    static class Request {
        /**
         * query is the raw, still-encoded query, or null when the URL has none, as URI.getRawQuery
         * gives it.
         */
        final String method, path, query, body;

        Request(String method, String path, String query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }
    }

    /**
     * Concurrent collections because the server thread reads responses and appends requests while
     * the test thread writes responses and reads requests.
     */
    final Map<String, byte[]> responses = new ConcurrentHashMap<>();
    final List<Request> requests = new CopyOnWriteArrayList<>();
    Application app;
    HttpServer server;
    String base;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The body is read in full before answering, so POST reports are recorded with their
            // content.
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestURI().getRawQuery(), body));
            byte[] answer = responses.get(exchange.getRequestURI().getPath());
            // Length -1 sends the 404 with no body; otherwise the exact byte count of the answer
            // is declared.
            exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
            if (answer != null) {
                exchange.getResponseBody().write(answer);
            }
            // Closing ends the exchange so the client sees the response complete.
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        for (String host : HOSTS) {
            System.setProperty("slugsdk.server." + host, base);
        }
        // SlugConfig holds a static instance; it is set to null by reflection so settings such as
        // setIsNewVersion(false) from one test do not reach the next.
        Field instance = SlugConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        MinProgramConfig.localminiprogramDir = null;
        MinProgramConfig.msdkLoginInfo = null;
        MinProgramConfig.openPageInitParams = null;
    }

    @After
    public void stopServer() {
        // Delay 0 stops the server at once; the properties are cleared so a later test starts
        // without them.
        server.stop(0);
        for (String host : HOSTS) {
            System.clearProperty("slugsdk.server." + host);
        }
    }

    void respond(String path, String body) {
        responses.put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    List<Request> requestsTo(String path) {
        // A snapshot filtered by exact path, query excluded; requests arriving afterwards do not
        // appear in it.
        List<Request> found = new CopyOnWriteArrayList<>();
        for (Request request : requests) {
            if (request.path.equals(path)) {
                found.add(request);
            }
        }
        return found;
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Work that background downloads post to the main thread runs only when the looper is
            // idled here.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        // fail throws, so the test stops with the awaited item named in the message.
        fail("timed out waiting for " + what);
    }

    /** A page's prompt(message) as the web engine hands it on; returns what the page gets back. */
    static String prompt(WebView view, String message) {
        return prompt(view, shadowOf(view).getLastLoadedUrl(), message);
    }

    /** The same from a page at pageUrl, which the view may have reached by a link. */
    static String prompt(WebView view, String pageUrl, String message) {
        // One-element array so the anonymous receiver can store the answer.
        final String[] answer = {null};
        JsPromptResult result = new JsPromptResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult result) {
                answer[0] = ((JsPromptResult) result).getStringResult();
            }
        });
        // Passes an empty default value; answer stays null when the client does not confirm the
        // result, which the tests read as the bridge not answering.
        shadowOf(view).getWebChromeClient().onJsPrompt(view, pageUrl, message, "", result);
        return answer[0];
    }

    static byte[] zip(String... namesAndContents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Arguments come in name-content pairs, and the stream is finished by
            // try-with-resources before the bytes are taken.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // Copies in 8 KiB chunks until the end of the stream; the stream is left open.
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
