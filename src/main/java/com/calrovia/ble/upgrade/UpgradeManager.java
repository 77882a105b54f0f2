package com.calrovia.ble.upgrade;

import android.content.Context;

import com.calrovia.ble.OnDeviceUpgradeListener;
import com.calrovia.ble.bean.BleScanResults;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.ManagerConfig;
import com.calrovia.ble.bean.constant.DeviceConfigState;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;
import com.calrovia.ble.callback.DeviceState;
import com.calrovia.ble.config2.protocol.QueueFactory;
import com.calrovia.ble.core.BleSessionManager;
import com.calrovia.ble.core.base.BleBaseManager;
import com.calrovia.ble.device.DeviceCallback;
import com.calrovia.ble.gatt.DeviceWorker;
import com.calrovia.ble.gatt.GattProtocolHandler;
import com.calrovia.ble.report.LogEventType;
import com.calrovia.ble.telephony.FileNameParser;

import java.io.File;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Upgrades a device's firmware for the SDK's callers, one upgrade a device. A DeviceUpgradeProcess
 * first switches the device into upgrade mode over its normal (WeChat) connection; the device
 * restarts in its bootloader, the upgrade-mode scan finds it there, and the same process then
 * writes the image over the DFU service. Status and progress go to the caller's listener.
 */
public final class UpgradeManager extends BleBaseManager implements DeviceCallback {

	private static UpgradeManager instance;

	/** The caller's listener of each device being upgraded, by address. */
	final Map<String, OnDeviceUpgradeListener> upgradeListeners = new ConcurrentHashMap<String, OnDeviceUpgradeListener>();

	/** Devices that restart in their bootloader, which the upgrade-mode scan looks for. */
	final Set<String> pendingAddresses = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	private final Map<String, GattProtocolHandler> handlers = new ConcurrentHashMap<String, GattProtocolHandler>();

	private final UpgradeScanHandler scanHandler = new UpgradeScanHandler(this);

	private UpgradeManager() {
	}

	public static synchronized UpgradeManager getInstance() {
		if (instance == null) {
			instance = new UpgradeManager();
		}
		return instance;
	}

	/**
	 * Upgrades the device at macAddress (upper case, with colons) with the file. The file's name
	 * gives the image's update and check model (FileNameParser). A request the checker refuses,
	 * or for a device already being upgraded, starts nothing.
	 */
	public void startUpgrade(String macAddress, File file, OnDeviceUpgradeListener listener) {
		if (!UpgradeRequestChecker.getInstance().validateUpgradeRequest(macAddress, file, listener)) {
			return;
		}
		if (handlers.containsKey(macAddress)) {
			printLogMessage(getGeneralLogInfo(macAddress, "no permission to upgrade device again,upgrade is running...", LogEventType.Upgrade_Message, null, false));
			return;
		}
		String fileName = file.getName().toUpperCase(Locale.ENGLISH);
		if (UpgradeRequestChecker.getInstance().isLsfFile(file)) {
			// The session of .LSF files, ApolloUpgradeSession, is not in the SDK.
			printLogMessage(getGeneralLogInfo(macAddress, "failed to upgrade device,no session for file=" + fileName, LogEventType.Upgrade_Message, null, false));
			notifyUpgradeStatus(macAddress, listener, DeviceUpgradeStatus.UPGRADE_FAILURE, 2);
			return;
		}
		int updateModel = FileNameParser.parseUpdateModel(fileName);
		String checkModel = FileNameParser.parseCheckModel(fileName);
		if (updateModel == 0 || checkModel == null) {
			printLogMessage(getGeneralLogInfo(macAddress, "failed to send upgrade request,update model (" + updateModel + ") or check model(" + checkModel + ") is invalid...", LogEventType.Upgrade_Message, null, false));
			notifyUpgradeStatus(macAddress, listener, DeviceUpgradeStatus.UPGRADE_FAILURE, 2);
			return;
		}
		Context context = BleSessionManager.getInstance().getContext();
		DeviceUpgradeProcess process = new DeviceUpgradeProcess(context, macAddress, null, file);
		process.setFirmwareInfo(updateModel, checkModel);
		process.setCallback(this);
		upgradeListeners.put(macAddress, listener);
		handlers.put(macAddress, process);
		process.connectByAddress(macAddress, QueueFactory.createUpgradeModeQueue(), DeviceState.ENTER_UPGRADE_MODE);
	}

	GattProtocolHandler getGattHandler(String macAddress) {
		return macAddress == null ? null : handlers.get(macAddress);
	}

	OnDeviceUpgradeListener getListener(String macAddress) {
		return macAddress == null ? null : upgradeListeners.get(macAddress);
	}

	/** The device's upgrade is over: its listener, scan entry and session go. */
	void removeListener(String macAddress) {
		upgradeListeners.remove(macAddress);
		pendingAddresses.remove(macAddress);
		GattProtocolHandler handler = handlers.remove(macAddress);
		if (handler != null) {
			handler.release();
		}
	}

	void notifyUpgradeStatus(String macAddress, OnDeviceUpgradeListener listener, DeviceUpgradeStatus status, int code) {
		if (listener != null) {
			listener.onDeviceUpdradeStateChange(macAddress, status, code);
		}
	}

	/** A device the upgrade-mode scan found: a pending one is connected in its bootloader. */
	void handleScanResult(BleScanResults scanResult) {
		String macAddress = scanResult.getAddress();
		if (!pendingAddresses.remove(macAddress)) {
			return;
		}
		if (pendingAddresses.isEmpty()) {
			scanHandler.stop();
		}
		GattProtocolHandler handler = handlers.get(macAddress);
		if (handler != null) {
			printLogMessage(getGeneralLogInfo(macAddress, "found upgrade mode device,connect it...", LogEventType.Scan_Message, null, true));
			handler.connectByAddress(macAddress, QueueFactory.createDfuQueue(), DeviceState.UPGRADING);
		}
	}

	@Override
	public void onUpgradeStatusChange(GattProtocolHandler worker, String macAddress, DeviceUpgradeStatus status, int code) {
		notifyUpgradeStatus(macAddress, getListener(macAddress), status, code);
		if (DeviceUpgradeStatus.UPGRADE_SUCCESS == status || DeviceUpgradeStatus.UPGRADE_FAILURE == status) {
			removeListener(macAddress);
		}
	}

	@Override
	public void onUpgradeProgress(String macAddress, int imageSize, int frameCount, int frameNumber) {
		OnDeviceUpgradeListener listener = getListener(macAddress);
		if (listener != null) {
			listener.onDeviceUpgradeProcess(frameNumber * 100 / frameCount);
		}
	}

	@Override
	public void onDeviceEnterUpgradeMode(String macAddress) {
		pendingAddresses.add(macAddress);
		printLogMessage(getGeneralLogInfo(macAddress, "scan for upgrade mode device...", LogEventType.Scan_Message, null, true));
		scanHandler.start(ManagerConfig.SCANNING_TIME);
	}

	/** Upgrade sessions report their link through their status, not here. */
	@Override
	public void onConnectStateChanged(String macAddress, DeviceConnectState state, DeviceWorker worker) {
	}

	/** Upgrade sessions configure nothing. */
	@Override
	public void onConfigResult(LsDeviceInfo deviceInfo, DeviceConfigState state, int errorCode) {
	}
}
