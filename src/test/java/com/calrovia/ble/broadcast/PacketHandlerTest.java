package com.calrovia.ble.broadcast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calrovia.ble.core.packet.Packet;
import com.calrovia.ble.sleep.ByteFormatter;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PacketHandlerTest {

	private final RecordingListener listener = new RecordingListener();
	private final PacketHandler handler = new PacketHandler("AA:BB:CC:DD:EE:FF", listener);

	private void receive(String... packets) {
		for (String hex : packets) {
			handler.handlePacket(null, ByteFormatter.hexToBytes(hex));
		}
	}

	@Test
	public void reassemblesAndClassifiesReceivedMessages() {
		// header: index in the high nibble, packet count in the low one; then the length
		receive("01031001AA");
		// 10 02 01..08 and its CRC-32 B03A96B4, in two packets
		receive("02081002010203040506", "12060708B03A96B4");

		assertEquals(Arrays.asList("login", "init"), listener.calls);
		Packet login = listener.packet(0);
		assertEquals("1001AA", login.getPayload());
		assertEquals(1, login.getTotal());
		assertTrue(login.isChecksumValid());
		Packet init = listener.packet(1);
		assertEquals("10020102030405060708", init.getPayload());
		assertEquals(2, init.getTotal());
		assertTrue(init.isChecksumValid());
	}

	@Test
	public void encodesWritesAndAcks() {
		assertArrayEquals(ByteFormatter.hexToBytes("1003000101"), handler.encodePacket(ByteFormatter.hexToBytes("000101")));
		// 20 bytes exceed one packet: the CRC-32 3BDDFFA4 is appended and the rest goes to packet 2
		String command = "000102030405060708090A0B0C0D0E0F10111213";
		assertEquals("2012" + command.substring(0, 36) + "2106" + "1213" + "3BDDFFA4",
				ByteFormatter.toHexString(handler.encodePacket(ByteFormatter.hexToBytes(command))));
		assertArrayEquals(new byte[] {0, 1, 1}, handler.buildCommand(true));
		assertArrayEquals(new byte[] {0, 1, 2}, handler.buildCommand(false));
	}

	@Test
	public void routesAcksUserInfoAndMeasurementsByTheFirstPacket() {
		receive("000101", "01032001BB", "01038001CC", "01021003");
		assertEquals(Arrays.asList("ack", "userInfo", "measure", "setting"), listener.calls);
		assertEquals("8001CC", listener.packet(2).getPayload());
	}

	@Test
	public void dropsPacketsThatStartNoMessage() {
		// the tail of a message joined midway, and a bare header
		receive("12060708B03A96B4", "0000", "01031001AA");
		assertEquals(Arrays.asList("login"), listener.calls);
	}

	@Test
	public void flagsBadChecksumsAndHandsOnCutOffMessages() {
		receive("02081002010203040506", "12060708B03A96B5");
		assertFalse(listener.packet(0).isChecksumValid());
		assertEquals("10020102030405060708", listener.packet(0).getPayload());

		// a new index-0 packet before the second packet arrives: the first goes out as a batch
		receive("02081002010203040506", "01031001AA");
		assertEquals(Arrays.asList("init", "batch", "login"), listener.calls);
		Collection<?> batch = (Collection<?>) listener.values.get(1);
		assertEquals("1002010203040506", ((Packet) batch.iterator().next()).getPayload());
	}
}
