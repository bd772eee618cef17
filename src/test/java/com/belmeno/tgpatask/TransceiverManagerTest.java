/*
 * Exercises the ENQ SDK through TransceiverManager against an HTTPS server and a UDP echo, both on
 * 127.0.0.1. Whichever test calls up() first starts the servers and brings the singleton up:
 * invalid init arguments must start nothing, then an init names a TDM that is not ready, an
 * override file and a leftover QoS record are written, WeDoActivity starts and a second init
 * follows. The default handler records the requests it handles in requests and answers by path.
 * Tests observe results through localTaskApi callbacks, the signals queue, the requests list and
 * Robolectric log lines, all shared as static state.
 */
package com.belmeno.tgpatask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.SceneID;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.FileUtil;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.tencent.wedo.WeDoActivity;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * The ENQ SDK driven as the engine drives it, through TransceiverManager, against an ENQ server
 * (https) and a UDP echo on 127.0.0.1. The SDK is a process-wide singleton that initialises once,
 * so whichever test runs first brings it up (up()) and all of them use that one SDK.
 */
@RunWith(RobolectricTestRunner.class)
public class TransceiverManagerTest {
    /**
     * Cloud-control body with %s for the host, filled in up() so securityTokenUrl points at this
     * server's /token; only icmp is open for the monitor.
     */
    private static final String ALL_ON = "{\"sdkAvailable\":true,\"taskAvailable\":true,"
            + "\"localTaskAvailable\":true,\"localTaskFuncList\":[\"ping\",\"udp\",\"dns\",\"qos\",\"log\",\"customepipe\"],"
            + "\"localMonitorAvailable\":true,\"localMonitorFuncList\":[\"icmp\"],"
            + "\"qosAvailable\":true,\"qosConfig\":{\"qosType\":\"ctcc4G\",\"securityTokenUrl\":\"https://%s/token\"}}";
    private static final String QOS_STARTED = "{\"code\":0,\"data\":{\"uuid\":\"u-1\",\"tag\":\"t-1\","
            + "\"monitorDuration\":60,\"qosDuration\":600,\"monitorFreq\":1000,\"isOpenPingMonitor\":true,"
            + "\"referIp\":[\"127.0.0.1\"],\"qosIpInstanceIdMap\":{\"127.0.0.1\":\"inst-1\"}}}";

    /**
     * Each entry is "METHOD path body", written by server threads; requestsTo reads the path as
     * the second space-separated field.
     */
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Filled by the callback registered in up(); the QoS test clears it before polling.
     */
    private static final BlockingQueue<String> signals = new LinkedBlockingQueue<>();
    private static final VmpCallback signalCallback = signals::add;
    /**
     * Beacon and TDM log lines present when up() finished, checked by the reports test.
     */
    private static final List<String> initReports = new ArrayList<>();
    private static HttpsServer server;
    private static String host;
    private static DatagramSocket echo;
    private static SSLSocketFactory defaultFactory;
    /**
     * Read on the server thread; while true, /enq/probe_redis gets a 503 with no body.
     */
    private static volatile boolean probeDown;

    /** A TDM report SDK that is there but not ready yet: it has no uid. */
    public static class NotReadyTdm {
        /**
         * Returns a new object on every call.
         */
        public static NotReadyTdm getInstance() {
            return new NotReadyTdm();
        }

        public String getTDMUID() {
            // The empty uid is what makes this TDM count as not ready.
            return "";
        }

        public void reportEvent(int id, String name, Map<String, String> params) {
            throw new AssertionError("reported to a TDM that is not ready");
        }

        public void reportBinary(int id, String name, byte[] data, int length) {
            throw new AssertionError("reported to a TDM that is not ready");
        }
    }

    /** A queued task that counts its runs, and finishes or not, as told. */
    private static class Task extends TNetCommandTask {
        private final boolean valid;
        private final boolean finishes;
        /**
         * Volatile so the test thread sees counts written by the worker thread.
         */
        volatile int runs;

        Task(String type, boolean valid, boolean finishes) {
            this.type = type;
            this.valid = valid;
            this.finishes = finishes;
            // Gives the task an empty result map.
            this.result = new HashMap<>();
        }

        @Override
        public boolean checkParamValid() {
            return valid;
        }

