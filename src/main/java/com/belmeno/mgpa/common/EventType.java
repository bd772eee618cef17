package com.belmeno.mgpa.common;

/**
 * The game's event ids and the keys under which their values are kept and reported.
 */
public enum EventType {
    UNKNOWN(-1, "unknown"),
    SCENE(1, "scene"),
    FPS(2, "fps"),
    CPU_LEVEL(3, "cpu_level"),
    GPU_LEVEL(4, "gpu_level"),
    COMMOND_ID(5, "command_id");

    private final int id;
    private final String key;

    EventType(int id, String key) {
        this.id = id;
        this.key = key;
    }

    public int getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    /** Never null: an id not listed here gives UNKNOWN. */
    public static EventType fromId(int id) {
        for (EventType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
