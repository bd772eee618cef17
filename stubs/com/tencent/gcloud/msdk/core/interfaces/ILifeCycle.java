// Stand-in for the sign-in SDK core's lifecycle observer interface (the main activity's calls).
package com.tencent.gcloud.msdk.core.interfaces;

import android.content.Intent;
import android.os.Bundle;

public interface ILifeCycle {
    void onCreate(Bundle savedInstanceState);

    void onStart();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onNewIntent(Intent intent);

    void onSaveInstanceState(Bundle outState);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
