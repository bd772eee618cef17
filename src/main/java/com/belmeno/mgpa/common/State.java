package com.belmeno.mgpa.common;

/**
 * Scene values that the game sends with the SCENE event.
 */
public enum State {
    PLAYING("3");

    private final String value;

    State(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
