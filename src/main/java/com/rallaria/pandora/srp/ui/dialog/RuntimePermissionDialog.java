/*
 * Requests one runtime permission through an invisible floating panel and reports the outcome to
 * an OnCheckPermissionListener. startActivity creates the panel on the main thread, shows it and
 * hides it again at once. If the permission is already held, onCreate reports it as granted and
 * finishes. Otherwise onStart asks the game activity for it under a fresh request code, and
 * onRequestPermissionsResult routes the answer to the dialog waiting on that code, which reports
 * it and finishes.
 */
package com.rallaria.pandora.srp.ui.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.SparseArray;
import android.widget.LinearLayout;

import com.rallaria.pandora.srp.ui.component.FloatPanel;
import com.rallaria.pandora.srp.util.PermissionUtil;
import com.rallaria.pandora.srp.util.SRCommon;
import com.rallaria.pandora.srp.util.log.LogUtil;

 public class RuntimePermissionDialog extends FloatPanel {
    private static final String TAG = "PSR RuntimePermissionDialog";
    /**
     * Incremented before each request, so the first request uses 2 and each later one gets a new
     * code.
     */
    private static int mRetCode = 0x01;

    private PermissionUtil.OnCheckPermissionListener mPermissionListener;
    private String mPermission;
    private Context mContext;
    /**
     * Dialogs waiting for their answer, by request code. Answers reach only the newest dialog,
     * which passes an earlier dialog's answer on to that dialog.
     */
    private static SparseArray<RuntimePermissionDialog> mWaitingDialogs = new SparseArray<>();
    public static RuntimePermissionDialog mPermissionDialog;

    public RuntimePermissionDialog(Context context,
                                   PermissionUtil.OnCheckPermissionListener listener, String permission) {
        super(context);
        mContext = context;
        mPermissionListener = listener;
        mPermission = permission;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        if (PermissionUtil.hasPermission(mContext, mPermission)) {
            if (mPermissionListener != null) {
                mPermissionListener.onResult(mPermission, true);
            }
            finish();
        } else {
            setContentView(new LinearLayout(mContext));
            setBackgroundResource(android.R.color.transparent);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onCreate may already have finished the panel when the permission was held.
        if (isFinishing()) {
            return;
        }
        String[] permissions = null;
        // Below Android M, or once granted, permissions stays null and the listener is told the
        // permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !PermissionUtil.hasPermission(mContext, mPermission)) {
            permissions = new String[]{mPermission};
            mRetCode++;
            // Registered before the request so its result can be matched back to this dialog.
            mWaitingDialogs.put(mRetCode, this);
            SRCommon.getGameActivity().requestPermissions(permissions, mRetCode);
        }
        if (permissions == null) {
            if (mPermissionListener != null) {
                mPermissionListener.onResult(mPermission, true);
            }
            finish();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.i(TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.i(TAG, "onDestroy");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        finish();
    }

    @Override
    protected void onFloatPanelResult(int requestCode, int resultCode, Intent data) {
        super.onFloatPanelResult(requestCode, resultCode, data);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        LogUtil.w(TAG, "onRequestPermissionsResult is called");
        // results of other requests (the game's, other SDKs') are not this dialog's answer
        RuntimePermissionDialog dialog = mWaitingDialogs.get(requestCode);
        if (dialog != this) {
            if (dialog != null) {
                dialog.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            return;
        }
        mWaitingDialogs.remove(requestCode);
        if (mPermissionListener != null) {
            // Only the first permission is reported; empty arrays report a failure under a
            // placeholder name.
            if (permissions.length > 0 && grantResults.length > 0) {
                mPermissionListener.onResult(permissions[0], grantResults[0] == PackageManager.PERMISSION_GRANTED);
            } else {
                mPermissionListener.onResult("permission not found", false);
            }
        }
        finish();
    }

     
     
     
     
    /**
     * The static field keeps the newest panel; it is shown and then hidden at once.
     */
    public static void startActivity(final Context context, final PermissionUtil.OnCheckPermissionListener listener,
                                     final String permission) {
        SRCommon.runOnMain(new Runnable() {
            @Override
            public void run() {
                mPermissionDialog = new RuntimePermissionDialog(context, listener, permission);
                mPermissionDialog.show();
                mPermissionDialog.hide();
            }
        });
    }
}
