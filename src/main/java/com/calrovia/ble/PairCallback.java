package com.calrovia.ble;

import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.constant.ProductUserInfoType;

import java.util.List;

/**
 * The app's receiver of a pairing's and a device setting's results, and of what a device asks
 * the app while it pairs (config.PairingManager). A status of 0 is success.
 */
public interface PairCallback {

	/** The pairing ended with this code (0 paired, -1 failed, 4 cancelled, 5 Bluetooth off, 9 timeout). */
	void onPairResults(LsDeviceInfo deviceInfo, int status);

	/** The users the device holds (DeviceUserInfo): the app picks one to bind (PairingManager.bindDeviceUser). */
	void onDiscoverUserInfo(String mac, List userList);

	/** User info of this kind was written to the device while pairing. */
	void onUserInfoUpdated(LsDeviceInfo deviceInfo, ProductUserInfoType type);

	/** The device asks for an input (OperationCommand.getValue(): 1 a device id, PairingManager.inputDeviceId). */
	void onDeviceOperationCommandUpdate(String mac, int command);

	/** The device asks the app to confirm the binding and its user number (PairingManager.inputConfirm). */
	void onPairingConfirmRequest(String mac);

	/** The unbinding ended with this code (0 unbound, -1 failed, 4 cancelled, 5 Bluetooth off, 8 timeout). */
	void onUnbindResults(LsDeviceInfo deviceInfo, int status);

	/** The device asks the app to confirm the unbinding (PairingManager.inputUnbindState). */
	void onUnbindConfirmRequest(String mac);

	void onClearUserRecordsStateChange(String mac, int status);

	void onDeviceUnitUpdateStateChange(String mac, int status);

	void onWifiPasswordConfigResults(LsDeviceInfo deviceInfo, boolean success, int errorCode);
}
