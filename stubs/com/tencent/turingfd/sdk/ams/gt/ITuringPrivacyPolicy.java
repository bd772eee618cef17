// Stand-in for the Turing device-risk SDK's privacy-policy question (plain).
package com.tencent.turingfd.sdk.ams.gt;

public interface ITuringPrivacyPolicy {
    boolean userAgreement();
}
