/*
 * Answers runtime-permission questions and launches the permission request screen. getTargetApi
 * reads the app's target SDK level once from the package manager and keeps it in a static field.
 * checkPermission combines that level with the device level to decide whether a runtime check
 * applies at all. requestPermissions hands the request details to PermissionActivity as intent
 * extras.
 */
package com.tencent.gcloud.msdk.lbs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.tencent.gcloud.msdk.tools.MSDKLog;

public class PermissionChecker {

    /**
     * Cached target SDK level. 0 means it has not been read yet, so a null context or a failed
     * lookup leaves it at 0 and the next call tries again.
     */
    private static int targetSdkVersion = 0;

    public static int getTargetApi(Context context) {
        if(targetSdkVersion != 0) {
            return targetSdkVersion;
        }
        try {
            if(context != null) {
                PackageInfo info = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0);
                targetSdkVersion = info.applicationInfo.targetSdkVersion;
            }
        } catch (PackageManager.NameNotFoundException e) {
            MSDKLog.e(e.getMessage());
        }

        return targetSdkVersion;
    }

    public static void requestPermissions(Context context,String permission,int requestCode,String seqID,int methodID) {
        try {
            // Any failure to build or start the activity is logged and swallowed, so the caller
            // gets no error and no result from this method.
            Intent permissionActivity = new Intent(context,PermissionActivity.class);
            permissionActivity.putExtra("permission",permission);
            permissionActivity.putExtra("requestCode",requestCode);
            permissionActivity.putExtra("seqID",seqID);
            permissionActivity.putExtra("methodID",methodID);
            context.startActivity(permissionActivity);
        } catch (Exception e) {
            MSDKLog.d("start PermissionActivity is Exception please add this activity to AndroidManifest.xml");
            e.printStackTrace();
        }
    }

    public static boolean checkPermission(Context context,String permission) {
        boolean result = false;
        // A runtime check happens only when both the device and the app's target are API 23 or
        // above. Otherwise the permission is treated as granted. If the target level cannot be
        // read it stays 0: a null context before any cached read makes getTargetApi return 0, so
        // control falls to the else branch and the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && getTargetApi(context) >= Build.VERSION_CODES.M) {
            MSDKLog.d("Android version is up 6, check permission");
            if (context == null) {
                MSDKLog.e("context is null, return false");
                return result;
            }
            int checkResult = ContextCompat.checkSelfPermission(context,permission);
            MSDKLog.d("Permission " + permission + " check result:" + checkResult);
            if (checkResult == PackageManager.PERMISSION_GRANTED) {
                result = true;
            }
            else {
                result = false;
            }
        }
        else {
            MSDKLog.d("Android version is below 6\uff0c returns true");
            result = true;
        }
        return result;
    }
}
