package com.calrovia.ble.core.event;

import android.bluetooth.BluetoothGatt;

import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.core.event.model.GattErrorCode;
import com.calrovia.ble.core.log.EventReporter;
import com.calrovia.ble.report.LogEventType;
import com.calrovia.ble.sleep.UuidFormatter;

/**
 * Reports the GATT events and failures of the device workers (which worker, which device, which
 * gatt object) to the SDK's event log, so that connection problems can be traced.
 */
public class GattEventDispatcher {

	private static final GattEventDispatcher INSTANCE = new GattEventDispatcher();

	public static GattEventDispatcher getInstance() {
		return INSTANCE;
	}

	/** A GATT request of the worker failed or was not answered in time. */
	public void reportError(GattErrorCode errorCode, LsDeviceInfo deviceInfo, Object worker) {
		EventReporter.getInstance().report(macOf(deviceInfo), LogEventType.Gatt_Message, false,
				"gatt error " + errorCode, nameOf(worker));
	}

	/** The worker's connect request created this gatt object. */
	public void onGattCreated(LsDeviceInfo deviceInfo, BluetoothGatt gatt, Object worker) {
		EventReporter.getInstance().report(macOf(deviceInfo), LogEventType.Gatt_Message, true,
				"gatt created " + UuidFormatter.format(gatt), nameOf(worker));
	}

	/** The link of the worker's gatt changed: status is the GATT status, newState the link state. */
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState, Object worker) {
		String mac = gatt == null || gatt.getDevice() == null ? null : gatt.getDevice().getAddress();
		EventReporter.getInstance().report(mac, LogEventType.Connect_State_Change, status == BluetoothGatt.GATT_SUCCESS,
				"gatt status=" + status + ", state=" + newState + ", " + UuidFormatter.format(gatt), nameOf(worker));
	}

	private static String macOf(LsDeviceInfo deviceInfo) {
		return deviceInfo == null ? null : deviceInfo.getMacAddress();
	}

	private static String nameOf(Object worker) {
		return worker == null ? null : worker.getClass().getSimpleName();
	}
}
