package com.calrovia.ble.bean;

/**
 * The user of a weight or fat scale, as written to the scale: height in m, gender 1 male, 2
 * female.
 */
public class WeightUserInfo extends BaseDeviceProperty {
	/** Length of the user info command; the bytes after the height stay zero. */
	private static final int COMMAND_LENGTH = 15;

	private String deviceId;
	private int productUserNumber;
	private int gender;
	private int age;
	private float height;

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setProductUserNumber(int productUserNumber) {
		this.productUserNumber = productUserNumber;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public void setHeight(float height) {
		this.height = height;
	}

	/**
	 * The user info command: [0x51, 0x00, user number, gender, age, height in cm], zero-filled to
	 * 15 bytes.
	 */
	public byte[] getBytes() {
		byte[] data = new byte[COMMAND_LENGTH];
		data[0] = BleGattUuids.DOWNLOAD_INFORMATION_CLAIM_USER_NUMBER_IN_PRODUCT_COMMAND;
		data[2] = (byte) productUserNumber;
		data[3] = (byte) gender;
		data[4] = (byte) age;
		data[5] = (byte) Math.round(height * 100);
		return data;
	}

	@Override
	public String toString() {
		return "WeightUserInfo [deviceId=" + deviceId + ", productUserNumber=" + productUserNumber
				+ ", gender=" + gender + ", age=" + age + ", height=" + height + "]";
	}
}
