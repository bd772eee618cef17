/*
 * Lifecycle hook object whose no-argument callbacks do nothing. Only the activity-aware onCreate,
 * onActivityResult and onRequestPermissionsResult forward to ScreenRecordAssistant's static entry
 * points. So recording is set up through onCreate(Activity, Bundle), and result and permission
 * callbacks reach it only if they are routed through here.
 */
package com.rallaria.pandora.srp.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.rallaria.pandora.srp.ScreenRecordAssistant;

public class GCloudLifeCycle {
  public void onCreate(Bundle savedInstanceState) {
  }
  public void onStart() {
  }
  public void onResume() {
  }
  public void onPause() {
  }
  public void onStop() {
  }
  public void onDestroy() {
  }
  public void onRestart() {
  }
  public void onNewIntent(Intent intent) {
  }
  public void onCreate(Activity activity, Bundle savedInstanceState) {
    Log.d("VideoRecord", "ScreenRecordAssistant init from GCloud Lifecycle");
    ScreenRecordAssistant.initScreenRecord(activity);
  }
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    Log.d("VideoRecord", "onActivityResult from GCloud Lifecycle");
    ScreenRecordAssistant.onActivityResult(requestCode, resultCode, data);
  }
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    ScreenRecordAssistant.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }
}
