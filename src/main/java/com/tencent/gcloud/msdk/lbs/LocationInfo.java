package com.tencent.gcloud.msdk.lbs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON forms of a cell and an access point in a location result.
 */
public class LocationInfo {
    private static void set(JSONObject json, String name, Object value) {
        try {
            json.put(name, value);
        } catch (JSONException e) {
            // only a null name or a non-finite number throws, and neither is passed
        }
    }

    public static class Cell extends JSONObject {
        public void setCellid(int cellId) { set(this, "cellid", cellId); }

        public void setLac(int lac) { set(this, "lac", lac); }

        public void setMcc(int mcc) { set(this, "mcc", mcc); }

        public void setMnc(int mnc) { set(this, "mnc", mnc); }

        public void setRssi(int rssi) { set(this, "rssi", rssi); }
    }

    public static class Wifi extends JSONObject {
        public void setMac(String mac) { set(this, "mac", mac); }

        public void setRssi(int rssi) { set(this, "rssi", rssi); }
    }
}
