/*
 * Holds one A3 scale reading on top of BaseDeviceData, with a getter and setter per field. Two
 * helpers turn integer status codes into this bean's boolean statuses. Setters store values
 * unchanged, so utc and date are independent: setting one does not update the other.
 */
package com.calrovia.ble.bean;

/**
 * A weight reading of an A3 scale, in kg, with the body composition of a following append
 * notification; utc is in seconds, impedance in ohm.
 */
public class WeightData_A3 extends BaseDeviceData {
	private String deviceSn;
	/**
	 * A double in kg, wider than the float weight of WeightData_A2.
	 */
	private double weight;
	private long utc;
	private String date;
	private double impedance;
	private int userId;
	/**
	 * Booleans here, where WeightData_A2 keeps int codes; the two status helpers at the end
	 * convert between them.
	 */
	private boolean weightStatus;
	private boolean impedanceStatus;
	private boolean appendMeasurement;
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

	public double getWeight() {
		return weight;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}

	public long getUtc() {
		return utc;
	}

	public void setUtc(long utc) {
		this.utc = utc;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public double getImpedance() {
		return impedance;
	}

	public void setImpedance(double impedance) {
		this.impedance = impedance;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public boolean isWeightStatus() {
		return weightStatus;
	}

	public void setWeightStatus(boolean weightStatus) {
		this.weightStatus = weightStatus;
	}

	public boolean isImpedanceStatus() {
		return impedanceStatus;
	}

	public void setImpedanceStatus(boolean impedanceStatus) {
		this.impedanceStatus = impedanceStatus;
	}

	public boolean isAppendMeasurement() {
		return appendMeasurement;
	}

	public void setAppendMeasurement(boolean appendMeasurement) {
		this.appendMeasurement = appendMeasurement;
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

	/** An A2 weight status code as this bean's status: true (stable) for code 0. */
	public boolean getWeightStatus(int status) {
		// Only the code matters: status 0 gives true and any other value, such as 1 or -1, gives
		// false. The bean's own weightStatus field is neither read nor changed, so callers pass
		// the result to setWeightStatus themselves.
		return status == 0;
	}

	/** An A2 impedance status code as this bean's status: true (valid) for code 0. */
	public boolean getImpedanceStatus(int status) {
		// Same rule as getWeightStatus(int): 0 gives true and any other code false, and
		// impedanceStatus is left untouched.
		return status == 0;
	}
}
