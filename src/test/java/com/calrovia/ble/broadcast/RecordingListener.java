/*
 * Test listener shared by the broadcast tests. Each overridden callback appends a short name to
 * calls and its argument to values, so the two lists stay index-aligned: a test can assert the
 * callback order and then fetch what the nth callback carried.
 */
package com.calrovia.ble.broadcast;

import com.calrovia.ble.core.packet.Packet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Records each callback as its name and the packet, packets or object it carried. */
class RecordingListener extends ParseResultListener {

	final List<String> calls = new ArrayList<String>();
	final List<Object> values = new ArrayList<Object>();

	private void record(String call, Object value) {
		calls.add(call);
		values.add(value);
	}

	/**
	 * Casts the nth value to Packet: a batch or object entry at that index would throw
	 * ClassCastException, while a null entry returns null.
	 */
	Packet packet(int i) {
		return (Packet) values.get(i);
	}

	@Override public void onLoginPacket(String mac, Packet packet) { record("login", packet); }
	@Override public void onInitPacket(String mac, Packet packet) { record("init", packet); }
	@Override public void onAckPacket(String mac, Packet packet) { record("ack", packet); }
	@Override public void onSettingPacket(String mac, Packet packet) { record("setting", packet); }
	@Override public void onUserInfoPacket(String mac, Packet packet) { record("userInfo", packet); }
	@Override public void onMeasurePacket(String mac, Packet packet) { record("measure", packet); }
	@Override public void onOtherPacket(String mac, Packet packet) { record("other", packet); }
	/**
	 * A batch stores the whole collection as one value, which tests cast back to Collection.
	 */
	@Override public void onPacketsBatch(String mac, Collection packets) { record("batch", packets); }
	@Override public void onObjectResult(String mac, Object data) { record("object", data); }
}
