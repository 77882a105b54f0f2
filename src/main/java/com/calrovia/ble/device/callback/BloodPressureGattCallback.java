/*
 * Routes GATT events for a blood-pressure device into its session, which holds the connect state,
 * protocol step, device info and battery level. Connection, completed reads and enabled
 * characteristics each advance the session to its next protocol step, and read results are parsed
 * before processNext moves on. Notifications become measurement, error or raw data passed to the
 * device callback. On an unrequested disconnect it either schedules a reconnect or releases the
 * session and reports the cancellation.
 */
package com.calrovia.ble.device.callback;

import android.util.Log;

import com.calrovia.ble.bean.BloodPressureData;
import com.calrovia.ble.bean.BloodPressureFeature;
import com.calrovia.ble.bean.bmp.BMPErrorData;
import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bluetooth.gatt.event.ConnectedEvent;
import com.calrovia.ble.core.WorkingStatus;
import com.calrovia.ble.core.log.LogDispatcher;
import com.calrovia.ble.core.log.LogLevel.LogType;
import com.calrovia.ble.device.BatteryUuids;
import com.calrovia.ble.device.BloodPressureUuids;
import com.calrovia.ble.device.ServiceUuids;
import com.calrovia.ble.broadcast.BloodPressureParser;
import com.calrovia.ble.device.gatt.WriteResult;
import com.calrovia.ble.device.protocol.ProtocolStep;
import com.calrovia.ble.device.worker.BaseGattCallback;
import com.calrovia.ble.telephony.ByteUtils;

import java.util.UUID;

/**
 * 蓝牙设备GATT回调事件
 *
 */
class BloodPressureGattCallback extends BaseGattCallback {
	final BloodPressureDeviceSession session;

	BloodPressureGattCallback(BloodPressureDeviceSession session) {
		this.session = session;
	}

	@Override
	public void onConnected(ConnectedEvent context) {
		session.updateConnectState(DeviceConnectState.CONNECTED_SUCCESS);
		session.handleProtocolStep(session.getNextStep());

	}

	@Override
	public void onServicesDiscovered(String deviceID) {
		session.handleServicesDiscovered();
	}

	/**
	 * processNext is called after every read result, whether or not a branch matched it.
	 */
	@Override
	public void onReadResult(UUID serviceUUID, UUID characterUUID, byte[] data) {
		if (ServiceUuids.DEVICEINFO_SERVICE_UUID.equals(serviceUUID)) {
			session.parseDeviceInfo(serviceUUID, characterUUID, data);

		} else if (BloodPressureUuids.FEATURE.equals(characterUUID)) {
			BloodPressureFeature feature = new BloodPressureFeature(data);
			Log.e("LS-BLE", "Blood Pressure Feature >> " + feature.toString());

		} else if (BatteryUuids.BATTERY_LEVEL.equals(characterUUID)) {
			// Only the first byte is kept; it is stored on the session so that later measurements
			// carry it.
			if (data != null) {
				Log.e("LS-BLE", "Blood Pressure Battery >> " + ByteUtils.toHexString(data));
				session.batteryLevel = ByteUtils.byteToInt(data[0]);
			}
		}
		session.processNext();
	}

	@Override
	public void onWriteResult(UUID serviceUUID, UUID characterUUID, byte[] data, WriteResult resultCode) {

		// While the time is being synced, any write result advances the step whatever its
		// characteristic; outside that step, only writes to the custom service are reported.
		if (session.currentStep == ProtocolStep.SYNCING_DEVICE_TIME) {
			session.handleProtocolStep(session.getNextStep());
		}
		else if(serviceUUID.equals(BloodPressureUuids.BMPCustomService))
		{
			// A write to a custom characteristic other than delete, latest or time interval is
			// reported as UNKNOWN.
			PacketProfile measureType = PacketProfile.UNKNOWN;
			if(characterUUID.equals(BloodPressureUuids.BMPMeasurementDelete))
			{
				measureType = PacketProfile.BMP_PUSH_MEASUREMENT_DELETE;
			}
			if(characterUUID.equals(BloodPressureUuids.BMPMeasurementGetLatest))
			{
				measureType = PacketProfile.BMP_PUSH_MEASUREMENT_LATEST;
			}
			if(characterUUID.equals(BloodPressureUuids.BMPMeasurementTimeInterval))
			{
				measureType = PacketProfile.BMP_PUSH_MEASUREMENT_TIME_INTERVAL;
			}
			 session.getMessageCallback().onPushMessageSent(session.macAddress, measureType);
		}
	}

