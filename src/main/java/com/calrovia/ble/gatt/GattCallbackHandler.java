/*
 * Receives the Android GATT callbacks for one connection and hands each one on to the
 * GattProtocolHandler held in connection, reading and writing that handler's fields (gatt,
 * listener, queues, currentRead, characteristicStatus, discoveredServices). A connection change
 * with GATT_SUCCESS and STATE_CONNECTED goes to handleServicesDiscovered, and any other change
 * goes to onDisconnected. Service discovery builds two queues: one of supported characteristics
 * carrying DESCRIPTOR_UUID, and one of readable characteristics in the device-info or
 * pedometer-ANCS services. Both queues go to listener.onServicesReady. Later read completions step
 * through a read sequence while characteristicStatus is READ_CHARACTERISTIC. Every callback body
 * runs inside synchronized(this), so these callbacks never overlap on one instance.
 */
package com.calrovia.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.calrovia.ble.core.BleSessionManager;
import com.calrovia.ble.core.log.EventReporter;
import com.calrovia.ble.core.log.BleLogger;
import com.calrovia.ble.report.LogEventType;
import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bean.BleGattUuids;
import com.calrovia.ble.protocol.ProtocolFactory;
import com.calrovia.ble.sleep.ByteFormatter;
import com.calrovia.ble.sleep.UuidFormatter;
import com.calrovia.ble.gatt.info.BaseGattCallback;
import com.calrovia.ble.bluetooth.gatt.model.GattCharacteristicInfo;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * Subclass of BaseGattCallback bound to a single GattProtocolHandler; it keeps no state of its own
 * beyond that reference.
 */
class GattCallbackHandler extends BaseGattCallback {
    /**
     * Every callback dereferences this handler without a null check, so the constructor argument
     * must be non-null.
     */
    final GattProtocolHandler connection;

    GattCallbackHandler(GattProtocolHandler handler) {
        this.connection = handler;
    }

