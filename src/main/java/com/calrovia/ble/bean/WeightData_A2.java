/*
 * Holds one A2 scale reading on top of BaseDeviceData, with a getter and setter per field. The
 * weight and impedance fields describe the reading itself, while the five body-composition values
 * are meant for a following append measurement. Setters store values unchanged and nothing
 * computes one field from another, so the ratios stay 0.0 until a caller sets them.
 */
package com.calrovia.ble.bean;

/**
 * A weight reading of an A2 scale; a following append notification adds the body composition.
 * The resistances are the 5 kHz and 50 kHz impedances.
 */
public class WeightData_A2 extends BaseDeviceData {
	private String deviceSn;
	/**
	 * A float, unlike the double weight of WeightData_A3, so moving a value between the two beans
	 * widens or narrows it.
	 */
	private float weight;
	/**
	 * A preformatted string; unlike WeightData_A3, there is no utc field to rebuild it from.
	 */
	private String date;
	private float resistance_1;
	private float resistance_2;
	private int userNo;
	/**
	 * Int status codes. WeightData_A3.getWeightStatus and getImpedanceStatus turn code 0 into true
	 * and any other code into false.
	 */
	private int weightStatus;
	private int impedanceStatus;
	/**
	 * Set by the caller, and the way to tell whether the composition values below are meant to
	 * hold data, since they default to 0.0 otherwise.
	 */
	private boolean hasAppendMeasurement;
	private String accuracyStatus;
	private double basalMetabolism;
	private double bodyFatRatio;
	private double bodyWaterRatio;
	private double boneDensity;
	private double muscleMassRatio;

	public String getDeviceSn() {
		return deviceSn;
	}

	public void setDeviceSn(String deviceSn) {
		this.deviceSn = deviceSn;
	}

	public float getWeight() {
		return weight;
	}

	public void setWeight(float weight) {
		this.weight = weight;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public float getResistance_1() {
		return resistance_1;
	}

	public void setResistance_1(float resistance_1) {
		this.resistance_1 = resistance_1;
	}

	public float getResistance_2() {
		return resistance_2;
	}

	public void setResistance_2(float resistance_2) {
		this.resistance_2 = resistance_2;
	}

	public int getUserNo() {
		return userNo;
	}

	public void setUserNo(int userNo) {
		this.userNo = userNo;
	}

	public int getWeightStatus() {
		return weightStatus;
	}

	public void setWeightStatus(int weightStatus) {
		this.weightStatus = weightStatus;
	}

	public int getImpedanceStatus() {
		return impedanceStatus;
	}

	public void setImpedanceStatus(int impedanceStatus) {
		this.impedanceStatus = impedanceStatus;
	}

	public boolean isHasAppendMeasurement() {
		return hasAppendMeasurement;
	}

	public void setHasAppendMeasurement(boolean hasAppendMeasurement) {
		this.hasAppendMeasurement = hasAppendMeasurement;
	}

	public String getAccuracyStatus() {
		return accuracyStatus;
	}

	public void setAccuracyStatus(String accuracyStatus) {
		this.accuracyStatus = accuracyStatus;
	}

	public double getBasalMetabolism() {
		return basalMetabolism;
	}

	public void setBasalMetabolism(double basalMetabolism) {
		this.basalMetabolism = basalMetabolism;
	}

	public double getBodyFatRatio() {
		return bodyFatRatio;
	}

	public void setBodyFatRatio(double bodyFatRatio) {
		this.bodyFatRatio = bodyFatRatio;
	}

	public double getBodyWaterRatio() {
		return bodyWaterRatio;
	}

	public void setBodyWaterRatio(double bodyWaterRatio) {
		this.bodyWaterRatio = bodyWaterRatio;
	}

	public double getBoneDensity() {
		return boneDensity;
	}

	public void setBoneDensity(double boneDensity) {
		this.boneDensity = boneDensity;
	}

	public double getMuscleMassRatio() {
		return muscleMassRatio;
	}

	public void setMuscleMassRatio(double muscleMassRatio) {
		this.muscleMassRatio = muscleMassRatio;
	}
}
