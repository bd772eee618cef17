/*
 * Checks runtime permissions for the current process and routes permission requests through
 * RuntimePermissionDialog. hasPermission reduces checkSelfPermission to a boolean.
 * checkSelfPermission asks the Context about this process's pid and uid. checkSystemPermission
 * passes the listener and permission name to RuntimePermissionDialog.startActivity.
 * dispatchPermissionResult forwards the system's request result to the static
 * RuntimePermissionDialog.mPermissionDialog, and only while that field is set.
 */
package com.rallaria.pandora.srp.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import com.rallaria.pandora.srp.ui.dialog.RuntimePermissionDialog;

public class PermissionUtil {

	public interface OnCheckPermissionListener{
		/**
		 * Receives the permission name together with whether it ended up granted.
		 */
		void onResult(String permission, boolean hasPermission);
	}
	
	public static class Permission {
        public static final String PERMISSION_WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
        public static final String PERMISSION_RECORD_AUDIO= "android.permission.RECORD_AUDIO";
    }

    public static class PermissionResult{
        public String permission;
        public boolean hasPermission;

        public PermissionResult(String permission, boolean hasPermission){
            this.permission = permission;
            this.hasPermission = hasPermission;
        }
    }

    public static class PermissionsRequestCode{
        public static final int REQUEST_CODE_PERMISSION_STORAGE_AUDIO = 0;
        public static final int REQUEST_CODE_PERMISSION_STORAGE = 512;
        public static final int REQUEST_CODE_PERMISSION_RECORD_AUDIO = 1024;
    }
    
    /**
     * A null permission throws IllegalArgumentException before the Context is asked. Otherwise it
     * returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for the calling process's pid
     * and uid.
     */
    public static int checkSelfPermission(Context context, String permission){
    	if(permission == null){
    		throw new IllegalArgumentException("permission is null");
    	}
    	return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
    
    public static boolean  hasPermission(Context context, String permission){
    	return checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }


    public static void checkSystemPermission(Context context, OnCheckPermissionListener listener, String permission) {
        RuntimePermissionDialog.startActivity(context, listener, permission);
    }

    /**
     * When no dialog instance is held, the result is dropped without any callback or log.
     */
    public static void dispatchPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (RuntimePermissionDialog.mPermissionDialog != null) {
            RuntimePermissionDialog.mPermissionDialog.onRequestPermissionsResult(
                    requestCode,
                    permissions,
                    grantResults);
        }
    }
}
