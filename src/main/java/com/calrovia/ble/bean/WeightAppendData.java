/*
 * Plain holder for nine double values: basal metabolism, body fat, water and muscle ratios, bone
 * density, imp, BMI, protein content and visceral fat. Each has a getter and a setter that store
 * and return the value with no range checks. Fields start at 0.0, so a value that was never set
 * reads the same as a real zero.
 */
package com.calrovia.ble.bean;

public class WeightAppendData {

	private double basalMetabolism;
	private double bodyFatRatio;
	private double bodyWaterRatio;
	private double muscleMassRatio;
	private double boneDensity;
	private double imp;
	private double bmi;
	private double proteinContent;
	private double visceralFat;

	public double getVisceralFat() {
		return visceralFat;
	}

	public void setVisceralFat(double visceralFat) {
		this.visceralFat = visceralFat;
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

	public double getMuscleMassRatio() {
		return muscleMassRatio;
	}

	public void setMuscleMassRatio(double muscleMassRatio) {
		this.muscleMassRatio = muscleMassRatio;
	}

	public double getBoneDensity() {
		return boneDensity;
	}

	public void setBoneDensity(double boneDensity) {
		this.boneDensity = boneDensity;
	}

	public double getImp() {
		return imp;
	}

	public void setImp(double imp) {
		this.imp = imp;
	}

	public double getBmi() {
		return bmi;
	}

	public void setBmi(double bmi) {
		this.bmi = bmi;
	}

	public double getProteinContent() {
		return proteinContent;
	}

	public void setProteinContent(double proteinContent) {
		this.proteinContent = proteinContent;
	}

	/**
	 * Prints all nine values in field order, so visceralFat comes last even though its accessors
	 * are declared first.
	 */
	@Override
	public String toString() {
		return "WeightAppendData [basalMetabolism=" + basalMetabolism + ", bodyFatRatio=" + bodyFatRatio
				+ ", bodyWaterRatio=" + bodyWaterRatio + ", muscleMassRatio=" + muscleMassRatio + ", boneDensity="
				+ boneDensity + ", imp=" + imp + ", bmi=" + bmi + ", proteinContent=" + proteinContent
				+ ", visceralFat=" + visceralFat + "]";
	}

}
