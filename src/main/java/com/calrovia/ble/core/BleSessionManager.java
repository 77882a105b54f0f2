package com.calrovia.ble.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;

import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.core.log.EventReporter;
import com.calrovia.ble.gatt.info.BaseGattCallback;
import com.calrovia.ble.report.LogEventType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Opens, takes down and closes the GATT links of the device workers, one BluetoothGatt a device
 * id, on the application context the workers are initialised with.
 */
public class BleSessionManager {

	private static final BleSessionManager INSTANCE = new BleSessionManager();

	private final Map<String, BluetoothGatt> sessions = new ConcurrentHashMap<String, BluetoothGatt>();
	private Context context;

	public static BleSessionManager getInstance() {
		return INSTANCE;
	}

	/** Keeps the application context of the given one for the connects. */
	public void init(Context context) {
		if (context != null) {
			this.context = context.getApplicationContext();
		}
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Asks for an LE link to the device; the callback gets every event of it. The new gatt object
	 * goes to the callback's onGattMessage, a refused request to its onWarning.
	 */
	public void connect(String deviceId, LsDeviceInfo deviceInfo, BluetoothDevice device, BaseGattCallback callback) {
		BluetoothGatt gatt = null;
		if (device != null) {
			gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
		}
		if (gatt == null) {
			callback.onWarning("failed to connect device[" + deviceId + "],connect request refused");
			return;
		}
		sessions.put(deviceId, gatt);
		callback.onGattMessage(gatt, device.getAddress());
	}

	/**
	 * Takes the link down. Without a gatt (the link was never up) and byAddress, the gatt of the
	 * pending connect to deviceId is taken down, which cancels the connect.
	 */
	public void disconnect(BluetoothGatt gatt, String deviceId, boolean byAddress) {
		BluetoothGatt target = gatt;
		if (target == null && byAddress && deviceId != null) {
			target = sessions.get(deviceId);
		}
		if (target != null) {
			target.disconnect();
		}
	}

	/** Releases the gatt; it gets no more events. byAddress as for disconnect. */
	public void close(String deviceId, BluetoothGatt gatt, boolean byAddress) {
		BluetoothGatt target = gatt;
		if (target == null && byAddress && deviceId != null) {
			target = sessions.get(deviceId);
		}
		if (target == null) {
			return;
		}
		target.close();
		if (deviceId != null && sessions.get(deviceId) == target) {
			sessions.remove(deviceId);
		}
	}

	/** The link to deviceId has its services: records that the session is usable. */
	public void onServicesDiscovered(String deviceId) {
		EventReporter.getInstance().report(deviceId, LogEventType.Discover_Service, true, "gatt session ready", null);
	}
}
