// Stand-in for the WeChat OpenSDK's request base: plain. The type number tells requests apart.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
    public String transaction;
    public String openId;

    public abstract int getType();
}
