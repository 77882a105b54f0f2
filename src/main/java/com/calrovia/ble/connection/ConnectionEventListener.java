/*
 * Receives GATT callbacks for one WifiDeviceConnection and drives its command sequence. Each
 * completed step (services ready, characteristic read, indications enabled, device id read) takes
 * connection.nextCommand() and sends it, so the connection's queue sets the order. It writes the
 * connection's fields directly (connected, currentCommand, taskQueue, descriptorQueue,
 * deviceIdString) and shares them with the connection's own code. A disconnect during pairing is
 * resolved by the last command sent: early handshake steps call writeWifiPacket or report result 5
 * when Bluetooth is off, late steps report 0, and any other step closes the connection.
 */
package com.calrovia.ble.connection;

import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bluetooth.BleStateManager;
import com.calrovia.ble.core.BleConstants;
import com.calrovia.ble.core.ConnectStatus;
import com.calrovia.ble.core.log.BleLogReporter;
import com.calrovia.ble.core.log.BleLogger;
import com.calrovia.ble.core.log.model.LogCategory;
import com.calrovia.ble.gatt.client.AsyncGattEventListener;
import com.calrovia.ble.gatt.client.model.GattCharacteristicInfo;
import com.calrovia.ble.protocol.BleUuids;
import com.calrovia.ble.protocol.command.CommandType;
import com.calrovia.ble.utils.HexUtils;
import com.calrovia.ble.utils.UuidUtils;

import java.util.List;
import java.util.Queue;
import java.util.UUID;

class ConnectionEventListener implements AsyncGattEventListener {
	final WifiDeviceConnection connection;

	ConnectionEventListener(WifiDeviceConnection connection) {
		this.connection = connection;
	}

	@Override
	public void onCharacteristicStatus(CharacteristicStatus status,
									   boolean success, UUID charUuid, UUID descUuid) {
		// A finished read only advances the sequence; no data is taken here.
		if (CharacteristicStatus.READ_DONE == status) {
			CommandType commandType = connection.nextCommand();
			connection.sendCommand(commandType);
		} else if (CharacteristicStatus.ENABLE_DONE == status) {
			// The link is marked connected on any descriptor enable, whether or not authentication
			// is pending.
			connection.connected = true;
			if (connection.authPending) {
				// The next command is taken only when enabling indications was the step just
				// finished. It is stored as currentCommand first and sent only if it is
				// WRITE_AUTH_RESPONSE; any other command is stored but not sent.
				if (connection.currentCommand == CommandType.SET_INDICATE_FOR_CHARACTERISTICS) {
					CommandType writeStep = connection.nextCommand();
					connection.currentCommand = writeStep;
					if (connection.currentCommand == CommandType.WRITE_AUTH_RESPONSE) {
						connection.sendCommand(writeStep);
					}

				}

			}

		}
	}

	@Override
	public void onFailure(String service) {
		// Only protocol type 0 with a live handler re-arms the pairing timeout. Removing the
		// callback first leaves one pending pairTimeoutTask and restarts its countdown at
		// DEVICE_PAIR_TIME_OUT.
		if (connection.handler != null
				&& connection.protocolType == 0
				) {

			connection.handler.removeCallbacks(connection.pairTimeoutTask);
			connection.handler.postDelayed(connection.pairTimeoutTask,
					BleConstants.DEVICE_PAIR_TIME_OUT);
		}
	}

