/*
 * Checks DeviceManager under Robolectric from the scan to the app's callback. Simulated devices
 * advertise, the manager connects the bound ones and their notifications come back to `app`, which
 * writes each event as a short string into `events`. Most tests follow one order: `initialize`,
 * `setDeviceDataCallback`, `addMeasureDevice`, then `startDataSync`, and only then advertising.
 * `runLibraryThreads` makes the posted work run. Other tests call `DeviceEventCallback`,
 * `DeviceDiscoveryCallback` and `setGattServiceType` directly on a manager, with no scan.
 */
package com.calrovia.ble.callback2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.calrovia.ble.DeviceDataCallback;
import com.calrovia.ble.bean.BleGattUuids;
import com.calrovia.ble.bean.BloodPressureData;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.WeightData_A3;
import com.calrovia.ble.bean.WeightUserInfo;
import com.calrovia.ble.bean.constant.CallerServiceState;
import com.calrovia.ble.bean.constant.DataSyncingState;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.GattServiceType;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.ProductUserInfoType;
import com.calrovia.ble.callback.BleEventCallback;
import com.calrovia.ble.callback.DeviceState;
import com.calrovia.ble.connection.session.PedometerConnection;
import com.calrovia.ble.connection.session.ProtocolConnection;
import com.calrovia.ble.device.BloodPressureUuids;
import com.calrovia.ble.push.UserInfoManager;
import com.calrovia.ble.sleep.ByteFormatter;
import com.calrovia.ble.sleep.UuidFormatter;
import com.calrovia.ble.stubs.SimulatedBleDevice;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {

	/**
	 * A 16-bit UUID on the Bluetooth base UUID; the band below offers it as a characteristic with
	 * property 0x10, the GATT notify bit.
	 */
	private static final UUID A501 = UUID.fromString("0000A501-0000-1000-8000-00805F9B34FB");

	/**
	 * A copy-on-write list lets callbacks add entries from any looper thread while the test
	 * compares the list.
	 */
	private final List<String> events = new CopyOnWriteArrayList<String>();
	/**
	 * Each callback writes one string, so a test can check both what was reported and in what
	 * order.
	 */
	private final DeviceDataCallback app = new DeviceDataCallback() {
		@Override
		public void onHistoryDataNotify(String mac, DataSyncingState state, int progress) {
		}

		@Override
		public void onReceivePedometerMeasureData(Object data, PacketProfile profile, String srcData) {
			// A scale reading becomes "weight kg impedance ohm profile", for example "70.0 kg
			// 450.0 ohm UNKNOWN".
			if (data instanceof WeightData_A3) {
				events.add(((WeightData_A3) data).getWeight() + " kg " + ((WeightData_A3) data).getImpedance() + " ohm " + profile);
			} else if (data instanceof BloodPressureData) {
				// A blood pressure reading becomes "systolic/diastolic profile", for example
				// "122/79 UNKNOWN".
				events.add(((BloodPressureData) data).getSystolic() + "/" + ((BloodPressureData) data).getDiastolic() + " " + profile);
			} else {
				// Any other record keeps its raw hex, as in "UNKNOWN 0102".
				events.add(profile + " " + srcData);
			}
		}

		@Override
		public void onDeviceConnectStateChange(String mac, DeviceConnectState state) {
			// The address comes from the session, so for an A3 scale it is the broadcast id, as in
			// "A1B2C3D4 CONNECTED_SUCCESS".
			events.add(mac + " " + state);
		}

		@Override
		public void onReceiveDeviceInfo(LsDeviceInfo deviceInfo) {
			events.add("info " + deviceInfo.getMacAddress());
		}

		@Override
		public void onDeviceConfigInfoSettingSuccess(String mac, String deviceId, ProductUserInfoType type) {
			events.add(type + " of " + deviceId + " written to " + mac);
		}

		@Override
		public void onCallerServiceStateChange(String mac, CallerServiceState state) {
			events.add("call service " + state);
		}

		@Override
		public void onReceiveUserInfo(WeightUserInfo userInfo) {
			events.add("scale user " + userInfo.getDeviceId());
		}

		@Override
		public void onWeightScaleInfoUpdate(Object property, PacketProfile type, String srcData) {
			events.add("scale " + type);
		}
	};

	/**
	 * A bound device with type "02" and a fixed password; a null broadcast id is allowed.
	 */
	static LsDeviceInfo device(String mac, String protocol, String broadcastId) {
		LsDeviceInfo info = new LsDeviceInfo();
		info.setMacAddress(mac);
		info.setDeviceType("02");
		info.setProtocolType(protocol);
		info.setPassword("01020304");
		info.setBroadcastID(broadcastId);
		return info;
	}

	/**
	 * Counts the scan callbacks registered with the shadow LE scanner: 0 here means the scan has
	 * stopped, 1 means it is running.
	 */
	private int scans() {
		return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().size();
	}

	/**
	 * Property 0x08 is the GATT write bit and 0x20 the indicate bit, so the session can write
	 * commands and receive two indicated streams.
	 */
	static SimulatedBleDevice scale(String mac) {
		return new SimulatedBleDevice(mac)
				.addCharacteristic(BleGattUuids.FAT_SCALE_A3_SERVICE_UUID, BleGattUuids.DOWNLOAD_INFORMATION_OR_COMMAND_CHARACTERISTIC_UUID, 0x08, null)
				.addCharacteristic(BleGattUuids.FAT_SCALE_A3_SERVICE_UUID, BleGattUuids.UPLOAD_INFORMATION_OR_EVENT_CHARACTERISTIC_UUID, 0x20, null)
				.addCharacteristic(BleGattUuids.FAT_SCALE_A3_SERVICE_UUID, BleGattUuids.WEIGHT_SCALE_MEASUREMENT_UUID, 0x20, null);
	}

	static SimulatedBleDevice monitor(String mac) {
		return new SimulatedBleDevice(mac).addCharacteristic(BloodPressureUuids.SERVICE, BloodPressureUuids.MEASUREMENT, 0x20, null);
	}

	/** The scale sends its random number 11223344, then 70 kg at 2024-03-05 08:30:00, impedance 450 ohm, and ends the link. */
	private static void weigh(SimulatedBleDevice scale) {
		// Both packets are queued before the loopers run, so the session handles them before the
		// link drops; the second run delivers the disconnect.
		scale.sendNotification(BleGattUuids.UPLOAD_INFORMATION_OR_EVENT_CHARACTERISTIC_UUID, ByteFormatter.hexToBytes("A111223344"));
		scale.sendNotification(BleGattUuids.WEIGHT_SCALE_MEASUREMENT_UUID, ByteFormatter.hexToBytes("12B036E8070305081E00F401C201"));
		runLibraryThreads(Duration.ZERO);
		scale.dropLink();
		runLibraryThreads(Duration.ZERO);
	}

	/** The library's threads (the sessions', the main one) run what is due after this time. */
	private static void runLibraryThreads(Duration time) {
		// The clock moves first, so delayed posts become due. The main looper is idled again at
		// the end, so callbacks the session loopers posted to it during this pass also run.
		ShadowSystemClock.advanceBy(time);
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			shadowOf(looper).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void connectsOnlyTheDevicesTheScanSawAndHandsOnTheirData() {
		String mac = "00:11:22:33:44:A1", bmp = "00:11:22:33:44:A5";
		SimulatedBleDevice scale = scale(mac);
		SimulatedBleDevice monitor = monitor(bmp);
		SimulatedBleDevice stranger = new SimulatedBleDevice("00:11:22:33:44:A2");
		DeviceManager manager = new DeviceManager();
		manager.initialize(RuntimeEnvironment.getApplication());
		manager.setDeviceDataCallback(app);
		manager.addMeasureDevice(device(mac, "A3", "A1B2C3D4"));
		manager.addMeasureDevice(device(bmp, "STANDARD", "A5A5A5A5"));
		manager.startDataSync(false);

		// a device the app did not bind is passed over; the bound scale is connected, the scan stops
		stranger.advertise(-70);
		// Only the main looper runs here; with no session created for the stranger, `connections`
		// stays empty.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, manager.connections.size());
		scale.advertise(-60);
		shadowOf(Looper.getMainLooper()).idle();
		// Connecting the scale stopped the scan.
		assertEquals(0, scans());
		weigh(scale);
		// The first write to the scale is checked by its characteristic's short id and its hex
		// payload.
		assertEquals("8A81 2010203040", UuidFormatter.toShortString(scale.getWrites().get(0).characteristic) + " "
				+ ByteFormatter.toHexString(scale.getWrites().get(0).value));
		// the A3 session names the scale by its broadcast id; done, the scan looks for the devices again
		assertEquals(Arrays.asList("A1B2C3D4 CONNECTED_SUCCESS", "70.0 kg 450.0 ohm UNKNOWN", "A1B2C3D4 DISCONNECTED"), events);
		// Once the scale disconnects, one scan is running again.
		assertEquals(1, scans());

		// only the monitor advertises: the monitor is connected, not the scale seen before
		monitor.advertise(-60);
		runLibraryThreads(Duration.ZERO);
		// The scale still has only its first GATT object, so no second connection was opened to
		// it.
		assertEquals(1, shadowOf(scale.getDevice()).getBluetoothGatts().size());
		monitor.sendNotification(BloodPressureUuids.MEASUREMENT, ByteFormatter.hexToBytes("0F7A004F005C00" + "E8070305081E00" + "4800" + "03"));
		runLibraryThreads(Duration.ZERO);
		// Indexes 0 to 2 hold the scale's three events; the monitor's two follow.
		assertEquals(Arrays.asList(bmp + " CONNECTED_SUCCESS", "122/79 UNKNOWN"), events.subList(3, 5));
		manager.stopDataSync();
	}

	@Test
	public void aConnectedBandLetsTheScanFindTheOtherDevices() {
		String mac = "00:11:22:33:44:A6", band = "00:11:22:33:44:A7";
		SimulatedBleDevice scale = scale(mac);
		SimulatedBleDevice pedometer = new SimulatedBleDevice(band)
				.addCharacteristic(BleGattUuids.PEDOMETER_SERVICE_UUID_A5, A501, 0x10, null)
				.addCharacteristic(BleGattUuids.PEDOMETER_SERVICE_UUID_A5, BleGattUuids.PEDOMETER_A5_WRITE_CHARACTERISTIC_UUID, 0x08, null);
		// The finally block stops the sync and removes both devices even when an assertion fails,
		// so the instance from `getInstance` keeps neither.
		DeviceManager manager = DeviceManager.getInstance();
		manager.initialize(RuntimeEnvironment.getApplication());
		manager.setDeviceDataCallback(app);
		manager.addMeasureDevice(device(band, "A5", null));
		manager.addMeasureDevice(device(mac, "A3", "A6A6A6A6"));
		manager.startDataSync(false);
		try {
			// the band logs in and stays connected; the scan goes on for the scale
			pedometer.advertise(-60);
			runLibraryThreads(Duration.ZERO);
			// The band's packet on A501; after it the test expects the band to stay connected.
			pedometer.sendNotification(A501, ByteFormatter.hexToBytes("A5070001AA01000010C9ACFCED"));
			runLibraryThreads(Duration.ZERO);
			// With the band connected, one scan is still running, so the scale can be found.
			assertEquals(1, scans());
			scale.advertise(-60);
			runLibraryThreads(Duration.ZERO);
			weigh(scale);
			// The comparison starts at the band's connect entry, so any earlier entries are left
			// out.
			assertEquals(Arrays.asList(band + " CONNECTED_SUCCESS", "A6A6A6A6 CONNECTED_SUCCESS", "70.0 kg 450.0 ohm UNKNOWN",
					"A6A6A6A6 DISCONNECTED"), events.subList(events.indexOf(band + " CONNECTED_SUCCESS"), events.size()));
			assertEquals(DeviceConnectState.CONNECTED_SUCCESS, ((PedometerConnection) manager.getProtocolHandler(band)).getConnectState());
		} finally {
			manager.stopDataSync();
			manager.removeDevice(band);
			manager.removeDevice(mac);
		}
	}

	@Test
	public void theSessionsTheAppLetsGoConnectNoMore() {
		String first = "00:11:22:33:44:A8", second = "00:11:22:33:44:A9";
		SimulatedBleDevice one = monitor(first);
		SimulatedBleDevice two = monitor(second);
		DeviceManager manager = new DeviceManager();
		manager.initialize(RuntimeEnvironment.getApplication());
		manager.setDeviceDataCallback(app);
		manager.addMeasureDevice(device(first, "STANDARD", "A8"));
		manager.addMeasureDevice(device(second, "STANDARD", "A9"));
		manager.startDataSync(false);
		// each monitor is connected, then drops its link: its session will connect again in 5 s
		one.advertise(-60);
		runLibraryThreads(Duration.ZERO);
		one.dropLink();
		runLibraryThreads(Duration.ZERO);
		two.advertise(-60);
		runLibraryThreads(Duration.ZERO);
		two.dropLink();
		runLibraryThreads(Duration.ZERO);
		assertEquals(Arrays.asList(first + " CONNECTED_SUCCESS", first + " DISCONNECTED", second + " CONNECTED_SUCCESS",
				second + " DISCONNECTED"), events);

		// the app removes the first and stops the round: neither connects or reports again
		manager.removeDevice(first);
		manager.stopDataSync();
		// Ten seconds is past the five-second reconnect delay, so any reconnect still scheduled
		// would have run by now.
		runLibraryThreads(Duration.ofSeconds(10));
		assertEquals(4, events.size());
		// One GATT object per monitor shows that neither monitor was connected again.
		assertEquals(1, shadowOf(one.getDevice()).getBluetoothGatts().size());
		assertEquals(1, shadowOf(two.getDevice()).getBluetoothGatts().size());
	}

	@Test
	public void theSessionsEventsReachTheApp() {
		String mac = "00:11:22:33:44:A3";
		DeviceManager manager = new DeviceManager();
		manager.setDeviceDataCallback(app);
		LsDeviceInfo scale = device(mac, "A3", null);
		scale.setDeviceId("D1");
		WeightUserInfo user = new WeightUserInfo();
		user.setDeviceId("D1");
		UserInfoManager.getInstance().setWeightUserInfo(mac, user);
		ProtocolConnection session = new ProtocolConnection(mac, scale, RuntimeEnvironment.getApplication());
		// The session is placed in `connections` by hand, so no scan or connect takes place.
		manager.connections.put(mac, session);

		// as the session reports them
		BleEventCallback events = new DeviceEventCallback(manager);
		events.onDeviceConnectStateChanged(mac, DeviceConnectState.CONNECTED_SUCCESS, session);
		events.onDeviceInfoReceived(scale);
		events.onUserInfoReceived(scale, "D1", ProductUserInfoType.WEIGHT_USER_INFO);
		events.onCallerServiceStateChanged(mac, CallerServiceState.UNAVAILABLE);
		events.onDeviceConnectStateChanged(mac, DeviceConnectState.DISCONNECTED, session);
		// The callbacks are posted to the main looper, so nothing reaches `app` before this idle.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList(mac + " CONNECTED_SUCCESS", "info " + mac, "WEIGHT_USER_INFO of D1 written to " + mac,
				"call service UNAVAILABLE", mac + " DISCONNECTED"), this.events);
		// the user info written leaves the store; the session whose link is down leaves the manager
		assertNull(UserInfoManager.getInstance().getWeightUserInfo(scale, DeviceState.SYNCING));
		// The DISCONNECTED report took the session out of `connections`.
		assertEquals(0, manager.connections.size());
		// The session was built by hand, so the test releases it itself.
		session.releaseResources();
	}

	@Test
	public void emptyDataIsDroppedAndAScalesUserInfoHasItsOwnEvent() {
		DeviceManager manager = new DeviceManager();
		manager.setDeviceDataCallback(app);
		LsDeviceInfo scale = device("00:11:22:33:44:A4", "A6", null);
		WeightUserInfo user = new WeightUserInfo();
		user.setDeviceId("D2");
		BleEventCallback events = new DeviceEventCallback(manager);
		// The null record, the empty packet and the null device info add nothing to `events`.
		events.onDeviceDataReceived(scale, null);
		events.onPacketReceived(scale, "", PacketProfile.UNKNOWN);
		events.onDeviceInfoReceived(null);
		events.onPacketReceived(scale, "0102", PacketProfile.UNKNOWN);
		// A user-info property with A3_PRODUCT_USER_INFO arrives as `onReceiveUserInfo`, not as a
		// property update.
		events.onDevicePropertyReceived(scale, user, PacketProfile.A3_PRODUCT_USER_INFO);
		events.onCallerServiceStateChanged("00:11:22:33:44:A4", CallerServiceState.AVAILABLE);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("UNKNOWN 0102", "scale user D2", "call service AVAILABLE"), this.events);
	}

	@Test
	public void aSeenDeviceIsConnectedOnceInTheAppsOrder() {
		final List<String> connected = new CopyOnWriteArrayList<String>();
		// `connectDevice` only records the call. Adding the broadcast id to `handledBroadcastIds`
		// keeps the device from being chosen again.
		final DeviceManager manager = new DeviceManager() {
			@Override
			public void connectDevice(LsDeviceInfo device, DeviceState state) {
				connected.add(device.getMacAddress() + " " + state);
				handledBroadcastIds.add(device.getBroadcastID());
			}
		};
		BleEventCallback discovery = new DeviceDiscoveryCallback(manager);
		// Called before any device is bound, so it connects nothing.
		discovery.onReady();
		manager.addMeasureDevice(device("00:11:22:33:44:B1", "A3", "B1"));
		manager.addMeasureDevice(device("00:11:22:33:44:B2", "A6", "B2"));
		manager.addMeasureDevice(device("00:11:22:33:44:B3", "UNKNOWN", "B3"));
		LsDeviceInfo seen = new LsDeviceInfo();
		seen.setMacAddress("00:11:22:33:44:B2");
		// Marks B2 as seen, so it is picked before B1 even though it was added later.
		manager.dispatchDeviceInfo(seen);
		// the one seen first; then, none seen left, the first the SDK can sync; the unknown protocol never
		discovery.onReady();
		discovery.onReady();
		discovery.onReady();
		assertEquals(Arrays.asList("00:11:22:33:44:B2 SYNCING", "00:11:22:33:44:B1 SYNCING"), connected);
	}

	@Test
	public void callKeysAreKeptOnceAndTheDataSyncTurnsOnAgainOnlyAfterThem() {
		String band = "00:11:22:33:44:E1";
		DeviceManager manager = new DeviceManager();
		// A session with `enableDataCharacteristic` overridden to record its call, so no GATT link
		// is needed.
		manager.connections.put(band, new PedometerConnection(band, device(band, "A5", null), RuntimeEnvironment.getApplication()) {
			@Override
			public void enableDataCharacteristic() {
				events.add("data characteristics on");
			}
		});
		manager.setGattServiceType(GattServiceType.ALL, Arrays.asList(band));
		// The lowercase address, the null and the band give a single key, and the lowercase lookup
		// below still matches it.
		manager.setGattServiceType(GattServiceType.CALL_SERVICE, Arrays.asList("00:11:22:33:44:e1", null, band));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(band), manager.callKeys);
		assertEquals(true, manager.isCallServiceEnabled("00:11:22:33:44:e1"));
		// a key without a session is only logged
		manager.setGattServiceType(GattServiceType.ALL, Arrays.asList(band, "00:11:22:33:44:E2"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, manager.callKeys.size());
		assertEquals(Arrays.asList("data characteristics on"), events);
	}
}
