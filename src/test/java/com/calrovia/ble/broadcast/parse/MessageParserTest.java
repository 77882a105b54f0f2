package com.calrovia.ble.broadcast.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.calrovia.ble.bean.HandlerMessage;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.PedometerAlarmClock;
import com.calrovia.ble.bean.PedometerData;
import com.calrovia.ble.bean.PedometerHeartRateData;
import com.calrovia.ble.bean.PedometerInfo;
import com.calrovia.ble.bean.PedometerRunningStatus;
import com.calrovia.ble.bean.PedometerStepBatching;
import com.calrovia.ble.bean.WeightData_A2;
import com.calrovia.ble.bean.constant.PedometerSportsType;
import com.calrovia.ble.bean.constant.VibrationMode;
import com.calrovia.ble.bean.constant.WeekDay;
import com.calrovia.ble.push.setting.PedometerAlarmClockSetting;
import com.calrovia.ble.push.setting.PedometerSedentarySetting;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Payloads are laid out as RuleFactory's rules say. */
@RunWith(RobolectricTestRunner.class)
public class MessageParserTest {

	private static HandlerMessage message(String hex) {
		LsDeviceInfo device = new LsDeviceInfo();
		device.setDeviceId("D1");
		device.setBroadcastID("B1");
		HandlerMessage message = new HandlerMessage();
		message.setLsDevice(device);
		message.setData(hex);
		return message;
	}

	private static Object parse(Class type, String hex) {
		return MessageParser.parseMessage(type, message(hex));
	}

	private static List alarms(PedometerAlarmClockSetting setting) throws Exception {
		Field field = PedometerAlarmClockSetting.class.getDeclaredField("alarmClocks");
		field.setAccessible(true);
		return (List) field.get(setting);
	}

	/** cmd C8, MAC, model "405A1", "V1.0", "H1.0", zone 0x50, then flag and 4 bytes. */
	private static final String INFO = "C8" + "AABBCCDDEEFF" + "3430354131" + "56312E30" + "48312E30" + "50";

	@Test
	public void parsesPedometerInfo() {
		// flag 1: detection on, off from 22:00 to 07:00; zone (0x50 - 48) / 4 = +8 h
		assertEquals("PedometerInfo [macAddress=AA:BB:CC:DD:EE:FF, modelNumber=405A1, softwareVersion=V1.0,"
				+ " hardwareVersion=H1.0, currentTimeZone=8.0, enableHeartRateDetection=true,"
				+ " disableDetectionStartTime=22:00, disableDetectionEndTime=07:00, measurementDataSize=null]",
				parse(PedometerInfo.class, INFO + "01" + "1600" + "0700").toString());
		// flag 2: the same four bytes are the number of records to come
		PedometerInfo info = (PedometerInfo) parse(PedometerInfo.class, INFO + "02" + "00000064");
		assertEquals(Integer.valueOf(100), info.getMeasurementDataSize());
	}

	@Test
	public void parsesStepRecords() {
		// C7: steps, utc, amount (FLOAT), calories (FLOAT), minutes, metres, battery/sleep/intensity bits, voltage;
		// voltage 0x64 = 1.6f + 1.00 V, the float base shows in the last digit
		String row1 = "000003E8" + "6553F100" + "FE0000C8" + "FF0004D2" + "001E" + "000002EE" + "B3" + "64";
		String row2 = "000007D0" + "6553F22C" + "FE000064" + "FF000064" + "000A" + "00000190" + "42" + "32";
		List list = MessageParser.parseList(PedometerData.class, message("C7" + row1 + row2));
		assertEquals(Arrays.asList(
				"PedometerData [deviceSn=null, broadcastId=B1, deviceId=D1, walkSteps=1000, utc=1700000000,"
						+ " examount=2.0, calories=123.4, exerciseTime=30, distance=750, battery=5, sleepStatus=2,"
						+ " intensityLevel=3, batteryVoltage=2.6, batteryPercent=60]",
				"PedometerData [deviceSn=null, broadcastId=B1, deviceId=D1, walkSteps=2000, utc=1700000300,"
						+ " examount=1.0, calories=10.0, exerciseTime=10, distance=400, battery=2, sleepStatus=0,"
						+ " intensityLevel=2, batteryVoltage=2.1, batteryPercent=10]"),
				Arrays.asList(list.get(0).toString(), list.get(1).toString()));
		assertEquals(2, list.size());

		// 20-second steps: 8A = 10 steps repeated (flag 1) 03 times, 05 = 5 steps once (flag 0)
		Object batch = parse(PedometerStepBatching.class, "6553F100" + "64" + "0002" + "8A03" + "0500");
		assertEquals("PedometerStepBatching [sendingPeriod=2, timeGap=20, utc=1700000000, batteryVoltage=2.6,"
				+ " remainCount=2, steps=[10, 10, 10, 5]]", batch.toString());
	}

