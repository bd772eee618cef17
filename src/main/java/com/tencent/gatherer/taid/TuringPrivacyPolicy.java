package com.tencent.gatherer.taid;

/**
 * The host's answer whether the user agreed to the privacy policy; TAIDSDK.init asks it each time
 * the Turing SDK does.
 */
public interface TuringPrivacyPolicy {
    boolean userAgreement();
}
