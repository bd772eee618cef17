// Stand-in for the sign-in SDK's privacy-consent API: the game sets whether personal data may be
// collected (off until it says so) and which identifiers replace the device's (JSON); each
// registered observer is told at once.
package com.tencent.gcloud.msdk.api.sensitive;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MSDKSensitive {
    private static final List<MSDKSensitiveInterface> observers = new CopyOnWriteArrayList<>();
    private static volatile boolean couldCollect;
    private static volatile String info = "";

    public static void RegistSensitiveObserver(MSDKSensitiveInterface observer) {
        observers.add(observer);
    }

    public static boolean getCouldCollectSensitiveInfo() {
        return couldCollect;
    }

    public static String getSensitiveInfo() {
        return info;
    }

    public static void setCouldCollectSensitiveInfo(boolean could) {
        couldCollect = could;
        for (MSDKSensitiveInterface observer : observers) {
            observer.setCouldCollectSensitiveInfo(could);
        }
    }

    public static void setSensitiveInfo(String json) {
        info = json;
        for (MSDKSensitiveInterface observer : observers) {
            observer.setSensitiveInfo(json);
        }
    }
}
