package com.calrovia.ble.gatt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.os.HandlerThread;

import com.calrovia.ble.OnConnectExceptionListener;
import com.calrovia.ble.bean.BleScanResults;
import com.calrovia.ble.bean.ExcepetionRecord;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.connection.session.A6DeviceSession;
import com.calrovia.ble.connection.session.PedometerConnection;
import com.calrovia.ble.core.gatt.record.ConnectExceptionType;
import com.calrovia.ble.core.scan.ScanResultCache;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

/** Job e: a pedometer's failed connects classified and handed to the app's listener. */
@RunWith(RobolectricTestRunner.class)
public class GattExceptionHandlerTest {

	private final List<String> records = new CopyOnWriteArrayList<String>();
	private GattExceptionHandler handler;
	private LsDeviceInfo info;
	private PedometerConnection session;
	private BluetoothGatt gatt;

	@Before
	public void setUp() {
		ReflectionHelpers.setStaticField(GattExceptionHandler.class, "instance", null);
		handler = GattExceptionHandler.getInstance();
		handler.setListener(new OnConnectExceptionListener() {
			@Override
			public void onConnectException(ExcepetionRecord record) {
				records.add(record.getExceptionType() + " " + record.getFirmwareVersion() + " " + record.getModelNumber());
			}
		});
		String mac = "AA:BB:CC:DD:EE:01";
		info = new LsDeviceInfo();
		// the monitor of the device is found under either spelling of its address
		info.setMacAddress("aa:bb:cc:dd:ee:01");
		info.setFirmwareVersion("A1.0");
		info.setModelNumber("405B");
		session = new PedometerConnection(mac, info, RuntimeEnvironment.getApplication());
		gatt = ShadowBluetoothGatt.newInstance(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac));
	}

	@After
	public void tearDown() {
		handler.release();
	}

	/** One connect attempt that ends with the status and state, then the handler's thread idles. */
	private void attempt(int status, int newState) {
		handler.onGattConnected(info, gatt, session);
		handler.onGattStatusChanged(gatt, status, newState, session);
		idle();
	}

	private void idle() {
		HandlerThread thread = ReflectionHelpers.getField(handler, "handlerThread");
		shadowOf(thread.getLooper()).idle();
	}

	@Test
	public void aFailedConnectIsClassifiedByWhetherAScanSawTheDevice() {
		attempt(133, 0);
		BleScanResults seen = new BleScanResults();
		seen.setAddress(gatt.getDevice().getAddress());
		ScanResultCache.getInstance().putScanResult(seen);
		attempt(133, 0);
		assertEquals(Arrays.asList("3 A1.0 405B", "2 A1.0 405B"), records);
	}

	@Test
	public void blockedGattAndFourInstantDisconnectsAreReportedOthersAreNot() {
		attempt(257, 0);
		for (int i = 0; i < 4; i++) {
			handler.onGattConnected(info, gatt, session);
			handler.onGattStatusChanged(gatt, 0, 2, session);
			handler.onGattStatusChanged(gatt, 8, 0, session);
			idle();
		}
		assertEquals(Arrays.asList("4 A1.0 405B", "5 A1.0 405B"), records);

		// another kind of session, no listener, a released handler: nothing is reported
		A6DeviceSession other = new A6DeviceSession(info.getMacAddress(), info, RuntimeEnvironment.getApplication());
		handler.onGattConnected(info, gatt, other);
		handler.onGattStatusChanged(gatt, 133, 0, other);
		handler.setListener(null);
		attempt(133, 0);
		handler.release();
		handler.reportException(ConnectExceptionType.GATT_RESOURCE_BLOCKING, info);
		assertEquals(2, records.size());
	}
}