	@Override
	public void onNotificationReceived(UUID serviceUUID, UUID characterUUID, byte[] data) {
		
		if(serviceUUID.equals(BloodPressureUuids.BMPCustomService))
		{
			if(characterUUID.equals(BloodPressureUuids.BMPMeasurementErrorData))
			{
				BMPErrorData bmpErrorData = new BMPErrorData(data);
				session.getDeviceCallback().onBmpErrorDataReceived(session.deviceInfo, bmpErrorData);
			}
			else
			{
				String hexString= ByteUtils.toHexString(data);
				session.getDeviceCallback().onCustomDataReceived(session.deviceInfo, hexString);
			}
		}
		else
		{
			// Any notification outside the custom service is parsed as a blood-pressure
			// measurement. It is stamped with the broadcast ID and the session's battery level,
			// which in this class only a battery read in onReadResult sets.
			BloodPressureData bloodPressureData = BloodPressureParser.parseBloodPressure(data);
			bloodPressureData.setBroadcastId(session.deviceInfo.getBroadcastID());
			bloodPressureData.setBattery(session.batteryLevel);

			session.getDeviceCallback().onBloodPressureDataReceived(session.deviceInfo, bloodPressureData);	
		}
		
	
	}

	@Override
	public void onConnectStateChanged(String deviceID, DeviceConnectState connectState) {
		session.updateConnectState(connectState);

		if (DeviceConnectState.DISCONNECTED == connectState) {

			// A requested disconnect just releases; otherwise canReconnect(3, 2) decides between
			// retrying and giving up. A retry happens only while gatt is still set: gatt is reset,
			// the session is marked FREE, and reconnectTask is posted 5000 ms later.
			if (session.isRequestDisconnect()) {
				session.setDisconnectStatus(DisconnectStatus.REQUEST);
				session.release();

			} else if (session.canReconnect(3, 2)) {
				if (session.gatt != null) {
					session.resetGatt();
					LogDispatcher.getInstance().logAction(session.macAddress,
							LogType.Abnormal_Disconnect, true, session.getConnectInfo(), null);
					session.workingStatus = WorkingStatus.FREE;
					session.handler.postDelayed(session.reconnectTask, 5000);
				}
			} else {
				// Giving up marks the disconnect as requested before release, then tells the
				// device callback the connection was canceled.
				String msg = "resume scan device[" + session.macAddress + "] ;lastCacheTime:" + session.getLastCacheTime();
				session.printLogMessage(session.getGeneralLogInfo(session.macAddress, msg, LogType.Cancel_Reconnect, null, true));

				session.setDisconnectStatus(DisconnectStatus.REQUEST);
				session.release();

				session.getDeviceCallback().onConnectCanceled(session.deviceInfo, session);
			}
		}
	}

	@Override
	public void onCharacteristicStatusChanged(CharacteristicStatus status,boolean requestCompleted,  UUID serviceUUID, UUID characterUUID) {
		// The next step is handled before the device-info update is reported to the callback.
		if (CharacteristicStatus.READ_DONE == status) {
			session.handleProtocolStep(session.getNextStep());

			if (ServiceUuids.DEVICEINFO_SERVICE_UUID.equals(serviceUUID)) {
				session.getDeviceCallback().onDeviceInfoUpdate(session.deviceInfo);
			}
		} else if (CharacteristicStatus.ENABLE_DONE == status) {
			// The flag is set before advancing, so the next step runs with characteristics marked
			// enabled.
			session.characteristicsEnabled = true;
			session.handleProtocolStep(session.getNextStep());
		}

	}

}
