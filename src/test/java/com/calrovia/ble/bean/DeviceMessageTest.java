/*
 * Checks the bytes that the command beans send to the device. Each getData array starts with the
 * PacketProfile command byte that getCmd also reports, and the fields follow in a fixed order.
 * Each test builds beans through constructors and setters and compares the whole array. Two tests
 * change a bean after a first encode, which shows that getData reads the current fields on every
 * call. The edge cases are malformed time strings, a null sport mode and a missing GPS status.
 */
package com.calrovia.ble.bean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.PedometerSportsType;
import com.calrovia.ble.bean.constant.PhoneGpsStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceMessageTest {

	/**
	 * Narrows the profile's int command value to the one byte that opens every expected array,
	 * while getCmd is compared against the int itself.
	 */
	private static byte cmd(PacketProfile profile) {
		return (byte) profile.getCommndValue();
	}

	/**
	 * The interval 0x0102 has different high and low bytes, so the expected arrays show their
	 * order; the vibration count 3 ends up as the last byte.
	 */
	private static MoodRecordReminder reminder(String start, String end) {
		MoodRecordReminder reminder = new MoodRecordReminder();
		reminder.setEnable(true);
		reminder.setStartTime(start);
		reminder.setEndTime(end);
		reminder.setVibrationTime(3);
		reminder.setVibrationInterval(0x0102);
		return reminder;
	}

	@Test
	public void encodesSettingsAndCommandsAsSentToTheDevice() {
		ActiveMinutes minutes = new ActiveMinutes(30);
		assertEquals(PacketProfile.PUSH_ACTIVE_MINUTES.getCommndValue(), minutes.getCmd());
		// Active minutes are a single byte after the command, so 30 gives {cmd, 30}.
		assertArrayEquals(new byte[] { cmd(PacketProfile.PUSH_ACTIVE_MINUTES), 30 }, minutes.getData());

		// only the low byte of the threshold goes out: 300 = 0x12C is sent as 0x2C
		StartThreshold threshold = new StartThreshold(300);
		assertEquals(PacketProfile.PUSH_STARTING_STEP_THRESHOLD.getCommndValue(), threshold.getCmd());
		// The eight bytes after the threshold stay zero, so the body is nine bytes long whatever
		// the threshold is.
		assertArrayEquals(new byte[] { cmd(PacketProfile.PUSH_STARTING_STEP_THRESHOLD), 0x2C, 0, 0, 0, 0, 0, 0, 0, 0 },
				threshold.getData());

		// header (cmd, type 1, enable, length 7), start 08:30, end 22:05, interval big-endian, count
		MoodRecordReminder reminder = reminder("08:30", "22:05");
		assertEquals(PacketProfile.PUSH_MOOD_RECORD.getCommndValue(), reminder.getCmd());
		assertArrayEquals(new byte[] { cmd(PacketProfile.PUSH_MOOD_RECORD), 1, 1, 7, 8, 30, 22, 5, 0x01, 0x02, 3 },
				reminder.getData());

		SportRequestInfo request = new SportRequestInfo(PedometerSportsType.CYCLING);
		request.setState(SportRequestInfo.STOP);
		assertEquals(PacketProfile.PUSH_SPORT_REQUEST.getCommndValue(), request.getCmd());
		// Index 5 holds the sport mode (CYCLING is 5) and index 6 holds the state, which STOP sets
		// to 1; every other body byte is zero.
		assertArrayEquals(new byte[] { cmd(PacketProfile.PUSH_SPORT_REQUEST), 0, 0, 0, 0, 5, 1, 0, 0, 0 },
				request.getData());
	}

	@Test
	public void deviceMessagesShareOneCommandAndAreToldApartByTypeByte() {
		// All four messages share this command byte, so the second byte (1 score, 2 photo, 3
		// positioning, 4 restart) is what tells them apart.
		byte device = cmd(PacketProfile.PUSH_DEVICE_MESSAGE);
		HealthScoreInfo score = new HealthScoreInfo(85);
		PhotographingInfo photo = new PhotographingInfo(1);
		PositioningInfo position = new PositioningInfo();
		DeviceRestartInfo restart = new DeviceRestartInfo();
		for (DeviceMessage message : new DeviceMessage[] { score, photo, position, restart }) {
			assertEquals(PacketProfile.PUSH_DEVICE_MESSAGE.getCommndValue(), message.getCmd());
		}
		// The layout is command, type, payload length, payload: the score 85 and the photo value 1
		// each fill a one-byte payload.
		assertArrayEquals(new byte[] { device, 1, 1, 85 }, score.getData());
		assertArrayEquals(new byte[] { device, 2, 1, 1 }, photo.getData());
		// no payload: length 0 and nothing after it
		assertArrayEquals(new byte[] { device, 3, 0 }, position.getData());
		assertArrayEquals(new byte[] { device, 4, 0 }, restart.getData());
	}

	@Test
	public void moodReminderSendsMinusOneForTimesThatAreNotHourColonMinute() {
		// The start time has seconds and the end time is null; neither is hour-colon-minute, so
		// all four time bytes become -1.
		MoodRecordReminder reminder = reminder("12:30:00", null);
		reminder.setEnable(false);
		reminder.setVibrationInterval(-2);
		byte[] data = reminder.getData();
		// Index 2 is the enable byte, which setEnable(false) clears.
		assertEquals(0, data[2]);
		assertArrayEquals(new byte[] { -1, -1, -1, -1 }, new byte[] { data[4], data[5], data[6], data[7] });
		// the interval is a signed short, big-endian: -2 is 0xFFFE
		assertArrayEquals(new byte[] { -1, (byte) 0xFE }, new byte[] { data[8], data[9] });

		// A non-numeric hour makes the start time invalid, but spaces around the numbers are
		// accepted: " 7 : 5 " gives 7 and 5.
		reminder.setStartTime("ab:30");
		reminder.setEndTime(" 7 : 5 ");
		data = reminder.getData();
		assertArrayEquals(new byte[] { -1, -1, 7, 5 }, new byte[] { data[4], data[5], data[6], data[7] });
	}

	@Test
	public void sportMessagesFallBackToUnknownModeAndAppendGpsOnlyWhenGiven() {
		// a null mode is sent as UNKNOWN (0) and the state defaults to START (0)
		byte[] request = new SportRequestInfo(null).getData();
		assertEquals(PedometerSportsType.UNKNOWN.getSportMode(), request[5]);
		assertEquals(SportRequestInfo.START, request[6]);

		SportNotify notify = new SportNotify();
		notify.setRequestType(2);
		notify.setSportsType(PedometerSportsType.YOGA);
		notify.setSportStatus(1);
		// The confirm copies the notify's request type 2, sport mode (YOGA is 9) and status 1,
		// then appends the GPS status as a fifth byte (AVAILABLE is 1).
		SportNotifyConfirm confirm = new SportNotifyConfirm(notify, PhoneGpsStatus.AVAILABLE);
		byte notifyCmd = cmd(PacketProfile.SPORTS_MODE_NOTIFY);
		assertEquals(PacketProfile.SPORTS_MODE_NOTIFY.getCommndValue(), confirm.getCmd());
		assertArrayEquals(new byte[] { notifyCmd, 2, 9, 1, 1 }, confirm.getData());

		// encoded on each call: changes after construction are sent, and no GPS means 4 bytes
		notify.setSportsType(null);
		confirm.setGpsStatus(null);
		assertArrayEquals(new byte[] { notifyCmd, 2, 0, 1 }, confirm.getData());
	}
}
