package com.rallaria.pandora.srp.util;

/**
 * Parses setting values, falling back to the given default when the text is null, empty or not a
 * number.
 */
public class StringUtils {
    public static int transStringToSafe(String value, int defVal) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return defVal;
        }
    }

    public static float transStringToSafe(String value, float defVal) {
        try {
            return Float.parseFloat(value.trim());
        } catch (Exception e) {
            return defVal;
        }
    }

    /**
     * "true" (any case) and "1" are true, "false" and "0" are false, anything else gives defVal.
     */
    public static boolean transStringToSafe(String value, boolean defVal) {
        if (value == null) {
            return defVal;
        }
        String v = value.trim();
        if ("true".equalsIgnoreCase(v) || "1".equals(v)) {
            return true;
        }
        if ("false".equalsIgnoreCase(v) || "0".equals(v)) {
            return false;
        }
        return defVal;
    }
}
