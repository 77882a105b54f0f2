/*
 * Receives Android GATT callbacks for one connection and relays them to the AbstractGattConnection
 * it wraps, which holds the shared state: gatt handles, listener, queues and flags. State changes
 * go to onGattConnected or onGattDisconnected. Service discovery builds three collections of
 * supported characteristics and hands them to the listener's onServicesReady. Reads, writes and
 * descriptor writes clear the worker's writing flag and drive its characteristic read and enable
 * flow, while notifications are logged and forwarded as onValueChanged. Every callback apart from
 * onGattMessage, onWarning and handleReconnect runs under the lock on this callback object, so
 * those callbacks never overlap each other.
 */
package com.calrovia.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.core.BleSessionManager;
import com.calrovia.ble.gatt.info.BaseGattCallback;
import com.calrovia.ble.bluetooth.gatt.model.GattCharacteristicInfo;
import com.calrovia.ble.callback.DeviceState;
import com.calrovia.ble.core.event.GattEventDispatcher;
import com.calrovia.ble.core.event.model.GattErrorCode;
import com.calrovia.ble.core.log.EventReporter;
import com.calrovia.ble.core.log.BleLogger;
import com.calrovia.ble.report.LogEventType;
import com.calrovia.ble.bean.BleGattUuids;
import com.calrovia.ble.protocol.ProtocolFactory;
import com.calrovia.ble.protocol.write.CharacteristicWriteType;
import com.calrovia.ble.sleep.ByteFormatter;
import com.calrovia.ble.sleep.UuidFormatter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

class GattCallback extends BaseGattCallback {

    /**
     * Connection whose fields every callback reads or writes and through which all results are
     * dispatched.
     */
    final AbstractGattConnection worker;

    GattCallback(AbstractGattConnection connection) {
        this.worker = connection;
    }

    /**
     * Registers the newly created BluetoothGatt with the event dispatcher and keeps it as
     * createdGatt, which onConnectionStateChange later compares against the gatt reported in each
     * state change.
     */
    @Override
    public void onGattMessage(android.bluetooth.BluetoothGatt bluetoothGatt, String address) {
        GattEventDispatcher.getInstance().onGattCreated(worker.deviceInfo, bluetoothGatt, worker);
        worker.createdGatt = bluetoothGatt;
    }

    /**
     * Forwards the warning text to the listener's onFailure; the warning is dropped when no
     * listener is set.
     */
    @Override
    public void onWarning(String msg) {
        if (this.worker.listener != null) {
            this.worker.listener.onFailure(msg);
        }
    }

    /**
     * Refuses the request while a disconnect is pending, logging a warning. With a handlerThread
     * present, it cancels any scheduled reconnect, resets state to FREE and calls onReconnect
     * directly on the calling thread. Without a handler thread it only logs.
     */
    @Override
    public void handleReconnect(String reason) {
        if (this.worker.isDisconnectPending()) {
            String message = ("no permission to handle reconnect request,has stop!" + reason);
            this.worker.printLogMessage(this.worker.getGeneralLogInfo(reason, message, LogEventType.Warning_Message, null, true));
            return;
        }
        if (this.worker.handlerThread != null) {
            this.worker.cancelReconnect();
            this.worker.state = DeviceState.FREE;
            this.worker.onReconnect();
            return;
        }
        worker.printLogMessage(worker.getGeneralLogInfo(worker.deviceId, "failed to post device reconnect message,has stop", LogEventType.Warning_Message, null, true));
    }

