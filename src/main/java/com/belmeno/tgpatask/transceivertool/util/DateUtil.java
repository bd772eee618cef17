/*
 * Formats the current time with a pattern the caller supplies; DatePattern names one such pattern.
 */
package com.belmeno.tgpatask.transceivertool.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {
    public static String getCurrentTime(String pattern) {
        // A new formatter on each call avoids sharing a SimpleDateFormat across threads;
        // Locale.CHINA fixes any locale-dependent text.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.CHINA);
        return sdf.format(new Date());
    }

    public enum DatePattern {
        PATTERN2("yyyy-MM-dd HH:mm:ss");

        private String format;

        public String getFormat() {
            return format;
        }

        DatePattern(String format) {
            this.format = format;
        }
    }
}
