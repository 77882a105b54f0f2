/*
 * Feeds the frame assembler a hex frame cut into 20-byte notifications and checks what reaches the
 * listener. A frame starts with FE01, then a two-byte length that includes the eight-byte header,
 * a two-byte command, a two-byte sequence, and the content. Complete frames are passed on as
 * packets, and data without the marker ends up as a null packet.
 */
package com.calrovia.ble.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.core.packet.Packet;
import com.calrovia.ble.sleep.ByteFormatter;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BroadcastFrameAssemblerTest {

	private final RecordingListener listener = new RecordingListener();
	private final BroadcastFrameAssembler assembler;

	public BroadcastFrameAssemblerTest() {
		LsDeviceInfo device = new LsDeviceInfo();
		device.setMacAddress("AA:BB:CC:DD:EE:FF");
		device.setProtocolType("WECHAT_PEDOMETER");
		assembler = new BroadcastFrameAssembler(device, listener);
	}

	/** Sends the frame in 20-byte notifications. */
	private void notify(String hex) {
		byte[] frame = ByteFormatter.hexToBytes(hex);
		// The 38-byte frame of the first test arrives as 20 bytes and then 18, so the assembler
		// must join chunks until the declared length is reached.
		for (int i = 0; i < frame.length; i += 20) {
			assembler.onDataChanged(null, Arrays.copyOfRange(frame, i, Math.min(i + 20, frame.length)), null);
		}
	}

	@Test
	public void reassemblesAFrameFromNotifications() {
		// The content is 30 bytes and comes back as upper-case hex; command 10001 goes to the
		// other-packet callback.
		String content = "0A020801120F" + "00112233445566778899AABBCCDDEEFF" + "0102030405060708";
		// FE01, length 38 (8-byte header + 30 bytes), command 10001 (0x2711), sequence 0005
		notify("FE010026" + "2711" + "0005" + content);

		assertEquals(Arrays.asList("other"), listener.calls);
		Packet packet = listener.packet(0);
		assertEquals(10001, packet.getCommandId());
		assertEquals("0005", packet.getSequence());
		assertEquals(content, packet.getPacketData());
	}

	@Test
	public void dropsChunksOutsideAFrame() {
		// no FE01 marker: a null packet; bytes past the declared length are dropped
		notify("0102030405");
		// Length 0x000A covers the eight header bytes plus ABCD, so the trailing EEEE is cut off.
		notify("FE01000A" + "2713" + "0001" + "ABCD" + "EEEE");
		assertNull(listener.packet(0));
		assertEquals(10003, listener.packet(1).getCommandId());
		assertEquals("ABCD", listener.packet(1).getPacketData());
	}
}
