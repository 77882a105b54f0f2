package com.calrovia.ble.sleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calrovia.ble.bean.PedometerData;
import com.calrovia.ble.bean.SleepData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SleepDataBuilderTest {

	private static final long MINUTE = 60 * 1000L;

	/** 22:00:00 on 15 January 2024 in the default zone, in milliseconds. */
	private static long base() {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(2024, Calendar.JANUARY, 15, 22, 0, 0);
		return cal.getTimeInMillis();
	}

	private static PedometerData record(int slot, int seconds, int status, int level) {
		PedometerData data = new PedometerData();
		data.setUtc((base() + slot * 5 * MINUTE) / 1000 + seconds);
		data.setSleepStatus(status);
		data.setIntensityLevel(level);
		return data;
	}

	/** Adds one record per slot from a status and a level string. */
	private static List<PedometerData> night(int firstSlot, String statuses, String levels) {
		List<PedometerData> list = new ArrayList<PedometerData>();
		for (int i = 0; i < statuses.length(); i++) {
			list.add(record(firstSlot + i, 0, statuses.charAt(i) - '0', levels.charAt(i) - '0'));
		}
		return list;
	}

	private static void assertSegment(SleepData sleep, int startSlot, int endSlot, String levels, int deep,
			int light, int wake, int wakeUps, int avgLevel) {
		assertEquals(base() + startSlot * 5 * MINUTE, sleep.getStartTime());
		assertEquals(base() + endSlot * 5 * MINUTE, sleep.getEndTime());
		assertEquals(levels, sleep.getSleepStatus());
		assertEquals(deep, sleep.getDeepSleep());
		assertEquals(light, sleep.getSomnolence());
		assertEquals(wake, sleep.getWakeUp());
		assertEquals(wakeUps, sleep.getTimeWakeUp());
		assertEquals(avgLevel, sleep.getAvgLevel());
	}

	@Test
	public void buildsOneSegmentFromANightOfRecords() {
		List<PedometerData> records = new ArrayList<PedometerData>();
		records.add(record(0, 40, 1, 1)); // seconds within a slot are floored away
		records.add(record(1, 0, 2, 0));
		records.add(record(2, 0, 2, 0));
		records.add(record(3, 0, 2, 2));
		records.add(record(4, 0, 2, 3));
		records.add(record(5, 59, 3, 1));
		records.add(record(6, 0, 0, 5));

		List<SleepData> segments = SleepDataBuilder.buildSleepSegments(records);

		assertEquals(1, segments.size());
		// "23" is one wake-up run; 2 deep, 2 light and 2 wake slots give a deep share of 1/3
		assertSegment(segments.get(0), 0, 5, "100231", 10, 10, 10, 1, 2);
	}

	@Test
	public void aNapOfThreeRecordsIsOneSegment() {
		// 13:00 falling asleep, 13:05 asleep, 13:10 awake
		List<PedometerData> nap = night(-108, "123", "100");
		List<SleepData> segments = SleepDataBuilder.buildSleepSegments(nap);
		assertEquals(1, segments.size());
		assertSegment(segments.get(0), -108, -106, "100", 10, 5, 0, 0, 1);
	}

	@Test
	public void nullEmptyOrSingleRecordGivesNoSegments() {
		assertNull(SleepDataBuilder.buildSleepSegments(null));
		assertNull(SleepDataBuilder.buildSleepSegments(new ArrayList<PedometerData>()));
		assertTrue(SleepDataBuilder.buildSleepSegments(Collections.singletonList(record(0, 0, 1, 0))).isEmpty());
	}

	@Test
	public void cutsSegmentsAtEndsDropsUnfinishedOnesAndGradesDeepSleep() {
		// 0-6 a deep night, 8-10 broken off by a 0 before any 3, 11-15 a mostly deep night
		List<PedometerData> records = night(0, "12222230120122230", "00000015105002005");
		Collections.reverse(records); // input order does not matter

		List<SleepData> segments = SleepDataBuilder.buildSleepSegments(records);

		assertEquals(2, segments.size());
		// 6 of 7 slots deep (> 0.85) is level 0
		assertSegment(segments.get(0), 0, 6, "0000001", 30, 5, 0, 0, 0);
		// 4 of 5 deep (> 0.65) is level 1; a single wake slot is no wake-up run
		assertSegment(segments.get(1), 11, 15, "00200", 20, 0, 5, 0, 1);
	}

	@Test
	public void fillsMissingSlotsAndKeepsTheLastRecordOfASlot() {
		List<PedometerData> records = new ArrayList<PedometerData>();
		records.add(record(0, 0, 1, 1));
		// slot 1 missing: after a 1 it becomes 2 with level 0
		records.add(record(2, 10, 2, 5));
		records.add(record(2, 20, 2, 1)); // same slot, later in the list: kept
		records.add(record(3, 0, 3, 2));
		records.add(record(4, 0, 0, 5));
		records.add(record(5, 0, 1, 1));
		records.add(record(6, 0, 2, 0));
		// slot 7 missing: after a 2 it becomes an end, 5 minutes after slot 6; the 3 at slot 8 is left over
		records.add(record(8, 0, 3, 1));
		records.add(record(9, 0, 0, 5));

		List<SleepData> segments = SleepDataBuilder.buildSleepSegments(records);

		assertEquals(2, segments.size());
		assertSegment(segments.get(0), 0, 3, "1012", 5, 10, 5, 0, 2);
		assertSegment(segments.get(1), 5, 7, "100", 10, 5, 0, 0, 1);
	}
}
