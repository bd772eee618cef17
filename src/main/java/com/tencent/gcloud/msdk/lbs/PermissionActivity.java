/*
 * Hosts one runtime permission request. It reads the permission name, request code, seqID and
 * methodID from the launching intent and asks the system for that permission. The result is then
 * forwarded with the stored ids to LBSRefactor, and the activity finishes. A missing or empty
 * permission, or any exception while reading extras, finishes the activity without making a
 * request.
 */
package com.tencent.gcloud.msdk.lbs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.tencent.gcloud.msdk.tools.MSDKLog;

public class PermissionActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback
{
	private String	mPermission;
	
	/**
	 * This value is used when the intent carries no requestCode extra.
	 */
	private int DefaultRequestCode;
	private int mRequestCode;
	/**
	 * seqID and methodID are static, so a launch without these extras reuses the values from an
	 * earlier launch.
	 */
	private static  String seqID = "";
	private static  int methodID = -1;

	public PermissionActivity()
	{
		DefaultRequestCode	=	1000000;
		mRequestCode		=	DefaultRequestCode;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		handlerIntent();
	}

	private void handlerIntent()
	{
		Intent intent = getIntent();
		try
		{
			if ((null != intent) && (intent.hasExtra("permission")))
			{
				mPermission	=	intent.getStringExtra("permission");
				MSDKLog.d("requestPermissions is："+ mPermission);
				// An empty permission name ends the activity at once, and no request is made.
				if (TextUtils.isEmpty(mPermission)) finish();
				else
				{
					if (intent.hasExtra("requestCode"))			mRequestCode	=	intent.getIntExtra("requestCode", DefaultRequestCode);
					if (intent.hasExtra("seqID"))				{
						seqID				 = intent.getStringExtra("seqID");	
					}
					if (intent.hasExtra("methodID"))		{
						methodID		 = intent.getIntExtra("methodID", -1);
					}
					ActivityCompat.requestPermissions(this, new String[]{mPermission}, mRequestCode);
				}
			}
			else finish();
		}
		catch (Exception e)
		{
			MSDKLog.e(e.getMessage());
			finish();
		}
	}

	@Override
	@SuppressLint("Override")
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// A request that ends without a result, such as a cancelled one, can deliver empty arrays.
		// In that case LBSRefactor is not notified and the activity just closes.
		if (permissions == null || permissions.length == 0 || grantResults == null || grantResults.length == 0) {
			MSDKLog.d("permission is null");
			finish();
		} else {
			MSDKLog.d("requestCode : " + requestCode);
			// The loop is bounded by both lengths, so it cannot index past the shorter array.
			for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
				MSDKLog.d("permissions:" + permissions[i] + " grantResults:" + grantResults[i]);
			}
			
			LBSRefactor.onRequestPermissionResult(requestCode,permissions,grantResults,seqID,methodID);

			finish();
		}
	}
}
