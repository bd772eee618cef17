package com.tencent.gcloud.msdk.lbs;

/**
 * A Wi-Fi access point that the phone sees: its address and signal (dBm).
 */
public class WifiInfo {
    public String mac;
    public int rssi;
}
