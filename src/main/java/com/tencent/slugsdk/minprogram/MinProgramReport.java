/*
 * Posts a JSON array of report entries to the reporting endpoint on a background thread. report
 * builds the URL on the caller's thread, from the configured server URL plus the activity's common
 * request parameters, and then queues one worker on a shared single-thread pool. The worker's
 * callback supplies the body through getParameter, reads and logs the response text in
 * successCallback, and logs the message in failedCallback. Nothing is returned to the caller, and
 * exceptions are logged rather than thrown.
 */
package com.tencent.slugsdk.minprogram;

import com.tencent.slugsdk.util.SlugException;
import com.tencent.slugsdk.util.SlugLog;
import com.tencent.slugsdk.util.SlugUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

public class MinProgramReport {

    private static final String TAG = "MinProgramReport";

    /**
     * With zero core threads, a maximum of one thread and an unbounded deque, at most one worker
     * thread exists. Reports run one at a time in submission order, are never rejected, and the
     * thread exits after one idle second.
     */
    private static ThreadPoolExecutor threadPool = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS,
            new LinkedBlockingDeque<Runnable>());

    public static void report(final JSONArray params, final SlugMiniProgramActivity activity) {

        try
        {
            SlugLog.i(TAG, "start MinProgramReport report");

            // The URL is built before queuing, so if getRequestParams throws, the exception is
            // logged and no request is queued.
            final String url = SlugUtil.serverUrl("https://api.report.example/mini_program/api/v1/report?") + MinProgramUtil.getRequestParams(activity, activity.miniProgramAppid, new StringBuilder());

            Runnable worker = new Runnable() {
                @Override
                public void run() {
                    SlugUtil.request(url, "POST", null, new SlugUtil.RequestCallback() {

                        @Override
                        public void successCallback(InputStream is) throws IOException, SlugException {
                            SlugLog.i(TAG, "report successCallback");

                            InputStreamReader isr = null;
                            BufferedReader reader = null;

                            try {

                                isr = new InputStreamReader(is);
                                reader = new BufferedReader(isr);

                                StringBuilder data = new StringBuilder();
                                String str;
                                // readLine strips line breaks, so a multi-line response is logged
                                // as one joined line.
                                while ((str = reader.readLine()) != null) {
                                    data.append(str);
                                }

                                SlugLog.i(TAG, "report result:"+data.toString());

                            } catch (Exception e) {
                                SlugLog.e(TAG, e);
                            } finally {
                                // Each close has its own try so that a failure closing one stream
                                // does not skip the others.
                                if (isr != null) {
                                    try {
                                        isr.close();
                                    } catch (Exception e) {
                                        SlugLog.e(TAG, e);
                                    }
                                }

                                if (reader != null) {
                                    try {
                                        reader.close();
                                    } catch (Exception e) {
                                        SlugLog.e(TAG, e);
                                    }
                                }

                                if (is != null) {
                                    try {
                                        is.close();
                                    } catch (Exception e) {
                                        SlugLog.e(TAG, e);
                                    }
                                }
                            }
                        }

                        @Override
                        public void failedCallback(String message) {
                            SlugLog.e(TAG, "report failedCallback message:" + message);
                        }

                        @Override
                        public String getParameter() throws IOException, SlugException {

                            String strParams = null;

                            try
                            {
                                SlugLog.i(TAG, "start getParameter");

                                // A null params array yields a null body; otherwise the body is
                                // the array's compact JSON text.
                                if (params != null) {
                                    strParams = params.toString();
                                }

                                SlugLog.i(TAG, "strParams:"+strParams);


                            }
                            catch(Exception e) {
                                SlugLog.e(TAG, e);
                            }

                            return strParams;
                        }
                    });
                }
            };

            // Returns at once; the request runs later on the pool thread.
            threadPool.execute(worker);
        }
        catch(Exception e)
        {
            SlugLog.e(TAG, e);
        }
    }
}
