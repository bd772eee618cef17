/*
 * Makes one blocking HTTP POST per call and answers through the callback on the calling thread,
 * with either the server's body or an error JSON. init stores the game id and key that each later
 * request sends and signs. The URL is read from the system property on every call, so it can
 * change between calls.
 */
package com.belmeno.mgpa.predownload;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Asks the game's version server which packages to pre-download. The server's URL is the system
 * property SERVER_PROPERTY; the code names none, so its default is a placeholder that never
 * resolves.
 */
public class GamePredownloadHelper {
    public static final String SERVER_PROPERTY = "mgpa.predownload.server";
    static final String DEFAULT_SERVER = "https://predownload.invalid/version";
    private static String gameId = "";
    private static String secureKey = "";

    public static void init(String gameId, String secureKey) {
        GamePredownloadHelper.gameId = gameId;
        GamePredownloadHelper.secureKey = secureKey;
    }

    /**
     * POSTs {"gameId","filePath","games":[...]} as JSON, signed in the header X-Sign (hex
     * HMAC-SHA256 of the body with the secure key), and hands the server's answer to the callback
     * on this thread: {"ret":0,"msg":"","data":{"<game>":{"pkgList":[{"pkg","md5","url","size"}]}}}.
     * A failed request answers {"ret":-1,"msg":"<why>"}.
     */
    public static void getGameVersionUpdateInfo(Context context, String filePath, ArrayList<String> games,
                                                GameCallback callback) {
        String answer;
        HttpURLConnection connection = null;
        try {
            // The games list becomes a JSON array, so ["a","b"] goes out as "games":["a","b"]; the
            // bytes signed are exactly the bytes written below.
            byte[] body = new JSONObject().put("gameId", gameId).put("filePath", filePath)
                    .put("games", new JSONArray(games)).toString().getBytes(StandardCharsets.UTF_8);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secureKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // Each byte of the 32-byte HMAC becomes two lowercase hex digits, giving a
            // 64-character sign; %02x keeps leading zeros, so 0x0a writes "0a", and a negative
            // byte such as -1 writes "ff".
            StringBuilder sign = new StringBuilder();
            for (byte b : mac.doFinal(body)) {
                sign.append(String.format("%02x", b));
            }
            connection = (HttpURLConnection) new URL(System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER)).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("X-Sign", sign.toString());
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            // Any status but 200 becomes an exception, so the callback gets ret -1 with
            // "java.io.IOException: HTTP <code>" as msg.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                // Reads until read returns -1 at the end of the stream; the buffer size limits
                // only each chunk, not the answer.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            answer = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // JSONObject.quote escapes the exception text, so quotes or newlines in it still give
            // valid JSON; any failure, from building the body to reading the answer, lands here.
            answer = "{\"ret\":-1,\"msg\":" + JSONObject.quote(e.toString()) + "}";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Runs after the connection is closed, with either answer; an exception from the callback
        // itself goes to the caller.
        callback.getPreDownloadVersionInfo(answer);
    }
}
