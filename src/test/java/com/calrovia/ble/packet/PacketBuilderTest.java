/*
 * Checks the frames PacketBuilder builds for a WeChat-style pedometer link and the protobuf
 * messages inside them. Joined, a frame list starts with an 8-byte header holding the total
 * length, the command and the sequence, followed by a protobuf body. Each frame is at most 20
 * bytes. The bodies are decoded back with the generated message classes to check their fields.
 * Other checks cover how decodeResponseData and decodeRequestData treat good and broken bodies,
 * and how splitIntoChunks pads its last chunk.
 */
package com.calrovia.ble.packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.calrovia.ble.bean.PedometerAlarmClock;
import com.calrovia.ble.bean.constant.VibrationMode;
import com.calrovia.ble.bean.constant.WeekDay;
import com.calrovia.ble.sleep.ByteFormatter;
import com.google.protobuf.ByteString;
import com.google.protobuf.UninitializedMessageException;

@RunWith(RobolectricTestRunner.class)
public class PacketBuilderTest {

	/** The frames joined; checks the 16-hex-digit header and gives the protobuf body. */
	private static byte[] body(List<String> frames, String header) {
		StringBuilder joined = new StringBuilder();
		for (String frame : frames) {
			// 40 hex digits is 20 bytes, the largest frame accepted.
			assertTrue(frame, frame.length() <= 40);
			joined.append(frame);
		}
		assertEquals(header, joined.substring(0, 16));
		byte[] body = ByteFormatter.hexToBytes(joined.substring(16));
		// Header digits 4 to 8 give the total length in bytes including the 8 header bytes. For
		// fe01000f the body must be 15 - 8 = 7 bytes.
		assertEquals(Integer.parseInt(header.substring(4, 8), 16), body.length + 8);
		return body;
	}

	private static PedometerAlarmClock alarm(boolean on, String time, List<WeekDay> days, VibrationMode mode, int... vibration) {
		PedometerAlarmClock clock = new PedometerAlarmClock();
		clock.setEnableSwitch(on);
		clock.setTime(time);
		clock.setRepeatDay(days);
		clock.setVibrationMode(mode);
		clock.setVibrationDuration(vibration[0]);
		clock.setVibrationIntensity1(vibration[1]);
		clock.setVibrationIntensity2(vibration[2]);
		return clock;
	}

	@Test
	public void answersAWechatDeviceAndDecodesItsRequests() throws Exception {
		// auth reply, cmd 20001: code 1, data "0"
		List<String> auth = PacketBuilder.buildQueryPackets("0005");
		// Command 0x4e21 = 20001 and the sequence 0005 follow the length 0x0f; the 7-byte body
		// holds code 1 and the text 0.
		assertEquals(Collections.singletonList("fe01000f4e2100050A020801120130"), auth);
		CommandMessage command = CommandMessage.newBuilder().mergeFrom(body(auth, "fe01000f4e210005")).build();
		assertEquals(1, command.getBaseResponse().getCode());
		assertEquals("0", command.getData().toStringUtf8());

		// init reply = time sync, cmd 20003: the zone keeps whole hours of the raw offset
		TimeZone zone = TimeZone.getDefault();
		// Kolkata's raw offset of +5:30 keeps only its whole hours, so the zone field must be 5.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		try {
			// Epoch seconds read before and after the build bound the time written into the
			// request.
			long before = System.currentTimeMillis() / 1000;
			List<String> init = PacketBuilder.buildTimeSyncPackets("0006");
			TimeSyncRequest sync = TimeSyncRequest.newBuilder().mergeFrom(body(init, "fe0100194e230006")).build();
			assertEquals(1, sync.getBaseResponse().getCode());
			assertEquals(1, sync.getType());
			assertEquals(2, sync.getVersion());
			assertEquals(5, sync.getTimeZone());
			assertTrue(sync.getTime() >= before && sync.getTime() <= System.currentTimeMillis() / 1000);
		} finally {
			TimeZone.setDefault(zone);
		}

		// data reply, cmd 20002: source text, then "00" for no resend; the tail chunk is not padded
		List<String> reply = PacketBuilder.buildToggleFrames("0007", false, "C7000102030405");
		// The body is 0x1e = 30 - 8 = 22 bytes. They fill one 40-digit frame and leave a 20-digit
		// tail that is sent as it is.
		assertEquals(Arrays.asList("fe01001e4e2200070A0208011210433730303031", "30323033303430353030"), reply);
		// buildSwitchPackets gives the same frames for the same arguments.
		assertEquals(reply, PacketBuilder.buildSwitchPackets("0007", false, "C7000102030405"));
		BaseResponseMessage response = BaseResponseMessage.PARSER.parseFrom(body(reply, "fe01001e4e220007"));
		assertEquals(1, response.getBaseResponse().getCode());
		assertEquals("C700010203040500", response.getData().toStringUtf8());

