// Stand-in for the sign-in SDK's call parameters: the sequence id and the method id of one call.
package com.tencent.gcloud.msdk.api;

public class MSDKBaseParams {
    public String seqID = "";
    public int methodID;
}
