// Stand-in for the sign-in SDK's local notification request; actionType below 0 means unset.
package com.tencent.gcloud.msdk.api.push;

public class MSDKLocalNotification {
    public int type;
    public int actionType = -1;
    public int ring;
    public int lights;
    public int vibrate;
    public int styleID;
    public long builderID;
    public String title = "";
    public String content = "";
    public String date = "";
    public String hour = "";
    public String min = "";
    public String ringRaw = "";
    public String iconRes = "";
    public String packageDownloadUrl = "";
    public String activity = "";
    public String url = "";
    public String intent = "";
    public String packageName = "";
}
