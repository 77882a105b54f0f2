package com.calrovia.ble.report;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Names of the action log files: "ActionLog_<start time in ms>_<index>.txt". A run of the SDK
 * opens files with one start time and counts the index up from 0.
 */
final class LogFileUtil {

	private static final Pattern NAME = Pattern.compile("ActionLog_(\\d+)_(\\d+)\\.txt");

	static String buildFileName(long startTime, int index) {
		return "ActionLog_" + startTime + "_" + index + ".txt";
	}

	static boolean isLogFileName(String name) {
		return NAME.matcher(name).matches();
	}

	/** The start time of a log file name, or -1 for any other name. */
	static long parseStartTime(String name) {
		Matcher matcher = NAME.matcher(name);
		return matcher.matches() ? Long.parseLong(matcher.group(1)) : -1;
	}

	/** The index of a log file name, or -1 for any other name. */
	static int parseFileIndex(String name) {
		Matcher matcher = NAME.matcher(name);
		return matcher.matches() ? Integer.parseInt(matcher.group(2)) : -1;
	}
}
