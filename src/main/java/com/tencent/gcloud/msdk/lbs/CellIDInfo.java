package com.tencent.gcloud.msdk.lbs;

/**
 * A mobile cell that the phone sees: its id, area, country and network codes, and signal (dBm).
 */
public class CellIDInfo {
    public int cellId;
    public int locationAreaCode;
    public int mobileCountryCode;
    public int mobileNetworkCode;
    public int rssi;
}
