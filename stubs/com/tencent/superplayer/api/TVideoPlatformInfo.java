// Stand-in for the video player SDK's platform registration (com.tencent.superplayer.api.TVideoPlatformInfo).
package com.tencent.superplayer.api;

/**
 * Builder sets fields on one instance; build always returns that object.
 */
public class TVideoPlatformInfo {
    String pkgName;
    int platform;
    String sdtfrom;
    String appKey;

    public static class Builder {
        private final TVideoPlatformInfo info = new TVideoPlatformInfo();

        public Builder pkgName(String pkgName) { info.pkgName = pkgName; return this; }
        public Builder platform(int platform) { info.platform = platform; return this; }
        public Builder sdtfrom(String sdtfrom) { info.sdtfrom = sdtfrom; return this; }
        public Builder appKey(String appKey) { info.appKey = appKey; return this; }
        public TVideoPlatformInfo build() { return info; }
    }
}
