package com.calrovia.ble.scan;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calrovia.ble.bean.BleScanResults;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.constant.ScanMode;
import com.calrovia.ble.callback.BleEventCallback;
import com.calrovia.ble.core.BleSessionManager;
import com.calrovia.ble.core.base.BleBaseManager;
import com.calrovia.ble.core.scan.ScanTaskBase;
import com.calrovia.ble.report.LogEventType;
import com.calrovia.ble.scan2.ScanCallback;
import com.calrovia.ble.state.BleStateManager;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The SDK's LE scanner. For data sync it looks for the devices it is pointed at (setScanTarget)
 * and tells its listener of each one it sees, once, as onDeviceBound; in upgrade mode it hands
 * every result to the upgrade listener and times the scan out (UpgradeScanTimeoutTask). The scan's
 * events come through ScanResultListener to its handler, on the main looper.
 */
public class DeviceScanner extends BleBaseManager {

	private static final DeviceScanner INSTANCE = new DeviceScanner();

	final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (3 == msg.arg1) {
				onScanResults((BleScanResults) msg.obj);
			} else if (4 == msg.arg1) {
				printLogMessage(getSupperLogInfo(null, "scan stopped, mode=" + scanMode, LogEventType.Scan_Message, null, true));
			}
		}
	};
	ScanMode scanMode;
	/** Upgrade scans started since the last upgrade-mode result; the time limit acts only while positive. */
	int upgradeScanCount;
	ScanTaskBase upgradeListener;
	private BleEventCallback listener;
	/** The MACs (upper case) the data scan looks for and has not seen yet. */
	private final Set<String> targets = new CopyOnWriteArraySet<String>();
	private final ScanCallback scanCallback = new ScanResultListener(this);
	private boolean scanning;

	public static DeviceScanner getInstance() {
		return INSTANCE;
	}

	/** Points the data scan at this device (again): the next time it is seen, the listener hears of it. */
	public void setScanTarget(String mac) {
		if (mac != null) {
			targets.add(mac.toUpperCase());
		}
	}

	/** Scans for the targets; each one seen goes to the listener's onDeviceBound(mac, device). */
	public synchronized void startScan(BleEventCallback listener) {
		this.listener = listener;
		this.scanMode = ScanMode.SCAN_FOR_DATA;
		scan();
	}

	/**
	 * Scans for a device in its upgrade mode: the results go to the listener, and when none came
	 * within timeoutMillis, its onScanTimeout.
	 */
	public synchronized void startUpgradeScan(ScanTaskBase listener, long timeoutMillis) {
		this.upgradeListener = listener;
		this.scanMode = ScanMode.SCAN_FOR_UPGRADE;
		this.upgradeScanCount++;
		scan();
		handler.postDelayed(new UpgradeScanTimeoutTask(this), timeoutMillis);
	}

	public synchronized void stopScan() {
		if (scanning) {
			scanning = false;
			BleStateManager.getInstance().stopScan(scanCallback);
		}
	}

	/** Whether the app may scan: BLUETOOTH_SCAN from Android 12, the fine location before. */
	boolean hasPermission() {
		Context context = BleSessionManager.getInstance().getContext();
		String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Manifest.permission.BLUETOOTH_SCAN
				: Manifest.permission.ACCESS_FINE_LOCATION;
		return context != null && context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/** Starts the LE scan, again when one runs. */
	private void scan() {
		BleStateManager.getInstance().stopScan(scanCallback);
		scanning = BleStateManager.getInstance().startScan(scanCallback);
		printLogMessage(getSupperLogInfo(null, "start scan, mode=" + scanMode + "; running=" + scanning, LogEventType.Scan_Message, null, scanning));
	}

	/** Every result is kept as its device's latest, which the connection-failure watch reads. */
	private void onScanResults(BleScanResults results) {
		if (results.getAddress() != null) {
			com.calrovia.ble.core.scan.ScanResultCache.getInstance().putScanResult(results);
		}
		if (ScanMode.SCAN_FOR_UPGRADE == scanMode) {
			upgradeScanCount = 0;
			if (upgradeListener != null) {
				upgradeListener.onScanResult(results);
			}
		} else if (results.getAddress() != null && targets.remove(results.getAddress().toUpperCase()) && listener != null) {
			LsDeviceInfo device = new LsDeviceInfo();
			device.setMacAddress(results.getAddress());
			listener.onDeviceBound(results.getAddress(), device);
		}
	}
}
