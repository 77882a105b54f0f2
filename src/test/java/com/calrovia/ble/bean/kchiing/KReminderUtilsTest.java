package com.calrovia.ble.bean.kchiing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calrovia.ble.bean.constant.WeekDay;
import com.calrovia.ble.sleep.ByteFormatter;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KReminderUtilsTest {

	private static String hex(byte[] bytes) {
		return ByteFormatter.toHexString(bytes);
	}

	private static String repeat(String unit, int times) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < times; i++) {
			builder.append(unit);
		}
		return builder.toString();
	}

	@Test
	public void packsAnAppointmentIntoOnePacketLargestEntriesFirst() {
		KAppointmentReminder reminder = new KAppointmentReminder(1700000000L);
		reminder.setLocation("Cafe");
		reminder.setTitle("Lunch");
		reminder.setRemindTime(1699999100L);
		reminder.setIconIndex(2);
		reminder.setVibrationLength(5);
		reminder.setReminderIndex(3);
		reminder.setStatus(true);
		reminder.setJoinAgenda(true);
		// a None repeat sends zeros in place of its value
		reminder.setRepeatSetting(new KRepeatSetting(KRepeatType.None, 5));

		List<byte[]> packets = KReminderUtils.formatKReminders(reminder);

		assertEquals(1, packets.size());
		// header: status 0x11, index 3, Appointment with joinAgenda and no more packets 0x08
		assertEquals("B4110308"
				+ "A90A" + repeat("00", 10)
				+ "A2054C756E6368"
				+ "A0046553ED7C" + "A4046553F100" + "A50443616665"
				+ "A10102" + "A80105", hex(packets.get(0)));
		List<KReminderCommand> commands = reminder.getReminderCommands();
		assertEquals("A4[1]", commands.get(commands.size() - 2).getKey());
	}

	@Test
	public void splitsALongMessageIntoPacketsFlaggedMoreUntilTheLast() {
		String message = repeat("abcdefghij", 15); // 150 bytes: chunks of 103 and 47
		KMessageReminder reminder = new KMessageReminder(message);
		reminder.setVibrationLength(7);
		reminder.setReminderIndex(2);
		reminder.setStatus(true);
		reminder.setJoinAgenda(true);

		List<byte[]> packets = KReminderUtils.formatKReminders(reminder);

		assertEquals(2, packets.size());
		// Message 0x20 | joinAgenda 0x08 | more 0x04, then the last packet without the more bit
		assertEquals("B411022C" + "A367" + hex(message.substring(0, 103).getBytes()), hex(packets.get(0)));
		assertEquals("B4110228" + "A32F" + hex(message.substring(103).getBytes()) + "A80107", hex(packets.get(1)));

		// without the vibration entry a 103-byte message fills one 105-byte body; one byte more needs
		// a second packet
		reminder.setVibrationLength(0);
		reminder.setDescription(repeat("x", 103));
		packets = KReminderUtils.formatKReminders(reminder);
		assertEquals(1, packets.size());
		assertEquals("B4110228A367" + repeat("78", 103), hex(packets.get(0)));
		reminder.setDescription(repeat("x", 104));
		packets = KReminderUtils.formatKReminders(reminder);
		assertEquals(2, packets.size());
		assertEquals("B411022CA367" + repeat("78", 103), hex(packets.get(0)));
		assertEquals("B4110228A30178", hex(packets.get(1)));
	}

	@Test
	public void encodesWakeupSnoozeAndRepeatSettings() {
		KRepeatSetting minutes = new KRepeatSetting(KRepeatType.Minutes, 10);
		minutes.setExpirationDate(1700086400L);
		minutes.setStartTime(1700000000L);
		minutes.setEndsTime(1700003600L);
		// Monday 0x01 | Friday 0x10 | Sunday 0x40; the repeated Monday changes nothing
		minutes.setWeekDays(Arrays.asList(WeekDay.MONDAY, WeekDay.FRIDAY, WeekDay.SUNDAY, WeekDay.MONDAY));
		KWakeupReminder wakeup = new KWakeupReminder();
		wakeup.setRepeatSetting(minutes);
		wakeup.setRemindTime(1700000000L);
		wakeup.setVibrationLength(3);
		wakeup.setSnoozeLength(9);
		wakeup.setReminderIndex(1);
		wakeup.setStatus(true);

		List<byte[]> packets = KReminderUtils.formatKReminders(wakeup);

		assertEquals(1, packets.size());
		// SilentWakeup 0x30; equal-sized A8 and A7 keep their order
		assertEquals("B4110130"
				+ "A911" + "65554280" + "51" + "02" + "00000A" + "6553F100" + "6553FF10"
				+ "A0046553F100" + "A80103" + "A70109", hex(packets.get(0)));

		// Numbers sends no expiration as zeros, a 3-byte count and 4 bytes per remind time
		KRepeatSetting numbers = new KRepeatSetting(KRepeatType.Numbers, 2);
		numbers.setWeekDays(Arrays.asList(WeekDay.SATURDAY));
		numbers.setMultiRemindTimes(Arrays.asList(1700000000L, 1700001800L));
		assertEquals("A911" + "00000000" + "20" + "01" + "000002" + "6553F100" + "6553F808", hex(numbers.toBytes()));
	}

	@Test
	public void nullOrEmptyRemindersGiveNullOrABareHeader() {
		assertNull(KReminderUtils.formatKReminders(null));
		// no time, no location and no fields: one packet holding only the header
		KAppointmentReminder empty = new KAppointmentReminder(0);
		empty.setLocation("");
		List<byte[]> packets = KReminderUtils.formatKReminders(empty);
		assertEquals(1, packets.size());
		assertEquals("B4100000", hex(packets.get(0)));
	}
}
