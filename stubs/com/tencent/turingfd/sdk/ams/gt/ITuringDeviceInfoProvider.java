// Stand-in for the Turing device-risk SDK's device-value source (plain).
package com.tencent.turingfd.sdk.ams.gt;

public interface ITuringDeviceInfoProvider {
    String getImei();

    String getImsi();

    String getAndroidId();

    String getModel();
}
