package com.belmeno.mgpa.binder;

/**
 * The vendor channels, each with the action of the phone maker's service behind it. The code does
 * not name those services; the actions here are this project's own names for them.
 */
public enum BinderType {
    COMMON(1, "com.belmeno.mgpa.action.COMMON_SERVICE"),
    VIVO(2, "com.belmeno.mgpa.action.VIVO_SERVICE"),
    VENDOR(3, "com.belmeno.mgpa.action.VENDOR_SERVICE"),
    TGPABINDER2(4, "com.belmeno.mgpa.action.TGPA_SERVICE");

    private final int value;
    private final String action;

    BinderType(int value, String action) {
        this.value = value;
        this.action = action;
    }

    public int getValue() {
        return value;
    }

    public String getAction() {
        return action;
    }
}
