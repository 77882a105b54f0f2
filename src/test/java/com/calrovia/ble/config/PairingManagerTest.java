/*
 * Checks PairingManager against a simulated A3 scale and, separately, feeds its
 * PairingCallbackHandler by hand to check what reaches the app's PairCallback. Every PairCallback
 * method appends one line of text to events. Each test therefore compares the whole callback
 * history in order, and an extra, missing or reordered callback fails it. Device frames go in
 * through push. The main looper is idled after each manager call so that the connection work it
 * posted runs before the next frames arrive.
 */
package com.calrovia.ble.config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calrovia.ble.PairCallback;
import com.calrovia.ble.bean.BleGattUuids;
import com.calrovia.ble.bean.DeviceUserInfo;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.constant.DeviceConfigInfoType;
import com.calrovia.ble.bean.constant.DeviceConfigState;
import com.calrovia.ble.bean.constant.ManagerStatus;
import com.calrovia.ble.bean.constant.OperationCommand;
import com.calrovia.ble.bean.constant.ProductUserInfoType;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.callback.BleEventCallback;
import com.calrovia.ble.sleep.ByteFormatter;
import com.calrovia.ble.stubs.SimulatedBleDevice;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PairingManagerTest {

	private static final String MAC = "00:11:22:33:44:C1";

	private final List<String> events = new CopyOnWriteArrayList<String>();
	private final PairCallback app = new PairCallback() {
		@Override
		public void onPairResults(LsDeviceInfo deviceInfo, int status) {
			events.add("paired " + status);
		}

		@Override
		public void onDiscoverUserInfo(String mac, List userList) {
			// The list arrives raw, so each entry is cast. Only the count and the first user are
			// recorded, giving "2 users, first 1 Ann" for the two users pushed below.
			DeviceUserInfo first = (DeviceUserInfo) userList.get(0);
			events.add(userList.size() + " users, first " + first.getUserNumber() + " " + first.getUserName());
		}

		@Override
		public void onDeviceUnitUpdateStateChange(String mac, int status) {
			events.add("unit " + status);
		}

		@Override
		public void onWifiPasswordConfigResults(LsDeviceInfo deviceInfo, boolean success, int errorCode) {
			events.add("wifi " + success + " " + errorCode);
		}

		@Override
		public void onUserInfoUpdated(LsDeviceInfo deviceInfo, ProductUserInfoType type) {
			events.add("user info " + type);
		}

		@Override
		public void onDeviceOperationCommandUpdate(String mac, int command) {
			events.add("asks " + command);
		}

		@Override
		public void onPairingConfirmRequest(String mac) {
			events.add("asks to confirm");
		}

		@Override
		public void onUnbindResults(LsDeviceInfo deviceInfo, int status) {
			events.add("unbound " + status);
		}

		@Override
		public void onUnbindConfirmRequest(String mac) {
			events.add("asks to unbind");
		}

		@Override
		public void onClearUserRecordsStateChange(String mac, int status) {
			events.add("cleared " + status);
		}
	};
	private SimulatedBleDevice device;

	private void push(String hex) {
		// Delivers one hex frame as a notification on the upload characteristic, which is how the
		// scale sends its password, random number and user entries.
		device.sendNotification(BleGattUuids.UPLOAD_INFORMATION_OR_EVENT_CHARACTERISTIC_UUID, ByteFormatter.hexToBytes(hex));
	}

	@Test
	public void pairsAnA3ScaleThenSetsItsUnit() {
		// 0x08 and 0x20 are the write and indicate properties. Commands go down the download
		// characteristic, and the scale's frames come back on the upload one.
		device = new SimulatedBleDevice(MAC)
				.addCharacteristic(BleGattUuids.FAT_SCALE_A3_SERVICE_UUID, BleGattUuids.DOWNLOAD_INFORMATION_OR_COMMAND_CHARACTERISTIC_UUID, 0x08, null)
				.addCharacteristic(BleGattUuids.FAT_SCALE_A3_SERVICE_UUID, BleGattUuids.UPLOAD_INFORMATION_OR_EVENT_CHARACTERISTIC_UUID, 0x20, null);
		LsDeviceInfo info = new LsDeviceInfo();
		info.setMacAddress(MAC);
		info.setDeviceType("02");
		info.setProtocolType("A3");
		info.setMaxUserQuantity(2);
		PairingManager manager = new PairingManager();
		manager.initialize(RuntimeEnvironment.getApplication());

		// password 01020304, random number 11223344, the users 1 "Ann" and 2 "Bob"; the app binds user 1
		manager.pairDevice(info, app);
		shadowOf(Looper.getMainLooper()).idle();
		push("A001020304");
		push("A111223344");
		push("8301416E6E");
		push("8302426F62");
		shadowOf(Looper.getMainLooper()).idle();
		// Binding user 1 and then dropping the link ends the pairing session, and the test expects
		// FREE here before it starts the unit update.
		manager.bindDeviceUser(MAC, 1, "Ann");
		device.dropLink();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ManagerStatus.FREE, manager.getManagerStatus());

		// the unit kPa, heard when the device drops the link
		info.setDeviceUnit("kpa");
		// The same info object is reused, so only its unit differs between the two sessions, and
		// the password frame is pushed again for the new session.
		manager.updateDeviceUnit(info, app);
		shadowOf(Looper.getMainLooper()).idle();
		push("A001020304");
		device.dropLink();
		assertEquals(Arrays.asList("2 users, first 1 Ann", "paired 0", "unit 0"), events);
		assertEquals(ManagerStatus.FREE, manager.getManagerStatus());
		// Both sessions must have removed their entry, so no device is left marked as pairing.
		assertEquals(0, manager.pairingDevices.size());
	}

	@Test
	public void aConfigResultReachesTheCallbackOnceAndAMonitorsIdIsItsMac() {
		PairingManager manager = new PairingManager();
		// The handler is driven directly: the callback map, the pairing map and the PAIRING status
		// are filled in by hand, so no simulated device is needed.
		BleEventCallback handler = new PairingCallbackHandler(manager);
		LsDeviceInfo monitor = new LsDeviceInfo();
		monitor.setMacAddress(MAC);
		monitor.setProtocolType(ProtocolType.BLOOD_PRESSURE_COMMAND_START_PROTOCOL.name());
		manager.callbacks.put(MAC, app);
		manager.pairingDevices.put(MAC, monitor);
		manager.changeManagerStatus(ManagerStatus.PAIRING, "test");
		// refused with code 3; a second result finds no callback
		handler.onDeviceConfigStateChanged(monitor, DeviceConfigState.CONFIG_FAILURE, 3);
		handler.onDeviceConfigStateChanged(monitor, DeviceConfigState.CONFIG_SUCCESS, 0);
		assertEquals(ManagerStatus.FREE, manager.getManagerStatus());

		// an A6 scale's questions to the app, then the result
		manager.callbacks.put(MAC, app);
		manager.pairingDevices.put(MAC, monitor);
		handler.onOperationCommandReceived(MAC, OperationCommand.CMD_DEVICE_ID);
		handler.onAddressReceived(MAC);
		handler.onDeviceDisconnected(MAC);
		handler.onDeviceCodeReceived(monitor, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// The monitor's broadcast ID is the MAC constant with its colons removed.
		assertEquals("0011223344C1", monitor.getBroadcastID());
		// The three forwarded questions come before the pair result, and the result also clears
		// the pairing map.
		assertEquals(Arrays.asList("wifi false 3", "asks 1", "asks to confirm", "asks to unbind", "paired 0"), events);
		assertEquals(0, manager.pairingDevices.size());
	}
}
