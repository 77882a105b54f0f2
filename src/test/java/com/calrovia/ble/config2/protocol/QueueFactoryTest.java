/*
 * Checks the ConnectStep queues that QueueFactory builds for data sync, pairing, Wi-Fi setup and
 * firmware upgrade, along with the byte frames carried by their write steps. Stored user and alarm
 * settings are put into the UserInfoManager singleton under a device's MAC before the sync queue
 * is built, so they end up in that queue's frames. Queues are copied to lists in iteration order,
 * so each expected step list also fixes the order in which the steps run.
 */
package com.calrovia.ble.config2.protocol;

import static com.calrovia.ble.config2.protocol.ConnectStep.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.PedometerAlarmClock;
import com.calrovia.ble.bean.PedometerUserInfo;
import com.calrovia.ble.bean.WeightUserInfo;
import com.calrovia.ble.bean.constant.PedometerTargetState;
import com.calrovia.ble.bean.constant.VibrationMode;
import com.calrovia.ble.bean.constant.WeekDay;
import com.calrovia.ble.push.UserInfoManager;
import com.calrovia.ble.sleep.ByteFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Queue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QueueFactoryTest {

	private static LsDeviceInfo device(String mac, String protocol, String type) {
		LsDeviceInfo info = new LsDeviceInfo();
		info.setMacAddress(mac);
		info.setProtocolType(protocol);
		info.setDeviceType(type);
		return info;
	}

	/**
	 * Copies the raw queue in its iteration order, so a list index matches the step's position in
	 * the run.
	 */
	private static List<ActionEvent> items(Queue queue) {
		return new ArrayList<ActionEvent>(queue);
	}

	private static List<ConnectStep> steps(Collection<ActionEvent> queue) {
		List<ConnectStep> steps = new ArrayList<ConnectStep>();
		for (ActionEvent item : queue) {
			steps.add(item.getStep());
		}
		return steps;
	}

	private static String hex(ActionEvent item) {
		// Gives the hex of one step's payload. Steps with no payload have null content and are
		// checked directly instead.
		return ByteFormatter.toHexString(item.getContent());
	}

	@Test
	public void a2PedometerSyncQueueWritesTheStoredAlarmAndUserSettings() {
		PedometerUserInfo user = new PedometerUserInfo();
		user.setWeight(70.5f);
		user.setHeight(1.75f);
		user.setTargetState(PedometerTargetState.STEP);
		user.setWeekTargetSteps(70000);
		PedometerAlarmClock alarm = new PedometerAlarmClock();
		alarm.setEnableSwitch(true);
		alarm.setTime("07:30");
		alarm.setRepeatDay(Arrays.asList(WeekDay.MONDAY, WeekDay.WEDNESDAY));
		alarm.setVibrationMode(VibrationMode.INTERMITTENT_VIBRATION2);
		alarm.setVibrationDuration(10);
		alarm.setVibrationIntensity1(3);
		alarm.setVibrationIntensity2(4);
		UserInfoManager.getInstance().setPedometerUserInfo("A2:00:00:00:00:04", user);
		UserInfoManager.getInstance().setPedometerAlarmClock("A2:00:00:00:00:04", alarm);

		// Taken before the queue is built, so the time frame must fall between now and two seconds
		// later, which allows for a clock tick in between.
		long now = System.currentTimeMillis() / 1000;
		// The protocol given in lowercase "a2" still selects the A2 pedometer queue.
		Queue queue = QueueFactory.createDataSyncQueue(device("A2:00:00:00:00:04", "a2", "04"));

		assertEquals(Arrays.asList(CONNECT_DEVICE, SET_NOTIFY_FOR_CHARACTERISTICS, RECEIVE_RANDOM_NUMBER,
				WRITE_XOR_RESULTS, WRITE_UTC_TIME, WRITE_ALARM_CLOCK, WRITE_USER_MESSAGE_TO_PEDOMETER,
				WRITE_TARGET_STATE_TO_PEDOMETER, WRITE_PEDOMETER_USER_INFO_DONE, WRITE_DISCONNECT,
				PROCESSING_UPLOADED_RESULTS), steps(queue));
		List<ActionEvent> items = items(queue);
		byte[] utc = items.get(4).getContent();
		assertEquals(0x02, utc[0]);
		// The first byte is the frame type. The next four bytes are the seconds, and the mask
		// reads them as an unsigned value.
		long sent = ByteFormatter.bytesToInt(Arrays.copyOfRange(utc, 1, 5)) & 0xFFFFFFFFL;
		assertTrue(sent >= now && sent <= now + 2);
		// 07 1E is the 07:30 alarm time, and 0A 03 04 match the duration 10 and the intensities 3
		// and 4.
		assertEquals("4201071E05020A0304", hex(items.get(5)));
		// The 70.5 weight shows as 0x1B8A = 7050 and the 1.75 height as 0x00AF = 175, both in
		// hundredths.
		assertEquals("041B8A00AF", hex(items.get(6)));
		// The last four bytes, 0x00011170 = 70000, are the weekly step target.
		assertEquals("060000011170", hex(items.get(7)));
		// The step that closes the user info writes has no payload.
		assertNull(items.get(8).getContent());
		assertEquals("22", hex(items.get(9)));
	}

	@Test
	public void a3ScaleSyncQueueWritesTheStoredUserBeforeTheTime() {
		WeightUserInfo user = new WeightUserInfo();
		user.setProductUserNumber(2);
		user.setGender(1);
		user.setAge(30);
		user.setHeight(1.8f);
		// Each test stores under its own MAC, which keeps one test's stored settings out of
		// another test's queue.
		UserInfoManager.getInstance().setWeightUserInfo("A3:00:00:00:00:01", user);

		Queue queue = QueueFactory.createDataSyncQueue(device("A3:00:00:00:00:01", "A3", "01"));

		assertEquals(Arrays.asList(CONNECT_DEVICE, SET_NOTIFY_FOR_CHARACTERISTICS, RECEIVE_RANDOM_NUMBER,
				WRITE_XOR_RESULTS, WRITE_USER_INFO, WRITE_UTC_TIME, WRITE_DISCONNECT, PROCESSING_UPLOADED_RESULTS),
				steps(queue));
		// User number 2, gender 1, age 0x1E = 30 and height 0xB4 = 180, which is 1.8 times 100,
		// zero-padded to 15 bytes.
		assertEquals("510002011EB4000000000000000000", hex(items(queue).get(4)));
	}

	@Test
	public void pairingQueuesFollowTheProtocolAndRegisterState() {
		LsDeviceInfo a6 = device("A6:00:00:00:00:01", "A6", "02");
		// With register status 0, the A6 queue has the register write and its result before the
		// auth and bind steps.
		a6.setRegisterStatus(0);
		Queue queue = QueueFactory.createPairingQueue(a6);
		assertEquals(Arrays.asList(CONNECT_DEVICE, READ_DEVICE_INFO, READ_FEATURE_INFO,
				SET_INDICATE_FOR_CHARACTERISTICS, REQUEST_DEVICE_ID, WRITE_REGISTER, RECEIVE_REGISTER_RESULT,
				RECEIVE_AUTH, WRITE_AUTH_RESPONSE, REQUEST_BIND_STATE, WRITE_BIND_NOTICE, RECEIVE_BIND_RESULT,
				WRITE_USER_INFO, WRITE_DISCONNECT), steps(queue));

		// an A3 scale without a stored user gets the default user frame; the broadcast ID is random
		List<ActionEvent> a3 = items(QueueFactory.createPairingQueue(device("A3:00:00:00:00:09", "A3", "01")));
		assertEquals(Arrays.asList(CONNECT_DEVICE, READ_DEVICE_INFO, SET_NOTIFY_FOR_CHARACTERISTICS,
				RECEIVE_PASSWORD, WRITE_BROADCAST_ID, RECEIVE_RANDOM_NUMBER, WRITE_XOR_RESULTS,
				WRITE_BIND_USER_NUMBER, WRITE_USER_INFO, WRITE_UTC_TIME, WRITE_DISCONNECT,
				PROCESSING_PAIRED_RESULTS), steps(a3));
		// Only the frame type 0x21 and the length of five bytes are fixed; the four bytes after
		// the type vary from run to run.
		assertEquals(5, a3.get(4).getContent().length);
		assertEquals(0x21, a3.get(4).getContent()[0]);
		// This is the same user frame layout a stored user would give, with every field zero.
		assertEquals("510000000000000000000000000000", hex(a3.get(8)));
	}

	@Test
	public void wifiAndUpgradeQueues() {
		List<ActionEvent> wifi = items(QueueFactory.createWifiQueue("home", "pw1"));
		assertEquals(Arrays.asList(CONNECT_DEVICE, SET_INDICATE_FOR_CHARACTERISTICS, WRITE_WIFI_SSID,
				WRITE_WIFI_PASSWORD, WAITING_FOR_DISCONNECT), steps(wifi));
		// Each Wi-Fi frame is a type byte (1 for the SSID, 2 for the password), a length byte and
		// then the characters, so "home" gives 1, 4 and four bytes.
		assertArrayEquals(new byte[] { 1, 4, 'h', 'o', 'm', 'e' }, wifi.get(2).getContent());
		assertArrayEquals(new byte[] { 2, 3, 'p', 'w', '1' }, wifi.get(3).getContent());

		assertEquals(Arrays.asList(CONNECT_DEVICE, SET_INDICATE_FOR_CHARACTERISTICS, WRITE_START_DFU_COMMAND,
				WRITE_IMAGE_SIZE_COMMAND, WRITE_INIT_DFU_COMMAND, WRITE_RECEIVE_FIRMWARE_IMAGE_COMMAND,
				WRITE_FILE_DATA_TO_DEVICE, WRITE_VALIDATE_FIRMWARE_COMMAND, WRITE_ACTIVATE_AND_RESET_COMMAND,
				WAITING_TO_RECEIVE_DATA), steps(QueueFactory.createDfuQueue()));
	}

	@Test
	public void unknownProtocolsAndInvalidInfoGiveNoQueue() {
		// Null info, protocols the factory has no queue for, and createProtocolQueue for null or
		// A2 all give null rather than a queue or an exception.
		assertNull(QueueFactory.createDataSyncQueue(null));
		assertNull(QueueFactory.createDataSyncQueue(device("00:00:00:00:00:01", "", "01")));
		assertNull(QueueFactory.createDataSyncQueue(device("00:00:00:00:00:01", "A9", "01")));
		assertNull(QueueFactory.createPairingQueue(device("00:00:00:00:00:01", null, "01")));
		assertNull(QueueFactory.createPairingQueue(device("00:00:00:00:00:01", "WECHAT_PEDOMETER", "04")));
		assertNull(QueueFactory.createProtocolQueue(null));
		assertNull(QueueFactory.createProtocolQueue(com.calrovia.ble.bean.constant.ProtocolType.A2));
	}
}
