package com.calrovia.ble.config;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calrovia.ble.PairCallback;
import com.calrovia.ble.bean.HandlerMessage;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.constant.DeviceRegisterState;
import com.calrovia.ble.bean.constant.ManagerStatus;
import com.calrovia.ble.bean.constant.PairedConfirmState;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.callback.BleEventCallback;
import com.calrovia.ble.callback.DeviceState;
import com.calrovia.ble.config2.protocol.QueueFactory;
import com.calrovia.ble.core.BleSessionManager;
import com.calrovia.ble.device.protocol.DeviceProtocol;
import com.calrovia.ble.pairing.PairingConnection;
import com.calrovia.ble.protocol.worker.BaseConnection;
import com.calrovia.ble.protocol.worker.pairing.ActionReporter;
import com.calrovia.ble.report.LogEventType;

import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's pairing manager: it pairs a device, unbinds it or writes a setting to it (its unit,
 * cleared records) with the worker its protocol needs (ActionReporter for an A6 scale,
 * PairingConnection for the others), and hands the results to the app's PairCallback: the
 * pairing's events through its handler on the main looper, a setting's result at once
 * (PairingCallbackHandler). It is PAIRING while a device is at work and FREE after.
 */
public class PairingManager extends ConfigConstants {

	private static final PairingManager INSTANCE = new PairingManager();

	public static PairingManager getInstance() {
		return INSTANCE;
	}

