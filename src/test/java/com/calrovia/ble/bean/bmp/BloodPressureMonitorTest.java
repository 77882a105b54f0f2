/*
 * Tests the blood pressure monitor beans in both directions. Command packets and the measurement
 * schedule are encoded to device bytes, and schedules, status words, feature words and error
 * records are decoded from them. Each test uses concrete bytes and checks exact field values:
 * little-endian multi-byte fields, single bytes read unsigned, and fallbacks when a code is
 * unknown or the input is null or short. A round trip ties schedule encoding to decoding by
 * rebuilding the same twelve bytes.
 */
package com.calrovia.ble.bean.bmp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calrovia.ble.bean.BPMeasurementStatus;
import com.calrovia.ble.bean.BloodPressureFeature;
import com.calrovia.ble.bean.constant.PacketProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BloodPressureMonitorTest {

	@Test
	public void buildsMonitorCommandsAndMeasurementSchedule() {
		// The body is the requested count followed by a selector byte that comes from the current
		// command: 0 for the 24-hour variant, 1 after setPacketCmd switches to the
		// single-measurement command.
		BMPCommandPacket latest = new BMPCommandPacket(BMPCommand.GetLatest24hMeasurement);
		latest.setLatestNum(5);
		assertEquals(PacketProfile.BMP_PUSH_MEASUREMENT_LATEST.getCommndValue(), latest.getCmd());
		assertArrayEquals(new byte[] { 5, 0 }, latest.getData());
		latest.setPacketCmd(BMPCommand.GetLatestSingleMeasurement);
		assertArrayEquals(new byte[] { 5, 1 }, latest.getData());

		BMPCommandPacket delete = new BMPCommandPacket(BMPCommand.DeleteAllMeasurements);
		assertEquals(PacketProfile.BMP_PUSH_MEASUREMENT_DELETE.getCommndValue(), delete.getCmd());
		// Deleting all measurements sends the single byte 0xFF under its own command.
		assertArrayEquals(new byte[] { (byte) 0xFF }, delete.getData());

		BMPCommandPacket read = new BMPCommandPacket(BMPCommand.ReadMeasurementTimeInterval);
		assertEquals(PacketProfile.BMP_READ_MEASUREMENT_INTERVAL.getCommndValue(), read.getCmd());
		assertArrayEquals(new byte[] { 3 }, read.getData());

		// Bytes go out in the order of these setters: nap duration, nap hour and minute, night
		// duration, night hour and minute, night interval, day interval, display state, then auto
		// send; TurnOffInNightInterval and true each encode as 1.
		MeasurementTimeInterval interval = new MeasurementTimeInterval();
		interval.setNapDuration(3600);
		interval.setNapStartHour(13);
		interval.setNapStartMin(30);
		interval.setNightDuration(480);
		interval.setNightStartHour(22);
		interval.setNightStartMinute(15);
		interval.setNightIntervalMin(60);
		interval.setDayIntervalMin(30);
		interval.setDisplayState(BMPDisplayState.TurnOffInNightInterval);
		interval.setAutoSendData(true);
		assertEquals(PacketProfile.BMP_PUSH_MEASUREMENT_TIME_INTERVAL.getCommndValue(), interval.getCmd());
		// durations are little-endian shorts: 3600 = 0x0E10, 480 = 0x01E0
		assertArrayEquals(new byte[] { 0x10, 0x0E, 13, 30, (byte) 0xE0, 0x01, 22, 15, 60, 30, 1, 1 }, interval.getData());
	}

	@Test
	public void unknownCodesFallBackToUnknownCommandAndDisplayOff() {
		// Lookup maps 0xEE to Delete24hMeasurements and any unlisted code, such as 0x42, to
		// Unknown; an unknown display code, such as 7, becomes TurnOff.
		assertEquals(BMPCommand.Delete24hMeasurements, BMPCommand.getCommand(0xEE));
		assertEquals(BMPCommand.Unknown, BMPCommand.getCommand(0x42));
		assertEquals(BMPDisplayState.TurnOff, BMPDisplayState.getDisplayState(7));

		// Unknown still produces command 0 with a body of {0}, but a null command gives command 0
		// and a null body, so callers must check getData for null.
		BMPCommandPacket unknown = new BMPCommandPacket(BMPCommand.Unknown);
		assertEquals(0, unknown.getCmd());
		assertArrayEquals(new byte[] { 0 }, unknown.getData());
		BMPCommandPacket none = new BMPCommandPacket(null);
		assertEquals(0, none.getCmd());
		assertNull(none.getData());
	}

	@Test
	public void measurementTimeIntervalRoundTripsAndIgnoresShortInput() {
		// The bytes are in the encoder's order; 200 and 180 sit in single-byte fields to show they
		// are read unsigned, and 0x40 0x9C is the night duration.
		byte[] bytes = { 0x10, 0x0E, (byte) 200, 59, 0x40, (byte) 0x9C, 23, 0, (byte) 180, 90, 3, 0 };
		MeasurementTimeInterval parsed = new MeasurementTimeInterval(bytes);
		assertEquals(3600, parsed.getNapDuration());
		// single bytes read unsigned; durations as signed shorts, so 0x9C40 (40000) is negative
		assertEquals(200, parsed.getNapStartHour());
		assertEquals(180, parsed.getNightIntervalMin());
		assertEquals(40000 - 65536, parsed.getNightDuration());
		assertEquals(BMPDisplayState.TurnOn, parsed.getDisplayState());
		assertFalse(parsed.isAutoSendData());
		// Re-encoding the parsed fields gives back the input exactly, including the negative night
		// duration.
		assertArrayEquals(bytes, parsed.getData());

		// an unknown display code reads as TurnOff; only 1 means auto send
		bytes[10] = 9;
		bytes[11] = 2;
		parsed = new MeasurementTimeInterval(bytes);
		assertEquals(BMPDisplayState.TurnOff, parsed.getDisplayState());
		assertFalse(parsed.isAutoSendData());

		// Eleven bytes are one short of the full layout, and null input gives no bytes at all; in
		// both cases the fields stay unset and the display state is null.
		assertNull(new MeasurementTimeInterval(new byte[11]).getDisplayState());
		assertNull(new MeasurementTimeInterval(null).getDisplayState());
	}

	@Test
	public void decodesStatusAndFeatureBitFlags() {
		// 0x35 = bits 0, 2, 4, 5: pulse range takes bit 4 as its high bit, giving 2
		BPMeasurementStatus status = new BPMeasurementStatus(new byte[] { 0x35, (byte) 0xFF });
		// Every flag comes from the first byte: bit 0 body movement, bit 1 cuff fit, bit 2
		// irregular pulse, bits 3 and 4 pulse range, bit 5 position; the 0xFF second byte changes
		// none of these getters.
		assertEquals(1, status.getBodyMovement());
		assertEquals(0, status.getCuffFit());
		assertEquals(1, status.getIrregularPulse());
		assertEquals(2, status.getPulseRateRange());
		assertEquals(1, status.getMeasurementPosition());
		status = new BPMeasurementStatus(new byte[] { 0x0A });
		// 0x0A = bits 1 and 3: cuff fit, and pulse range 1 from its low bit
		assertEquals(1, status.getCuffFit());
		assertEquals(1, status.getPulseRateRange());
		// Null input leaves the pulse range at 0.
		assertEquals(0, new BPMeasurementStatus(null).getPulseRateRange());

		// little-endian word: the first byte holds all six flags
		BloodPressureFeature feature = new BloodPressureFeature(new byte[] { 0x21, 0x00 });
		// 0x21 sets bit 0 (body movement) and bit 5 (multiple bond); 0x1E sets bits 1 to 4 for the
		// other four flags, and the 0x01 high byte turns on none of them.
		assertTrue(feature.isSupportBodyMovement());
		assertTrue(feature.isSupportMultipleBond());
		assertFalse(feature.isSupportCuffFit() || feature.isSupportIrregularPulse()
				|| feature.isSupportPulseRateRange() || feature.isSupportMeasurementPosition());
		feature = new BloodPressureFeature(new byte[] { 0x1E, 0x01 });
		assertFalse(feature.isSupportBodyMovement() || feature.isSupportMultipleBond());
		assertTrue(feature.isSupportCuffFit() && feature.isSupportIrregularPulse()
				&& feature.isSupportPulseRateRange() && feature.isSupportMeasurementPosition());
	}

	@Test
	public void decodesErrorDataCodeTimestampAndFlags() {
		// code 200, status byte, 2024-03-09 14:05:59 (year little-endian), flags 0x05
		byte[] data = { (byte) 200, 0x01, (byte) 0xE8, 0x07, 3, 9, 14, 5, 59, 0x05 };
		// The year bytes E8 07 are 0x07E8 = 2024. In the last byte, bit 0 marks a valid time, bit
		// 1 a 24-hour measurement and bit 2 a 24-hour start, so 0x05 sets the first and third and
		// 0x02 sets only the second.
		BMPErrorData error = new BMPErrorData(data);
		assertEquals(200, error.getCode());
		assertEquals("2024-03-09 14:05:59", error.getTimestamp());
		assertTrue(error.isTimeValid());
		assertFalse(error.isIs24hMeasurement());
		assertTrue(error.isIs24hStartMeasurement());

		data[9] = 0x02;
		error = new BMPErrorData(data);
		assertFalse(error.isTimeValid());
		assertTrue(error.isIs24hMeasurement());
		assertFalse(error.isIs24hStartMeasurement());
	}
}
