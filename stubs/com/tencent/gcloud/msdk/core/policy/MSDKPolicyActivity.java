// Stand-in for the sign-in SDK's privacy-policy activity: no policy screen; it opens the app's
// main activity (meta-data MSDK_MAIN_ACTIVITY in the manifest) with the same intent data, and
// finishes.
package com.tencent.gcloud.msdk.core.policy;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public class MSDKPolicyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            String main = getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("MSDK_MAIN_ACTIVITY");
            Intent intent = new Intent();
            intent.setClassName(this, main);
            if (getIntent() != null) {
                intent.setData(getIntent().getData());
                if (getIntent().getExtras() != null) {
                    intent.putExtras(getIntent().getExtras());
                }
            }
            startActivity(intent);
        } catch (Exception e) {
            Log.e("MSDKPolicyActivity", "no main activity: " + e);
        }
        finish();
    }
}
