/*
 * Static pass-throughs to android.util.Log: error, warning and info go to Log.e, Log.w and Log.i
 * unchanged.
 */
package com.telmeno.storage;

public class AndroidLog {
	public static void logError(String tag, String msg) {
		android.util.Log.e(tag, msg);
    }
	
	public static void logWarning(String tag, String msg) {
		android.util.Log.w(tag, msg);		
    }

	public static void logInfo(String tag, String msg) {
		android.util.Log.i(tag, msg);		
    }

}