	final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			dispatch(msg);
		}
	};
	/** The devices at work, by MAC. */
	final Map<String, LsDeviceInfo> pairingDevices = new ConcurrentHashMap<String, LsDeviceInfo>();
	final Map<String, PairCallback> callbacks = new ConcurrentHashMap<String, PairCallback>();
	private final Map<String, DeviceProtocol> protocols = new ConcurrentHashMap<String, DeviceProtocol>();
	private final BleEventCallback eventCallback = new PairingCallbackHandler(this);
	private ManagerStatus status = ManagerStatus.FREE;
	private Context context;

	/** The workers connect on the application context of this one. */
	public void initialize(Context context) {
		this.context = context.getApplicationContext();
		BleSessionManager.getInstance().init(context);
	}

	public ManagerStatus getManagerStatus() {
		return status;
	}

	/** Pairs the device; false when it cannot start (no pairing for its protocol, the device already at work). */
	public boolean pairDevice(LsDeviceInfo device, PairCallback callback) {
		BaseConnection worker = ProtocolType.A6.name().equalsIgnoreCase(device.getProtocolType())
				? new ActionReporter(device.getMacAddress(), device, context)
				: new PairingConnection(device.getMacAddress(), device, context);
		return start(device, worker, QueueFactory.createPairingQueue(device), callback);
	}

	/** Unbinds the app's user from an A6 scale. */
	public boolean unbindDevice(LsDeviceInfo device, PairCallback callback) {
		return start(device, new ActionReporter(device.getMacAddress(), device, context), QueueFactory.createUnbindQueue(device), callback);
	}

	/** Writes the unit the device info names (LsDeviceInfo.getDeviceUnit). */
	public boolean updateDeviceUnit(LsDeviceInfo device, PairCallback callback) {
		return start(device, new PairingConnection(device.getMacAddress(), device, context), QueueFactory.createDeviceUnitQueue(), callback);
	}

	/** Clears the user records the device holds. */
	public boolean clearUserRecords(LsDeviceInfo device, PairCallback callback) {
		return start(device, new PairingConnection(device.getMacAddress(), device, context), QueueFactory.createDeleteUserQueue(), callback);
	}

	/** Binds the user the app picked from the device's list (onDiscoverUserInfo). */
	public boolean bindDeviceUser(String mac, int userNumber, String userName) {
		BaseConnection worker = findWorker(mac);
		return worker instanceof PairingConnection && ((PairingConnection) worker).bindUser(userNumber, userName);
	}

	/** The device id an A6 scale asked for (onDeviceOperationCommandUpdate). */
	public void inputDeviceId(String mac, String deviceId, DeviceRegisterState registerState) {
		BaseConnection worker = findWorker(mac);
		if (worker instanceof ActionReporter) {
			((ActionReporter) worker).inputDeviceId(deviceId, registerState);
		}
	}

	/** The binding an A6 scale asked the app to confirm (onPairingConfirmRequest). */
	public void inputConfirm(String mac, int userNumber, PairedConfirmState state) {
		BaseConnection worker = findWorker(mac);
		if (worker instanceof ActionReporter) {
			((ActionReporter) worker).inputConfirm(userNumber, state);
		}
	}

	/** The unbinding an A6 scale asked the app to confirm (onUnbindConfirmRequest). */
	public void inputUnbindState(String mac, boolean unbind) {
		BaseConnection worker = findWorker(mac);
		if (worker instanceof ActionReporter) {
			((ActionReporter) worker).inputUnbindState(unbind);
		}
	}

	private boolean start(LsDeviceInfo device, BaseConnection worker, Queue steps, PairCallback callback) {
		String mac = device.getMacAddress();
		if (steps == null || !BluetoothAdapter.checkBluetoothAddress(mac) || pairingDevices.containsKey(mac)) {
			printLogMessage(getGeneralLogInfo(mac, "failed to start pairing job, protocol=" + device.getProtocolType(),
					LogEventType.Warning_Message, null, false));
			return false;
		}
		worker.setEventCallback(eventCallback);
		callbacks.put(mac, callback);
		protocols.put(mac, new DeviceProtocol(worker));
		pairingDevices.put(mac, device);
		changeManagerStatus(ManagerStatus.PAIRING, "start job on " + mac);
		worker.connect(mac, steps, DeviceState.PAIRING);
		return true;
	}

	private BaseConnection findWorker(String mac) {
		DeviceProtocol protocol = findDeviceProtocol(mac);
		return protocol == null ? null : protocol.getSession();
	}

	PairCallback getCallback(String mac) {
		return mac == null ? null : callbacks.get(mac);
	}

	void removeCallback(String mac) {
		if (mac != null) {
			callbacks.remove(mac);
		}
	}

	DeviceProtocol findDeviceProtocol(String mac) {
		return mac == null ? null : protocols.get(mac);
	}

	/** With FREE, the jobs of the devices no longer at work are dropped. */
	void changeManagerStatus(ManagerStatus status, String reason) {
		this.status = status;
		if (ManagerStatus.FREE == status) {
			protocols.keySet().retainAll(pairingDevices.keySet());
		}
		printLogMessage(getPrintLogInfo("pairing manager " + status + ", " + reason, 2));
	}

	/** A pairing or unbinding ended: the device's job is closed and it leaves the devices at work. */
	private void finish(String mac) {
		removeCallback(mac);
		DeviceProtocol protocol = findDeviceProtocol(mac);
		if (protocol != null) {
			protocol.close();
		}
		pairingDevices.remove(mac);
		if (pairingDevices.size() == 0) {
			changeManagerStatus(ManagerStatus.FREE, "on paired results");
		}
	}

	/** The pairing workers' events, as PairingCallbackHandler posts them (arg1 = the code). */
	private void dispatch(Message msg) {
		if (CODE_EIGHT == msg.arg1 || CODE_TWENTY_TWO == msg.arg1) {
			LsDeviceInfo device = (LsDeviceInfo) msg.obj;
			if (device == null) {
				printLogMessage(getPrintLogInfo("failed to return paired results, no device", 1));
				return;
			}
			PairCallback callback = getCallback(device.getMacAddress());
			if (callback != null && CODE_EIGHT == msg.arg1) {
				callback.onPairResults(device, msg.arg2);
			} else if (callback != null) {
				callback.onUnbindResults(device, msg.arg2);
			}
			finish(device.getMacAddress());
		} else if (CODE_NINE == msg.arg1) {
			HandlerMessage message = (HandlerMessage) msg.obj;
			PairCallback callback = getCallback(message.getMacAddress());
			if (callback != null) {
				callback.onDiscoverUserInfo(message.getMacAddress(), (List) message.getData());
			}
		} else if (CODE_TWELVE == msg.arg1) {
			HandlerMessage message = (HandlerMessage) msg.obj;
			PairCallback callback = getCallback(message.getLsDevice().getMacAddress());
			if (callback != null) {
				callback.onUserInfoUpdated(message.getLsDevice(), message.getUserInfoType());
			}
		} else if (CODE_TWENTY == msg.arg1) {
			Bundle data = msg.getData();
			PairCallback callback = getCallback(data.getString(DEVICE_MAC_KEY));
			if (callback != null) {
				callback.onDeviceOperationCommandUpdate(data.getString(DEVICE_MAC_KEY), data.getInt(PAIRING_MODE_KEY));
			}
		} else if (CODE_TWENTY_ONE == msg.arg1 || CODE_TWENTY_THREE == msg.arg1) {
			String mac = (String) msg.obj;
			PairCallback callback = getCallback(mac);
			if (callback != null && CODE_TWENTY_ONE == msg.arg1) {
				callback.onPairingConfirmRequest(mac);
			} else if (callback != null) {
				callback.onUnbindConfirmRequest(mac);
			}
		}
	}
}
