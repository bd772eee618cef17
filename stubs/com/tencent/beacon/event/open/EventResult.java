// Stand-in for the Beacon report SDK's outcome of one report.
package com.tencent.beacon.event.open;

public class EventResult {
    private final boolean success;

    EventResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
