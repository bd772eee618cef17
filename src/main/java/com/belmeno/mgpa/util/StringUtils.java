/*
 * Joins floats into one string, each value in Java's default float text.
 */
package com.belmeno.mgpa.util;

public class StringUtils {

    /** {30, 60} joined by "_" gives "30.0_60.0". */
    public static String join(float[] values, String separator) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            // The separator goes before every value but the first, so an empty array gives an
            // empty string and one value gives no separator.
            if (i > 0) {
                builder.append(separator);
            }
            builder.append(values[i]);
        }
        return builder.toString();
    }
}
