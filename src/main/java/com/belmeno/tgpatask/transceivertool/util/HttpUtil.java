/*
 * Wraps HttpURLConnection. get, post and postForm all go through request, which opens a connection
 * with this instance's timeouts, writes an optional body and reads the reply. putFile shares open
 * and send but returns the status code itself. Timeouts must be set before a call, and each call
 * opens and disconnects its own connection.
 */
package com.belmeno.tgpatask.transceivertool.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One HTTP(S) client per request. get, post and postForm give the answer's body on a 200, else
 * null; putFile gives the status, or 0 when no answer came.
 */
public class HttpUtil {
    /**
     * Both values are in ms and apply to every connection this instance opens afterwards.
     */
    private int mConnectTimeout = 3000;
    private int mReadTimeout = 3000;

    public void setConnectTimeout(int connectTimeout) {
        mConnectTimeout = connectTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        mReadTimeout = readTimeout;
    }

    public String get(String url) {
        return request("GET", url, null, null, null);
    }

    public String post(String url, String json) {
        // A null body gives null without any request being made.
        return json == null ? null : request("POST", url, "application/json; charset=utf-8", null, json.getBytes(StandardCharsets.UTF_8));
    }

    public String postForm(String url, String form) {
        return form == null ? null : request("POST", url, "application/x-www-form-urlencoded", null, form.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * PUTs the file's bytes with sig as the Authorization header.
     */
    public int putFile(String url, String sig, String filePath) {
        HttpURLConnection conn = null;
        try {
            // The whole file is read into memory before connecting, so a read error gives 0 with
            // no network traffic.
            byte[] data = FileUtil.file2ByteArray(filePath);
            conn = open("PUT", url, "application/octet-stream", sig);
            send(conn, data);
            // Non-200 codes come back unchanged for the caller to judge; only an exception gives
            // 0.
            return conn.getResponseCode();
        } catch (Exception e) {
            LogUtil.e("ENQSDK", String.format("PUT %s failed:%s", url, e));
            return 0;
        } finally {
            if (conn != null) {
                // The disconnect in finally runs on every path, including the early returns.
                conn.disconnect();
            }
        }
    }

    private String request(String method, String url, String contentType, String auth, byte[] body) {
        HttpURLConnection conn = null;
        try {
            conn = open(method, url, contentType, auth);
            if (body != null) {
                send(conn, body);
            }
            int code = conn.getResponseCode();
            // Any other status, even 201 or 204, counts as failure and the body is not read.
            if (code != HttpURLConnection.HTTP_OK) {
                LogUtil.e("ENQSDK", String.format("%s %s answered %d", method, url, code));
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                // Collects the reply in 4096-byte reads until end of stream, then decodes it as
                // UTF-8.
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            LogUtil.e("ENQSDK", String.format("%s %s failed:%s", method, url, e));
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private HttpURLConnection open(String method, String url, String contentType, String auth) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(mConnectTimeout);
        conn.setReadTimeout(mReadTimeout);
        // Caching is off, so each call reaches the server.
        conn.setUseCaches(false);
        if (contentType != null) {
            conn.setRequestProperty("Content-Type", contentType);
        }
        if (auth != null) {
            conn.setRequestProperty("Authorization", auth);
        }
        return conn;
    }

    private static void send(HttpURLConnection conn, byte[] body) throws Exception {
        conn.setDoOutput(true);
        // Fixed-length mode sends a Content-Length header and streams the body without buffering
        // it again.
        conn.setFixedLengthStreamingMode(body.length);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body);
        }
    }
}
