/*
 * Decodes a Base64 text into a string; on the checked encoding error it logs the input and returns
 * it unchanged.
 */
package com.tencent.gcloud.gpm.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class Tools {
    public static String decodeToString(String s) {
        String ret = s;
        try {
            ret = new String(Base64.decode(s.getBytes("UTF-8"), Base64.DEFAULT));
        } catch (UnsupportedEncodingException ex) {
            GPMLogger.e("decode string error: " + s);
        }
        return ret;
    }
}
