// Stand-in for the Beacon report SDK's event: code, parameters, kind, an app key of its own (or
// none), built by a builder.
package com.tencent.beacon.event.open;

import java.util.HashMap;
import java.util.Map;

/**
 * Defaults to a NORMAL, succeeded event with no app key; null params become an empty map, a given
 * map is shared, not copied.
 */
public class BeaconEvent {
    final String appKey;
    final String code;
    final Map<String, String> params;
    final EventType type;
    final boolean succeed;

    private BeaconEvent(Builder builder) {
        appKey = builder.appKey;
        code = builder.code;
        params = builder.params;
        type = builder.type;
        succeed = builder.succeed;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String appKey;
        private String code;
        private Map<String, String> params = new HashMap<>();
        private EventType type = EventType.NORMAL;
        private boolean succeed = true;

        public Builder withAppKey(String key) { appKey = key; return this; }

        public Builder withCode(String eventCode) { code = eventCode; return this; }

        public Builder withParams(Map<String, String> eventParams) {
            params = eventParams == null ? new HashMap<>() : eventParams;
            return this;
        }

        public Builder withType(EventType eventType) { type = eventType; return this; }

        public Builder withIsSucceed(boolean isSucceed) { succeed = isSucceed; return this; }

        public BeaconEvent build() {
            return new BeaconEvent(this);
        }
    }
}
