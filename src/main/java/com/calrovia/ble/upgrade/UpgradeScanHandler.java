/*
 * Scan callback for UpgradeManager. On a scan timeout, each registered upgrade address that is not
 * connected and has a listener is logged, removed and reported as UPGRADE_FAILURE with status 15.
 * If no pending addresses remain afterwards, the connection retry store is cleared and reset. Scan
 * results that carry an address are forwarded to handleScanResult.
 */
package com.calrovia.ble.upgrade;

import com.calrovia.ble.OnDeviceUpgradeListener;
import com.calrovia.ble.log.report.bean.LogInfo;
import com.calrovia.ble.report.LogEventType;
import com.calrovia.ble.core.retry.ConnectionRetryStore;
import com.calrovia.ble.core.scan.ScanTaskBase;
import com.calrovia.ble.bean.BleScanResults;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;
import com.calrovia.ble.gatt.GattProtocolHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

class UpgradeScanHandler extends ScanTaskBase {

	final UpgradeManager manager;
	UpgradeScanHandler(UpgradeManager manager)
	{
		this.manager=manager;
	}
	@Override
	public void onScanTimeout() {
		if (manager.upgradeListeners == null || manager.upgradeListeners.size() == 0)
			return;
		Set<String> macAddress = manager.upgradeListeners.keySet();
		// Failed addresses are collected here and handled after the loop, so removeListener is not
		// called while the key set is being iterated.
		List<String> failedMacAddress = new ArrayList<String>();
		for (String mac : macAddress) 
		{
			GattProtocolHandler handler = manager.getGattHandler(mac);
			// A device that is already connected is not affected by the scan timeout.
			if (handler != null && DeviceConnectState.CONNECTED_SUCCESS == handler.getConnectState()) {
				continue;
			}
			OnDeviceUpgradeListener listener = manager.upgradeListeners.get(mac);
			if (listener == null) {
				continue;
			}
			
			LogInfo logMessage = manager.getGeneralLogInfo(mac, "failed to upgrade device,scan timeout...", LogEventType.Upgrade_Message, null, true);
			manager.printLogMessage(logMessage);
			failedMacAddress.add(mac);
		}
		if (failedMacAddress.size() > 0) {
			for (String mac : failedMacAddress) {
				
				// The listener is fetched before it is removed so that it can still be notified of
				// the failure.
				OnDeviceUpgradeListener listener = manager.getListener(mac);
				manager.removeListener(mac);
				manager.notifyUpgradeStatus(mac, listener, DeviceUpgradeStatus.UPGRADE_FAILURE, 15);
			}
		}
		// While addresses are still pending, the retry store is left as it is.
		if(manager.pendingAddresses!=null && manager.pendingAddresses.size()!=0)
		{
			return;
		}
		LogInfo logMessage = manager.getGeneralLogInfo(null, "cancel upgrade scan timeout...", LogEventType.Scan_Message, null, true);
		manager.printLogMessage(logMessage);
		ConnectionRetryStore.getInstance().clear();
		ConnectionRetryStore.getInstance().reset();
	
	}
	
	@Override
	public void onScanResult(BleScanResults scanResult)
	{
		if(scanResult==null || scanResult.getAddress()==null)
		{
			return;
		}
		manager.handleScanResult(scanResult);
	}

}
