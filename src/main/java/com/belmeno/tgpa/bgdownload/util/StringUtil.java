/*
 * Treats both null and zero-length strings as empty.
 */
package com.belmeno.tgpa.bgdownload.util;

/**
 * Downloader相关工具类
 */
public class StringUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
