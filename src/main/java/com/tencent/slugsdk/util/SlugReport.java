/*
 * Sends diagnostic messages as an HTTP POST form body to a fixed report endpoint, gated by the
 * enable-report flag from SlugConfig. Callers either report on their own thread or start a thread
 * that runs the same three-argument report. That method builds the body, sends it and closes its
 * resources. Each path checks the flag first, and failures are logged rather than thrown.
 */
package com.tencent.slugsdk.util;

import com.tencent.slugsdk.config.SlugConfig;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class SlugReport {
    private static final String TAG = "SlugReport";
    private static String reportUrl = "https://app.report.example/report/sentry";

    /**
     * A failure while reading the config counts as disabled, so the report is skipped.
     */
    private static boolean getEnableReport() {
        boolean enableReport = false;
        try {
            enableReport = SlugConfig.getInstance().isEnableReport();
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }

        return enableReport;
    }

    public static void report(String message) {
        try {
            if (!getEnableReport()) {
                SlugLog.i(TAG, "enableReport is false");
                return;
            }

            report(message, null, null);
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }

    public static void reportInNewThread(final String message) {
        try {
            if (!getEnableReport()) {
                SlugLog.i(TAG, "enableReport is false");
                return;
            }

            reportInNewThread(message, null, null);
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }

    /**
     * The flag is checked before the thread is created, so a disabled flag starts no thread. The
     * result of the thread's report is never observed.
     */
    public static void reportInNewThread(final String message, final String responseCode, final String url) {

        try {
            if (!getEnableReport()) {
                SlugLog.i(TAG, "enableReport is false");
                return;
            }

            Thread newThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    report(message, responseCode, url);
                }
            });
            newThread.start();
        } catch (Exception ex) {
            SlugLog.e(TAG, ex);
        }
    }

    public static void report(String message, String responseCode, String url) {
        OutputStream os = null;
        OutputStreamWriter writer = null;
        BufferedWriter bfwriter = null;
        HttpURLConnection conn = null;
        try {
            if (!getEnableReport()) {
                SlugLog.i(TAG, "enableReport is false");
                return;
            }

            if (SlugUtil.strIsEmpty(message)) {
                SlugLog.i(TAG, "message is empty");
                return;
            }

            // Null code and null url become empty strings, so the pipe-separated body always
            // carries all its fields.
            if (responseCode == null) {
                responseCode = "";
            }

            String deviceBrand = SlugDevice.getDeviceBrand();
            String deviceModel = SlugDevice.getDeviceModel();
            String systemVertion = SlugDevice.getSystemVersion();
            String game = SlugConfig.getInstance().getGameId();
            String sdkVertion = SlugConfig.getInstance().getSdkVersion();
            // The game id and SDK version are appended before encoding. The version label has no
            // colon: "crash" with game 42 and version 1.0 becomes "crash;game:42;sdkVertion1.0".
            message = message + ";game:" + game + ";sdkVertion" + sdkVertion;
            if (url != null) {
                int paramIndex = url.indexOf("?");
                if (paramIndex > -1) {
                    url = url.substring(0, paramIndex) + URLEncoder.encode(url.substring(paramIndex), "UTF-8");
                }
            } else {
                url = "";
            }

            responseCode = URLEncoder.encode(responseCode, "UTF-8");
            message = URLEncoder.encode(message, "UTF-8");
            StringBuilder strParam = new StringBuilder();
            // The body reads business=sdk&data=url|code|message|brand model|systemVersion. Url,
            // code and message are URL-encoded; brand, model and system version are appended
            // exactly as returned.
            strParam.append("business=sdk&data=").append(url).append("|").append(responseCode).append("|")
                    .append(message).append("|").append(deviceBrand).append(" ").append(deviceModel).append("|")
                    .append(systemVertion);
            String param = strParam.toString();

            URL reportURL = new URL(SlugUtil.serverUrl(reportUrl));
            conn = (HttpURLConnection) reportURL.openConnection();
            conn.setConnectTimeout(2000);
            conn.setUseCaches(false);
            conn.setRequestProperty("connection", "keep-alive");
            conn.setRequestProperty("encoding", "UTF-8");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");

            conn.connect();
            os = conn.getOutputStream();
            writer = new OutputStreamWriter(os, "UTF-8");
            bfwriter = new BufferedWriter(writer);
            bfwriter.write(param);
            bfwriter.flush();

            // The response code is read only for logging. The method returns nothing, so callers
            // cannot tell whether the report was accepted.
            int resCode = conn.getResponseCode();
            SlugLog.i(TAG, "report result, code:" + resCode + "; message:" + message);
        } catch (Exception ex) {
            // message has been reassigned while the body was built, so this log shows it as far as
            // the failing step got, possibly already encoded.
            SlugLog.e(TAG, "report error " + ex.getMessage() + "; message:" + message);
        } finally {
            // Each close has its own try, so one failure does not skip the rest. The buffered
            // writer closes first so that its buffer reaches the lower streams before they close.
            if (bfwriter != null) {
                try {
                    bfwriter.close();
                }catch (Exception ex){
                    SlugLog.e(TAG, ex);
                }
            }

            if (writer != null) {
                try {
                    writer.close();
                }catch (Exception ex){
                    SlugLog.e(TAG, ex);
                }
            }

            if (os != null) {
                try {
                    os.close();
                }catch (Exception ex){
                    SlugLog.e(TAG, ex);
                }
            }

            if (conn != null) {
                try {
                    conn.disconnect();
                }catch (Exception ex){
                    SlugLog.e(TAG, ex);
                }
            }
        }
    }
}