    @Override
    public void onWarning(String reason) {
        // Any warning from the base callback is treated as a connect failure, and the reason
        // string is not passed on.
        this.connection.handleConnectFailure();
    }

    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        synchronized(this) {
            byte[] value = characteristic.getValue();
            UUID characteristicUuid = characteristic.getUuid();
            UUID serviceUuid = characteristic.getService().getUuid();
            // A null or empty notification is dropped completely: no event report, no log and no
            // listener call.
            if (value != null && value.length > 0) {
                // Notifications from the two DFU characteristics are left out of the Receive_Data
                // event report, but they are still logged and delivered to the listener.
                if (!characteristicUuid.equals(BleGattUuids.APOLLO_DEVICE_DFU_INDICATE_UUID) && !characteristicUuid.equals(BleGattUuids.DEVICE_DFU_CONTROL_POINT_UUID)) {
                    String hexData = ByteFormatter.toHexString(value);
                    EventReporter.getInstance().report(this.connection.logTag, LogEventType.Receive_Data, true, hexData, UuidFormatter.format(characteristicUuid));
                }

                BleLogger.log(this, "undate value from characteristic(" + UuidFormatter.format(characteristicUuid) + ")" + ",length=" + value.length + ",source data=" + ByteFormatter.toHexString(value), 3);
                if (this.connection.listener != null) {
                    this.connection.listener.onValueChanged(serviceUuid, characteristicUuid, value);
                }

            }
        }
    }

    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        synchronized(this) {
            // Clears the working flag before anything else, whatever the status, which this method
            // never examines.
            this.connection.setWorking(false, "on characteristic read");
            byte[] value = characteristic.getValue();
            UUID characteristicUuid = characteristic.getUuid();
            UUID serviceUuid = characteristic.getService().getUuid();
            // An empty read value skips everything below, including advancing the read sequence.
            if (value != null && value.length > 0) {
                BleLogger.log(this, "onCharacteristicRead (" + UuidFormatter.format(characteristicUuid) + ")," + "data=" + ByteFormatter.toHexString(value), 3);
                // In READ_CHARACTERISTIC mode the read belongs to the sequence that follows
                // discovery, and its value is not given to the listener. Otherwise it is a one-off
                // read, and its bytes go to onValueRead.
                if (CharacteristicStatus.READ_CHARACTERISTIC == this.connection.characteristicStatus) {
                    EventReporter.getInstance().report(this.connection.logTag, LogEventType.Read_Character, true, UuidFormatter.format(characteristicUuid), UuidFormatter.format(characteristicUuid));
                    // The result replaces currentRead, so the next read callback continues from
                    // that position; null means the sequence is finished.
                    this.connection.currentRead = this.connection.advanceCharacteristic(this.connection.descriptorQueue, this.connection.currentRead);
                    if (this.connection.currentRead != null) {
                        this.connection.readNextCharacteristic(this.connection.currentRead, this.connection.readQueue);
                    } else {
                        // The READ_DONE notice carries the UUIDs of the last characteristic read.
                        this.connection.notifyCharacteristicStatus(CharacteristicStatus.READ_DONE, serviceUuid, characteristicUuid);
                    }
                } else {
                    EventReporter.getInstance().report(this.connection.logTag, LogEventType.Read_Character, true, UuidFormatter.format(characteristicUuid), UuidFormatter.format(characteristicUuid));
                    if (this.connection.listener != null) {
                        this.connection.listener.onValueRead(serviceUuid, characteristicUuid, value);
                    }
                }

            }
        }
    }

    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        synchronized(this) {
            // The status argument is not checked here either; the listener receives whatever value
            // the characteristic currently holds.
            this.connection.setWorking(false, "on characteristic write");
            String message = "write success with status >> " + this.connection.getFlowName();
            this.connection.printLogMessage(this.connection.getPrintLogInfo(message, 3));
            byte[] value = characteristic.getValue();
            UUID characteristicUuid = characteristic.getUuid();
            UUID serviceUuid = characteristic.getService().getUuid();
            if (this.connection.listener != null) {
                this.connection.listener.onValueWritten(serviceUuid, characteristicUuid, value);
            }

        }
    }

    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        synchronized(this) {
            // A callback with no device or address is ignored outright, so neither the connected
            // path nor the disconnect path runs for it.
            if (gatt != null && gatt.getDevice() != null && gatt.getDevice().getAddress() != null) {
                // Stores the gatt that raised this callback, so later calls on the handler use
                // that object.
                this.connection.gatt = gatt;
                String report = this.connection.buildStatusReport(status, newState, gatt.getDevice().getAddress());
                this.connection.printLogMessage(this.connection.getSupperLogInfo(this.connection.logTag, report, LogEventType.Connect_State_Change, null, true));
                // Only GATT_SUCCESS together with STATE_CONNECTED goes on to the connected path.
                // Any other pair, including a success status with a disconnected state, is
                // handled as a disconnect.
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    this.connection.handleServicesDiscovered(gatt, status, newState);
                } else {
                    this.connection.onDisconnected(gatt, status, newState);
                }

            }
        }
    }

    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        synchronized(this) {
            // Returns quietly if the descriptor, its characteristic or its service is missing.
            if (descriptor != null && descriptor.getCharacteristic() != null && descriptor.getCharacteristic().getService() != null) {
                UUID serviceUuid = descriptor.getCharacteristic().getService().getUuid();
                UUID characteristicUuid = descriptor.getCharacteristic().getUuid();
                if (serviceUuid != null && characteristicUuid != null) {
                    // Status is not checked, so every completed descriptor write with resolvable
                    // UUIDs reaches onCharacteristicDisabled.
                    this.connection.onCharacteristicDisabled(serviceUuid, characteristicUuid);
                }

            }
        }
    }

    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        synchronized(this) {
            // Diagnostic only: logs the RSSI and device at error level under the tag dev-test and
            // forwards nothing.
            Log.e("dev-test", "Rssi >> =" + rssi + "; status=" + status + "; gattObj=" + gatt.getDevice().toString() + "; name >>" + gatt.getDevice().getName());
        }
    }

    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        synchronized(this) {
            // Diagnostic only: logs the reliable-write status and forwards nothing.
            Log.e("dev-test", "Gatt call back >> onReliableWriteCompleted ,status=" + status + "; gattObj=" + gatt.toString());
        }
    }

    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        synchronized (this) {
            // A null gatt or any status other than GATT_SUCCESS falls to the else branch below,
            // which disconnects with CANCEL.
            if ((gatt != null) && (status == BluetoothGatt.GATT_SUCCESS)) {
                connection.gatt = gatt;
                Queue<GattCharacteristicInfo> descriptorList = new LinkedList<GattCharacteristicInfo>();
                Queue<GattCharacteristicInfo> characteristicList = new LinkedList<GattCharacteristicInfo>();
                List<UUID> serviceUuids = new ArrayList();
                // Discovery only counts as complete once at least one descriptor was seen
                boolean descriptorFound = false;
                for (BluetoothGattService service : gatt.getServices()) {
                    BleLogger.log(this, "service uuid-" + UuidFormatter.format(service.getUuid()), 2);
                    for (BluetoothGattCharacteristic character : service.getCharacteristics()) {
                        // A characteristic enters the read queue only if ProtocolFactory supports
                        // it, its PROPERTY_READ bit is set, and its service is device-info or
                        // pedometer-ANCS. Both branches build identical entries that hold only the
                        // service and characteristic UUIDs.
                        if (ProtocolFactory.getInstance().isSupportedCharacteristic(character.getUuid())) {
                            if ((service.getUuid().equals(BleGattUuids.DEVICEINFO_SERVICE_UUID)) && ((character.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0)) {
                                GattCharacteristicInfo deviceInfo = new GattCharacteristicInfo();
                                deviceInfo.setServiceUuid(service.getUuid());
                                deviceInfo.setCharacteristicUuid(character.getUuid());
                                characteristicList.add(deviceInfo);
                            } else if ((service.getUuid().equals(BleGattUuids.PEDOMETER_ANCS_SERVICE_UUID)) && ((character.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0)) {
                                GattCharacteristicInfo deviceInfo = new GattCharacteristicInfo();
                                deviceInfo.setServiceUuid(service.getUuid());
                                deviceInfo.setCharacteristicUuid(character.getUuid());
                                characteristicList.add(deviceInfo);
                            }
                        }
                        BleLogger.log(this, "characteristic uuid-" + UuidFormatter.format(character.getUuid()), 2);
                        for (BluetoothGattDescriptor descriptor : character.getDescriptors()) {

                            BleLogger.log(this, "descriptor uuid-" + UuidFormatter.format(descriptor.getUuid()), 2);
                            // Each DESCRIPTOR_UUID descriptor under a supported service adds one
                            // entry to descriptorList and one UUID to serviceUuids. A service with
                            // three such characteristics therefore appears three times in
                            // serviceUuids.
                            if (ProtocolFactory.getInstance().isSupportedService(service.getUuid())) {
                                if (descriptor.getUuid().equals(BleGattUuids.DESCRIPTOR_UUID)) {
                                    serviceUuids.add(service.getUuid());
                                    GattCharacteristicInfo descriptorInfo = new GattCharacteristicInfo();
                                    descriptorInfo.setServiceUuid(service.getUuid());
                                    descriptorInfo.setCharacteristicUuid(character.getUuid());
                                    descriptorInfo.setProperties(character.getProperties());
                                    descriptorInfo.setDescriptorUuid(descriptor.getUuid());
                                    descriptorList.add(descriptorInfo);
                                }
                            }

                            // Set for every descriptor of every characteristic, supported or not,
                            // so a device that exposes only unsupported services still passes the
                            // check below.
                            descriptorFound = true;
                        }

                    }
                }

                if (descriptorFound) {
                    // Cancels the pending timeouts, then takes a fresh ArrayList of the services
                    // before the session manager and the listener are told.
                    this.connection.cancelTimeouts();
                    this.connection.discoveredServices = new ArrayList(gatt.getServices());
                    // The formatter receives a copy of descriptorList, so the queue itself stays
                    // for onServicesReady.
                    String serviceDesc = UuidFormatter.formatServices(gatt, new LinkedList(descriptorList));
                    EventReporter.getInstance().report(this.connection.logTag, LogEventType.Discover_Service, true, serviceDesc, null);
                    BleLogger.log(this, "successfully discovered gatt services...", 3);
                    BleSessionManager.getInstance().onServicesDiscovered(this.connection.deviceId);
                    if (this.connection.listener != null) {
                        this.connection.listener.onServicesReady(serviceUuids, descriptorList, characteristicList);
                    }
                } else {
                    // Both failure paths clear discoveredServices, log a failed Discover_Service
                    // event and disconnect with CANCEL.
                    this.connection.discoveredServices = null;
                    String reason = "failed to discover gatt service,incomplete...";
                    this.connection.printLogMessage(this.connection.getGeneralLogInfo(this.connection.logTag, reason, LogEventType.Discover_Service, null, false));
                    this.connection.disconnectGatt(DisconnectStatus.CANCEL);
                }
            } else {
                this.connection.discoveredServices = null;
                String reason = "failed to discover gatt service,reason gatt status error >>" + status;
                this.connection.printLogMessage(this.connection.getGeneralLogInfo(this.connection.logTag, reason, LogEventType.Discover_Service, null, false));
                this.connection.disconnectGatt(DisconnectStatus.CANCEL);
            }
        }

    }
}
