/*
 * Sends named events with string fields through TDMReportHelper. For each call it creates a
 * reporter, adds every map entry with addSS, then calls report and destory. If the map lacks an
 * openid, one is taken from the GemModule and written into the caller's map before sending.
 */
package com.tencent.gcloud.gpm.gem.base.report;

import com.tencent.gcloud.gpm.gem.GemModule;
import com.tencent.gcloud.gpm.gem.base.utils.CollectionCompat;
import com.tencent.gcloud.gpm.reporter.TDMReportHelper;
import com.tencent.gcloud.gpm.utils.GPMLogger;

import java.util.Map;

public final class GemReportHelper {

    private final boolean mIsDebug;
    private final GemModule mGemModule;

    public GemReportHelper(boolean isDebug, GemModule gemModule) {
        mIsDebug = isDebug;
        mGemModule = gemModule;
    }

    /**
     * For createTime 120 and isDebug true, it sends gsdk_init with create_time "120" and debug
     * "true".
     */
    public void reportInitEvent(int createTime, boolean isDebug) {
        // 构建上报信息
        Map<String, String> infos = CollectionCompat.createMap(2);
        infos.put("create_time", String.valueOf(createTime));
        infos.put("debug", String.valueOf(isDebug));

        // 上报接口调用事件
        reportEvent("gsdk_init", infos);
    }

    public void reportEvent(String eventName, Map<String, String> eventInfos) {

        try {

            // 构建上报的数据
            if (null != eventName && null != eventInfos) {
                TDMReportHelper reporter = new TDMReportHelper(eventName);

                GPMLogger.i("[GemReportHelper] reportEvent: " + eventName);

                // A caller-supplied openid is kept as is. Otherwise the map is mutated, so an
                // unmodifiable map throws here, the catch below logs it, and nothing is reported.
                if (eventInfos.containsKey("openid")) {
                    // Three distinct codes are dispatched: 0 when the caller gave an openid, 1
                    // when it was filled from the module, and -2 when an argument is null.
                    GPMLogger.dispatch(0, "ReportEvent");
                } else {
                    if (null == mGemModule) {
                        GPMLogger.w("[GemReportHelper] reportEvent: null == mGemModule");
                    } else {
                        GPMLogger.dispatch(1, "ReportEvent");
                        eventInfos.put("openid", mGemModule.getOpenId());
                    }
                }
                
                for (Map.Entry<String, String> entry : eventInfos.entrySet()) {
                    final String key = entry.getKey();
                    final String value = entry.getValue();
                    reporter.addSS(key, value);

                    GPMLogger.i("[GemReportHelper] " + key + ": " + value);
                }

                reporter.report();
                reporter.destory();
            } else {
                GPMLogger.w("[GemReportHelper] reportEvent: null == eventName || null == eventInfos");
                GPMLogger.dispatch(-2, "ReportEvent");
            }
        } catch (Exception e) {
            // Any failure while building or sending is logged and swallowed; callers get no
            // signal.
            GPMLogger.e("[GemReportHelper] exception:" + e);
        }
    }
}