    /**
     * Handles incoming notifications. A null or empty value is logged and dropped before any
     * worker state changes, so the listener never sees empty data.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        synchronized (this) {
            byte[] data = characteristic.getValue();
            UUID charUuid = characteristic.getUuid();
            UUID serviceUuid = characteristic.getService()
                    .getUuid();
            if (data == null || data.length == 0) {
                worker.printLogMessage(worker.getGeneralLogInfo(worker.logTag, "failed to get characteristic data....", LogEventType.Gatt_Message, null, true));
                return;
            }
            // Any real data clears the discovery-timeout flag that DiscoverTimeoutTask sets.
            worker.serviceDiscoveryTimedOut = false;
            String source = ByteFormatter.toHexString(data);
            BleLogger.log((Object) this, (((("undate value from characteristic(" + UuidFormatter.format(charUuid)) + ")") + ",length=") + data.length) + ",source data=" + source, 3);
            // Values from the DFU indicate characteristic skip the EventReporter entry but still
            // reach the listener below.
            if (!charUuid.equals(BleGattUuids.APOLLO_DEVICE_DFU_INDICATE_UUID)) {
                String details = source;
                //校验是否是同一个 gatt 对象在回调
                if (worker.gatt != null && gatt != null && !worker.gatt.equals(gatt)) {
                    // When this callback's gatt differs from worker.gatt, the report detail is
                    // prefixed with the formatted gatt, e.g. 0A0B becomes hash{0A0B}, so data
                    // arriving on another gatt object can be told apart.
                    String hash = UuidFormatter.format(gatt);
                    details = hash + "{" + details + "}";
                }
                EventReporter.getInstance().report(worker.logTag, LogEventType.Receive_Data, true, details, UuidFormatter.format(charUuid));
            }
            if (worker.listener != null) {
                worker.listener.onValueChanged(serviceUuid, charUuid, data);
            }
        }
    }

    /**
     * The worker's writing flag is cleared before any check, so it is cleared even on the
     * empty-value early return below.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        synchronized (this) {
            worker.setWriting(false, "on characteristic read done");
            byte[] data = characteristic.getValue();
            UUID charUuid = characteristic.getUuid();
            UUID serviceUuid = characteristic.getService()
                    .getUuid();
            // A null or empty value counts as a failed read: it is logged with the service,
            // characteristic and GATT status, and neither the read sequence nor the listener is
            // advanced.
            if (data == null || data.length == 0) {
                String failInfo = (("failed to read value from characteristic=" + UuidFormatter.format(serviceUuid)) + "[" + UuidFormatter.format(charUuid) + "]") + " ; status=" + status;
                worker.printLogMessage(worker.getGeneralLogInfo(worker.deviceId, failInfo, LogEventType.Gatt_Message, null, true));
                return;
            }
            String successInfo = (((((("read characteristic=" + UuidFormatter.format(serviceUuid)) + "[") + UuidFormatter.format(charUuid)) + "]; ") + "status=" + status) + "; ") + "value=" + ByteFormatter.toHexString(data);
            worker.printLogMessage(worker.getSupperLogInfo(worker.logTag, successInfo, LogEventType.Read_Character, null, true));
            // In READ_CHARACTERISTIC mode the value belongs to the worker's own read sequence. It
            // goes to handleDeviceInfo, the next entry is taken, and either the next read starts
            // or READ_DONE is signalled once advanceCharacteristicQueue returns null. Outside that
            // mode the value goes to the listener's onValueRead.
            if (CharacteristicStatus.READ_CHARACTERISTIC == worker.characteristicStatus) {
                worker.handleDeviceInfo(serviceUuid, charUuid, data);
                worker.currentRead = worker.advanceCharacteristicQueue(worker.descriptorQueue, worker.currentRead);
                if (worker.currentRead != null) {
                    worker.startReadNext(worker.currentRead, worker.readQueue);
                    return;
                }
                worker.notifyCharacteristicStatus(CharacteristicStatus.READ_DONE, serviceUuid, charUuid);
                return;
            } else if (worker.listener != null) {
                worker.listener.onValueRead(serviceUuid, charUuid, data);
            }
        }
    }

    /**
     * Clears the writing flag and cancels the pending write timeout before anything else; the log
     * line is written whatever the status value is.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        synchronized (this) {
            worker.setWriting(false, "on characteristic write");
            worker.cancelWriteTimeout();
            worker.printLogMessage(worker.getPrintLogInfo("write success with status >> " + worker.getFlowName(), 3));
            byte[] data = characteristic.getValue();
            UUID charUuid = characteristic.getUuid();
            UUID serviceUuid = characteristic.getService()
                    .getUuid();
            // The double negative is true only when an operation is set and its packet format is
            // RESPONSE_PUSH_COMMAND. In that case the written bytes are fed to the connection
            // handler's onRawDataReceived together with lastAddress, before the listener's
            // onValueWritten.
            if (!(worker.operation == null || CharacteristicWriteType.RESPONSE_PUSH_COMMAND != worker.operation.getPacketFormat())) {
                worker.getConnectionHandler().onRawDataReceived(worker.deviceId, data, serviceUuid, charUuid, worker.lastAddress);
            }
            if (worker.listener != null) {
                worker.listener.onValueWritten(serviceUuid, charUuid, data);
            }
        }
    }

    /**
     * Callbacks with no gatt, device or address are ignored. Otherwise the reported gatt replaces
     * worker.gatt before any other check, and a mismatch with createdGatt is only logged as a
     * Program_Exception, not rejected.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        synchronized (this) {
            if (gatt == null || gatt.getDevice() == null || gatt.getDevice()
                    .getAddress() == null) {
                return;
            }
            worker.gatt = gatt;
            // deviceName holds the device address, which describeGattState uses in the transition
            // log text.
            String deviceName = gatt.getDevice()
                    .getAddress();
            String logText = worker.describeGattState(gatt, status, newState, deviceName);
            worker.printLogMessage(worker.getSupperLogInfo(worker.logTag, logText, LogEventType.Connect_State_Change, null, true));
            if (worker.createdGatt != null && !worker.createdGatt.equals(gatt)) {
                String errorInfo = ("gatt exception,createObj=" + UuidFormatter.format(worker.createdGatt)) + "; thisObj=" + UuidFormatter.format(gatt);
                worker.printLogMessage(worker.getGeneralLogInfo(worker.logTag, errorInfo, LogEventType.Program_Exception, null, true));
            }
            // Every other combination, including a failed connect attempt, goes through the
            // disconnect path.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                // The connect time is stored as lastActiveTime before onGattConnected runs.
                worker.lastActiveTime = System.currentTimeMillis();
                worker.onGattConnected(gatt, status, newState);
                return;
            }
            worker.onGattDisconnected(gatt, status, newState);
            return;
        }
    }

    /**
     * Clears the writing flag, then walks the descriptor chain. A null descriptor, characteristic,
     * service or uuid is logged as a warning and stops the flow there. Otherwise the GATT status
     * is logged and continueCharacteristicFlow is called with the service and characteristic
     * uuids.
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        synchronized (this) {
            worker.setWriting(false, "on descriptor write done");
            if (descriptor == null || descriptor.getCharacteristic() == null || descriptor.getCharacteristic()
                    .getService() == null) {
                String message = "failed to write descriptor,is null,gattStatus=" + status;
                worker.printLogMessage(worker.getGeneralLogInfo(worker.deviceId, message, LogEventType.Warning_Message, null, true));
                return;
            }
            UUID serviceUuid = descriptor.getCharacteristic()
                    .getService()
                    .getUuid();
            UUID charUuid = descriptor.getCharacteristic()
                    .getUuid();
            if (serviceUuid == null || charUuid == null) {
                String message2 = (("failed to write descriptor,service=" + UuidFormatter.format(serviceUuid)) + "[" + UuidFormatter.format(charUuid) + "]") + "; gattStatus=" + status;
                worker.printLogMessage(worker.getGeneralLogInfo(worker.deviceId, message2, LogEventType.Warning_Message, null, true));
                return;
            }
            String logInfo = ("action=" + UuidFormatter.formatStatus(worker.characteristicStatus) + "; ") + "gattStatus=" + status;
            worker.printLogMessage(worker.getSupperLogInfo(worker.logTag, logInfo, LogEventType.Gatt_Message, UuidFormatter.format(charUuid), true));
            worker.continueCharacteristicFlow(serviceUuid, charUuid);
            return;
        }
    }

    /**
     * Only logs the RSSI. The log is tagged with the gatt's device address when one is available,
     * falling back to worker.deviceId.
     */
    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        synchronized (this) {
            String deviceId = worker.deviceId;
            if (gatt != null && gatt.getDevice() != null) {
                deviceId = gatt.getDevice()
                        .getAddress();
            }
            String readDesc = ("rssi=" + rssi) + "; obj=" + UuidFormatter.format(gatt);
            String logText = (readDesc + "; from[" + deviceId + "]");
            worker.printLogMessage(worker.getGeneralLogInfo(deviceId, logText, LogEventType.Operating_Msg, null, true));
        }
    }

    /**
     * A null gatt or a nonzero status reports DISCOVER_SERVICE_ERROR, clears discoveredServices
     * and disconnects with CANCEL, so the listener is not called.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        boolean result = false;
        synchronized (this) {
            if (gatt == null || status != 0) {
                GattEventDispatcher.getInstance().reportError(GattErrorCode.DISCOVER_SERVICE_ERROR, worker.deviceInfo, this.worker);
                worker.discoveredServices = null;
                String errorText = ("failed to discover gatt service,gattStatus=" + status);
                worker.printLogMessage(worker.getGeneralLogInfo(worker.logTag, errorText, LogEventType.Discover_Service, null, false));
                worker.disconnectGatt(DisconnectStatus.CANCEL);
                return;
            }
            worker.gatt = gatt;
            // serviceList gathers one entry per qualifying descriptor, characteristicList gathers
            // readable characteristics to read later, and notifyList gets the service uuid once
            // per qualifying descriptor, so a service with two such descriptors appears twice.
            Queue serviceList = new LinkedList();
            Queue characteristicList = new LinkedList();
            List<UUID> notifyList = new ArrayList();

            for (BluetoothGattService service : gatt.getServices()) {
                BluetoothGattDescriptor descriptor;
                BleLogger.log(this, "service uuid-" + UuidFormatter.format(service.getUuid()), 2);

                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    // 项目自有的特征，不在此列表不做特征启用处理
                    if (ProtocolFactory.getInstance()
                            .isSupportedCharacteristic(characteristic.getUuid())) {

                        // Property bit 2 is PROPERTY_READ. Only readable,
                        // ProtocolFactory-supported characteristics of the device-info,
                        // pedometer/ANCS or A6 services are queued for reading, and both branches
                        // build the same entry.
                        if (service.getUuid()
                                .equals(BleGattUuids.DEVICEINFO_SERVICE_UUID) && (characteristic.getProperties() & 2) != 0) {
                            GattCharacteristicInfo infoChar = new GattCharacteristicInfo();
                            infoChar.setServiceUuid(service.getUuid());
                            infoChar.setCharacteristicUuid(characteristic.getUuid());
                            characteristicList.add(infoChar);
                        } else if ((service.getUuid()
                                .equals(BleGattUuids.PEDOMETER_ANCS_SERVICE_UUID) || service.getUuid()
                                .equals(BleGattUuids.DEVICE_SERVICE_UUID_A6)) && (characteristic.getProperties() & 2) != 0) {
                            GattCharacteristicInfo infoChar = new GattCharacteristicInfo();
                            infoChar.setServiceUuid(service.getUuid());
                            infoChar.setCharacteristicUuid(characteristic.getUuid());
                            characteristicList.add(infoChar);
                        }

                    }
                    // Descriptors are scanned for every characteristic, whether or not
                    // ProtocolFactory supports it.
                    BleLogger.log(this, "characteristic uuid-" + UuidFormatter.format(characteristic.getUuid()), 2);
                    List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
                    Iterator it = descriptors.iterator();
                    while (it.hasNext()) {
                        descriptor = (BluetoothGattDescriptor) it.next();
                        BleLogger.log(this, "descriptor uuid-" + UuidFormatter.format(descriptor.getUuid()), 2);
                        // A descriptor qualifies when ProtocolFactory supports its service and its
                        // uuid equals DESCRIPTOR_UUID. The entry records the service type,
                        // properties, permissions and descriptor permissions.
                        if (ProtocolFactory.getInstance().isSupportedService(service.getUuid()) && descriptor.getUuid()
                                .equals(BleGattUuids.DESCRIPTOR_UUID)) {
                            notifyList.add(service.getUuid());
                            GattCharacteristicInfo characteristicInfo = new GattCharacteristicInfo();
                            characteristicInfo.setServiceUuid(service.getUuid());
                            characteristicInfo.setServiceType(service.getType());
                            characteristicInfo.setCharacteristicUuid(characteristic.getUuid());
                            characteristicInfo.setProperties(characteristic.getProperties());
                            characteristicInfo.setPermissions(characteristic.getPermissions());
                            characteristicInfo.setDescriptorUuid(descriptor.getUuid());
                            characteristicInfo.setDescriptorPermissions(descriptor.getPermissions());
                            serviceList.add(characteristicInfo);
                        }
                        // any descriptor found counts as a complete discovery
                        result = true;
                    }
                }
            }

            // result turns true as soon as any characteristic of any service has at least one
            // descriptor. For example, if every characteristic has an empty descriptor list,
            // result stays false and control falls through to the incomplete-discovery failure
            // below.
            if (result) {
                this.worker.discoveredServices = new ArrayList(gatt.getServices());
                // formatServices gets a copy of the queue, so whatever it does to that queue
                // leaves the serviceList handed to the listener unchanged.
                String serviceText = UuidFormatter.formatServices(gatt, new LinkedList(serviceList));
                EventReporter.getInstance().report(worker.logTag, LogEventType.Discover_Service, true, serviceText, null);
                BleLogger.log((Object) this, "successfully discovered gatt services...", 3);
                // The session manager is told before the listener receives the three collections.
                BleSessionManager.getInstance().onServicesDiscovered(worker.deviceId);
                if (worker.listener != null) {
                    worker.listener.onServicesReady(notifyList, serviceList, characteristicList);
                }
                return;
            }

            // Reached only when no descriptor was seen at all: it gets the same error report,
            // cleanup and CANCEL disconnect as a failed status, but is logged as incomplete.
            GattEventDispatcher.getInstance().reportError(GattErrorCode.DISCOVER_SERVICE_ERROR, worker.deviceInfo, this.worker);
            worker.discoveredServices = null;
            worker.printLogMessage(worker.getGeneralLogInfo(worker.logTag, "failed to discover gatt service,incomplete...", LogEventType.Discover_Service, null, false));
            worker.disconnectGatt(DisconnectStatus.CANCEL);
        }
    }
}
