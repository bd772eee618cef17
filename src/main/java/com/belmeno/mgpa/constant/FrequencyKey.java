package com.belmeno.mgpa.constant;

/**
 * Keys of the frequency-lock notice to the game: the signal ("1" low battery, "2" thermal) and the
 * lock level.
 */
public enum FrequencyKey {
    FREQUENCY_SIGNAL("1"),
    FREQUENCY_LEVEL("2");

    private final String key;

    FrequencyKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
