// Stand-in for the sign-in SDK's privacy-consent observer.
package com.tencent.gcloud.msdk.api.sensitive;

public interface MSDKSensitiveInterface {
    void setCouldCollectSensitiveInfo(boolean couldCollect);

    void setSensitiveInfo(String sensitiveInfo);
}
