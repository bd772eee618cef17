// Stand-in for the XG push SDK's local notification: its settings, by name.
package com.tencent.android.tpush;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Each setter only stores its value in an insertion-ordered map, so toString lists settings in
 * first-set order; setting one again replaces its value in place.
 */
public class XGLocalMessage {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void setType(int type) { values.put("type", type); }

    public void setTitle(String title) { values.put("title", title); }

    public void setContent(String content) { values.put("content", content); }

    public void setDate(String date) { values.put("date", date); }

    public void setHour(String hour) { values.put("hour", hour); }

    public void setMin(String min) { values.put("min", min); }

    public void setRing(int ring) { values.put("ring", ring); }

    public void setRing_raw(String ringRaw) { values.put("ring_raw", ringRaw); }

    public void setLights(int lights) { values.put("lights", lights); }

    public void setVibrate(int vibrate) { values.put("vibrate", vibrate); }

    public void setIcon_res(String iconRes) { values.put("icon_res", iconRes); }

    public void setPackageDownloadUrl(String url) { values.put("packageDownloadUrl", url); }

    public void setBuilderId(long builderId) { values.put("builderId", builderId); }

    public void setStyle_id(int styleId) { values.put("style_id", styleId); }

    public void setAction_type(int actionType) { values.put("action_type", actionType); }

    public void setActivity(String activity) { values.put("activity", activity); }

    public void setUrl(String url) { values.put("url", url); }

    public void setIntent(String intent) { values.put("intent", intent); }

    public void setPackageName(String packageName) { values.put("packageName", packageName); }

    @Override
    public String toString() {
        return "XGLocalMessage" + values;
    }
}
