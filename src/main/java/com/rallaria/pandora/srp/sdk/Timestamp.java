/*
 * Holds a mutable start/end pair of longs used inside VideoCutAudioInfo. toJsonObject writes the
 * pair under the keys "start" and "end", and this code does not fix a time unit.
 */
package com.rallaria.pandora.srp.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class Timestamp {
    public long startTime;
    public long endTime;
    /**
     * Delegates to the two-argument constructor, giving 0 for both start and end.
     */
    public Timestamp() {
        this(0, 0);
    }
    public Timestamp(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public JSONObject toJsonObject() throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("start", startTime);
        jo.put("end", endTime);
        return jo;
    }

    @Override
    public String toString() {
        return "Timestamp{" +
                "startTime=" + startTime +
                ", endTime=" + endTime +
                '}';
    }
}
