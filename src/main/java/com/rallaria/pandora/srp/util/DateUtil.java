package com.rallaria.pandora.srp.util;

import java.util.Locale;

public class DateUtil {
    /**
     * Elapsed recording time as mm:ss, with hours in front from one hour on: 65 gives "01:05",
     * 3725 gives "1:02:05".
     */
    public static String getVideoRecordDuration(int seconds) {
        int h = seconds / 3600;
        int m = seconds % 3600 / 60;
        int s = seconds % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.US, "%02d:%02d", m, s);
    }
}
