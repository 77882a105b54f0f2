/*
 * Drives the device data parser with raw notifications from scales, a height meter, a kitchen
 * scale and a blood pressure monitor. The device type string picks the parser, and for weight
 * scales the protocol and characteristic UUID do too. Results arrive through onObjectResult, and
 * the tests check values, units, and the serial number and id copied from the device info. A
 * weight reading whose flags say composition follows is held back until the composition
 * notification arrives on the append characteristic; the two are then reported as one object.
 */
package com.calrovia.ble.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calrovia.ble.bean.BloodPressureData;
import com.calrovia.ble.bean.HeightData;
import com.calrovia.ble.bean.KitchenScaleData;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.WeightData_A2;
import com.calrovia.ble.bean.WeightData_A3;
import com.calrovia.ble.config2.GattUuids;
import com.calrovia.ble.sleep.ByteFormatter;

import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceDataParserTest {

	/** 2024-03-05 08:30:00 as a BLE Date Time. */
	static final String TIME = "E807030508" + "1E00";
	/**
	 * Calendar months count from 0, so 2 is March; this is epoch seconds in the default time zone,
	 * which is what getUtc is compared with.
	 */
	static final long UTC = new GregorianCalendar(2024, 2, 5, 8, 30).getTimeInMillis() / 1000;

	private final RecordingListener listener = new RecordingListener();

	/**
	 * Every parsed object should carry SN1 and ID1 from this device info.
	 */
	private DeviceDataParser parser(String deviceType, String protocol) {
		LsDeviceInfo device = new LsDeviceInfo();
		device.setMacAddress("AA:BB:CC:DD:EE:FF");
		device.setDeviceType(deviceType);
		device.setProtocolType(protocol);
		device.setDeviceSn("SN1");
		device.setDeviceId("ID1");
		return new DeviceDataParser(device, listener);
	}

	private static void send(DeviceDataParser parser, UUID characteristic, String hex) {
		parser.onDataReceived(ByteFormatter.hexToBytes(hex), characteristic);
	}

	@Test
	public void parsesMeasurementNotificationsByDeviceType() {
		// A2 weight: flags 36 = time, user, impedances, composition follows; 70 kg, user 2, 500/450 ohm
		DeviceDataParser scale = parser("01", "A2");
		// B036 is 0x36B0 = 14000, reported as 70 kg; flags 36 include the composition-follows bit,
		// so nothing is reported until the append packet arrives.
		send(scale, GattUuids.WEIGHT_SCLAE_MEASUREMENT_CHARACTERISTIC_UUID, "36B036" + TIME + "02F401C201");
		assertEquals(0, listener.calls.size());
		// fat 22.5 %, water 55.0 %, muscle 40.0 %, bone 2.8 kg, 1500 kcal
		send(scale, GattUuids.WEIGHT_SCLAE_APPEND_MEASUREMENT_CHARACTERISTIC_UUID, "E10026029001" + "1C00DC05");
		// A3 weight: flags 12 = time and impedances, nothing follows
		send(parser("02", "A3"), GattUuids.WEIGHT_SCALE_MEASUREMENT_UUID, "12B036" + TIME + "F401C201");
		// height 1750 mm, kitchen scale 123.4 g, blood pressure 120/80/93 mmHg
		send(parser("03", null), null, "00D606");
		// D606 is 0x06D6 = 1750, reported as 1.75 m; D204 is 0x04D2 = 1234, reported as 123.4 g;
		// 7800, 5000 and 5D00 are 120, 80 and 93.
		send(parser("09", null), null, "00D204");
		send(parser("08", null), null, "0078005000" + "5D00");

		// Values are stored in the order they are reported, so index 0 is the A2 reading that its
		// append packet completed, ahead of the A3 reading.
		assertEquals(Arrays.asList("object", "object", "object", "object", "object"), listener.calls);
		WeightData_A2 a2 = (WeightData_A2) listener.values.get(0);
		assertEquals(70.0f, a2.getWeight(), 0);
		assertEquals("2024-03-05 08:30:00", a2.getDate());
		assertEquals(2, a2.getUserNo());
		assertEquals(450f, a2.getResistance_2(), 0);
		assertEquals(22.5, a2.getBodyFatRatio(), 1e-9);
		assertEquals(55.0, a2.getBodyWaterRatio(), 1e-9);
		assertEquals(40.0, a2.getMuscleMassRatio(), 1e-9);
		assertEquals(2.8, a2.getBoneDensity(), 1e-9);
		assertEquals(1500, a2.getBasalMetabolism(), 0);
		assertEquals("SN1", a2.getDeviceSn());
		assertEquals("ID1", a2.getDeviceId());
		WeightData_A3 a3 = (WeightData_A3) listener.values.get(1);
		assertEquals(70.0, a3.getWeight(), 0);
		assertEquals(450, a3.getImpedance(), 0);
		assertEquals(UTC, a3.getUtc());
		assertTrue(a3.isWeightStatus());
		HeightData height = (HeightData) listener.values.get(2);
		assertEquals(1.75f, height.getHeight(), 1e-6);
		assertEquals("m", height.getUnit());
		KitchenScaleData kitchen = (KitchenScaleData) listener.values.get(3);
		assertEquals(123.4f, kitchen.getWeight(), 1e-4);
		assertEquals("g", kitchen.getUnit());
		BloodPressureData bp = (BloodPressureData) listener.values.get(4);
		assertEquals(120, bp.getSystolic());
		assertEquals(80, bp.getDiastolic());
		assertEquals(93, bp.getMeanArterialPressure());
		assertEquals("mmHg", bp.getDeviceSelectedUnit());
	}

	@Test
	public void dropsWhatItCannotRoute() {
		// unknown device type, null data, a composition before any A3 reading, an A3 reading whose
		// composition follows, a short A2 reading
		send(parser("07", null), null, "00D606");
		parser("03", null).onDataReceived(null, null);
		// Here A3_1 behaves like A3. Flags 32 differ from 12 only by the composition-follows bit
		// that the A2 flags 36 also set, so that reading is held back.
		DeviceDataParser a3 = parser("02", "A3_1");
		send(a3, GattUuids.WEIGHT_SCALE_APPEND_MEASUREMENT_UUID, "E10026029001" + "1C00DC05");
		send(a3, GattUuids.WEIGHT_SCALE_MEASUREMENT_UUID, "32B036" + TIME + "F401C201");
		// Flags 02 announce a time stamp, but only two of its seven bytes follow, so the A2
		// reading is dropped.
		send(parser("01", "A2"), GattUuids.WEIGHT_SCLAE_MEASUREMENT_CHARACTERISTIC_UUID, "02B036E807");
		assertEquals(0, listener.calls.size());

		// the composition completes the A3 reading, which is then reported
		send(a3, GattUuids.WEIGHT_SCALE_APPEND_MEASUREMENT_UUID, "E10026029001" + "1C00DC05");
		// The reading held since the flag-32 packet now carries the fat ratio from the append
		// packet.
		WeightData_A3 weight = (WeightData_A3) listener.values.get(0);
		assertEquals(70.0, weight.getWeight(), 0);
		assertEquals(22.5, weight.getBodyFatRatio(), 1e-9);
	}
}
