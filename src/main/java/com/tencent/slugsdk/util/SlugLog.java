/*
 * Thin wrappers over android.util.Log that catch exceptions thrown while logging, so a logging
 * call never propagates an error to its caller.
 */
package com.tencent.slugsdk.util;

import android.util.Log;

/**
 * 日志工具类，记录日志时吞掉所有异常
 *  
 */
public class SlugLog {
	
	public static void e(String tag,Exception e){
		try {
			// When getMessage() is null, the full stack trace text is logged instead.
			Log.e(tag, e == null ? "Exception e is null":(e.getMessage() == null ? Log.getStackTraceString(e) : e.getMessage()));
		} catch (Exception e2) {
			Log.e(tag, "SlugLog.e Exception error");
		}
		
	}
	public static void e(String tag,String msg){
		try {
			Log.e(tag, msg);
		} catch (Exception e) {
			SlugLog.e(tag, "SlugLog.e msg error");
		}
	}
	
	/**
	 * Any logging failure here is ignored.
	 */
	public static void d(String tag,String msg){
		try {
			Log.d(tag, msg);
		} catch (Exception e) {
		}		
	}
	
	public static void i(String tag,String msg){
		try {
			Log.i(tag, msg);
		} catch (Exception e) {
		}
		
	}
	
}
