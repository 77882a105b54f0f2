package com.calrovia.ble.device.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Looper;

import com.calrovia.ble.OnDeviceReadListener;
import com.calrovia.ble.OnDeviceUpgradeListener;
import com.calrovia.ble.OnSettingListener;
import com.calrovia.ble.bean.BleGattUuids;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.constant.CallerServiceState;
import com.calrovia.ble.bean.constant.DeviceConfigState;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.callback.BleEventCallback;
import com.calrovia.ble.callback.DeviceState;
import com.calrovia.ble.config2.protocol.QueueFactory;
import com.calrovia.ble.device.DeviceCallback;
import com.calrovia.ble.gatt.DeviceWorker;
import com.calrovia.ble.packet.BaseRequestMessage;
import com.calrovia.ble.packet.SessionInfo;
import com.calrovia.ble.push.UserInfoManager;
import com.calrovia.ble.push.setting.BasePushMessage;
import com.calrovia.ble.sleep.ByteFormatter;
import com.calrovia.ble.sleep.UuidFormatter;
import com.calrovia.ble.stubs.SimulatedBleDevice;
import com.google.protobuf.ByteString;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The pedometer session on the simulated device, as the device manager drives it: A5 and WeChat
 * sync, a push, the voltage read, realtime heart rate, an upgrade, disconnect, and the rules they
 * rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PedometerConnectionTest {

	private static final String MAC = "00:11:22:33:44:55";
	private static final UUID A5 = BleGattUuids.PEDOMETER_SERVICE_UUID_A5;
	private static final UUID A501 = UUID.fromString("0000A501-0000-1000-8000-00805f9b34fb");
	private static final UUID WECHAT = BleGattUuids.PEDOMETER_SERVICE_UUID_WECHAT;
	private static final UUID FEC8 = BleGattUuids.PEDOMETER_WECHAT_INDICATE_CHARACTERISTIC_UUID;
	private static final UUID ANCS = BleGattUuids.PEDOMETER_ANCS_SERVICE_UUID;
	private static final UUID VOLTAGE = BleGattUuids.PEDOMETER_ANCS_READ_CHARACTERISTIC_UUID;
	private static final UUID HEART_RATE = BleGattUuids.STANDARD_HEART_RATE_MEASUREMENT_UUID;
	/** A5 frames: A5, length, sequence, address, data (AA01: 2 bytes, then the command), CRC-32. */
	private static final String LOGIN = "A5070001AA01000010C9ACFCED";
	private static final String AUTH_REPLY = "A502 A5080001000110010001D8E9F053";
	private static final String C7_DATA = "A50A0002AA010000C70A0B0C5CC97689";

	private final List<String> events = new CopyOnWriteArrayList<String>();
	private final DeviceCallback callback = new DeviceCallback() {
		@Override
		public void onConnectStateChanged(String mac, DeviceConnectState state, DeviceWorker worker) {
			events.add(mac + " " + state);
		}

		@Override
		public void onConfigResult(LsDeviceInfo deviceInfo, DeviceConfigState state, int errorCode) {
			events.add("config " + state);
		}

		@Override
		public void onCallerServiceStateChanged(String mac, CallerServiceState state) {
			events.add("caller " + state);
		}

		@Override
		public void onDataReceived(LsDeviceInfo deviceInfo, String hexData, PacketProfile profile) {
			events.add("data " + profile + " " + hexData);
		}

		@Override
		public void onRealtimeData(LsDeviceInfo deviceInfo, String hexData, UUID service, UUID characteristic) {
			events.add("realtime " + UuidFormatter.toShortString(characteristic) + " " + hexData);
		}
	};
	/** What the app's push listener (UserInfoManager's) hears. */
	private final List<String> pushes = new CopyOnWriteArrayList<String>();
	private final BleEventCallback pushListener = new BleEventCallback() {
		@Override
		public void onRawDataReceived(String mac, byte[] data, UUID service, UUID characteristic, String cmdVersion) {
			pushes.add("written " + ByteFormatter.toHexString(data) + " " + cmdVersion);
		}

		@Override
		public void onPacketProfileReceived(String mac, PacketProfile profile, int errorCode) {
			pushes.add("push failed " + profile + " " + errorCode);
		}
	};
	private SimulatedBleDevice device;
	private PedometerConnection connection;
	private LsDeviceInfo info;

	@Before
	public void setUp() {
		UserInfoManager.getInstance().setPushListener(pushListener);
	}

	@After
	public void tearDown() {
		UserInfoManager.getInstance().setPushListener(null);
	}

	/** An A5 pedometer: A501 notifies, A502 takes writes, FCC8 gives the voltage, 2A37 the heart rate. */
	private SimulatedBleDevice a5Device() {
		return new SimulatedBleDevice(MAC)
				.addCharacteristic(A5, A501, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null)
				.addCharacteristic(A5, BleGattUuids.PEDOMETER_A5_WRITE_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, null)
				.addCharacteristic(ANCS, VOLTAGE, BluetoothGattCharacteristic.PROPERTY_READ, null)
				.addCharacteristic(BleGattUuids.STANDARD_HEART_RATE_SERVICE_UUID, HEART_RATE, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
	}

	private SimulatedBleDevice wechatDevice(String mac) {
		return new SimulatedBleDevice(mac)
				.addCharacteristic(WECHAT, FEC8, BluetoothGattCharacteristic.PROPERTY_INDICATE, null)
				.addCharacteristic(WECHAT, BleGattUuids.PEDOMETER_WECHAT_WRITE_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, null);
	}

	/**
	 * Connects as the device manager does: the sync queue of the device's protocol. A released
	 * session does not connect again once it has given up its link.
	 */
	private void open(SimulatedBleDevice simulated, String protocol, boolean released) {
		device = simulated;
		info = new LsDeviceInfo();
		String mac = simulated.getDevice().getAddress();
		info.setMacAddress(mac);
		info.setProtocolType(protocol);
		connection = new PedometerConnection(mac, info, RuntimeEnvironment.getApplication());
		connection.setDeviceCallback(callback);
		if (released) {
			connection.release();
		}
		connection.connectDevice(device.getDevice(), QueueFactory.createDataSyncQueue(info), false, DeviceState.SYNCING);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void connectA5() {
		open(a5Device(), "A5", false);
		notify(A501, LOGIN);
	}

	private void notify(UUID characteristic, String hex) {
		device.sendNotification(characteristic, ByteFormatter.hexToBytes(hex));
	}

	private void idleWorker(long seconds) {
		shadowOf(connection.handlerThread.getLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static List<String> text(List<SimulatedBleDevice.Write> writes) {
		List<String> text = new ArrayList<String>();
		for (SimulatedBleDevice.Write write : writes) {
			text.add(UuidFormatter.toShortString(write.characteristic) + " " + ByteFormatter.toHexString(write.value));
		}
		return text;
	}

	private BluetoothGatt lastGatt() {
		List<BluetoothGatt> gatts = shadowOf(device.getDevice()).getBluetoothGatts();
		return gatts.get(gatts.size() - 1);
	}

	/** An alarm clock as the app pushes it to an A5 pedometer. */
	private static BasePushMessage alarmClock() {
		BasePushMessage push = new BasePushMessage();
		push.setPushType(PacketProfile.PUSH_ALARM_CLOCK_TO_PEDOMETER);
		push.setPushData(ByteFormatter.hexToBytes("60010730"));
		return push;
	}

	/** A WeChat frame: FE01, length, command id, sequence, body. */
	private static String wechatFrame(int command, String sequence, String body) {
		return String.format("FE01%04X%04X%s%s", body.length() / 2 + 8, command, sequence, body);
	}

	@Test
	public void syncsAnA5Pedometer() {
		connectA5();
		assertEquals(Arrays.asList("A501 0100"), text(device.getDescriptorWrites()));
		assertEquals(Arrays.asList(AUTH_REPLY), text(device.getWrites()));
		assertEquals(Arrays.asList("001122334455 CONNECTING", "001122334455 CONNECTED_SUCCESS"), events);

		// a data frame in two notifications: joined, confirmed (C7 01), then handed to the caller
		notify(A501, C7_DATA.substring(0, 20));
		notify(A501, C7_DATA.substring(20));
		idleWorker(0);
		assertEquals(Arrays.asList(AUTH_REPLY, "A502 A5060002AA01C7011BAA108A"), text(device.getWrites()));
		assertEquals("data PEDOMETER_DATA_C7 C70A0B0C", events.get(2));
	}

	@Test
	public void syncsAWechatPedometer() throws Exception {
		open(wechatDevice(MAC), "WECHAT_PEDOMETER", false);
		assertEquals(Arrays.asList("FEC8 0200"), text(device.getDescriptorWrites()));
		notify(FEC8, wechatFrame(10001, "0001", ""));
		notify(FEC8, wechatFrame(10003, "0002", ""));
		// the data request carries "C7000102"; its 22 bytes come in two indications
		byte[] request = BaseRequestMessage.newBuilder().setBaseRequest(SessionInfo.getBaseRequest())
				.setData(ByteString.copyFromUtf8("C7000102")).setType(1).build().toByteArray();
		String data = wechatFrame(10002, "0003", ByteFormatter.toHexString(request));
		notify(FEC8, data.substring(0, 40));
		notify(FEC8, data.substring(40));

		List<String> writes = text(device.getWrites());
		assertEquals("FEC7 FE01000F4E2100010A020801120130", writes.get(0));
		assertTrue(writes.get(1), writes.get(1).startsWith("FEC7 FE0100194E230002"));
		assertEquals("FEC7 FE0100124E2200030A020801120443373031", writes.get(3));
		assertEquals(4, writes.size());
		assertEquals(Arrays.asList("001122334455 CONNECTING", "001122334455 CONNECTED_SUCCESS",
				"data PEDOMETER_DATA_C7 C7000102"), events);
	}

	@Test
	public void pushResultsReachTheAppsPushListener() {
		// before the band has logged in a push is refused with 7; after, it is written
		open(a5Device(), "A5", false);
		connection.onPushCommand(alarmClock());
		notify(A501, LOGIN);
		connection.onPushCommand(alarmClock());
		shadowOf(Looper.getMainLooper()).idle();
		// framed with sequence 8000 to the address last heard (the login's), written on A502
		String frame = "A50880000001600107305805485C";
		assertEquals(Arrays.asList(AUTH_REPLY, "A502 " + frame), text(device.getWrites()));
		assertEquals(Arrays.asList("push failed PUSH_ALARM_CLOCK_TO_PEDOMETER 7", "written " + frame + " 0001"), pushes);
	}

	@Test
	public void readsTheBatteryVoltageOrTimesOut() {
		connectA5();
		final List<String> reads = new ArrayList<String>();
		OnDeviceReadListener listener = new OnDeviceReadListener() {
			@Override
			public void onDeviceVoltageValue(byte[] data, int flag, float voltage) {
				reads.add(ByteFormatter.toHexString(data) + " " + flag + " " + voltage);
			}
		};
		// the device does not answer: after 60 s the listener hears the failure
		connection.readVoltage(listener);
		idleWorker(59);
		assertTrue(reads.isEmpty());
		idleWorker(1);
		assertEquals(Arrays.asList("null -1 -1.0"), reads);

		// flag 4 (full), 3000 mV
		lastGatt().getService(ANCS).getCharacteristic(VOLTAGE).setValue(new byte[] {4, 0x0B, (byte) 0xB8});
		connection.readVoltage(listener);
		idleWorker(0);
		assertEquals(Arrays.asList("null -1 -1.0", "040BB8 4 3.0"), reads);
	}

	@Test
	public void turnsRealtimeHeartRateOnAndOff() {
		connectA5();
		final List<String> results = new ArrayList<String>();
		OnSettingListener listener = new OnSettingListener() {
			@Override
			public void onSuccess(String mac) {
				results.add("ok " + mac);
			}

			@Override
			public void onFailure(int code) {
				results.add("failed " + code);
			}
		};
		connection.setRealtimeHeartRateSync(true, listener);
		notify(HEART_RATE, "0048");
		connection.setRealtimeHeartRateSync(false, listener);
		notify(HEART_RATE, "0049");
		assertEquals(Arrays.asList("A501 0100", "2A37 0100", "2A37 0000"), text(device.getDescriptorWrites()));
		assertEquals(Arrays.asList("ok " + MAC, "ok " + MAC), results);
		assertEquals(Arrays.asList("realtime 2A37 0048"), events.subList(2, events.size()));
	}

	@Test
	public void handsAFirmwareUpgradeToTheUpgradeManager() throws Exception {
		// a device of its own: the upgrade, left in upgrade mode, keeps it
		open(wechatDevice("00:11:22:33:44:66"), "WECHAT_PEDOMETER", false);
		notify(FEC8, wechatFrame(10001, "0001", ""));
		notify(FEC8, wechatFrame(10003, "0002", ""));
		// an Intel HEX file named "<check model>_<update model>.hex"
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "MODL_4.hex");
		FileOutputStream out = new FileOutputStream(file);
		out.write(":1000000000000000000000000000000000000000F0\n:00000001FF\n".getBytes("US-ASCII"));
		out.close();
		final List<String> statuses = new ArrayList<String>();
		BluetoothGatt syncLink = lastGatt();
		connection.upgradeDevice(file, new OnDeviceUpgradeListener() {
			@Override
			public void onDeviceUpdradeStateChange(String mac, DeviceUpgradeStatus status, int code) {
				statuses.add(status + " " + code);
			}

			@Override
			public void onDeviceUpgradeProcess(int percent) {
				statuses.add(percent + "%");
			}
		});
		// the session gives its link up, the upgrade manager connects on its own and switches the
		// device into upgrade mode once it logs in
		shadowOf(Looper.getMainLooper()).idle();
		notify(FEC8, wechatFrame(10001, "0001", "0A0208001206313233343536"));
		assertTrue(shadowOf(syncLink).isClosed() && lastGatt() != syncLink);
		List<String> writes = text(device.getWrites());
		assertEquals("FEC7 FE0100194E2100010A020801120B757064617465", writes.get(writes.size() - 2));
		assertEquals(Arrays.asList("CONNECT_DEVICE 0", "ENTER_UPGRADE_MODE 0"), statuses);
	}

	@Test
	public void disconnectClosesTheLinkAndTellsTheCaller() {
		connectA5();
		connection.disconnect();
		assertTrue(shadowOf(lastGatt()).isClosed());
		assertEquals(Arrays.asList("caller UNAVAILABLE", "001122334455 DISCONNECTED"), events.subList(2, events.size()));
	}

	@Test
	public void refusesWhatTheProtocolDoesNotAllow() {
		// a WeChat data frame before the login: the link is given up (a drop while the
		// characteristics are set up is told as the call service lost only)
		open(wechatDevice(MAC), "WECHAT_PEDOMETER", true);
		notify(FEC8, wechatFrame(10002, "0001", ""));
		assertTrue(shadowOf(lastGatt()).isClosed());
		assertEquals(Arrays.asList("001122334455 CONNECTING", "caller UNAVAILABLE"), events);

		// services of no pedometer protocol: the link is given up, the protocol kept as UNKNOWN
		open(new SimulatedBleDevice(MAC).addCharacteristic(BleGattUuids.FAT_SCALE_A3_SERVICE_UUID,
				BleGattUuids.UPLOAD_INFORMATION_OR_EVENT_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_INDICATE, null), "A5", true);
		assertEquals("UNKNOWN", info.getProtocolType());
		assertTrue(shadowOf(lastGatt()).isClosed());

		// an A5 frame with a bad CRC: answered with status 00, not handed on
		events.clear();
		connectA5();
		notify(A501, "A50A0003AA010000C70A0B0C00000000");
		idleWorker(0);
		assertEquals("A502 A5060003AA01C70051CD09AC", text(device.getWrites()).get(1));
		assertEquals(2, events.size());

		// the link drops during the sync: the caller is told, and the session connects again
		BluetoothGatt dropped = lastGatt();
		device.dropLink();
		idleWorker(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("caller UNAVAILABLE", "001122334455 DISCONNECTED", "001122334455 CONNECTING"),
				events.subList(2, 5));
		assertTrue(lastGatt() != dropped && shadowOf(dropped).isClosed());
	}
}