	@Test
	public void parsesHeartRates() {
		// cmd 73 (sport heart rates), utc, 0x0C x 5 s, 5 remaining, then one rate a byte
		assertEquals("PedometerHeartRateData [deviceId=D1, broadcastId=B1, type=1, utc=1700000000, deltaUtc=60,"
				+ " remainCount=5, heartRates=[72, 75, 80]]",
				parse(PedometerHeartRateData.class, "73" + "6553F100" + "0C" + "0005" + "484B50").toString());
	}

	@Test
	public void parsesRunningStatus() {
		// one pause, 3600 s, 5000 steps, 300 kcal, HR 170/140, pitch 180/160, then the pause's two UTCs
		PedometerRunningStatus status = (PedometerRunningStatus) parse(PedometerRunningStatus.class, "01"
				+ "00000E10" + "001388" + "0000012C" + "AA" + "8C" + "00B4" + "00A0" + "6553F358" + "6553F394");
		assertEquals("PedometerRunningStatus [deviceId=D1, broadcastId=B1, stateList=[SportsWalkingState"
				+ " [startUTC=1700000600, endUTC=1700000660, state=1]], runningTime=3600, totalSteps=5000,"
				+ " maxCalories=300.0, maxHeartRate=170, avgHeartRate=140, maxPitch=180, avgPitch=160, maxSpeed=0.0,"
				+ " avgSpeed=0.0, distance=0, dataType=0, sportsMode=RUNNING, reserved=0]", status.toString());

		// recorded in the new running mode: 3000 (x0.1) kcal, HR 170/140, speed 12.50/10.00, 5000 m, no pause
		HandlerMessage message = message("00" + "00000E10" + "001388" + "00000BB8" + "AA" + "8C" + "04E2" + "03E8" + "00001388");
		message.setSportMode(PedometerSportsType.RUNNABLE_NEW);
		status = (PedometerRunningStatus) MessageParser.parseMessage(PedometerRunningStatus.class, message);
		assertEquals(Arrays.asList(300.0f, 12.5f, 10.0f, 5000, 0), Arrays.asList(status.getMaxCalories(),
				status.getMaxSpeed(), status.getAvgSpeed(), status.getDistance(), status.getStateList().size()));
	}

