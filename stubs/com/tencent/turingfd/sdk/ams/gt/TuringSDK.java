// Stand-in for the Turing device-risk SDK (plain): no risk server. init asks the privacy policy
// first and, only when the user agreed, reads the device values and package list through the
// providers it was built with; nothing is sent.
package com.tencent.turingfd.sdk.ams.gt;

import android.content.Context;
import android.util.Log;

import java.util.List;

public class TuringSDK {
    /** init's answer when the user has not agreed to the privacy policy. */
    public static final int ERR_NO_AGREEMENT = -1;

    private final Builder conf;

    private TuringSDK(Builder conf) {
        this.conf = conf;
    }

    public static Builder createConf(Context context, ITuringPrivacyPolicy privacyPolicy) {
        return new Builder(privacyPolicy);
    }

    public int init() {
        if (!conf.privacyPolicy.userAgreement()) {
            Log.i("Turing", "init appid=" + conf.appid + ": no user agreement, nothing collected");
            return ERR_NO_AGREEMENT;
        }
        int values = 0;
        if (conf.deviceInfoProvider != null) {
            for (String value : new String[]{conf.deviceInfoProvider.getImei(), conf.deviceInfoProvider.getImsi(),
                    conf.deviceInfoProvider.getAndroidId(), conf.deviceInfoProvider.getModel()}) {
                values += value == null || value.isEmpty() ? 0 : 1;
            }
        }
        List<String> pkgs = conf.pkgProvider == null ? null : conf.pkgProvider.getPkgs();
        Log.i("Turing", "init appid=" + conf.appid + " channel=" + conf.channel + ": " + values
                + " device values, " + (pkgs == null ? 0 : pkgs.size()) + " packages; nothing sent");
        return 0;
    }

    public static class Builder {
        private final ITuringPrivacyPolicy privacyPolicy;
        private String appid;
        private int channel;
        private ITuringDeviceInfoProvider deviceInfoProvider;
        private ITuringPkgProvider pkgProvider;

        Builder(ITuringPrivacyPolicy privacyPolicy) {
            this.privacyPolicy = privacyPolicy;
        }

        public Builder appid(String appid) {
            this.appid = appid;
            return this;
        }

        public Builder channel(int channel) {
            this.channel = channel;
            return this;
        }

        public Builder turingDeviceInfoProvider(ITuringDeviceInfoProvider provider) {
            this.deviceInfoProvider = provider;
            return this;
        }

        public Builder turingPkgProvider(ITuringPkgProvider provider) {
            this.pkgProvider = provider;
            return this;
        }

        public TuringSDK build() {
            return new TuringSDK(this);
        }
    }
}
