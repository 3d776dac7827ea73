/*
 * Static logging front that filters info and debug lines by a fixed level while errors always
 * pass.
 */
package com.dralero.mpos.util;

import android.util.Log;

/**
 * Logging of the mPOS and printing code. Level 0 logs all, 1 leaves out debug, 2 logs errors only
 * (and stack traces are not printed).
 */
public class Logger {
	/**
	 * At 1, log writes and debug does not; set it to 0 for debug lines or to 2 to silence info.
	 */
	private static final int LOG_LEVEL = 1;

	public static void log(String tag, String msg) {
		if (LOG_LEVEL < 2)
			Log.i(tag, msg);
	}

	public static void log(Class<?> cls, String msg) {
		// The class's simple name, without its package, becomes the tag.
		log(cls.getSimpleName(), msg);
	}

	public static void debug(String tag, String msg) {
		if (LOG_LEVEL < 1)
			Log.d(tag, msg);
	}

	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static int getLogLevel() {
		return LOG_LEVEL;
	}
}
