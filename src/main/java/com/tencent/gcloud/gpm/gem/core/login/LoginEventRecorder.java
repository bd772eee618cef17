/*
 * Records login-flow stages and hands each finished batch to a ReportHints callback as a flat
 * string map. init must run first: it stores the handler and callback and registers a lifecycle
 * listener. Whenever an activity stops, that listener posts a task that reports every category
 * whose last event does not await authorization, flagged as background. record builds an event and
 * queues it in the shared hub. Once an event ends the flow, record consumes the category and
 * reports it immediately. Custom params added per category are merged into the next report for
 * that category, then cleared.
 */
package com.tencent.gcloud.gpm.gem.core.login;

import android.app.Activity;
import android.os.Handler;

import com.tencent.gcloud.gpm.gem.base.lifecycle.ActivityLifecycleCallbacksWrapper;
import com.tencent.gcloud.gpm.gem.base.lifecycle.ActivityLifecycleDetector;
import com.tencent.gcloud.gpm.gem.base.utils.CollectionCompat;
import com.tencent.gcloud.gpm.utils.GPMLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LoginEventRecorder {
    public interface ReportHints {
        void needReport(String eventCategory, Map<String, String> params);
    }

    private static LoginEventHub sEventHub = new LoginEventHub();
    /**
     * Extra key-value pairs per category, waiting to be merged into that category's next report.
     */
    private static Map<String, Map<String, String>> customMap_InLogin = new ConcurrentHashMap<>();
    private static ReportHints sReportHints = null;
    private static Handler sReportHandler = null;

    /**
     * Only reportHints is checked here. Each call registers one more lifecycle listener.
     */
    public static void init(Handler reportHandler, ReportHints reportHints) {
        if (reportHints == null) {
            throw new IllegalArgumentException("reportHints can not be null");
        }

        sReportHandler = reportHandler;
        sReportHints = reportHints;

        LoginEvent.init();

        ActivityLifecycleDetector.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacksWrapper() {

            @Override
            public void onActivityStopped(Activity activity) {
                super.onActivityStopped(activity);
                try {
                    // Reporting runs on the handler's thread rather than inside the lifecycle
                    // callback.
                    sReportHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // a copy: consumeAll removes each reported category from the hub
                                List<String> eventCategories = new ArrayList<>(sEventHub.getAllEventCategory());
                                for (String eventCategory : eventCategories) {
                                    LoginEvent lastEvent = sEventHub.getLastEvent(eventCategory);
                                    // A category whose last event still awaits authorization is
                                    // kept, and the loop moves on to the next category.
                                    if (lastEvent != null && !lastEvent.nextStageNeedAuthorize) {
                                        List<LoginEvent> events = sEventHub.consumeAll(eventCategory);
                                        // The background flag sets "isBack" to "1" in this report.
                                        sReportHints.needReport(eventCategory, events2Map(eventCategory, events, true));
                                    } else {
                                        continue;
                                    }
                                }
                            } catch (Throwable e) {
                                GPMLogger.d("CallRecorder onActivityStopped exception: " + e);
                            }
                        }
                    });
                } catch (Throwable e) {

                }
            }
        });
    }

    /**
     * @param stage 事件阶段
     * @param eventCategory 事件归属
     */
    public static void record(String eventCategory, int stage, boolean succeed, boolean finished, String extraMsg, boolean nextStageNeedAuthorize) {
        // Calling record before init fails fast, because the callback is required for reporting.
        if(sReportHints == null) {
            throw new IllegalStateException("LoginEventRecorder has not initialized yet");
        }

        // Building the event updates this category's timer even if queuing it below throws.
        LoginEvent event = new LoginEvent(eventCategory, stage, succeed, finished, extraMsg, nextStageNeedAuthorize);
        GPMLogger.d("postStepEvent Record " + event);
        // 记录
        try {
            sEventHub.put(eventCategory, event);
            // An event with succeed=true and finished=false stays queued. An event with
            // succeed=false, or with finished=true, triggers the report.
            if(event.isEnd()) {
                if(event.succeeded) {
                    GPMLogger.dispatch(3, "SetEvent");
                } else {
                    GPMLogger.dispatch(2, "SetEvent");
                }
                // This drains every queued event of the category, including the one just added.
                List<LoginEvent> events = sEventHub.consumeAllAndReset(eventCategory);
                sReportHints.needReport(eventCategory, events2Map(eventCategory, events, false));
            } else {
                GPMLogger.dispatch(1, "SetEvent");
            }
        } catch (Exception e) {
            // Failures are logged here and never reach the caller.
            GPMLogger.w(e, "Record event failed");
        }

    }

    /**
     * The first call stores the caller's map object itself, and later calls merge into that same
     * map.
     */
    public static void addCustomParams(String eventCategory, Map<String, String> customParams) {
        if (customMap_InLogin != null) {
            Map<String, String> curMap = customMap_InLogin.get(eventCategory);
            if (curMap != null) {
                curMap.putAll(customParams);
            } else {
                customMap_InLogin.put(eventCategory, customParams);
            }
        }
    }

    private static Map<String, String> events2Map(String eventCategory, List<LoginEvent> events, boolean isBackground) {
        // No events yields an empty map without the "isBack" key, and pending custom params are
        // kept for a later report.
        if(events.isEmpty()) {
            return Collections.emptyMap();
        }

        int cusMapSize = 0;
        if (customMap_InLogin.get(eventCategory) != null) {
            cusMapSize = customMap_InLogin.get(eventCategory).size();
        }
        // Capacity is two entries per event, plus one for "isBack", plus the custom params.
        Map<String, String> info = CollectionCompat.createMap(events.size() * 2 + 1 + cusMapSize);
        info.put("isBack", String.valueOf(isBackground ? 1 : 0));
        for(LoginEvent event : events) {
            // Keys are built from the stage number. Stage 2, succeeded, with extraMsg "ok" and a
            // delay of 120 gives "s2"="true_ok" and "t2"="120". A repeated stage overwrites the
            // earlier one.
            info.put("s" + event.stage, event.succeeded + "_" + event.extraMsg);
            info.put("t" + event.stage, String.valueOf(event.delayFromLastStage));
        }

        Map<String, String> curMap = customMap_InLogin.get(eventCategory);
        if (curMap != null) {
            // Custom params are added last, so they replace any built-in key with the same name.
            // Clearing them means they appear in one report only.
            info.putAll(curMap);
            curMap.clear();
        }
        return info;
    }
}
