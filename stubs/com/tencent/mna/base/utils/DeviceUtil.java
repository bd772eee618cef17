// Stand-in for the network-acceleration SDK's device helpers (plain): no device id is collected
// here (getDevStr answers ""); hash is a 64-bit FNV-1a of the string's UTF-8 bytes, 0 for null.
package com.tencent.mna.base.utils;

import android.content.Context;

import java.nio.charset.StandardCharsets;

public class DeviceUtil {
    public static String getDevStr(Context context, int type) {
        return "";
    }

    public static long hash(String text) {
        if (text == null) {
            return 0;
        }
        long hash = 0xcbf29ce484222325L;
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            hash = (hash ^ (b & 0xff)) * 0x100000001b3L;
        }
        return hash;
    }
}
