// Stand-in for the sign-in SDK core's internal callback: a notification with data, or a result.
package com.tencent.gcloud.msdk.core;

import com.tencent.gcloud.msdk.api.MSDKRet;

public abstract class MSDKInnerCallback<T> {
    protected final String seqID;

    public MSDKInnerCallback(String seqID) {
        this.seqID = seqID;
    }

    public abstract void onNotify(T data);

    public abstract void onResult(MSDKRet ret);
}
