/*
 * Decodes a blood-pressure feature bit field, received as bytes, into six boolean capability
 * flags. The constructor reads the bytes as a little-endian short through ByteFormatter.toShort
 * and tests one bit per flag, bits 0 through 5 in field order. The getters and setters then expose
 * and overwrite those flags, and toString prints all six.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.sleep.ByteFormatter;

import java.nio.ByteOrder;

/**
 * 血压模块功能协议
 */

public class BloodPressureFeature {
	/**
	 * 是否支持体动判断
	 */
	private boolean isSupportBodyMovement;
	/**
	 * 是否支持袖带适合度判断
	 */
	private boolean isSupportCuffFit;
	/**
	 * 是否支持脉率不规则检测
	 */
	private boolean isSupportIrregularPulse;
	/**
	 * 是否支持脉率范围检测
	 */
	private boolean isSupportPulseRateRange;

	/**
	 * 是否支持测量位置
	 */
	private boolean isSupportMeasurementPosition;

	/**
	 * 是否支持多人测量
	 */
	private boolean isSupportMultipleBond;

	public boolean isSupportBodyMovement() {
		return isSupportBodyMovement;
	}

	/**
	 * Setters let a caller override one decoded flag without parsing the bytes again.
	 */
	public void setSupportBodyMovement(boolean isSupportBodyMovement) {
		this.isSupportBodyMovement = isSupportBodyMovement;
	}

	public boolean isSupportCuffFit() {
		return isSupportCuffFit;
	}

	public void setSupportCuffFit(boolean isSupportCuffFit) {
		this.isSupportCuffFit = isSupportCuffFit;
	}

	public boolean isSupportIrregularPulse() {
		return isSupportIrregularPulse;
	}

	public void setSupportIrregularPulse(boolean isSupportIrregularPulse) {
		this.isSupportIrregularPulse = isSupportIrregularPulse;
	}

	public boolean isSupportPulseRateRange() {
		return isSupportPulseRateRange;
	}

	public void setSupportPulseRateRange(boolean isSupportPulseRateRange) {
		this.isSupportPulseRateRange = isSupportPulseRateRange;
	}

	public boolean isSupportMeasurementPosition() {
		return isSupportMeasurementPosition;
	}

	public void setSupportMeasurementPosition(boolean isSupportMeasurementPosition) {
		this.isSupportMeasurementPosition = isSupportMeasurementPosition;
	}

	public boolean isSupportMultipleBond() {
		return isSupportMultipleBond;
	}

	public void setSupportMultipleBond(boolean isSupportMultipleBond) {
		this.isSupportMultipleBond = isSupportMultipleBond;
	}

	/**
	 * Each flag is true only when its own bit is set in the decoded short, and bits above 0x0020
	 * are ignored. Example: a decoded value of 0x0005 makes body movement and irregular pulse true
	 * and the other four false. The first test compares against 1 rather than the mask, which
	 * gives the same result because masking with 0x0001 yields only 0 or 1.
	 */
	public BloodPressureFeature(byte[] value) {
		// With little-endian order the first byte holds the low eight bits, so all six flags come
		// from value[0].
		short data = ByteFormatter.toShort(value, ByteOrder.LITTLE_ENDIAN);

		// 体动
		isSupportBodyMovement = (data & 0x0001) == 1 ? true : false;
		// 袖带适合度
		isSupportCuffFit = ((data & 0x0002) == 0x0002) ? true : false;
		// 脉率不规则
		isSupportIrregularPulse = ((data & 0x0004) == 0x0004) ? true : false;
		// 脉率范围检测
		isSupportPulseRateRange = ((data & 0x0008) == 0x0008) ? true : false;
		// 测量位置
		isSupportMeasurementPosition = ((data & 0x0010) == 0x0010) ? true : false;
		// 多用户测量
		isSupportMultipleBond = ((data & 0x0020) == 0x0020) ? true : false;

	}

	@Override
	public String toString() {
		// Prints the flags as currently stored, so values changed through setters after
		// construction show here rather than the decoded ones.
		return "BloodPressureFeature [isSupportBodyMovement=" + isSupportBodyMovement + ", isSupportCuffFit=" + isSupportCuffFit + ", isSupportIrregularPulse=" + isSupportIrregularPulse + ", isSupportPulseRateRange=" + isSupportPulseRateRange + ", isSupportMeasurementPosition="
				+ isSupportMeasurementPosition + ", isSupportMultipleBond=" + isSupportMultipleBond + "]";
	}

}
