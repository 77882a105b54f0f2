package com.calrovia.ble.dfu;

import com.calrovia.ble.bean.BleGattUuids;
import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.config2.protocol.ConnectStep;
import com.calrovia.ble.core.log.BleLogger;
import com.calrovia.ble.gatt.info.GattServiceInfo;
import com.calrovia.ble.protocol.ProtocolFactory;
import com.calrovia.ble.protocol.connection.BleConnection;
import com.calrovia.ble.protocol.worker.BaseConnection;
import com.calrovia.ble.protocol.worker.ConnectStateListener;
import com.calrovia.ble.protocol.write.CharacteristicWriteType;
import com.calrovia.ble.sleep.ByteFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Hands the link's events to the upgrader that runs it, a DeviceUpgrader or a DeviceUpgrader2.
 * The services tell a device in its bootloader (UPGRADE: the DFU steps start) from one in its
 * application (its FEC8 indication is switched off first, so that enabling it again brings the
 * login); the DFU control point's answers (10 op status, 11 receipt) and each write's result move
 * the steps on; a link that goes down unasked goes to the upgrader's reconnect rules.
 */
class UpgradeConnectCallback extends ConnectStateListener {

	private final BaseConnection connection;
	private final DeviceUpgrader upgrader;
	private final DeviceUpgrader2 upgrader2;
	/** FEC8 was switched off after discovery: its DISABLE_DONE runs the next step, once. */
	private boolean indicationRestart;

	UpgradeConnectCallback(DeviceUpgrader upgrader) {
		this.connection = upgrader;
		this.upgrader = upgrader;
		this.upgrader2 = null;
	}

	UpgradeConnectCallback(DeviceUpgrader2 upgrader) {
		this.connection = upgrader;
		this.upgrader = null;
		this.upgrader2 = upgrader;
	}

	@Override
	public void onDeviceReady(String macAddress) {
		indicationRestart = false;
	}

	@Override
	public void onConnectStateChanged(String macAddress, DeviceConnectState connectState) {
		connection.setConnectState(connectState);
		if (DeviceConnectState.DISCONNECTED != connectState && DeviceConnectState.CONNECTED_FAILED != connectState) {
			return;
		}
		// the link is gone either way; one the upgrader did not take down is its to retry
		connection.closeGatt();
		if (connection.isDisconnectRequested()) {
			return;
		}
		if (upgrader != null) {
			upgrader.handleDisconnect();
		} else {
			upgrader2.handleAbnormalDisconnect();
		}
	}

	@Override
	public void onServicesDiscovered(GattServiceInfo serviceInfo) {
		ProtocolType protocolType = ProtocolFactory.getInstance().resolveProtocolType(serviceInfo.getGattServices());
		if (upgrader != null) {
			upgrader.protocolType = protocolType;
		} else {
			upgrader2.protocolType = protocolType;
		}
		BleLogger.log(this, "current discovered service-" + serviceInfo + " ;protocol type-" + protocolType, 3);
		if (ProtocolType.UNKNOWN == protocolType) {
			cancel();
			return;
		}
		connection.setConnectState(DeviceConnectState.CONNECTED_SUCCESS);
		if (ProtocolType.UPGRADE != protocolType) {
			List<String> indication = new ArrayList<String>();
			indication.add("FEC8");
			indicationRestart = connection.disableCharacteristics(indication, serviceInfo.getEnableCharacteristics());
			if (indicationRestart) {
				return;
			}
		}
		runStep(connection.nextStep());
	}

	/** A write completed: the next WeChat answer goes out, or the DFU step it belongs to moves on. */
	@Override
	public void onDataReceived(UUID serviceUuid, UUID characteristicUuid, byte[] data, CharacteristicWriteType writeType) {
		if (BleGattUuids.PEDOMETER_SERVICE_UUID_WECHAT.equals(serviceUuid)) {
			connection.sendNext();
		} else if (BleGattUuids.DEVICE_DFU_SERVICE_UUID.equals(serviceUuid)) {
			if (upgrader != null) {
				upgrader.handleDfuResponse(data, characteristicUuid);
			} else {
				upgrader2.handleDfuResponse(data, characteristicUuid);
			}
		}
	}

