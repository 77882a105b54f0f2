package com.calrovia.ble.telephony;

/**
 * Reads what an upgrade file's name says about its image: the name is
 * "<check model>_<update model>.<suffix>", e.g. "MODL_4.HEX". The check model is the model the
 * device checks the image against; the update model the image type the device is told to take
 * (4 an application).
 */
public final class FileNameParser {

	private FileNameParser() {
	}

	/** The update model, or 0 when the name carries none (no "_", or not a positive number after the last one). */
	public static int parseUpdateModel(String fileName) {
		String[] parts = stem(fileName).split("_");
		String last = parts[parts.length - 1];
		if (parts.length < 2 || !last.matches("[0-9]{1,9}")) {
			return 0;
		}
		return Integer.parseInt(last);
	}

	/** The check model, or null when the name carries none (nothing before the first "_"). */
	public static String parseCheckModel(String fileName) {
		String stem = stem(fileName);
		int end = stem.indexOf('_');
		return end > 0 ? stem.substring(0, end) : null;
	}

	/** The name without its suffix. */
	private static String stem(String fileName) {
		int dot = fileName.lastIndexOf('.');
		return dot < 0 ? fileName : fileName.substring(0, dot);
	}
}
