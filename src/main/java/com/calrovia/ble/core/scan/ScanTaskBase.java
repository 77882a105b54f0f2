package com.calrovia.ble.core.scan;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.calrovia.ble.bean.BleScanResults;

/**
 * A scan with a time limit: an LE scan whose results go to onScanResult until stop(); when the
 * limit passes first, the scan stops and onScanTimeout runs (on the main looper).
 */
@SuppressLint("MissingPermission")
public abstract class ScanTaskBase {

	private final ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			BleScanResults scanResult = new BleScanResults();
			scanResult.setAddress(result.getDevice().getAddress());
			ScanTaskBase.this.onScanResult(scanResult);
		}
	};

	private final Runnable timeoutTask = new Runnable() {
		@Override
		public void run() {
			stop();
			onScanTimeout();
		}
	};

	private Handler handler;
	private BluetoothLeScanner scanner;

	/** Starts the scan (again, when one runs) with timeoutMillis to find what it looks for. */
	public synchronized void start(long timeoutMillis) {
		stop();
		scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
		handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(timeoutTask, timeoutMillis);
		if (scanner != null) {
			scanner.startScan(scanCallback);
		}
	}

	/** Ends the scan and its time limit. */
	public synchronized void stop() {
		if (handler != null) {
			handler.removeCallbacks(timeoutTask);
			handler = null;
		}
		if (scanner != null) {
			scanner.stopScan(scanCallback);
			scanner = null;
		}
	}

	public abstract void onScanResult(BleScanResults scanResult);

	public abstract void onScanTimeout();
}
