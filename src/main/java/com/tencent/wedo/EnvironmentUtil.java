/*
 * Picks base directories for app files, preferring mounted external storage and falling back to
 * the data directory, with WeDo appended for the app's own folder.
 */
package com.tencent.wedo;

import android.content.Context;
import android.os.Environment;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;

public class EnvironmentUtil {
	public static String getApolloParentPath()
	{
		return getSDParentPath() + File.separator + "WeDo";
	}
	
	public static String getSDParentPath()
	{
		// Stays null if reading the state throws, and the check below then selects the data
		// directory.
		String sdState = null;
		try
		{
			sdState = Environment.getExternalStorageState();
		}
		catch (Exception e)
		{
			ThrowableExtension.printStackTrace(e);
		}
		if (Environment.MEDIA_MOUNTED.equals(sdState))
		{
			return Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		else
		{
			return Environment.getDataDirectory().getAbsolutePath();
		}
	}
	
	public static String getUserDirectoryExternal(Context context)
	{
		File externalDataDir = context.getExternalFilesDir(null);
		if (externalDataDir != null)
		{
			return externalDataDir.getAbsolutePath();
		}
		else
		{
			// Reached when getExternalFilesDir returns null, such as while shared storage is
			// unavailable.
			return getApolloParentPath();
		}
	}
}
