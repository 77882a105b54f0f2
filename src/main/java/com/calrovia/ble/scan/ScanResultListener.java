/*
 * Forwards scanner callbacks to the DeviceScanner's handler, scan results with arg1 3 and scan
 * stops with arg1 4, so both are handled on that handler's thread.
 */
package com.calrovia.ble.scan;

import android.os.Message;

import com.calrovia.ble.bean.BleScanResults;
import com.calrovia.ble.scan2.ScanCallback;

class ScanResultListener extends ScanCallback {

    final DeviceScanner scanner;

    ScanResultListener(DeviceScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public void onScanResults(BleScanResults results) {
        // Null results are dropped; unlike in onScanStopped, the handler itself is not
        // null-checked here.
        if (results != null) {
            Message msg = scanner.handler.obtainMessage();
            msg.arg1 = 3;
            msg.obj = results;
            scanner.handler.sendMessage(msg);
        }
    }

    @Override
    public void onScanStopped() {
        if (scanner.handler != null) {
            Message msg = scanner.handler.obtainMessage();
            msg.arg1 = 4;
            scanner.handler.sendMessage(msg);
        }
    }

}
