/*
 * Hosts the Unity player and ties platform SDKs into it. The static block loads native plugins
 * when the class is initialised, before any instance exists. onCreate sets the notch flag,
 * initialises NativeBridge, handles any launch link, registers the GCloud lifecycle observers,
 * forwards onCreate to them and then requests runtime permissions. Each later lifecycle callback
 * is forwarded to GCloudAppLifecycle after the superclass call. onNewIntent forwards links that
 * arrive while the activity is already running.
 */
package com.tencent.wedo;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.tencent.gcloud.plugin.GCloudAppLifecycle;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class WeDoActivity extends UnityPlayerActivity {
    private static final String Tag = WeDoActivity.class.getName();
    public static Context GameContext = null;
    static {
        loadPluginByReflection("TDataMaster");
        loadPluginByReflection("GPM");
        loadPluginByReflection("tgpa");
        loadPluginByReflection("gcloud");
        loadPluginByReflection("MSDKCore");
        loadPluginByReflection("MSDKUnityAdapter");
        loadPluginByReflection("tersafe");
        loadPluginByReflection("HttpDnsPlugin");
        loadPluginByReflection("GVoice");
        loadPluginByReflection("CrashSightPlugin");
    }



    /**
     * First tries the GCloud PluginUtils loader by reflection. If that throws, it falls back to
     * System.loadLibrary. Failures are only printed, so a missing plugin does not stop the class
     * from loading.
     */
    public static void loadPluginByReflection(String pluginName) {
        try {
            Class<?> clsPluginUtils = Class.forName("com.tencent.gcloud.plugin.PluginUtils");
            Method loadLibrary = clsPluginUtils.getDeclaredMethod("loadLibrary", String.class);
            loadLibrary.invoke(clsPluginUtils, pluginName);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                System.loadLibrary(pluginName);
            } catch (Exception | UnsatisfiedLinkError e1) {
                e1.printStackTrace();
            }
        }
    }

    private final int PermissionRequestCode = 100;

    /**
     * Filters out null entries and permissions already granted. The system dialog is shown only if
     * something remains. The outcome arrives in onRequestPermissionsResult under requestCode.
     */
    private void RequestPermission(Activity activity, List<String> permissionList, final int requestCode) {
        if (activity == null || permissionList == null) {
            return;
        }
        List<String> permissionNeeded = new ArrayList<String>();
        for (int i = 0; i < permissionList.size(); i++) {
            String permission = permissionList.get(i);
            if (permission != null && ContextCompat.checkSelfPermission(activity.getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                permissionNeeded.add(permission);
            }
        }
        if (permissionNeeded.size() > 0) {
            ActivityCompat.requestPermissions(activity, permissionNeeded.toArray(new String[permissionNeeded.size()]), requestCode);
        }
    }

    private void GCloudSDKRequestDynamicPermissions(){
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
        permissions.add(Manifest.permission.RECORD_AUDIO);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.SYSTEM_ALERT_WINDOW);
        permissions.add(Manifest.permission.FOREGROUND_SERVICE);
        RequestPermission(this, permissions, PermissionRequestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameContext = this;

        //设置刘海
        Log.i(Tag, "NativeBridge.SetAndroidPNotchFlog");
        try {
            boolean bSuc = BangUtils.SetAndroidPNothInJavaThread(this, 1);
            if(bSuc){
                Log.i(Tag, "SetAndroidPNothInJavaThread succ");
            }else{
                Log.i(Tag, "SetAndroidPNothInJavaThread fail");
            }
        } catch (Exception e) {
            Log.i(Tag, "SetAndroidPNothInJavaThread Exception");
        }

        // Init must run before handleIntentData so that the bridge's activity and handler are set
        // when the launch link is processed.
        NativeBridge.Init(this);
        if (getIntent() != null) {
            NativeBridge.handleIntentData(getIntent().getData());
        }

        // Observers are registered before GCloudAppLifecycle.onCreate so that each of them
        // receives the create event.
        GCloudAppLifecycle.Instance.addObserverByName("com.tdatamaster.tdm.gcloud.lifecycle.PluginReportLifecycle");
        GCloudAppLifecycle.Instance.addObserverByName("com.tencent.gcloud.GCloudAppLifecycleListener");
        GCloudAppLifecycle.Instance.addObserverByName("com.tencent.gcloud.msdk.core.lifecycle.PluginMSDKLifecycle");
        GCloudAppLifecycle.Instance.addObserverByName("com.tencent.grobot.gcloud.GRobotLifecycleListener");
        GCloudAppLifecycle.Instance.addObserverByName("com.rallaria.pandora.srp.util.GCloudLifeCycle");
        GCloudAppLifecycle.Instance.onCreate(this, savedInstanceState);
        UnityPlayer.EnableZstdCompress(this,"zstd-dic.bin");
        GCloudSDKRequestDynamicPermissions();
    }

    @Override
    public void onStart() {
        super.onStart();
        GCloudAppLifecycle.Instance.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unpauses MemoryUtils when the activity becomes visible again; onPause pauses it.
        MemoryUtils.Pause(false);
        GCloudAppLifecycle.Instance.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        MemoryUtils.Pause(true);
        GCloudAppLifecycle.Instance.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        GCloudAppLifecycle.Instance.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GCloudAppLifecycle.Instance.onDestroy();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        GCloudAppLifecycle.Instance.onRestart();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        GCloudAppLifecycle.Instance.onNewIntent(intent);
        // Only intents that carry data are treated as links; a null URI is ignored.
        Uri uri = intent.getData();
        if (uri != null) {
            NativeBridge.handleIntentData(uri);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GCloudAppLifecycle.Instance.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        GCloudAppLifecycle.Instance.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public UnityPlayer getUnityPlayer() {
        return mUnityPlayer;
    }
}
