/*
 * Counts named calls in a shared map and sends the counts as one event through the report helper,
 * clearing them each time. The constructor posts a self-rescheduling task on the given Handler and
 * registers an activity-stop listener that posts the same task at once, so counts are also flushed
 * when an activity stops. record can run on any thread; every access to the map synchronizes on
 * the map itself, while reporting runs on the Handler's thread.
 */
package com.tencent.gcloud.gpm.gem.core.call;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import com.tencent.gcloud.gpm.gem.base.lifecycle.ActivityLifecycleCallbacksWrapper;
import com.tencent.gcloud.gpm.gem.base.lifecycle.ActivityLifecycleDetector;
import com.tencent.gcloud.gpm.gem.base.report.GemReportHelper;
import com.tencent.gcloud.gpm.gem.base.utils.CollectionCompat;
import com.tencent.gcloud.gpm.utils.GPMLogger;

import java.util.Map;

public final class CallRecorder {

    /**
     * Used whenever the given interval is zero or negative; 60 * 1000 ms is one minute.
     */
    public static final long DEFAULT_CALL_REPORT_INTERVAL_MILLS = 60 * 1000L;

    /**
     * Initial StringBuilder capacity per entry, e.g. 3 entries start at 12 chars; the builder
     * grows past that as needed.
     */
    private static final int EACH_CALL_MIN_CAPACITY = 4;
    private static final String CALL_STAT_KEY = "mode";
    private static final String CALL_STAT_EVENT_NAME = "gsdk_model_call_stat";

    private GemReportHelper mGemReportHelper;
    private Handler mReportHandler = null;
    private volatile long mCallReportIntervalMills;
    /**
     * Call name to number of records since the last report; emptied each time callStat2String
     * builds a report.
     */
    private final Map<String, Integer> mCall2CountMap = CollectionCompat.createMap();

    private final Runnable mCallReportTask = new Runnable() {
        @Override
        public void run() {
            try {
                report();

                // 周期性重新投递 mCallReportTask
                mReportHandler.removeCallbacks(mCallReportTask);
                // Removing any queued copy first keeps a single periodic chain even after
                // onActivityStopped posts an extra run; the delay is read afresh, so a new
                // interval takes effect at the next reschedule.
                mReportHandler.postDelayed(mCallReportTask, mCallReportIntervalMills);
            } catch (Throwable ex) {
                // 守护逻辑不打印日志
            }
        }
    };

    public CallRecorder(Handler reportHandler, GemReportHelper gemReportHelper, long callReportIntervalMills) {
        // With a null argument nothing is scheduled and no listener is registered, yet record
        // still counts into the map, which is then never reported.
        if (null == reportHandler || null == gemReportHelper) {
            return;
        }

        try {
            // For example 0 or -5 becomes 60000, while 30000 stays 30000.
            long tmpCallReportIntervalMills = (0L >= callReportIntervalMills ? DEFAULT_CALL_REPORT_INTERVAL_MILLS : callReportIntervalMills);

            mReportHandler = reportHandler;
            mGemReportHelper = gemReportHelper;
            mCallReportIntervalMills = tmpCallReportIntervalMills;

            // 首次投递 mCallReportTask
            mReportHandler.postDelayed(mCallReportTask, mCallReportIntervalMills);

            // An immediate report on stop also restarts the periodic timing, because run removes
            // the queued task and reposts it one interval later.
            ActivityLifecycleDetector.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacksWrapper() {

                @Override
                public void onActivityStopped(Activity activity) {

                    super.onActivityStopped(activity);

                    try {
                        // 当宿主处于 background 时上报
                        mReportHandler.post(mCallReportTask);
                    } catch (Throwable ex) {
                        // 守护逻辑不打印日志
                    }
                }
            });
        } catch (Throwable ex) {
            // 守护逻辑不打印日志
        }
    }

    public void setCallReportIntervalMills(long callReportIntervalMills) {
        // Only affects the next repost; a delay already queued on the Handler is not shortened or
        // extended.
        mCallReportIntervalMills = (0L >= callReportIntervalMills ? DEFAULT_CALL_REPORT_INTERVAL_MILLS : callReportIntervalMills);
    }

    public void record(String call) {
        // Null and empty names are ignored.
        if (!TextUtils.isEmpty(call)) {
            GPMLogger.d("CallRecorder record: " + call);

            synchronized (mCall2CountMap) {
                if (mCall2CountMap.containsKey(call)) {
                    int origCount = mCall2CountMap.get(call);
                    mCall2CountMap.put(call, origCount + 1);
                } else {
                    mCall2CountMap.put(call, 1);
                }
            }
        }
    }

    private void report() {
        synchronized (mCall2CountMap) {
            // Returning on an empty map avoids sending an empty event and keeps callStat2String
            // from trimming a zero-length builder to length -1.
            if (mCall2CountMap.isEmpty()) {
                return;
            }
        }

        if (null != mGemReportHelper) {
            Map<String, String> reportInfos = CollectionCompat.createMap(1);

            // key:value 对结构
            String callStatValue = callStat2String();
            reportInfos.put(CALL_STAT_KEY, callStatValue);

            mGemReportHelper.reportEvent(CALL_STAT_EVENT_NAME, reportInfos);
        }
    }

    private String callStat2String() {
        // Builds "name:count" pairs joined by commas, e.g. a=2 and b=1 give "a:2,b:1" in the map's
        // iteration order; copying and clearing under one lock means no count is lost or sent
        // twice.
        StringBuilder callStatStringBuilder = new StringBuilder(mCall2CountMap.size() * EACH_CALL_MIN_CAPACITY);

        synchronized (mCall2CountMap) {
            for (Map.Entry<String, Integer> call2Count : mCall2CountMap.entrySet()) {
                callStatStringBuilder.append(call2Count.getKey()).append(':').append(call2Count.getValue()).append(',');
            }

            mCall2CountMap.clear();
        }

        // 去掉最后的 ','
        callStatStringBuilder.setLength(callStatStringBuilder.length() - 1);

        return callStatStringBuilder.toString();
    }
}
