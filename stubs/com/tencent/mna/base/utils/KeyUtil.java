// Stand-in for the network-acceleration SDK's device key (plain): the seed read as unsigned.
package com.tencent.mna.base.utils;

public class KeyUtil {
    public static long toDevKey(int seed) {
        return seed & 0xffffffffL;
    }
}