        @Override
        public void executeTask() {
            runs++;
            // A task that does not finish keeps its status, and the worker runs it again.
            if (finishes) {
                status = TaskStatus.SUCCESS.getKey();
            }
        }
    }

    /**
     * Synchronized together with the host check, so the servers start and the SDK initialises
     * once; later calls return the same instance.
     */
    private static synchronized TransceiverManager up() throws Exception {
        TransceiverManager tm = TransceiverManager.getInstance();
        if (host != null) {
            return tm;
        }
        startServers();
        Context app = RuntimeEnvironment.getApplication();
        // invalid params: refused, and nothing starts
        tm.init("", "127.0.0.1:1", app);
        tm.init("openid-1", null, app);
        tm.initByXid("xid-0001", "ab", app);
        assertNull(tm.getAppContext());
        assertTrue(requests.isEmpty());

        // the host names a TDM that is not ready yet, and points the DNS probe at this machine
        tm.setTaskConfig("{\"tdmPackage\":\"" + NotReadyTdm.class.getName() + "\",\"dnsProbeDomain\":\"localhost\"}");
        tm.initByXid("xid-0001", host, app);
        // The server answers this cloud control with sdkAvailable false.
        awaitLog("ENQSDK", "parse control config ok");
        // the next cloud control comes from the override file; the host's TDM is ready by then
        FileUtil.saveFile(FileUtil.getExFileDir(app) + "/TGPA/.tgpacloud", String.format(ALL_ON, host));
        // an earlier run left QoS on, until ten minutes from now
        String qosRecords = FileUtil.getExFileDir(app) + "/ENQSDK/qos.json";
        // endTimeStamp is in seconds, 600 past now, so the record is still live and the second
        // init stops it as "old-1".
        FileUtil.saveFile(qosRecords, "{\"qos\":{\"record\":[{\"ip\":\"127.0.0.1\",\"correlationId\":\"old-1\","
                + "\"qosType\":\"ctcc4G\",\"endTimeStamp\":" + (System.currentTimeMillis() / 1000 + 600) + "}]}}");
        // the app starts: WeDoActivity's TDM lifecycle observer makes TDM ready
        Robolectric.buildActivity(WeDoActivity.class).setup();
        // Switches to the real TDM class before the second init.
        tm.setTaskConfig("{\"tdmPackage\":\"com.tencent.tdm.TDataMaster\"}");
        tm.registerCallback(signalCallback);
        tm.init("openid-1", host, app);
        // taskAvailable turns true from the override file; the records file becomes "{}" once the
        // leftover QoS is stopped.
        await(() -> tm.getControlConfig().getTaskAvailable());
        await(() -> "{}".equals(FileUtil.getStringFromFile(qosRecords)));
        // Captured now, before other tests add more Beacon and TDM lines.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("Beacon") || item.tag.equals("TDM")) {
                initReports.add(item.tag + " " + item.msg);
            }
        }
        return tm;
    }

    private static void startServers() throws Exception {
        // The same PKCS12 keys serve as key and trust material, so clients using this context
        // trust the server's certificate.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = TransceiverManagerTest.class.getResourceAsStream("enq-test.p12")) {
            keys.load(in, "enqtest".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "enqtest".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // The JVM default is saved for stopServers, then replaced so the SDK's HttpsURLConnection
        // calls trust this server.
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Reads the whole request body; read returns -1 at the end.
            for (int n; (n = exchange.getRequestBody().read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
            String sent = body.toString("UTF-8");
            String path = exchange.getRequestURI().getPath();
            requests.add(exchange.getRequestMethod() + " " + path + " " + sent);
            String answer = null;
            // Cloud control is refused with sdkAvailable false, so the usable control comes from
            // the override file.
            if (path.equals("/cloudctrl/cloud_ctrl")) {
                answer = "{\"sdkAvailable\":false}";
            } else if (path.equals("/enq/custompipe")) {
                // Custom pipe echoes the request body, so tests see exactly what the SDK sent.
                answer = sent;
            } else if (path.equals("/enq/probe_redis") && !probeDown) {
                // The domain arrives Base64-encoded in the query; it is decoded and answered as
                // {"domain": ...}.
                String domain = exchange.getRequestURI().getRawQuery().substring("domain=".length());
                answer = "{\"domain\":\"" + new String(Base64.getDecoder().decode(domain), StandardCharsets.UTF_8) + "\"}";
            } else if (path.equals("/token")) {
                answer = "{\"result\":\"token-1\"}";
            } else if (path.equals("/enq/startQos")) {
                answer = QOS_STARTED;
            } else if (path.equals("/enq/stopQos")) {
                answer = "{\"code\":0}";
            }
            // Unknown paths, and the probe while probeDown is set, get 503 with no body; a length
            // of -1 tells HttpServer to send no body.
            byte[] out = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(answer == null ? 503 : 200, out.length == 0 ? -1 : out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        host = "127.0.0.1:" + server.getAddress().getPort();

        // Port 0 gives a free port; the loop sends each datagram back to its sender with the same
        // bytes.
        echo = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        Thread echoThread = new Thread(() -> {
            byte[] buf = new byte[2048];
            while (!echo.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    echo.receive(packet);
                    echo.send(new DatagramPacket(packet.getData(), packet.getLength(), packet.getSocketAddress()));
                } catch (Exception e) {
                    // closed
                }
            }
        }, "udpEcho");
        // Daemon so the thread cannot keep the JVM alive; closing the socket makes receive throw
        // and the loop end.
        echoThread.setDaemon(true);
        echoThread.start();
    }

    @AfterClass
    public static void stopServers() {
        // Only cleans up when up() started the servers.
        if (server != null) {
            server.stop(0);
            echo.close();
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 15 seconds.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    private static String findLog(String tag, String part) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(part)) {
                return item.msg;
            }
        }
        return null;
    }

    private static String awaitLog(String tag, String part) throws InterruptedException {
        await(() -> findLog(tag, part) != null);
        // Returns the first matching message once one exists.
        return findLog(tag, part);
    }

    private static List<String> requestsTo(String path) {
        List<String> found = new ArrayList<>();
        synchronized (requests) {
            for (String request : requests) {
                if (request.split(" ")[1].equals(path)) {
                    found.add(request);
                }
            }
        }
        return found;
    }

    private static String task(String type, String cmd, String action, String param) {
        // param is inserted as raw JSON, so callers pass object text such as "{}".
        return String.format("{\"type\":\"%s\",\"cmd\":\"%s\",\"name\":\"t1\",\"action\":\"%s\",\"param\":%s}", type, cmd, action, param);
    }

    /** The localTaskApi part of an answer; the SDK sends it as an object or as its text. */
    private static JSONObject api(String answer) throws Exception {
        assertNotNull("no answer", answer);
        Object api = new JSONObject(answer).get("localTaskApi");
        // Handles both forms, an object or its JSON text.
        return api instanceof JSONObject ? (JSONObject) api : new JSONObject((String) api);
    }

    /** Calls localTaskApi as the engine does, and gives the first answer its callback gets. */
    private static JSONObject call(String request) throws Exception {
        BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        TransceiverManager.getInstance().localTaskApi(request, answers::add);
        // A null after 15 seconds fails in api with "no answer".
        return api(answers.poll(15, TimeUnit.SECONDS));
    }

    @Test
    public void initTakesCloudControlFromTheServerThenFromTheOverrideFile() throws Exception {
        TransceiverManager tm = up();
        List<String> cloud = requestsTo("/cloudctrl/cloud_ctrl");
        // Only the xid init reached cloud control; the later control came from the override file.
        assertEquals(1, cloud.size());
        assertTrue(cloud.get(0), cloud.get(0).startsWith(
                "POST /cloudctrl/cloud_ctrl sdk_type=task&plat_type=Android&pkg_name=com.tencent.xfight&"));
        // open_id is empty because that request came from the xid init, before any openid was set.
        assertTrue(cloud.get(0), cloud.get(0).endsWith("&pkg_version=1.0.0&device=" + android.os.Build.DEVICE + "&open_id="));
        assertEquals("ctcc4G", tm.getControlConfig().getQosConfig().getQosType());
        assertTrue(tm.getControlConfig().getLocalTaskFuncList().contains("udp"));
        assertEquals(SceneID.MAIN_UI.getSceneID(), tm.scene);

        // a repeat init, by either method, is refused
        Context app = RuntimeEnvironment.getApplication();
        // Both repeat inits are ignored: openid, xid and host stay as first set.
        tm.init("openid-2", "127.0.0.2:1", app);
        tm.initByXid("xid-0002", "127.0.0.2:1", app);
        assertEquals("openid-1", tm.openid);
        assertEquals("xid-0001", tm.xid);
        assertEquals(host, tm.getBaseConfig().getHost());
    }

    @Test
    public void reportsGoToBeaconWhileTdmIsNotReadyThenToTdm() throws Exception {
        up();
        // Beacon took the first init report while TDM was not ready; TDM took the second, whose
        // initMethod adds mainUI.
        assertEquals(initReports.toString(), 2, initReports.size());
        assertTrue(initReports.get(0), initReports.get(0).startsWith("Beacon onUserAction ENQ_init true"));
        assertTrue(initReports.get(0), initReports.get(0).contains("initMethod=start_up")
                && !initReports.get(0).contains("initMethod=start_up,mainUI"));
        assertTrue(initReports.get(1), initReports.get(1).startsWith("TDM reportEvent 20014 ENQ_init"));
        assertTrue(initReports.get(1), initReports.get(1).contains("initMethod=start_up,mainUI"));

        HashMap<String, String> extra = new HashMap<>();
        extra.put("k", "v");
        // report2Tdm adds the common fields checked next: sdk_version, appid, open_id and xid.
        ReportBase.getInstance().report2Tdm("check", extra);
        String report = findLog("TDM", "ENQ_check");
        assertTrue(report, report.contains("k=v") && report.contains("sdk_version=1.1.1.1")
                && report.contains("appid=com.tencent.xfight") && report.contains("open_id=openid-1")
                && report.contains("xid=xid-0001"));
    }

    @Test
    public void workerRunsTheQueueAndReportsEachFinishedTaskOnce() throws Exception {
        TransceiverManager tm = up();
        // the first callback registered stays
        tm.registerCallback(json -> { });
        tm.registerCallback(null);
        assertSame(signalCallback, tm.signalPipeCallback);

        Task ok = new Task("probeOk", true, true);
        Task invalid = new Task("probeInvalid", false, true);
        Task stuck = new Task("probeStuck", true, false);
        tm.addTaskList(-1, ok);
        tm.addTaskList(-1, invalid);
        tm.addTaskList(-1, stuck);
        assertEquals(0, tm.start());
        awaitLog("TDM", "ENQ_probeStuck");
        // The stuck task reaches the UPLOAD status once it has been reported.
        await(() -> stuck.status == TaskStatus.UPLOAD.getKey());
        assertEquals(0, tm.stop());

        // the seed task took down the network first
        String seed = findLog("TDM", "ENQ_sdk");
        assertTrue(seed, seed.contains("netaccesstype=2G") && seed.contains("taskScene=mainUI"));
        assertTrue(tm.lastQueryTaskCloudTime > 0);
        assertEquals(1, ok.runs);
        // A task whose params are invalid never runs and gets ERROR_PARAM_TASK_INVALID.
        assertEquals(0, invalid.runs);
        assertEquals(ErrorCode.ERROR_PARAM_TASK_INVALID.getKey(), invalid.errorCode);
        // a task that never finishes runs twice, then fails
        assertEquals(2, stuck.runs);
        assertEquals(ErrorCode.ERROR_STATUS_UNSUPPORT.getKey(), stuck.errorCode);
        // The seed and each queued task are reported exactly once.
        for (String type : new String[]{"sdk", "probeOk", "probeInvalid", "probeStuck"}) {
            int reports = 0;
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TDM")) {
                reports += item.msg.contains("ENQ_" + type + " ") ? 1 : 0;
            }
            assertEquals(type, 1, reports);
        }

        // started again right after a stop, while the stopped worker still finishes its task
        CountDownLatch running = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        Task slow = new Task("probeSlow", true, true) {
            @Override
            public void executeTask() {
                running.countDown();
                // the stop's interrupt does not end this task early
                while (release.getCount() > 0) {
                    try {
                        release.await();
                    } catch (InterruptedException ignored) {
                    }
                }
                super.executeTask();
            }
        };
        Task next = new Task("probeNext", true, true);
        tm.addTaskList(-1, slow);
        assertEquals(0, tm.start());
        assertTrue(running.await(15, TimeUnit.SECONDS));
        assertEquals(0, tm.stop());
        // Queued after the stop, while the old worker is still inside slow; the new start must
        // still run it, once.
        tm.addTaskList(-1, next);
        assertEquals(0, tm.start());
        release.countDown();
        await(() -> next.runs == 1);
        assertEquals(0, tm.stop());
    }

    @Test
    public void pingAndUdpProbesCheckTheirParamsThenAnswerTheCallback() throws Exception {
        up();
        // Count 3 against the echo, so all 3 packets return and the loss is "0".
        JSONObject udp = call(task("localTask", "udp", "start", "{\"host\":\"127.0.0.1\",\"port\":\""
                + echo.getLocalPort() + "\",\"count\":\"3\",\"content\":\"hello\"}"));
        assertEquals(0, udp.getInt("code"));
        assertEquals("udp", udp.getString("cmd"));
        assertEquals("3", udp.getJSONObject("data").getString("rece_pkg"));
        assertEquals("0", udp.getJSONObject("data").getString("pkg_loss_rate"));

        // Each is refused as invalid params: requests differing from accepted ones in host, count,
        // size, port or content, and one with no type.
        String[] bad = {
                task("localTask", "ping", "start", "{\"host\":\"a.b\"}"),
                task("localTask", "ping", "start", "{\"host\":\"localhost\",\"count\":\"201\"}"),
                task("localTask", "ping", "start", "{\"host\":\"localhost\",\"size\":\"8\"}"),
                task("localTask", "udp", "start", "{\"host\":\"localhost\",\"port\":\"70000\",\"content\":\"hi\"}"),
                task("localTask", "udp", "start", "{\"host\":\"localhost\",\"port\":\"7\",\"content\":\"h\"}"),
                "{\"cmd\":\"ping\"}",
        };
        for (String request : bad) {
            assertEquals(request, ErrorCode.ERROR_PARAM_TASK_INVALID.getKey(), call(request).getInt("code"));
        }
        // the cloud control opens icmp, not ping, for the monitor
        assertEquals(ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey(), call(task("localMonitor", "ping", "start", "{}")).getInt("code"));
    }

    @Test
    public void pingOfThisMachineAnswersEveryPacket() throws Exception {
        up();
        JSONObject ping = call(task("localTask", "ping", "start", "{\"host\":\"127.0.0.1\",\"count\":\"3\"}"));
        assertEquals(0, ping.getInt("code"));
        JSONObject data = ping.getJSONObject("data");
        assertEquals("3", data.getString("send_pkg"));
        assertEquals("3", data.getString("rece_pkg"));
        // Ping reports loss as "0.0", while UDP reports "0"; raw_info holds one round-trip time
        // per packet with three decimals.
        assertEquals("0.0", data.getString("pkg_loss_rate"));
        assertTrue(data.getString("raw_info"), data.getString("raw_info").matches("\\d+\\.\\d{3} \\d+\\.\\d{3} \\d+\\.\\d{3}"));
    }

    @Test
    public void dnsProbeAsksTheServerAboutTheNameItResolved() throws Exception {
        up();
        JSONObject dns = call(task("localTask", "dns", "start", "{}"));
        assertEquals(0, dns.getInt("code"));
        // The result is the server's answer for the probed domain, localhost from the task config.
        assertEquals("{\"domain\":\"localhost\"}", dns.getJSONObject("data").getString("result"));

        probeDown = true;
        try {
            dns = call(task("localTask", "dns", "start", "{}"));
        } finally {
            probeDown = false;
        }
        assertEquals(ErrorCode.ERROR_HTTP_RESP_NULL.getKey(), dns.getInt("code"));
        assertEquals("", dns.getJSONObject("data").getString("result"));
    }

    @Test
    public void customPipeSendsTheParamsAndWhoSendsThem() throws Exception {
        up();
        JSONObject pipe = call(task("localTask", "customepipe", "", "{\"cmdId\":\"42\",\"zone\":\"7\"}"));
        assertEquals(0, pipe.getInt("code"));
        // The server echoed the body, so result shows what the SDK sent: the params plus openid
        // and appid.
        JSONObject sent = new JSONObject(pipe.getJSONObject("data").getString("result"));
        assertEquals("42", sent.getString("cmdId"));
        assertEquals("7", sent.getString("zone"));
        assertEquals("openid-1", sent.getString("openid"));
        assertEquals("com.tencent.xfight", sent.getString("appid"));

        // Without zone the request is refused.
        assertEquals(ErrorCode.ERROR_PARAM_TASK_INVALID.getKey(),
                call(task("localTask", "customepipe", "", "{\"cmdId\":\"4\"}")).getInt("code"));
    }

    @Test
    public void logUploadSendsTheFileThroughTdmThenDropsIt() throws Exception {
        TransceiverManager tm = up();
        File log = new File(FileUtil.getExFileDir(tm.getAppContext()), "ENQSDK/upload.log");
        FileUtil.saveFile(log.getPath(), "12345");
        String upload = task("localTask", "log", "", "{\"filePath\":\"" + log + "\",\"dstName\":\"enq-1.log\"}");
        assertEquals(0, call(upload).getInt("code"));
        // The five bytes of "12345" went to TDM as a binary report named by dstName, and the file
        // was deleted.
        assertNotNull(findLog("TDM", "reportBinary 20014 enq-1.log 5 bytes"));
        assertFalse(log.exists());

        // a file that is not there; an unknown upload method, which keeps the file
        assertEquals(ErrorCode.ERROR_PARAM_TASK_INVALID.getKey(), call(upload).getInt("code"));
        FileUtil.saveFile(log.getPath(), "12345");
        assertEquals(ErrorCode.ERROR_REPORTER_METHOD_UNSUPPORT.getKey(), call(task("localTask", "log", "",
                "{\"filePath\":\"" + log + "\",\"dstName\":\"enq-1.log\",\"uploadMethod\":\"ftp\"}")).getInt("code"));
        // An unsupported upload method fails before deleting the file.
        assertTrue(log.exists());
    }

    @Test
    public void qosStartsOnlyOn4gOr5gAndStopTearsDownEveryTrackedIp() throws Exception {
        TransceiverManager tm = up();
        signals.clear();
        ConnectivityManager cm = (ConnectivityManager) tm.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        String start = task("localTask", "qos", "start", "{\"ip\":\"127.0.0.1\"}");
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // On Wi-Fi the start is refused with a log line, and no startQos request is sent.
        tm.localTaskApi(start);
        awaitLog("ENQSDK", "4G或者5G");
        assertTrue(requestsTo("/enq/startQos").isEmpty());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        // On LTE the SDK fetches the token, sends startQos and signals the callback.
        tm.localTaskApi(start);
        JSONObject info = new JSONObject(signals.poll(15, TimeUnit.SECONDS)).getJSONObject("qosInfo");
        assertTrue(info.getBoolean("qosState"));
        assertEquals(600, info.getInt("qosDuration"));
        assertEquals("u-1", info.getString("qosUuid"));
        assertEquals(1, requestsTo("/token").size());
        // split with limit 3 keeps the whole JSON body as the third field.
        JSONObject asked = new JSONObject(requestsTo("/enq/startQos").get(0).split(" ", 3)[2]);
        assertEquals("[\"127.0.0.1\"]", asked.getJSONArray("ips").toString());
        assertEquals("token-1", asked.getString("securityToken"));
        assertEquals("ctcc4G", asked.getString("qosType"));
        String records = FileUtil.getExFileDir(tm.getAppContext()) + "/ENQSDK/qos.json";
        assertTrue(FileUtil.getStringFromFile(records).contains("\"correlationId\":\"inst-1\""));
        // the effect monitor pings the ip
        String effect = awaitLog("TDM", "ENQ_qosEffectMonitor");
        assertTrue(effect, effect.matches(".*\\brtt=\\d+\\.\\d{3};[,}].*"));

        tm.localTaskApi(task("localTask", "qos", "stop", "{\"ip\":\"127.0.0.1\"}"));
        info = new JSONObject(signals.poll(15, TimeUnit.SECONDS)).getJSONObject("qosInfo");
        assertFalse(info.getBoolean("qosState"));
        // the first stop was at init, of what the earlier run had left
        assertTrue(requestsTo("/enq/stopQos").get(0).contains("\"instanceId\":[\"old-1\"]"));
        assertTrue(requestsTo("/enq/stopQos").get(1).contains("\"instanceId\":[\"inst-1\"]"));
        // After the stop the records file keeps an empty record list.
        assertEquals("{\"qos\":{\"record\":[]}}", FileUtil.getStringFromFile(records));
    }

    @Test
    public void latencyMonitorReportsTheLatestRttOfEachTarget() throws Exception {
        TransceiverManager tm = up();
        BlockingQueue<String> rtts = new LinkedBlockingQueue<>();
        String six = "127.0.0.1:1001;127.0.0.1:1002;127.0.0.1:1003;127.0.0.1:1004;127.0.0.1:1005;127.0.0.1:1006";
        tm.localTaskApi(task("localMonitor", "icmp", "start", "{\"freq\":\"200\",\"size\":\"32\",\"ipList\":\"" + six + "\"}"), rtts::add);
        // Six targets are refused with code 2.
        assertEquals(2, api(rtts.poll(15, TimeUnit.SECONDS)).getInt("code"));

        // the refused targets are not kept: an echo on this machine, and this machine pinged
        String two = task("localMonitor", "icmp", "start", "{\"freq\":\"200\",\"size\":\"32\",\"ipList\":\"127.0.0.1:"
                + echo.getLocalPort() + ";127.0.0.1\"}");
        tm.localTaskApi(two, rtts::add);
        try {
            String line;
            // Lines that are not two round-trip times, such as start answers, are skipped until a
            // "[a, b]" line arrives.
            do {
                line = rtts.poll(15, TimeUnit.SECONDS);
                assertNotNull(line);
            } while (!line.matches("\\[\\d+, \\d+\\]"));
            // a second start while it runs
            BlockingQueue<String> answers = new LinkedBlockingQueue<>();
            tm.localTaskApi(two, answers::add);
            // A start while the monitor runs gets code 1.
            assertEquals(1, api(answers.poll(15, TimeUnit.SECONDS)).getInt("code"));
        } finally {
            // Stopped in finally so later tests start with no monitor running.
            tm.localTaskApi(task("localMonitor", "icmp", "stop", "{}"), null);
        }
    }

    @Test
    public void malformedRequestIsAnsweredWithAnError() throws Exception {
        up();
        // Truncated JSON gets ERROR_PARAM_TASK_INVALID through the callback.
        assertEquals(ErrorCode.ERROR_PARAM_TASK_INVALID.getKey(), call("{\"type\":\"localTask\",").getInt("code"));
    }

    @Test
    public void latencyMonitorStartedRightAfterAStopReportsAgain() throws Exception {
        TransceiverManager tm = up();
        BlockingQueue<String> rtts = new LinkedBlockingQueue<>();
        String one = task("localMonitor", "icmp", "start", "{\"freq\":\"200\",\"size\":\"32\",\"ipList\":\"127.0.0.1:"
                + echo.getLocalPort() + "\"}");
        tm.localTaskApi(one, rtts::add);
        try {
            assertNotNull(rtts.poll(15, TimeUnit.SECONDS));
            // stopped and started again while the monitor still sleeps its period
            tm.localTaskApi(task("localMonitor", "icmp", "stop", "{}"), null);
            tm.localTaskApi(one, rtts::add);
            rtts.clear();
            // After the restart, two fresh one-target lines must arrive; a value may be negative.
            for (int i = 0; i < 2; i++) {
                String line = rtts.poll(15, TimeUnit.SECONDS);
                assertNotNull(line);
                assertTrue(line, line.matches("\\[-?\\d+\\]"));
            }
        } finally {
            tm.localTaskApi(task("localMonitor", "icmp", "stop", "{}"), null);
        }
    }

    @Test
    public void qosStartRefusedByTheServerIsReportedAsAnError() throws Exception {
        TransceiverManager tm = up();
        ConnectivityManager cm = (ConnectivityManager) tm.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        // this test's token and start are answered here, the start with a refusal
        com.sun.net.httpserver.HttpHandler refuse = exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] out = (exchange.getRequestURI().getPath().equals("/token") ? "{\"result\":\"token-2\"}"
                    : "{\"code\":1,\"msg\":\"no quota\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        };
        server.createContext("/token", refuse);
        server.createContext("/enq/startQos", refuse);
        try {
            tm.localTaskApi(task("localTask", "qos", "start", "{\"ip\":\"127.0.0.2\"}"));
            // The refusal is reported to TDM as a qosInfo event with ERROR_HTTP_RESP_INVALID for
            // ip 127.0.0.2.
            String report = awaitLog("TDM", "ip=[127.0.0.2]");
            assertTrue(report, report.contains("ENQ_qosInfo")
                    && report.contains("eventcode=" + ErrorCode.ERROR_HTTP_RESP_INVALID.getKeyStr()));
        } finally {
            // Removing the contexts lets "/" answer these paths again.
            server.removeContext("/token");
            server.removeContext("/enq/startQos");
        }
    }
}
