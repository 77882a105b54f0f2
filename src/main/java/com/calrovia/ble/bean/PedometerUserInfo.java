/*
 * Holds the wearer profile and week targets for one pedometer, with a getter and setter per field.
 * Each setter stores its argument as is, so units and ranges are the caller's to keep. Four week
 * targets sit side by side; targetState says which one applies, and the others keep whatever was
 * last set.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.bean.constant.PedometerTargetState;

/**
 * The wearer of a pedometer: weight in kg, height in m, and the week target that targetState
 * names.
 */
public class PedometerUserInfo {
	private float weight;
	private float height;
	/**
	 * Nothing ties this to the target fields: changing it neither clears nor checks the target
	 * values.
	 */
	private PedometerTargetState targetState;
	/**
	 * The only int target; the other three are floats.
	 */
	private int weekTargetSteps;
	private float weekTargetCalories;
	private float weekTargetDistance;
	private float weekTargetExerciseAmount;

	public float getWeight() {
		return weight;
	}

	public void setWeight(float weight) {
		this.weight = weight;
	}

	public float getHeight() {
		return height;
	}

	public void setHeight(float height) {
		this.height = height;
	}

	public PedometerTargetState getTargetState() {
		return targetState;
	}

	public void setTargetState(PedometerTargetState targetState) {
		this.targetState = targetState;
	}

	public int getWeekTargetSteps() {
		return weekTargetSteps;
	}

	public void setWeekTargetSteps(int weekTargetSteps) {
		this.weekTargetSteps = weekTargetSteps;
	}

	public float getWeekTargetCalories() {
		return weekTargetCalories;
	}

	public void setWeekTargetCalories(float weekTargetCalories) {
		this.weekTargetCalories = weekTargetCalories;
	}

	public float getWeekTargetDistance() {
		return weekTargetDistance;
	}

	public void setWeekTargetDistance(float weekTargetDistance) {
		this.weekTargetDistance = weekTargetDistance;
	}

	public float getWeekTargetExerciseAmount() {
		return weekTargetExerciseAmount;
	}

	public void setWeekTargetExerciseAmount(float weekTargetExerciseAmount) {
		this.weekTargetExerciseAmount = weekTargetExerciseAmount;
	}

	/** The id of the device the user info is for. */
	private String deviceId;

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
}
