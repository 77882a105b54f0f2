package com.calrovia.ble.core.log;

import android.os.SystemClock;
import android.util.Log;

/**
 * The SDK's console log. Level 1 is a warning, 2 information and 3 debug detail; the tag is the
 * simple class name of the object that logs, or the SDK's own tag for static callers.
 */
public class BleLogger {

	private static final String TAG = "CalroviaBle";

	public static void log(Object src, String msg, int level) {
		String tag = src == null ? TAG : src.getClass().getSimpleName();
		if (level <= 1) {
			Log.w(tag, msg);
		} else if (level == 2) {
			Log.i(tag, msg);
		} else {
			Log.d(tag, msg);
		}
	}

	/** When the running timing started (SystemClock.elapsedRealtime), 0 when none runs. */
	private static long timingStart;

	/** Starts timing a transfer, unless one is already being timed. */
	public static synchronized void startTiming() {
		if (timingStart == 0) {
			timingStart = SystemClock.elapsedRealtime();
		}
	}

	/** Ends the running timing and logs how long it took. */
	public static synchronized void stopTiming() {
		if (timingStart != 0) {
			log(null, "transfer took " + (SystemClock.elapsedRealtime() - timingStart) + " ms", 3);
			timingStart = 0;
		}
	}
}
