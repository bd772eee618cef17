package com.tencent.wedo;

import android.content.Intent;
import android.os.Bundle;

import com.tencent.gcloud.msdk.core.policy.MSDKPolicyActivity;

/**
 * Runs the launch intent's link through NativeBridge before the policy screen's own onCreate, so
 * the request is recorded in its stored state even if the bridge is not yet initialised.
 */
public class WeDoPolicyActivity extends MSDKPolicyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        if (intent != null) {
            NativeBridge.handleIntentData(intent.getData());
        }
        super.onCreate(savedInstanceState);
    }
}
