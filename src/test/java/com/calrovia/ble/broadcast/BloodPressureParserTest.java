/*
 * Checks that the blood pressure parser reads the flag byte first and takes each optional field
 * only when its bit is set. It returns null when the bytes end before the fields that the flags
 * announce.
 */
package com.calrovia.ble.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calrovia.ble.bean.BloodPressureData;
import com.calrovia.ble.sleep.ByteFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BloodPressureParserTest {

	@Test
	public void parsesOptionalFieldsByFlag() {
		// flags 0F: kPa, time stamp, pulse 72, user 3
		BloodPressureData bp = BloodPressureParser.parseBloodPressure(
				ByteFormatter.hexToBytes("0F7A004F005C00" + DeviceDataParserTest.TIME + "4800" + "03"));
		// The pressures are little-endian: 7A00 is 122, 4F00 is 79 and 5C00 is 92; pulse 4800 is
		// 72.
		assertEquals(122, bp.getSystolic());
		assertEquals(79, bp.getDiastolic());
		assertEquals(92, bp.getMeanArterialPressure());
		assertEquals("kPa", bp.getDeviceSelectedUnit());
		assertEquals("2024-03-05 08:30:00", bp.getDate());
		assertEquals(DeviceDataParserTest.UTC, bp.getUtc());
		assertEquals(72, bp.getPulseRate());
		assertEquals(3, bp.getUserId());
	}

	@Test
	public void rejectsDataShorterThanItsFlags() {
		// Empty input has no flag byte at all and also gives null.
		assertNull(BloodPressureParser.parseBloodPressure(new byte[0]));
		// the time stamp flag needs 14 bytes, 13 given
		assertNull(BloodPressureParser.parseBloodPressure(ByteFormatter.hexToBytes("027A004F005C00E807030508" + "1E")));
	}
}
