/*
 * Decides whether an upgrade scan has timed out and, if so, logs it and calls
 * upgradeListener.onScanTimeout on the scanner.
 */
package com.calrovia.ble.scan;

import com.calrovia.ble.bean.constant.ScanMode;
import com.calrovia.ble.state.BleStateManager;
import com.calrovia.ble.report.LogEventType;

class UpgradeScanTimeoutTask implements Runnable {

    final DeviceScanner scanner;

    UpgradeScanTimeoutTask(DeviceScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public void run() {

        // If Bluetooth is off, permission is missing or no listener is set, only a log is written;
        // otherwise the timeout fires only in SCAN_FOR_UPGRADE mode with a positive
        // upgradeScanCount, and every other case stays silent.
        if (BleStateManager.getInstance().isBluetoothEnabled() && scanner.hasPermission() && scanner.upgradeListener != null) {
            if (ScanMode.SCAN_FOR_UPGRADE == scanner.scanMode) {
                if (scanner.upgradeScanCount > 0) {
                    final String msg = "no scan results about upgrade device broadcast....";
                    scanner.printLogMessage(scanner.getSupperLogInfo(null, msg, LogEventType.Scan_Timeout, null, false));
                    scanner.upgradeListener.onScanTimeout();
                }
            }
        } else {
            String msg = "no permission to callback upgrading scan timeout";
            scanner.printLogMessage(scanner.getSupperLogInfo(null, msg, LogEventType.Scan_Message, null, true));
        }
    }
}