		// a device's data request: the data comes back as text and as hex
		BaseRequestMessage request = BaseRequestMessage.newBuilder().setBaseRequest(SessionInfo.getBaseRequest())
				.setData(ByteString.copyFromUtf8("8b0102")).setType(1).build();
		byte[] bytes = request.toByteArray();
		// Field 1 is the empty base request, field 2 is the text 8b0102 as six UTF-8 bytes, and
		// field 3 is the type 1.
		assertArrayEquals(ByteFormatter.hexToBytes("0A0012063862303130321801"), bytes);
		assertEquals("8b0102", PacketBuilder.decodeResponseData(bytes));
		// decodeRequestData returns the hex of the text's bytes rather than the text.
		assertEquals("386230313032", PacketBuilder.decodeRequestData(bytes));
		assertEquals(request, BaseRequestMessage.parseFrom(bytes));
		// a response message has no field 3: it is kept as an unknown field and written back
		BaseResponseMessage withType = BaseResponseMessage.PARSER.parseFrom(ByteFormatter.hexToBytes("0A0208011801"));
		assertTrue(withType.getUnknownFields().hasField(3));
		assertEquals("0A0208011801", ByteFormatter.toHexString(withType.toByteArray()));
	}

	@Test
	public void pushesCommandsAndAlarmsToAWechatPedometer() throws Exception {
		List<String> sync = PacketBuilder.buildSyncPackets(new byte[] {(byte) 0x80, 0x12, 0x34});
		// Length 0x12 = 18 leaves a 10-byte body for command 0x7531 = 30001 with sequence 0000.
		// The pushed bytes travel as hex text.
		assertEquals(Collections.singletonList("fe010012753100000A001206383031323334"), sync);
		PushRequest push = PushRequest.newBuilder().mergeFrom(body(sync, "fe01001275310000")).build();
		assertTrue(push.hasBaseRequest());
		assertEquals("801234", push.getData().toStringUtf8());

		// slot, switch, hour, minute, days (Monday bit 0), mode, duration (at most 60), intensities
		List<PedometerAlarmClock> alarms = Arrays.asList(
				alarm(true, "07:30", Arrays.asList(WeekDay.MONDAY, WeekDay.FRIDAY), VibrationMode.INTERMITTENT_VIBRATION2, 90, 5, 6),
				alarm(false, "22:05", null, VibrationMode.CONTINUOUS_VIBRATION, 10, 1, 2));
		List<String> frames = PacketBuilder.buildAlarmPackets(true, alarms);
		assertEquals(3, frames.size());
		// The total length 0x38 = 56 bytes is 112 digits: 40, 40 and an unpadded 32.
		assertEquals(32, frames.get(2).length());
		push = PushRequest.newBuilder().mergeFrom(body(frames, "fe01003875310000")).build();
		// Alarm one is slot 00, on, 07:30 as 07 1E, with days 0x11 (Monday bit 0 plus Friday bit
		// 4), mode 02, duration 90 capped to 0x3C = 60, and intensities 5 and 6. Alarm two is off
		// at 22:05 as 16 05, with no days, mode 00 and duration 10.
		assertEquals("91010102" + "0001071E11023C0506" + "0100160500000A0102", push.getData().toStringUtf8());

		// alarms off: the default command 91 01 00
		List<String> off = PacketBuilder.buildDefaultSyncPackets();
		assertEquals(Collections.singletonList("fe010012753100000A001206393130313030"), off);
		// With alarms switched off, the null list is not read and the same single frame results.
		assertEquals(off, PacketBuilder.buildAlarmPackets(false, null));
	}

	@Test
	public void rejectsBrokenBodiesAndPadsOnlyPushChunks() {
		// truncated field 1, and a request without its required data: both decode to ""
		byte[] truncated = ByteFormatter.hexToBytes("0A0508");
		// An empty base request with no data field at all.
		byte[] noData = ByteFormatter.hexToBytes("0A00");
		assertEquals("", PacketBuilder.decodeResponseData(truncated));
		assertEquals("", PacketBuilder.decodeRequestData(truncated));
		assertEquals("", PacketBuilder.decodeResponseData(noData));
		assertEquals("", PacketBuilder.decodeRequestData(noData));

		// a message without a required field is not built
		try {
			CommandMessage.newBuilder().setData(ByteString.copyFromUtf8("0")).build();
			fail();
		} catch (UninitializedMessageException e) {
			// The protobuf library names the missing required field.
			assertEquals(Collections.singletonList("baseResponse"), e.getMissingFields());
		}

		// 48 hex digits: one full chunk, then a tail padded to 40 only for 30001
		String hex = "fe0100167531000011223344556677889900aabbccddeeff";
		// For command 20002 the 8-digit tail is left short.
		assertEquals(Arrays.asList(hex.substring(0, 40), hex.substring(40)), PacketBuilder.splitIntoChunks(hex, 20002));
		assertEquals(Arrays.asList(hex.substring(0, 40), hex.substring(40) + "00000000000000000000000000000000"),
				PacketBuilder.splitIntoChunks(hex, 30001));
	}
}
