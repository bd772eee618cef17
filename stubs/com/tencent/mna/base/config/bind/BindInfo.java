// Stand-in for the network-acceleration SDK's network-binding snapshot (plain): the network type
// at the time it was taken.
package com.tencent.mna.base.config.bind;

import android.content.Context;

import com.tencent.mna.base.utils.NetUtil;

public class BindInfo {
    public final int netType;

    private BindInfo(int netType) {
        this.netType = netType;
    }

    public static BindInfo from(Context context) {
        return new BindInfo(NetUtil.getNetType(context));
    }
}
