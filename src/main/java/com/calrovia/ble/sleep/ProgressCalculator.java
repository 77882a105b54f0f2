package com.calrovia.ble.sleep;

/**
 * The progress of a transfer in whole percent: the share of its parts already sent.
 */
public class ProgressCalculator {

	/** sent of total parts, 0..100, rounded down; total must be above 0. */
	public static int calculate(int total, int sent) {
		return sent * 100 / total;
	}
}