	@Override
	public void onCharacteristicStatus(CharacteristicStatus status, boolean success, UUID serviceUuid, UUID characteristicUuid) {
		if (CharacteristicStatus.DISABLE_DONE == status && indicationRestart) {
			indicationRestart = false;
			runStep(connection.nextStep());
		} else if (CharacteristicStatus.ENABLE_DONE == status) {
			boolean bootloader = ProtocolType.UPGRADE == (upgrader != null ? upgrader.protocolType : upgrader2.protocolType);
			boolean loginReceived;
			if (upgrader != null) {
				upgrader.characteristicIndicated = true;
				loginReceived = upgrader.loginPacketReceived;
			} else {
				upgrader2.indicationEnabled = true;
				loginReceived = upgrader2.loginPacketReceived;
			}
			// in the bootloader the DFU starts; in the application the login must have come too
			if (!bootloader && !loginReceived) {
				return;
			}
			if (connection.currentStep == ConnectStep.SET_INDICATE_FOR_CHARACTERISTICS) {
				connection.nextStep();
			}
			ConnectStep expected = bootloader ? ConnectStep.WRITE_START_DFU_COMMAND : ConnectStep.WRITE_UPGRADE_MODE_TO_DEVICE;
			if (connection.currentStep == expected) {
				runStep(expected);
			}
		}
	}

	@Override
	public void onDeviceInfoRead(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
		connection.handleDeviceInfo(serviceUuid, characteristicUuid, data);
	}

	/**
	 * The WeChat indication goes to the packet reassembler; the DFU control point answers
	 * 10 op status (1 image size taken, 3 image received, 4 image valid) or 11 (a receipt of the
	 * frames written: send on).
	 */
	@Override
	public void onNotifyData(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
		if (BleGattUuids.PEDOMETER_SERVICE_UUID_WECHAT.equals(serviceUuid)) {
			BleConnection packets = upgrader != null ? upgrader.packetSender : upgrader2.connection;
			packets.handleReceivedData(characteristicUuid, data);
			return;
		}
		if (!BleGattUuids.DEVICE_DFU_SERVICE_UUID.equals(serviceUuid)) {
			return;
		}
		BleLogger.log(this, "Receive Dfu command Data:" + ByteFormatter.toHexString(data), 1);
		if (data[0] == 0x10 && data.length >= 2) {
			if (data[1] == 1) {
				if (upgrader != null) {
					runStep(connection.nextStep());
				} else {
					// DeviceUpgrader2 moves on when both this and the size write's result came
					upgrader2.imageSizeSent = true;
					if (connection.currentStep == ConnectStep.WRITE_INIT_DFU_COMMAND) {
						runStep(connection.currentStep);
					}
				}
			} else if (data[1] == 3) {
				if (upgrader != null) {
					upgrader.initRequired = true;
				} else {
					upgrader2.dataComplete = true;
				}
				if (connection.currentStep == ConnectStep.WRITE_VALIDATE_FIRMWARE_COMMAND) {
					runStep(connection.currentStep);
				}
			} else if (data[1] == 4) {
				runStep(connection.nextStep());
			}
		} else if (data[0] == 0x11) {
			List frames;
			if (upgrader != null) {
				upgrader.frameAckRequired = true;
				frames = upgrader.frames;
			} else {
				upgrader2.frameAckPending = true;
				frames = upgrader2.firmwareFrames;
			}
			if (connection.currentStep == ConnectStep.WRITE_FILE_DATA_TO_DEVICE && frames != null && frames.size() > 0) {
				runStep(connection.currentStep);
			}
		}
	}

	private void runStep(ConnectStep step) {
		if (upgrader != null) {
			upgrader.handleStep(step);
		} else {
			upgrader2.handleWorkingFlow(step);
		}
	}

	private void cancel() {
		if (upgrader != null) {
			upgrader.disconnectDevice(DisconnectStatus.CANCEL);
		} else {
			upgrader2.disconnectWithStatus(DisconnectStatus.CANCEL);
		}
	}
}
