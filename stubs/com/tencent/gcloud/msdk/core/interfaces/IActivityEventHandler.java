// Stand-in for the sign-in SDK core's handler of one activity result.
package com.tencent.gcloud.msdk.core.interfaces;

import android.content.Intent;

public interface IActivityEventHandler {
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onDestroy();
}
