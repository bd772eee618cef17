// Stand-in for the network-acceleration SDK's address check: a dotted IPv4 address, four numbers
// from 0 to 255.
package com.tencent.mna.base.utils;

public class IpUtil {
    public static boolean isValidIp(String ip) {
        if (ip == null) {
            return false;
        }
        String[] parts = ip.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            if (!part.matches("[0-9]{1,3}") || Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }
}