	@Override
	public void onConnectStateChanged(String macAddress,
									  DeviceConnectState connectState, int errorCode, int newState) {
		// Every state change is forwarded before any disconnect handling runs.
		connection.notifyConnectState(connectState);
		if (DeviceConnectState.DISCONNECTED == connectState) {

			// A pending reconnect takes precedence: disconnect with REQUEST and code 4, then
			// close, skipping the pairing-result logic below.
			if (connection.isReconnectPending()) {
				connection.disconnectWithStatus(DisconnectStatus.REQUEST,
						4);
				connection.closeConnection();
			} else if (connection.connectionHandler != null) {
				connection.cancelPendingTasks();
				// Outside pairing, pending tasks are cancelled but no result is reported.
				if(ConnectStatus.PAIRING == connection.status)
				{
					//记录异常断开原因
					BleLogReporter.getInstance().report(connection.deviceId,LogCategory.Abnormal_Disconnect,true,connection.getLogLabel(),null);

					CommandType lastCommand = connection.currentCommand;
					// Example: a drop after READ_DEVICE_ID with Bluetooth on calls
					// writeWifiPacket, while the same drop with Bluetooth off reports result 5
					// instead.
					switch (lastCommand) {
					case CONNECT_DEVICE:
					case SET_NOTIFY_FOR_CHARACTERISTICS:
					case RECEIVE_RANDOM_NUMBER:
					case READ_DEVICE_ID:
					case WRITE_AUTH_RESPONSE:
						if (!BleStateManager.getInstance().isBluetoothEnabled()) {
							connection.notifyDeviceResult(connection.deviceInfo,
									5);
						} else {
							connection.writeWifiPacket();
						}
						break;

					case WRITE_DISCONNECT:
					case PROCESSING_PAIRED_RESULTS:

						connection.notifyDeviceResult(connection.deviceInfo,
								0);
						break;

					// Any other last command ends with a CLOSE disconnect and closeConnection,
					// whatever the Bluetooth state.
					default:
						if (BleStateManager.getInstance().isBluetoothEnabled()) {

						}
						connection.disconnectWithStatus(DisconnectStatus.CLOSE,
								-1);
						connection.closeConnection();
						break;
					}
				}
			}
		}
	}

	@Override
	public void onServicesReady(List gattCharInfos,
			Queue pendingActions,
			Queue generateDescPendings) {

		// The loop only logs each entry, cast to GattCharacteristicInfo; iterating does not remove
		// anything from the queue.
		for (Object pendingAction : pendingActions) {
			GattCharacteristicInfo characteristicInfo = (GattCharacteristicInfo) pendingAction;
			BleLogger.log(this, "source notify characteristic :"+characteristicInfo.toString(),3);
		
		}
		// The same queue objects are stored on the connection, not copied.
		connection.taskQueue = pendingActions;
		connection.descriptorQueue = generateDescPendings;
		// Connected-success is reported before the first command is sent.
		connection.notifyConnectState(DeviceConnectState.CONNECTED_SUCCESS);
		CommandType commandType = connection.nextCommand();
		connection.sendCommand(commandType);

	}

	@Override
	public void onValueChanged(UUID serviceUUID, UUID characteristicUUID,
							   byte[] value) {

		// Only notifications from the A5 service are passed on, tagged "AA01"; notifications from
		// other services are dropped.
		if (serviceUUID.equals(BleUuids.PEDOMETER_SERVICE_UUID_A5)) {
			connection.reconnectCount
					.handleData(characteristicUUID, value, "AA01");
		}
	}

	@Override
	public void onValueRead(UUID serviceUUID, UUID characteristicUUID,
							byte[] value) {
		// Any read result cancels the read timeout, even for characteristics not matched below.
		connection.cancelReadTimeout();

		if (BleUuids.DEVICEINFO_SERVICE_UUID.equals(serviceUUID)
				&& BleUuids.DEVICEINFO_SERVICE_SYSTEM_ID_CHARACTERISTIC_UUID
						.equals(characteristicUUID)) {


			connection.deviceIdString = HexUtils.toHex(value);
			// The hex string is cut to at most 12 characters: a 16-character string keeps its
			// first 12, and a shorter one is kept whole.
			connection.deviceIdString = connection.deviceIdString.substring(0, Math.min(12, connection.deviceIdString.length()));
			// The next command goes out before logging and before deviceInfo receives the id.
			CommandType commandType = connection.nextCommand();
			connection.sendCommand(commandType);

			String message = "R<<deviceid<< " + HexUtils.toLogString(value)
					+ ",deviceId=" + connection.deviceIdString;
			connection.printLogMessage(connection.getGeneralLogInfo(connection.deviceId, message, LogCategory.Read_Character,
					UuidUtils.formatUuid(characteristicUUID), true));

			connection.deviceInfo.setDeviceId(connection.deviceIdString);
		}
	}

	@Override
	public void onValueWritten(UUID globalId, UUID command, byte[] value) {

		// Every completed write, on any characteristic, continues through writeWifiData.
		connection.writeWifiData();

	}

}
