package com.belmeno.tgpa.bgdownload.constant;

/**
 * Keys of the values that the pre-download keeps.
 */
public enum ConfigKey {
    RESOURCE_UPDATE_TITLE("resourceUpdateTitle");

    private final String value;

    ConfigKey(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
