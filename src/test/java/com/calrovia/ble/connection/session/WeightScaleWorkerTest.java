/*
 * Tests WeightScaleWorker against a simulated device that has only the WeChat service's write and
 * indicate characteristics, with a callback that turns connect states, received packets and
 * protocol binding into strings in events. setUp connects with the data sync queue and runs the
 * main looper, so descriptor setup is done before each test starts. The tests send framed
 * indications through send, then compare the hex writes and the event list.
 */
package com.calrovia.ble.connection.session;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calrovia.ble.bean.BleGattUuids;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.callback.BleEventCallback;
import com.calrovia.ble.callback.DeviceState;
import com.calrovia.ble.config2.protocol.QueueFactory;
import com.calrovia.ble.packet.BaseRequestMessage;
import com.calrovia.ble.packet.SessionInfo;
import com.calrovia.ble.protocol.handler.ProtocolHandler;
import com.calrovia.ble.sleep.ByteFormatter;
import com.calrovia.ble.stubs.SimulatedBleDevice;
import com.google.protobuf.ByteString;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeightScaleWorkerTest {

	private static final String MAC = "00:11:22:33:44:66";

	/**
	 * Copy-on-write, because the callback may append from the worker's own looper thread while the
	 * test reads the list.
	 */
	private final List<String> events = new CopyOnWriteArrayList<String>();
	private SimulatedBleDevice device;
	private WeightScaleWorker worker;

	@Before
	public void setUp() {
		// 0x08 and 0x20 are Android's PROPERTY_WRITE and PROPERTY_INDICATE, so the device can take
		// writes on one characteristic and indicate on the other.
		device = new SimulatedBleDevice(MAC)
				.addCharacteristic(BleGattUuids.PEDOMETER_SERVICE_UUID_WECHAT, BleGattUuids.PEDOMETER_WECHAT_WRITE_CHARACTERISTIC_UUID, 0x08, null)
				.addCharacteristic(BleGattUuids.PEDOMETER_SERVICE_UUID_WECHAT, BleGattUuids.PEDOMETER_WECHAT_INDICATE_CHARACTERISTIC_UUID, 0x20, null);
		LsDeviceInfo info = new LsDeviceInfo();
		info.setMacAddress(MAC);
		info.setProtocolType("WECHAT_WEIGHT_SCALE");
		worker = new WeightScaleWorker(MAC, info, RuntimeEnvironment.getApplication());
		worker.setEventCallback(new BleEventCallback() {
			@Override
			public void onDeviceConnectStateChanged(String mac, DeviceConnectState state, ProtocolHandler handler) {
				events.add(state.name());
			}

			@Override
			public void onPacketReceived(LsDeviceInfo deviceInfo, String data, PacketProfile profile) {
				events.add(profile + " " + data);
			}

			@Override
			public void onProtocolBound(LsDeviceInfo deviceInfo, ProtocolHandler handler) {
				events.add("bound");
			}
		});
		// The main looper must be idled after connect; until then the simulated link, discovery
		// and descriptor writes have not run.
		worker.connect(MAC, QueueFactory.createDataSyncQueue(info), DeviceState.SYNCING);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A WeChat frame (FE01, length, command id, sequence, body), sent in notifications of 20 bytes. */
	private void send(int command, String sequence, String body) {
		// The length field counts the 8 header bytes plus the body, so an empty body gives 0008,
		// and command 10001 (0x2711) with sequence 0001 gives FE01000827110001.
		String frame = String.format("FE01%04X%04X%s%s", body.length() / 2 + 8, command, sequence, body);
		// Splits the frame every 40 hex characters (20 bytes), so a 22-byte frame goes out as one
		// 20-byte notification and one 2-byte notification.
		for (int i = 0; i < frame.length(); i += 40) {
			device.sendNotification(BleGattUuids.PEDOMETER_WECHAT_INDICATE_CHARACTERISTIC_UUID,
					ByteFormatter.hexToBytes(frame.substring(i, Math.min(i + 40, frame.length()))));
		}
	}

	/** A data request whose data is this text, as a scale sends its measurement. */
	private static String dataRequest(String text) {
		// Builds a protobuf request of type 1 whose data is the UTF-8 text, and returns it as hex
		// for the frame body.
		return ByteFormatter.toHexString(BaseRequestMessage.newBuilder().setBaseRequest(SessionInfo.getBaseRequest())
				.setData(ByteString.copyFromUtf8(text)).setType(1).build().toByteArray());
	}

	@Test
	public void syncsAWechatWeightScale() {
		// FEC8 is turned off, then its indications on
		assertEquals(Arrays.asList("FEC8 0000", "FEC8 0200"), BmpDeviceSessionTest.writes(device.getDescriptorWrites()));
		// These are the two requests that open the exchange; the replies 20001 and 20003 below
		// answer them.
		send(10001, "0001", "");
		send(10003, "0002", "");
		// a weight record (CC) of 70.00 kg
		send(10002, "0003", dataRequest("CC001B58"));

		List<String> writes = BmpDeviceSessionTest.writes(device.getWrites());
		// the auth reply (20001), the time sync in two writes (20003), then the record's confirmation (20002, "CC01")
		assertEquals("FEC7 FE01000F4E2100010A020801120130", writes.get(0));
		// Only the prefix "FEC7 " plus the 8-byte header is compared. The 0x19 = 25-byte frame is
		// longer than 20 bytes, so it takes writes 1 and 2.
		assertEquals("FEC7 FE0100194E230002", writes.get(1).substring(0, 21));
		// The confirmation is at index 3 because the time sync used two writes. 0x4E22 = 20002
		// echoes sequence 0003, and the trailing bytes are ASCII for "CC01".
		assertEquals("FEC7 FE0100124E2200030A020801120443433031", writes.get(3));
		assertEquals(4, writes.size());
		assertEquals(Arrays.asList("CONNECTED_SUCCESS", "WEIGHT_DATA_CC CC001B58"), events);
	}

	@Test
	public void dataOutOfTurnOrLinksLostTooOftenEndTheSync() {
		// a notification that starts no frame is dropped; a record before the auth ends the link
		device.sendNotification(BleGattUuids.PEDOMETER_WECHAT_INDICATE_CHARACTERISTIC_UUID, ByteFormatter.hexToBytes("0102"));
		send(10002, "0001", dataRequest("CC001B58"));
		assertEquals(0, device.getWrites().size());
		// The out-of-turn record wrote nothing and left the worker FREE; the worker must be
		// connected again below.
		assertEquals(DeviceState.FREE, worker.deviceState);

		// connected, then the link is lost three times: reconnected twice, 5 s later, then handed back
		worker.connect(MAC, QueueFactory.createDataSyncQueue(worker.getDeviceInfo()), DeviceState.SYNCING);
		shadowOf(Looper.getMainLooper()).idle();
		send(10001, "0001", "");
		send(10003, "0002", "");
		for (int i = 0; i < 3; i++) {
			device.dropLink();
			// Each drop is followed by 5 s on the worker's looper, which lets the delayed
			// reconnect run, and then by the main looper.
			shadowOf(worker.handler.getLooper()).idleFor(Duration.ofSeconds(5));
			shadowOf(Looper.getMainLooper()).idle();
		}
		// One DISCONNECTED and then "bound" mark where the worker gave up; the two reconnects
		// added no events.
		assertEquals(Arrays.asList("CONNECTED_SUCCESS", "DISCONNECTED", "bound"), events);
		// Four links: the one from setUp, the connect above, and the two reconnects.
		assertEquals(4, shadowOf(device.getDevice()).getBluetoothGatts().size());
	}
}
