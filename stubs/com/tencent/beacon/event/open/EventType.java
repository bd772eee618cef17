// Stand-in for the Beacon report SDK's event kinds: sent at once, or batched.
package com.tencent.beacon.event.open;

public enum EventType {
    REALTIME, NORMAL
}
