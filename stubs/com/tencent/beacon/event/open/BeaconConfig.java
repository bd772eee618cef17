// Stand-in for the Beacon report SDK's settings (page paths, audit, bid), built by a builder.
package com.tencent.beacon.event.open;

/**
 * The three switches default to false when their builder methods are not called.
 */
public class BeaconConfig {
    final boolean pagePath;
    final boolean audit;
    final boolean bid;

    private BeaconConfig(Builder builder) {
        pagePath = builder.pagePath;
        audit = builder.audit;
        bid = builder.bid;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return "pagePath=" + pagePath + ", audit=" + audit + ", bid=" + bid;
    }

    public static class Builder {
        private boolean pagePath;
        private boolean audit;
        private boolean bid;

        public Builder pagePathEnable(boolean enable) { pagePath = enable; return this; }

        public Builder auditEnable(boolean enable) { audit = enable; return this; }

        public Builder bidEnable(boolean enable) { bid = enable; return this; }

        public BeaconConfig build() {
            return new BeaconConfig(this);
        }
    }
}
