/*
 * Static wrappers that pass a tag and a message straight to android.util.Log at debug, info and
 * error level.
 */
package jp.co.calvotor.flicklive.util;

import android.util.Log;

/**
 * Log output, forwarded to android.util.Log.
 */
public class DebugLog {

	public static void d(String tag, String msg){
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg){
		Log.i(tag, msg);
	}

	public static void e(String tag, String msg){
		Log.e(tag, msg);
	}
}
