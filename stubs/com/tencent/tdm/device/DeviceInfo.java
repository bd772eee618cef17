// Stand-in for the TDM SDK's device value holder: a status and a value.
package com.tencent.tdm.device;

public class DeviceInfo<T> {
    public final int status;
    public final T value;

    public DeviceInfo(int status, T value) {
        this.status = status;
        this.value = value;
    }
}
