package com.calrovia.ble;

import com.calrovia.ble.bean.constant.DataSyncingState;
import com.calrovia.ble.bean.constant.PacketProfile;

/**
 * The app's receiver of what a device sends: the progress of a history-data sync, and its
 * measurements and commands.
 */
public interface ReceiveDataCallback {

	/**
	 * The history sync of the device with this MAC address is at this state, with progress in
	 * percent (0 at START, 100 at END).
	 */
	void onHistoryDataNotify(String mac, DataSyncingState state, int progress);

	/**
	 * A measurement or command of a device for the app: the parsed data, its packet profile and
	 * the packet's source data (null when there is none). A device button's RemoteControlCmd comes
	 * here as REMOTE_CONTROL_COMMAND.
	 */
	void onReceivePedometerMeasureData(Object data, PacketProfile packetProfile, String srcData);
}