	@Test
	public void parsesAlarmSetting() throws Exception {
		// switch on, 2 rows of index, switch, hh mm, day bits, mode, duration, intensities: 07:30 and 21:00
		PedometerAlarmClockSetting setting = (PedometerAlarmClockSetting) parse(PedometerAlarmClockSetting.class,
				"01" + "02" + "0101071E01020A0503" + "020015004000050101");
		assertTrue(setting.toString().startsWith("PedometerAlarmClockSetting [enable=true"));
		List alarms = alarms(setting);
		assertEquals(2, alarms.size());
		PedometerAlarmClock first = (PedometerAlarmClock) alarms.get(0);
		assertEquals(Arrays.asList("D1", true, "07:30", Arrays.asList(WeekDay.MONDAY),
				VibrationMode.INTERMITTENT_VIBRATION2, 10, 5, 3),
				Arrays.asList(first.getDeviceId(), first.isEnableSwitch(), first.getTime(), first.getRepeatDay(),
						first.getVibrationMode(), first.getVibrationDuration(), first.getVibrationIntensity1(),
						first.getVibrationIntensity2()));
		PedometerAlarmClock second = (PedometerAlarmClock) alarms.get(1);
		assertEquals(Arrays.asList(false, "21:00", Arrays.asList(WeekDay.SUNDAY), VibrationMode.CONTINUOUS_VIBRATION),
				Arrays.asList(second.isEnableSwitch(), second.getTime(), second.getRepeatDay(),
						second.getVibrationMode()));

		// sedentary reminders are laid out as alarms with an end time: 09:00-12:00 and 14:00-18:30
		assertEquals("PedometerSedentarySetting [enable=true, sedentaryInfos=[PedometerSedentaryInfo"
				+ " [enableSedentaryReminder=true, reminderStartTime=09:00, reminderEndTime=12:00, enableSedentaryTime=0,"
				+ " vibrationDuration=10, repeatDay=[MONDAY], vibrationMode=INTERMITTENT_VIBRATION2, vibrationIntensity1=5,"
				+ " vibrationIntensity2=3], PedometerSedentaryInfo [enableSedentaryReminder=false, reminderStartTime=14:00,"
				+ " reminderEndTime=18:30, enableSedentaryTime=0, vibrationDuration=5, repeatDay=[SUNDAY],"
				+ " vibrationMode=CONTINUOUS_VIBRATION, vibrationIntensity1=1, vibrationIntensity2=1]]]",
				parse(PedometerSedentarySetting.class, "01" + "02" + "010109000C0001020A0503" + "02000E00121E4000050101").toString());

		// day bits of several days: MONDAY, WEDNESDAY and FRIDAY; MONDAY and SUNDAY
		List weekdays = alarms((PedometerAlarmClockSetting) parse(PedometerAlarmClockSetting.class, "01" + "01" + "0101071E15020A0503"));
		assertEquals(Arrays.asList(WeekDay.MONDAY, WeekDay.WEDNESDAY, WeekDay.FRIDAY), ((PedometerAlarmClock) weekdays.get(0)).getRepeatDay());
		assertTrue(parse(PedometerSedentarySetting.class, "01" + "01" + "010109000C0041020A0503").toString()
				.contains("repeatDay=[MONDAY, SUNDAY]"));
	}

	@Test
	public void parsesFatScaleData() {
		// 73.00 kg (FLOAT), utc, 500 and 450 ohm, user 2, status 0x35 = weight 1, impedance 2, append, accuracy 1
		WeightData_A2 data = (WeightData_A2) parse(WeightData_A2.class,
				"FE001C84" + "6553F100" + "01F4" + "01C2" + "02" + "35");
		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(1700000000000L));
		assertEquals(Arrays.asList("D1", "B1", 73.0f, date, 500f, 450f, 2, 1, 2, true, "1"),
				Arrays.asList(data.getDeviceId(), data.getBroadcastId(), data.getWeight(), data.getDate(),
						data.getResistance_1(), data.getResistance_2(), data.getUserNo(), data.getWeightStatus(),
						data.getImpedanceStatus(), data.isHasAppendMeasurement(), data.getAccuracyStatus()));
	}

	@Test
	public void badInputGivesNothingOrPartialResults() throws Exception {
		// a type without a no-arg constructor, or one the parser does not know
		assertNull(MessageParser.parseMessage(Integer.class, message("00")));
		assertEquals(0, MessageParser.parseList(Integer.class, message("00")).size());
		// no data: no command, nothing filled in
		assertEquals("PedometerHeartRateData [deviceId=null, broadcastId=null, type=0, utc=0, deltaUtc=0,"
				+ " remainCount=0, heartRates=[]]", parse(PedometerHeartRateData.class, "").toString());
		assertEquals(0, MessageParser.parseList(PedometerData.class, message("")).size());
		// a record cut short is dropped
		String row = "000003E8" + "6553F100" + "FE0000C8" + "FF0004D2" + "001E" + "000002EE" + "B3" + "64";
		assertEquals(1, MessageParser.parseList(PedometerData.class, message("C7" + row + row.substring(0, 20))).size());
		// a count of FF (-1) means no table: the record stays empty, the alarms unset
		PedometerRunningStatus status = (PedometerRunningStatus) parse(PedometerRunningStatus.class, "FF" + "00000E10");
		assertEquals(Arrays.asList(0, 0), Arrays.asList(status.getRunningTime(), status.getStateList().size()));
		assertNull(alarms((PedometerAlarmClockSetting) parse(PedometerAlarmClockSetting.class, "01FF")));
		// flag 2 without the four size bytes: the parser reads past the end
		assertThrows(StringIndexOutOfBoundsException.class, () -> parse(PedometerInfo.class, INFO + "02"));
	}
}
