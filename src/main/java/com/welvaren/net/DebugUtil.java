package com.welvaren.net;

import android.util.Log;

/**
 * Log output of the SDK.
 */
public class DebugUtil {

	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	/**
	 * Verbose level, one below the Log.d used by debug.
	 */
	public static void dev(String tag, String msg) {
		Log.v(tag, msg);
	}

}
