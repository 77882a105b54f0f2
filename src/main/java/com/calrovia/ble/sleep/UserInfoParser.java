package com.calrovia.ble.sleep;

import com.calrovia.ble.bean.BloodPressureData;
import com.calrovia.ble.bean.CurrentTime;
import com.calrovia.ble.bean.HeightData;
import com.calrovia.ble.bean.KitchenScaleData;
import com.calrovia.ble.bean.PedometerData;
import com.calrovia.ble.bean.WeightData_A2;
import com.calrovia.ble.bean.WeightData_A3;
import com.calrovia.ble.broadcast.BloodPressureParser;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Turns values that devices send into the SDK's objects.
 */
public class UserInfoParser {

	/**
	 * A device time zone: hex text counting quarter hours from 48 (UTC), so "50" is UTC+8 and
	 * "2c" UTC-1; gives the offset in hours.
	 */
	public static float parseTimeZone(String hex) {
		return (Integer.parseInt(hex, 16) - 48) / 4f;
	}

	/** A UTC time in seconds as local time in the given pattern. */
	public static String formatUtc(long utc, String pattern) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(utc * 1000));
	}

	/**
	 * A pedometer record: utc uint32 (seconds), sleep status uint8, intensity level uint8. Null
	 * when shorter than 6 bytes.
	 */
	public static PedometerData parsePedometer(byte[] data) {
		if (data == null || data.length < 6) {
			return null;
		}
		PedometerData pedometer = new PedometerData();
		pedometer.setUtc(ByteBuffer.wrap(data, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL);
		pedometer.setSleepStatus(data[4] & 0xFF);
		pedometer.setIntensityLevel(data[5] & 0xFF);
		return pedometer;
	}

	/**
	 * A height measurement: flags uint8 (bit 0: inch x 0.1 instead of m x 0.001, as the height of
	 * the Weight Measurement 0x2A9D; bit 1: time stamp present), height uint16, time stamp (7).
	 * Null when shorter than the flags require.
	 */
	public static HeightData parseHeight(byte[] data) {
		if (data == null || data.length < 3 || data.length < 3 + ((data[0] & 0x02) != 0 ? 7 : 0)) {
			return null;
		}
		HeightData height = new HeightData();
		boolean inch = (data[0] & 0x01) != 0;
		height.setHeight(inch ? uint16(data, 1) / 10f : uint16(data, 1) / 1000f);
		height.setUnit(inch ? "inch" : "m");
		if ((data[0] & 0x02) != 0) {
			CurrentTime time = new CurrentTime(Arrays.copyOfRange(data, 3, 10));
			height.setUtc(time.getUtc());
			height.setDate(time.getTime());
		}
		return height;
	}

	/**
	 * A weight measurement (0x8A21, 0x8A24), laid out as the Weight Measurement 0x2A9D with the
	 * scale's own fields in the flags' reserved bits. Flags uint8: bit 0 lb x 0.01 instead of kg x
	 * 0.005 (the weight is given in kg), bit 1 time stamp (7), bit 2 user id uint8, bit 3 BMI and
	 * height uint16 each (skipped), bit 4 the 5 kHz and 50 kHz impedances uint16 ohm each, bit 5
	 * body composition follows on 0x8A22, bit 6 weight unstable (weight status 1), bit 7 impedance
	 * invalid (impedance status 1). Fields follow the flags in that order. Null when shorter than
	 * the flags require.
	 */
	public static WeightData_A2 parseWeightA2(byte[] data) {
		if (data == null || data.length < 1 || data.length < weightLength(data[0])) {
			return null;
		}
		int flags = data[0] & 0xFF;
		WeightData_A2 weight = new WeightData_A2();
		weight.setWeight((flags & 0x01) != 0 ? uint16(data, 1) / 100f * 0.45359237f : uint16(data, 1) / 200f);
		int position = 3;
		if ((flags & 0x02) != 0) {
			weight.setDate(new CurrentTime(Arrays.copyOfRange(data, position, position + 7)).getTime());
			position += 7;
		}
		if ((flags & 0x04) != 0) {
			weight.setUserNo(data[position] & 0xFF);
			position += 1;
		}
		if ((flags & 0x08) != 0) {
			position += 4;
		}
		if ((flags & 0x10) != 0) {
			weight.setResistance_1(uint16(data, position));
			weight.setResistance_2(uint16(data, position + 2));
		}
		weight.setHasAppendMeasurement((flags & 0x20) != 0);
		weight.setWeightStatus(flags >> 6 & 0x01);
		weight.setImpedanceStatus(flags >> 7 & 0x01);
		return weight;
	}

	/**
	 * The body composition that follows a weight measurement (0x8A22): body fat, body water and
	 * muscle mass ratio in 0.1 %, bone density in 0.1 kg and basal metabolism in kcal, uint16 each.
	 * The values go on the given reading, or a new one when it is null. Null when shorter than 10
	 * bytes.
	 */
	public static WeightData_A2 parseFatAppend(WeightData_A2 weight, byte[] data) {
		if (data == null || data.length < 10) {
			return null;
		}
		WeightData_A2 result = weight != null ? weight : new WeightData_A2();
		result.setBodyFatRatio(uint16(data, 0) / 10.0);
		result.setBodyWaterRatio(uint16(data, 2) / 10.0);
		result.setMuscleMassRatio(uint16(data, 4) / 10.0);
		result.setBoneDensity(uint16(data, 6) / 10.0);
		result.setBasalMetabolism(uint16(data, 8));
		return result;
	}

	/**
	 * A generic fat scale's measurement: a weight measurement (as parseWeightA2) directly followed
	 * by its body composition (as parseFatAppend).
	 */
	public static WeightData_A2 parseFat(byte[] data) {
		WeightData_A2 weight = parseWeightA2(data);
		if (weight == null) {
			return null;
		}
		return parseFatAppend(weight, Arrays.copyOfRange(data, weightLength(data[0]), data.length));
	}

	/** An A3 weight measurement (0x8A24), in the layout of parseWeightA2. */
	public static WeightData_A3 parseWeightA3(byte[] data) {
		WeightData_A2 reading = parseWeightA2(data);
		if (reading == null) {
			return null;
		}
		WeightData_A3 weight = new WeightData_A3();
		weight.setDate(reading.getDate());
		weight.setWeight(reading.getWeight());
		weight.setImpedance(reading.getResistance_2());
		weight.setUserId(reading.getUserNo());
		weight.setImpedanceStatus(weight.getImpedanceStatus(reading.getImpedanceStatus()));
		weight.setWeightStatus(weight.getWeightStatus(reading.getWeightStatus()));
		weight.setAppendMeasurement(reading.isHasAppendMeasurement());
		if ((data[0] & 0x02) != 0) {
			weight.setUtc(new CurrentTime(Arrays.copyOfRange(data, 3, 10)).getUtc());
		}
		return weight;
	}

	/**
	 * An A3 body composition (0x8A22), in the layout of parseFatAppend; the values go on the given
	 * reading, or a new one when it is null.
	 */
	public static WeightData_A3 parseWeightA3Append(WeightData_A3 weight, byte[] data) {
		WeightData_A2 composition = parseFatAppend(null, data);
		if (composition == null) {
			return null;
		}
		WeightData_A3 result = weight != null ? weight : new WeightData_A3();
		result.setBodyFatRatio(composition.getBodyFatRatio());
		result.setBodyWaterRatio(composition.getBodyWaterRatio());
		result.setMuscleMassRatio(composition.getMuscleMassRatio());
		result.setBoneDensity(composition.getBoneDensity());
		result.setBasalMetabolism(composition.getBasalMetabolism());
		return result;
	}

	/** A Blood Pressure Measurement, as BloodPressureParser reads it. */
	public static BloodPressureData parseBloodPressureData(byte[] data) {
		return BloodPressureParser.parseBloodPressure(data);
	}

	/**
	 * A kitchen-scale reading: flags uint8 (bit 0: oz instead of g; bit 1: time stamp present),
	 * weight uint16 x 0.1, time stamp (7). Null when shorter than the flags require.
	 */
	public static KitchenScaleData parseKitchenScale(byte[] data) {
		if (data == null || data.length < 3 || data.length < 3 + ((data[0] & 0x02) != 0 ? 7 : 0)) {
			return null;
		}
		KitchenScaleData scale = new KitchenScaleData();
		scale.setWeight(uint16(data, 1) / 10f);
		scale.setUnit((data[0] & 0x01) != 0 ? "oz" : "g");
		if ((data[0] & 0x02) != 0) {
			CurrentTime time = new CurrentTime(Arrays.copyOfRange(data, 3, 10));
			scale.setUtc(time.getUtc());
			scale.setDate(time.getTime());
		}
		return scale;
	}

	/** The bytes a weight measurement with these flags takes (see parseWeightA2). */
	private static int weightLength(byte flags) {
		return 3 + ((flags & 0x02) != 0 ? 7 : 0) + ((flags & 0x04) != 0 ? 1 : 0) + ((flags & 0x08) != 0 ? 4 : 0)
				+ ((flags & 0x10) != 0 ? 4 : 0);
	}

	/** The unsigned little-endian 16-bit value at the position. */
	private static int uint16(byte[] data, int position) {
		return ByteFormatter.bytesToShort(Arrays.copyOfRange(data, position, position + 2));
	}

	/**
	 * The user info a scale pushes (0xC0), in the layout the phone writes it: [command, 0x00, user
	 * number, gender, age, height in cm]; null when shorter.
	 */
	public static com.calrovia.ble.bean.WeightUserInfo parseWeightUserInfo(byte[] data) {
		if (data == null || data.length < 6) {
			return null;
		}
		com.calrovia.ble.bean.WeightUserInfo userInfo = new com.calrovia.ble.bean.WeightUserInfo();
		userInfo.setProductUserNumber(data[2] & 0xFF);
		userInfo.setGender(data[3] & 0xFF);
		userInfo.setAge(data[4] & 0xFF);
		userInfo.setHeight((data[5] & 0xFF) / 100f);
		return userInfo;
	}

	/**
	 * The user number of a user-list entry an A3 device sends while pairing: [0x83, user number,
	 * the name in UTF-8, zero-padded]; -1 (no user) when shorter than 2 bytes.
	 */
	public static int parseUserNumber(byte[] data) {
		if (data == null || data.length < 2) {
			return -1;
		}
		return data[1] & 0xFF;
	}

	/** The name of a user-list entry (see parseUserNumber), up to its first zero byte; "" when none. */
	public static String parseUserName(byte[] data) {
		int end = 2;
		while (data != null && end < data.length && data[end] != 0) {
			end++;
		}
		return end <= 2 ? "" : new String(data, 2, end - 2, java.nio.charset.Charset.forName("UTF-8"));
	}

	/** The phone's local date and time now: year, month (1-12), day, hour (0-23), minute, second. */
	public static int getYear() {
		return java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
	}

	public static int getMonth() {
		return java.util.Calendar.getInstance().get(java.util.Calendar.MONTH) + 1;
	}

	public static int getDay() {
		return java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_MONTH);
	}

	public static int getHour() {
		return java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
	}

	public static int getMinute() {
		return java.util.Calendar.getInstance().get(java.util.Calendar.MINUTE);
	}

	public static int getSecond() {
		return java.util.Calendar.getInstance().get(java.util.Calendar.SECOND);
	}

	/** A time zone in quarter hours from UTC as a device takes it, the text parseTimeZone reads. */
	public static String toTimeZoneHex(int quarterHours) {
		return Integer.toHexString(48 + quarterHours);
	}
}
