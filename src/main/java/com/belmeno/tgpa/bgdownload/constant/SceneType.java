package com.belmeno.tgpa.bgdownload.constant;

/**
 * Scene ids, as the game sends them, in which the pre-download may run.
 */
public enum SceneType {
    MAIN_UI("2");

    private final String value;

    SceneType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
