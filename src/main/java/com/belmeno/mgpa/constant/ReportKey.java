/*
 * Holds the key name of the vendor level in the vendor report.
 */
package com.belmeno.mgpa.constant;

/**
 * Keys of the vendor report.
 */
public enum ReportKey {
    VENDOR_LEVEL("vendor_level");

    private final String key;

    ReportKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
