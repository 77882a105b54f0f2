/*
 * Manages one BLE peripheral's GATT session: it connects by device or by address, requests service
 * discovery once the link is up, and then walks queues of characteristics one at a time to read
 * them or to switch their notifications and indications on or off. It also cuts outgoing response
 * data into 40-character hex packets, queues them, and writes them one at a time. The public entry
 * points and the package-visible event handlers (onGattConnected, onGattDisconnected,
 * continueCharacteristicFlow, handleDeviceInfo) share state held in fields: connectState,
 * characteristicStatus, the queues, and the cursor fields currentRead, pendingRead, pendingWrite
 * and operation. Most entry points lock on this. Call initialize first, then connectDevice or
 * connectAddress. All disconnects pass through the notifyEnabled latch, so a second disconnect
 * request is logged and dropped.
 */
package com.calrovia.ble.gatt;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bean.constant.GattServiceType;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.callback.BleEventCallback;
import com.calrovia.ble.callback.DeviceState;
import com.calrovia.ble.device.DeviceCallback;
import com.calrovia.ble.core.log.EventReporter;
import com.calrovia.ble.core.log.BleLogger;
import com.calrovia.ble.report.LogEventType;
import com.calrovia.ble.core.event.GattEventDispatcher;
import com.calrovia.ble.core.event.model.GattErrorCode;
import com.calrovia.ble.core.retry.ConnectionRetryStore;
import com.calrovia.ble.core.worker.ProtocolWorker;
import com.calrovia.ble.core.worker.WorkerRegistry;
import com.calrovia.ble.state.BleStateManager;
import com.calrovia.ble.bean.BleGattUuids;
import com.calrovia.ble.config2.protocol.ConnectStep;
import com.calrovia.ble.config2.protocol.ActionEvent;
import com.calrovia.ble.protocol.write.CharacteristicWriteType;
import com.calrovia.ble.protocol.packet.BleCommand;
import com.calrovia.ble.push.UserInfoManager;
import com.calrovia.ble.core.BleSessionManager;
import com.calrovia.ble.gatt.info.BaseGattCallback;
import com.calrovia.ble.bluetooth.gatt.model.GattCharacteristicInfo;
import com.calrovia.ble.utils.DeviceSnUtils;
import com.calrovia.ble.utils.FirmwareUtils;
import com.calrovia.ble.sleep.ByteFormatter;
import com.calrovia.ble.sleep.UuidFormatter;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * Base GATT connection with a peripheral device.
 */
@SuppressLint({"DefaultLocale", "NewApi"})
public abstract class AbstractGattConnection extends DeviceWorker implements ProtocolWorker {

    /**
     * Device callback
     */
    @SuppressLint("NewApi")
    private BaseGattCallback gattCallback = new GattCallback(this);

    // Set to null by resetState at the start of each connection.
    private Runnable connectRetryAction;
    // Set by onGattDisconnected. It is true when the link dropped without this worker having sent
    // a disconnect first, and false when notifyEnabled showed that a disconnect was already in
    // progress.
    private boolean disconnected;
    // Busy flag for the single outstanding GATT operation. setWriting sets and clears it under the
    // lock, and isWriting reads it. Reads, writes, enable, disable and every disconnect path
    // change it.
    private boolean writing;

    // deviceId is passed to DeviceWorker. initialize and the connect methods later replace it with
    // the upper-cased address.
    public AbstractGattConnection(String deviceId) {
        super(deviceId);
    }

    // Puts the per-connection fields back to a clean start before connectDevice or connectAddress
    // set the new target. It does not touch notifyEnabled, disconnectRequested, state or
    // timeoutValue, so the connect methods set the first three themselves right after this call.
    @SuppressLint("NewApi")
    private void resetState() {
        setWriting(false, "protocol handler init");
        disconnectStatus = null;
        characteristicStatus = CharacteristicStatus.UNKNOWN;
        connectState = DeviceConnectState.UNKNOWN;
        busy = false;
        logEnabled = false;
        gatt = null;
        discoveredServices = null;
        // A new empty queue is needed because sendResponseString and sendResponseBytes refuse to
        // queue packets while resultQueue is null. This also drops any packets left over from the
        // previous connection.
        this.resultQueue = new LinkedList<>();
        connectRetryAction = null;
        lastActiveTime = 0L;
    }

    /**
     * @param uuid
     * @return
     */
    @SuppressLint("NewApi")
    private BluetoothGattService findService(UUID uuid) {
        // Linear search over the services found by discovery. onGattConnected clears
        // discoveredServices before it requests discovery, so until the list is filled in every
        // read, write and descriptor call fails at its targetService null check. A null uuid also
        // returns null, and that is how callers catch a null service uuid.
        if (this.discoveredServices == null || uuid == null) {
            return null;
        }
        for (BluetoothGattService service : this.discoveredServices) {
            if (service.getUuid().equals(uuid)) {
                return service;
            }
        }
        return null;
    }

    /**
     * Removes the current characteristic from the queue and returns the next one.
     *
     * @param queue
     * @param gattChar
     * @return
     */
    GattCharacteristicInfo advanceCharacteristicQueue(final Queue<GattCharacteristicInfo> queue,
        final GattCharacteristicInfo gattChar) {
        // Cursor step shared by the read, enable and disable chains. It removes the finished entry
        // and peeks the new head without removing it, so the returned item stays queued until the
        // next call. Example: the caller took A with remove(), leaving [B,C]. advance(A) finds no
        // A to remove and returns B; advance(B) leaves [C] and returns C; advance(C) leaves [] and
        // returns null.
        if (queue == null || queue.isEmpty()) {
            BleLogger.log(this, "empty,no next characteristic....", 1);
            return null;
        }
        // Removal is by equals. If gattChar is not in the queue, as with the first item that the
        // start methods take with remove(), the queue is left unchanged.
        queue.remove(gattChar);
        // 顺着队后取出下一个
        final GattCharacteristicInfo nextInfo = queue.peek();
        if (nextInfo != null) {
            BleLogger.log(this, "next  characteristic is :" + nextInfo.getCharacteristicUuid(), 3);
            return nextInfo;
        }
        BleLogger.log(this, "Done,no next characteristic....", 1);
        return null;
    }

    /**
     * @param gatt
     * @param status
     * @param newState
     * @param macAddress
     * @return
     */
    String describeGattState(BluetoothGatt gatt, int status, int newState, String macAddress) {
        // Builds a one-line diagnostic string from the GATT status and newState, the adapter
        // state, and whether BleStateManager lists macAddress as bonded and as connected.
        final StringBuffer desc = new StringBuffer();
        desc.append("gattStatus=" + status + "(" + newState + "),");
        desc.append("bleStatus=" + BleStateManager.getInstance().getState() + ",");
        desc.append("isBond:" + (BleStateManager.getInstance().getBondedDevice(macAddress) == null ? "false" : "true") + ",");
        desc.append("isConnected:" + (BleStateManager.getInstance().getConnectedDevice(macAddress) == null ? "false" : "true") + "; ");
        desc.append("obj=" + UuidFormatter.format(gatt));
        return desc.toString();

    }

    /**
     * @param newState
     */
    void onGattConnected(BluetoothGatt gatt, int status, int newState) {
        // logEnabled is set only by requestDisconnect here. If the app already asked to
        // disconnect, the link that has just come up is disconnected and closed instead of moving
        // on to discovery.
        if (logEnabled) {
            BleSessionManager.getInstance().disconnect(gatt, deviceId, false);// 已要求断开链接，直接关闭链接
            BleSessionManager.getInstance().close(deviceId, gatt, false);// 关闭链接
            return;
        }
        // busy is set below and cleared by onGattDisconnected. A second connected event on the
        // same link therefore cannot send a second discovery request.
        if (busy) {
            printLogMessage(getAdvancedLogInfo(this.logTag, "no permission to sent discover service request repeatedly...",
                LogEventType.Warning_Message, null, true));
            return;
        }
        discoveredServices = null;
        busy = true;

        // The dispatcher and the listener hear about the connection before the one-second wait, so
        // state CONNECTED_GATT is visible while discovery is still pending. sendResponse* accept
        // that state.
        GattEventDispatcher.getInstance().onConnectionStateChange(gatt, status, newState, this);
        this.updateConnectState(DeviceConnectState.CONNECTED_GATT, status, newState);
        // Blocks the calling thread for one second. The disconnect check after it picks up a
        // requestDisconnect that arrived during the wait.
        try {
            Thread.sleep(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This is true only when both logEnabled and notifyEnabled are set. On this return busy
        // stays true until onGattDisconnected clears it.
        if (this.isDisconnectPending()) {
            printLogMessage(getAdvancedLogInfo(this.logTag,
                "no permission to sent discover service request,devcie is disconnect...",
                LogEventType.Warning_Message, null, true));
            return;
        }
        // The connect timeout is armed here. The shown code cancels it in onGattDisconnected and
        // when the enable chain ends in continueCharacteristicFlow.
        scheduleConnectTimeout();
        BleStateManager.getInstance().discoverServices(gatt, gatt.getDevice().getAddress());

    }

    /**
     * @param gattCharacteristicInfo
     */
    void startReadNext(GattCharacteristicInfo gattCharacteristicInfo, List<String> pendingReads) {
        // Issues at most one read per call and returns, so the chain goes on only when a later
        // step calls it again with the advanced cursor. pendingReads holds short UUID strings used
        // as a filter: null or empty reads every queued item. Otherwise unlisted items are skipped
        // by recursion. Example: queue [A,B,C] with filter [C] skips A and B and reads C; with
        // filter [D] it runs off the end and reports READ_DONE.
        if (!this.isValidCharacteristic(gattCharacteristicInfo)) {
            String msg = "failed to read characteristic,is null...." + gattCharacteristicInfo;
            printLogMessage(getSupperLogInfo(this.logTag, msg, LogEventType.Read_Character, null, false));
            return;
        }
        final UUID service_uuid = gattCharacteristicInfo.getServiceUuid();
        final UUID characterstic_uuid = gattCharacteristicInfo.getCharacteristicUuid();
        // 如果为空，则全部读取
        if (pendingReads == null || pendingReads.size() == 0) {
            BleLogger.log(this, "read characteristic-" + UuidFormatter.toShortString(characterstic_uuid), 2);
            readCharacteristic(service_uuid, characterstic_uuid);
            return;
        }
        // 不包含跳过
        if (pendingReads.contains(UuidFormatter.toShortString(characterstic_uuid))) {
            BleLogger.log(this, "read characteristic-" + UuidFormatter.toShortString(characterstic_uuid), 2);
            readCharacteristic(service_uuid, characterstic_uuid);
            return;
        }
        // Advances from the currentRead field, not from the parameter. Callers pass currentRead,
        // so the two match.
        this.currentRead = this.advanceCharacteristicQueue(this.descriptorQueue, this.currentRead);
        if (this.currentRead != null) {
            startReadNext(this.currentRead, pendingReads);
            return;
        }
        // READ_DONE passes null UUIDs because no single characteristic finished the chain.
        notifyCharacteristicStatus(CharacteristicStatus.READ_DONE, null, null);
    }

    /**
     * @param status
     */
    void notifyCharacteristicStatus(final CharacteristicStatus status, UUID service_uuid, UUID characterstic_uuid) {
        // Drops a status equal to the last one stored. The start methods set characteristicStatus
        // straight to READ_CHARACTERISTIC, ENABLE_CHARACTERISTIC or DISABLE_CHARACTERISTIC without
        // calling this, so the matching DONE status always differs and gets through.
        if (status == this.characteristicStatus) {
            BleLogger.log(this, "no permission to callback characteristic status repeatedly..." + status, 1);
            return;
        }
        // The status is stored before the listener check, so a repeat is still dropped later even
        // if no listener was set this time.
        this.characteristicStatus = status;
        if (this.listener != null) {
            final String msg = "characteristic status change=" + status;
            printLogMessage(getSupperLogInfo(deviceId, msg, LogEventType.Callback_Message, null, true));
            listener.onCharacteristicStatus(status, true, service_uuid, characterstic_uuid);
        } else {
            printLogMessage(getPrintLogInfo("faield to callback characteristic status change >>" + status, 1));
        }
    }

    /**
     * @param status
     */
    private void updateConnectState(final DeviceConnectState status, final int newState, final int error) {
        // Notifies the listener only on a real change. The address it passes has the colons
        // removed and is upper-cased by getFormattedAddress.
        if (status != connectState) {
            this.connectState = status;
            if (this.listener != null) {
                this.listener.onConnectStateChanged(this.getFormattedAddress(), status, newState, error);
            }
        }
    }

    // Copies one Device Information value into deviceInfo per call, chosen by characteristic UUID.
    // Each match returns at once, and values for unmatched UUIDs are ignored. Nothing happens
    // while deviceInfo is null, which is the case after initialize was given an empty id or a null
    // deviceInfo. characteristic_uuid must not be null.
    void handleDeviceInfo(UUID service_uuid, UUID characteristic_uuid, byte[] vDatas) {
        if (this.deviceInfo == null) {
            return;
        }
        if (characteristic_uuid.equals(BleGattUuids.DEVICEINFO_SERVICE_MANUFACTURER_CHARACTERISTIC_UUID)) {
            this.deviceInfo.setManufactureName(ByteFormatter.bytesToString(vDatas));
            BleLogger
                .log(this, "Device information-ManufactureName-" + ByteFormatter.bytesToString(vDatas), 2);
            return;
        }
        if (characteristic_uuid.equals(BleGattUuids.DEVICEINFO_SERVICE_MODEL_CHARACTERISTIC_UUID)) {
            // The model number is decoded with the platform default charset and trimmed, unlike
            // the other fields, which go through ByteFormatter.bytesToString.
            String rdate = new String(vDatas).trim();
            this.deviceInfo.setModelNumber(rdate);
            BleLogger.log(this, "Device information-ModelNumber-" + rdate, 2);
            return;
        }
        if (characteristic_uuid.equals(BleGattUuids.DEVICEINFO_SERVICE_SERIAL_NUMBER_CHARACTERISTIC_UUID)) {
            // The serial string becomes deviceId first, and deviceSn is then derived from that new
            // deviceId. These two lines must stay in this order.
            this.deviceInfo.setDeviceId(DeviceSnUtils.toDeviceId(ByteFormatter.bytesToString(vDatas)));
            this.deviceInfo.setDeviceSn(DeviceSnUtils.toDeviceSn(this.deviceInfo.getDeviceId()));
            BleLogger.log(this, "Device information-DeviceId-" + this.deviceInfo.getDeviceId()
                + ";DeviceSn-" + this.deviceInfo.getDeviceSn(), 2);
            return;
        }
        if (characteristic_uuid.equals(BleGattUuids.DEVICEINFO_SERVICE_HARDWARE_REVISION_CHARACTERISTIC_UUID)) {
            this.deviceInfo.setHardwareVersion(ByteFormatter.bytesToString(vDatas));
            BleLogger.log(this, "Device information-HardwareVersion-" + ByteFormatter.bytesToString(vDatas), 2);
            return;
        }
        if (characteristic_uuid.equals(BleGattUuids.DEVICEINFO_SERVICE_FIRMWARE_REVISION_CHARACTERISTIC_UUID)) {
            final String firmwareVersion = ByteFormatter.bytesToString(vDatas);
            deviceInfo.setFirmwareVersion(firmwareVersion);
            // deviceInfo.getProtocolType() must not be null here. A6 devices get a fixed five
            // users. Other devices get a count computed from the firmware version stored on the
            // line above, so setFirmwareVersion must run first.
            if (deviceInfo.getProtocolType().equals(ProtocolType.A6.toString())) {
                deviceInfo.setMaxUserQuantity(5);
            } else {
                int count = FirmwareUtils.getMaxUserQuantity(deviceInfo.getFirmwareVersion(), deviceInfo.getDeviceType());
                deviceInfo.setMaxUserQuantity(count);
            }
            BleLogger.log(this, "Device information-FirmwareVersion-" + ByteFormatter.bytesToString(vDatas), 2);
            return;
        }
        if (characteristic_uuid.equals(BleGattUuids.DEVICEINFO_SERVICE_SOFTWARE_REVISION_CHARACTERISTIC_UUID)) {
            this.deviceInfo.setSoftwareVersion(ByteFormatter.bytesToString(vDatas));
            BleLogger.log(this, "Device information-SoftwareVersion-" + ByteFormatter.bytesToString(vDatas), 2);
            return;
        }
        if (characteristic_uuid.equals(BleGattUuids.PEDOMETER_ANCS_READ_CHARACTERISTIC_UUID)) {
            // The ANCS read characteristic is only dumped as hex to standard error; none of its
            // data is stored.
            System.err.println("unhandle device info===" + ByteFormatter.toHexString(vDatas));

        }
    }

    // Runs three checks in order and keeps the message of the last one that failed. If both UUIDs
    // are null, the characteristic-UUID message is the one logged. At most one warning is printed.
    private boolean isValidCharacteristic(GattCharacteristicInfo gattInfo) {
        boolean found = true;
        String error = "";
        if (gattInfo == null) {
            error = "gatt characteristic is null...." + gattInfo;
            found = false;
        }
        if (gattInfo != null && gattInfo.getServiceUuid() == null) {
            error = "gatt characteristic'service uuid is null...." + gattInfo;
            found = false;
        }
        if (gattInfo != null && gattInfo.getCharacteristicUuid() == null) {
            error = "gatt characteristic'characteris uuid is null...." + gattInfo;
            found = false;
        }
        if (!found) {
            printLogMessage(getGeneralLogInfo(logTag, error, LogEventType.Warning_Message, null, false));
        }
        return found;
    }

    /**
     * Write command data to specific characteristic
     *
     * @param service
     * @param characteristic
     * @param datas
     */
    @SuppressLint("NewApi")
    private boolean writeCharacteristic(UUID service, UUID characteristic, byte[] datas, int writeType) {
        // Holds the lock for the whole write and marks writing first. A writeType of 1 selects
        // write-without-response and the Write_No_Response log category; any other value uses the
        // default write with response. Any missing piece logs a line, sends disconnectGatt(CANCEL)
        // and returns false. disconnectGatt clears writing unless a disconnect is already in
        // progress.
        synchronized (this) {
            this.setWriting(true, "writing characteristic....");
            boolean finished = false;
            final String t_name = UuidFormatter.toShortString(characteristic);
            int type = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
            LogEventType category = LogEventType.Write_Response;
            if (1 == writeType) {
                category = LogEventType.Write_No_Response;
                type = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
            }
            final BluetoothGattService targetService = this.findService(service);
            if (service == null || characteristic == null || datas == null || this.gatt == null
                    || targetService == null) {
                StringBuilder logMsg = new StringBuilder();
                logMsg.append("failed to write characteristic,for null >>");
                logMsg.append("service=").append(service == null);
                logMsg.append("; characteristic=").append(characteristic == null);
                logMsg.append("; datas=").append(datas == null);
                logMsg.append("; gatt=").append(this.gatt == null);
                logMsg.append("; targetService=").append(targetService == null);
                printLogMessage(getGeneralLogInfo(logTag, logMsg.toString(), category, t_name, false));
                this.disconnectGatt(DisconnectStatus.CANCEL);
                return finished;
            }
            final BluetoothGattCharacteristic gattCh = targetService.getCharacteristic(characteristic);
            if (gattCh == null) {
                final String msg = "failed to write characteristic,target characteristic is null=" + t_name;
                printLogMessage(getGeneralLogInfo(logTag, msg, category, t_name, false));
                this.disconnectGatt(DisconnectStatus.CANCEL);
                return false;
            }
            // Either write property is enough, whatever the requested type. A characteristic that
            // only allows write-without-response still passes when writeType is 0 and is then
            // written with the default type.
            if ((((gattCh.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE)) == 0)
                    && ((gattCh.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == 0)) {
                final String msg = "failed to write characteristic,no permission; characteristic(" + t_name
                        + ") ;permission >> " + gattCh.getProperties();
                printLogMessage(getGeneralLogInfo(this.logTag, msg, category, t_name, false));
                this.disconnectGatt(DisconnectStatus.CANCEL);
            } else {
                gattCh.setWriteType(type);
                gattCh.setValue(datas);
                // 写蓝牙的数据
                finished = this.gatt.writeCharacteristic(gattCh);
                // Writes to the ANCS service are reported under Write_Call_Msg; all other writes
                // use the response category chosen above.
                if (BleGattUuids.PEDOMETER_ANCS_SERVICE_UUID.equals(service)) {
                    EventReporter.getInstance().report(this.logTag, LogEventType.Write_Call_Msg, finished,
                        ByteFormatter.toHexString(datas), t_name);
                } else {
                    EventReporter.getInstance().report(this.logTag, category, finished,
                        ByteFormatter.toHexString(datas), t_name);
                }
                BleLogger.log(this, "write command to characteristic(" + UuidFormatter.toShortString(characteristic)
                        + "),length=" + datas.length + ",source data=" + ByteFormatter.toHexString(datas), 3);
                // false means the Android stack did not accept the write, so an error is reported
                // and the link is cancelled.
                if (!finished) {
                    GattEventDispatcher.getInstance().reportError(GattErrorCode.WRITE_CHARACTERISTIC_ERROR, deviceInfo, this);
                    final String msg = "failed to write characteristic,has exception >> {" + ByteFormatter.toHexString(datas) + "}";
                    printLogMessage(getGeneralLogInfo(logTag, msg, category, t_name, false));
                    disconnectGatt(DisconnectStatus.CANCEL);
                }
                // The write timeout is armed after accepted and refused writes alike. When it
                // fires, onWriteTimeout logs the current response packet.
                this.scheduleWriteTimeout();
            }
            return finished;
        }
    }

    /**
     * @param status
     * @param newState
     */
    void onGattDisconnected(BluetoothGatt gatt, int status, int newState) {
        // disconnected ends up true only if this worker had not already sent a disconnect, that
        // is, if notifyEnabled was false.
        disconnected = true;
        if (notifyEnabled) {
            disconnected = false;
        }
        // Clearing busy lets onGattConnected request discovery again on the next connection.
        busy = false;
        cancelTimeouts();
        GattEventDispatcher.getInstance().onConnectionStateChange(gatt, status, newState, this);
        // CLOSE makes disconnectGatt close the GATT handle every time. If no disconnect was sent
        // earlier, it also sends one now and sets notifyEnabled.
        disconnectGatt(DisconnectStatus.CLOSE);
        updateConnectState(DeviceConnectState.DISCONNECTED, status, newState);
    }

    /**
     * @param gattCharacteristicInfo
     * @param discards
     */
    private void processDisableQueue(GattCharacteristicInfo gattCharacteristicInfo, List<String> discards) {
        // The disable counterpart of startReadNext. It uses serviceQueue, the pendingWrite cursor
        // and the discards filter of short UUID strings, where null or empty means every item. A
        // matching item first has local notification turned off and then gets
        // DISABLE_NOTIFICATION_VALUE written to its DESCRIPTOR_UUID descriptor.
        // continueCharacteristicFlow moves the chain on after that write; unlisted items are
        // skipped by recursion until DISABLE_DONE.
        if (!isValidCharacteristic(gattCharacteristicInfo)) {
            String msg = "failed to close characteristic,is null...." + gattCharacteristicInfo;
            printLogMessage(getSupperLogInfo(logTag, msg, LogEventType.Close_Character, null, false));
            return;
        }
        final UUID service_uuid = gattCharacteristicInfo.getServiceUuid();
        final UUID characterstic_uuid = gattCharacteristicInfo.getCharacteristicUuid();
        if (discards == null || discards.size() == 0) {
            BleLogger.log(this, "disable characteristic-" + UuidFormatter.toShortString(characterstic_uuid),
                2);
            setCharacteristicNotify(service_uuid, characterstic_uuid, false);
            setNotificationDescriptor(service_uuid, characterstic_uuid, BleGattUuids.DESCRIPTOR_UUID, false);
            return;
        }
        if (discards.contains(UuidFormatter.toShortString(characterstic_uuid))) {
            BleLogger.log(this, "disable characteristic-" + UuidFormatter.toShortString(characterstic_uuid),
                2);
            setCharacteristicNotify(service_uuid, characterstic_uuid, false);
            setNotificationDescriptor(service_uuid, characterstic_uuid, BleGattUuids.DESCRIPTOR_UUID, false);
            return;

        }
        this.pendingWrite = this.advanceCharacteristicQueue(this.serviceQueue, this.pendingWrite);
        if (this.pendingWrite != null) {
            processDisableQueue(this.pendingWrite, discards);
            return;
        }
        notifyCharacteristicStatus(CharacteristicStatus.DISABLE_DONE, null, null);
    }

    /**
     * Split the long data into blocks of 40 characters and insert them into the queue.
     *
     * @param sourcedata
     * @param service_uuid
     * @param characterstic_uuid
     * @param writeType
     * @param profile
     * @param valueType
     */
    private void queuePacketChunks(final String sourcedata, UUID service_uuid, UUID characterstic_uuid,
        int writeType, PacketProfile profile, CharacteristicWriteType valueType) {
        // Appends 40-character slices of a hex string to resultQueue, with the shorter remainder
        // as the last slice. Nothing is sent here. Example: 90 characters give count 2 (slices
        // 0-40 and 40-80), then the remainder of 10 becomes a third slice 80-90. Exactly 80
        // characters give two slices and no remainder. An empty or null string queues nothing.
        if (sourcedata == null || sourcedata.length() <= 0) {
            return;
        }
        int count = sourcedata.length() / 40;
        int needSize = sourcedata.length();
        for (int index = 0; index < count; index++) {
            final String data = sourcedata.substring(index * 40, index * 40 + 40);
            final BleCommand operation = new BleCommand();
            operation.setPacketProfile(profile);
            operation.setPacketData(data);
            operation.setServiceUuid(service_uuid);
            operation.setCharacteristicUuid(characterstic_uuid);
            operation.setWriteType(writeType);
            operation.setPacketFormat(valueType);
            this.resultQueue.add(operation);
            BleLogger.log(this, "put response packet to queue,length=" + operation.getLength() + "; data=" + operation.toString()
                + "; queue size=" + this.resultQueue.size() + "; value >>" + this.resultQueue, 3);
        }
        // Only a non-zero remainder adds a packet, so input whose length is a multiple of 40 never
        // ends with an empty packet.
        if (needSize % 40 > 0) {
            final String data = sourcedata.substring(count * 40, sourcedata.length());
            final BleCommand operation = new BleCommand();
            operation.setPacketProfile(profile);
            operation.setPacketData(data);
            operation.setServiceUuid(service_uuid);
            operation.setCharacteristicUuid(characterstic_uuid);
            operation.setWriteType(writeType);
            operation.setPacketFormat(valueType);
            this.resultQueue.add(operation);
            BleLogger.log(this, "put response packet to queue,length=" + operation.getLength() + "; data=" + operation.toString()
                + "; queue size=" + this.resultQueue.size() + "; value >>" + this.resultQueue, 3);
        }
    }

    /**
     * Handle the next Characteristic（即将结束）
     *
     * @param serviceUuid
     * @param characteristicUuid
     */
    void continueCharacteristicFlow(UUID serviceUuid, UUID characteristicUuid) {
        // Moves the enable or disable chain one step on after a characteristic finishes.
        // enableIndication also calls it to skip a characteristic that cannot indicate.
        // characteristicStatus chooses the chain: DISABLE_CHARACTERISTIC advances serviceQueue,
        // and any other value advances taskQueue.
        if (CharacteristicStatus.DISABLE_CHARACTERISTIC == this.characteristicStatus) {
            this.pendingWrite = this.advanceCharacteristicQueue(this.serviceQueue, this.pendingWrite);
            if (this.pendingWrite != null) {
                this.processDisableQueue(this.pendingWrite, this.pendingWrites);
            } else {
                // 结束后一次性回调
                notifyCharacteristicStatus(CharacteristicStatus.DISABLE_DONE, serviceUuid, characteristicUuid);
            }
        } else {
            // This goes straight to the listener, not through notifyCharacteristicStatus. It
            // therefore fires once per characteristic, is never deduplicated, and leaves
            // characteristicStatus unchanged.
            if (this.listener != null) {
                this.listener.onCharacteristicStatus(CharacteristicStatus.ENABLE_CHARACTERISTIC, false, serviceUuid,
                    characteristicUuid);
            }
            this.pendingRead = this.advanceCharacteristicQueue(this.taskQueue, this.pendingRead);
            // We should read next indication or go back to
            // command processing
            if (this.pendingRead != null) {
                this.processEnableQueue(this.pendingRead, this.commandQueue);
            } else {
                // This is the point where the connect timeout armed in onGattConnected is
                // cancelled after a successful enable pass.
                this.cancelTimeouts();// 队列完成后,停止超时
                // 结束后一次性回调
                notifyCharacteristicStatus(CharacteristicStatus.ENABLE_DONE, serviceUuid, characteristicUuid);
            }
        }
    }

    /**
     * 处理开启特征值问题
     *
     * @param gattCharacteristicInfo
     * @param pendingReads
     */
    private void processEnableQueue(GattCharacteristicInfo gattCharacteristicInfo, List<String> pendingReads) {
        // Same filter pattern as startReadNext, over taskQueue with the pendingRead cursor. Local
        // notification is switched on first. Then the INDICATE bit in the stored
        // GattCharacteristicInfo properties, not the live characteristic, decides between writing
        // the indication value and the notification value. A characteristic with both bits set
        // gets indication.
        if (!isValidCharacteristic(gattCharacteristicInfo)) {
            String msg = "failed to enable characteristic,is null...." + gattCharacteristicInfo;
            printLogMessage(getSupperLogInfo(logTag, msg, LogEventType.Enable_Character, null, false));
            return;
        }
        UUID service_uuid = gattCharacteristicInfo.getServiceUuid();
        UUID characterstic_uuid = gattCharacteristicInfo.getCharacteristicUuid();
        String msg;
        if (pendingReads == null || pendingReads.size() == 0) {
            msg = "enable characteristic-" + UuidFormatter.toShortString(characterstic_uuid);
            setCharacteristicNotify(service_uuid, characterstic_uuid, true);
            if ((gattCharacteristicInfo.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) == BluetoothGattCharacteristic.PROPERTY_INDICATE) {// indicate
                enableIndication(service_uuid, characterstic_uuid, BleGattUuids.DESCRIPTOR_UUID);
                msg = msg + ",indicate";
            } else {
                setNotificationDescriptor(service_uuid, characterstic_uuid, BleGattUuids.DESCRIPTOR_UUID, true);
                msg = msg + ",notify";
            }
            BleLogger.log(this, msg, 2);
            return;
        }
        if (pendingReads.contains(UuidFormatter.toShortString(characterstic_uuid))) {
            BleLogger.log(this, "enable characteristic-" + UuidFormatter.toShortString(characterstic_uuid), 2);
            setCharacteristicNotify(service_uuid, characterstic_uuid, true);
            if ((gattCharacteristicInfo.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) == BluetoothGattCharacteristic.PROPERTY_INDICATE) {// indicate
                enableIndication(service_uuid, characterstic_uuid, BleGattUuids.DESCRIPTOR_UUID);
                return;
            }
            setNotificationDescriptor(service_uuid, characterstic_uuid, BleGattUuids.DESCRIPTOR_UUID, true);
            return;
        }
        BleLogger.log(this, "no enable this characteristic,next...." + UuidFormatter.toShortString(characterstic_uuid), 2);
        this.pendingRead = this.advanceCharacteristicQueue(this.taskQueue, this.pendingRead);
        if (this.pendingRead != null) {
            processEnableQueue(this.pendingRead, pendingReads);
            return;
        }
        notifyCharacteristicStatus(CharacteristicStatus.ENABLE_DONE, null, null);

    }

    // The push results go to UserInfoManager's PushNotifier, as the 001 sessions' do, not to this worker.
    public BleEventCallback getConnectionHandler() {
        return UserInfoManager.getInstance().getPushNotifier();
    }

    // Holds the lock while it prepares a new session and hands the device to BleSessionManager
    // with the shared gattCallback. connectStatus overrides SYNCING when it is given.
    // connectionTasks is copied, so the caller's queue is not consumed, and it must hold at least
    // one step, because LinkedList.remove() throws on an empty list. deviceId becomes the device's
    // upper-cased address.
    protected void connectDevice(BluetoothDevice deviceDevice, Queue<ActionEvent> connectionTasks,
        GattEventListener listener, DeviceState connectStatus) {
        synchronized (this) {
            this.resetState();
            this.state = DeviceState.SYNCING;
            if (connectStatus != null) {
                this.state = connectStatus;
            }
            this.disconnectRequested = false;
            this.notifyEnabled = false;
            this.connectState = DeviceConnectState.CONNECTING;
            this.deviceId = deviceDevice.getAddress().toUpperCase();
            this.listener = listener;
            this.messageQueue = new LinkedList<>(connectionTasks);
            serviceType = GattServiceType.ALL;// 初始化为全部
            // The first step is taken out with remove(), so nextFlowState's first call finds
            // nothing to remove and returns the second step.
            callbackTask = this.messageQueue.remove();
            measureHandler = callbackTask.getStep();
            BleSessionManager.getInstance().connect(this.deviceId, this.deviceInfo, deviceDevice, this.gattCallback);

        }
    }

    // Sets the state directly, without telling the listener, unlike updateConnectState.
    protected void setConnectState(final DeviceConnectState connectState) {
        synchronized (this) {
            this.connectState = connectState;
        }
    }

    // notifyEnabled works as a latch meaning a disconnect was already sent. Later calls are logged
    // and dropped until a connect method clears it. CLOSE is checked before the latch, so the
    // handle is closed even when a disconnect was sent earlier.
    protected void disconnectGatt(DisconnectStatus disconnectStatus) {
        synchronized (this) {
            if (DisconnectStatus.CLOSE == disconnectStatus) {
                this.createdGatt = null;
                BleSessionManager.getInstance().close(deviceId, gatt, false);
            }
            if (this.notifyEnabled) {
                StringBuilder msg = new StringBuilder();
                msg.append("no permission to send disconnect request repeatedly, working status=" + state
                    + "; flow=" + measureHandler);
                msg.append("; disconnect status=" + this.disconnectStatus + "; newstatus=" + disconnectStatus);
                printLogMessage(getPrintLogInfo(msg.toString(), 1));
                return;
            }
            this.createdGatt = null;
            this.setWriting(false, "disconnect gatt");
            printLogMessage(getPrintLogInfo("cancel gatt connection with status =" + disconnectStatus
                + "; current flow=" + this.getFlowName(), 3));
            this.notifyEnabled = true;
            BleSessionManager.getInstance().disconnect(gatt, deviceId, false);
        }
    }

    // Turns the queued hex packetData back into bytes and writes them under the lock. A packet
    // missing data or either UUID is taken as the end of the queue. The boolean result of the
    // write is not returned to the caller.
    public void writeResponsePacket(BleCommand operation) {
        synchronized (this) {
            if (operation == null || operation.getPacketData() == null || operation.getCharacteristicUuid() == null
                    || operation.getServiceUuid() == null) {
                printLogMessage(getPrintLogInfo("no response packet to write，is over....", 1));
                return;
            }
            UUID serviceUuid = operation.getServiceUuid();
            UUID characteristicUuid = operation.getCharacteristicUuid();
            int requestType = operation.getWriteType();
            final byte[] datas = ByteFormatter.hexToBytes(operation.getPacketData());
            writeCharacteristic(serviceUuid, characteristicUuid, datas, requestType);
        }
    }

    // deviceInfo and logTag are set, and the worker is registered in WorkerRegistry under the
    // upper-cased id, only when both a non-empty id and a deviceInfo are given. Otherwise both
    // fields become null and deviceId keeps its previous value. The flow is reset to FREE, and the
    // state to FREE and UNKNOWN.
    protected void initialize(String deviceId, LsDeviceInfo deviceInfo, Context context) {
        synchronized (this) {
            this.context = context;
            BleSessionManager.getInstance().init(context);
            this.state = DeviceState.FREE;
            this.measureHandler = ConnectStep.FREE; // 流程处理
            this.connectState = DeviceConnectState.UNKNOWN;
            this.logEnabled = false;
            this.disconnectRequested = false;
            this.lastActiveTime = 0;
            if (context != null) {
                final IntentFilter bondFilter = new IntentFilter();
                bondFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            }
            if (deviceId != null && deviceId.length() > 0 && deviceInfo != null) {
                this.deviceInfo = deviceInfo;
                this.deviceId = deviceId.toUpperCase();
                this.logTag = deviceId.toUpperCase();
                WorkerRegistry.getInstance().register(this.logTag, this);
            } else {
                this.deviceInfo = null;
                this.logTag = null;
            }
        }
    }

    // Same preparation as connectDevice, but the BluetoothDevice is looked up from the upper-cased
    // address through BleStateManager. address must not be null and connectionTasks must not be
    // empty.
    protected void connectAddress(String address, Queue<ActionEvent> connectionTasks,
        GattEventListener listener, DeviceState connectStatus) {
        synchronized (this) {
            this.resetState();
            this.state = DeviceState.SYNCING;
            if (connectStatus != null) {
                this.state = connectStatus;
            }
            this.disconnectRequested = false;
            this.notifyEnabled = false;
            this.connectState = DeviceConnectState.CONNECTING;
            this.deviceId = address.toUpperCase();
            this.listener = listener;
            this.messageQueue = new LinkedList<ActionEvent>(connectionTasks);
            serviceType = GattServiceType.ALL;// 初始化为全部
            callbackTask = this.messageQueue.remove();
            measureHandler = callbackTask.getStep();
            final BluetoothDevice device = BleStateManager.getInstance().getRemoteDevice(deviceId);
            BleSessionManager.getInstance().connect(this.deviceId, this.deviceInfo, device, this.gattCallback);
        }

    }

    // Only validates and queues; the actual writes happen when packets are taken with
    // nextResponsePacket and passed to writeResponsePacket. datas must already be a hex string.
    // Queuing is refused unless connectState is CONNECTED_SUCCESS or CONNECTED_GATT. writeMode 1
    // only changes the log category here and is stored on each packet.
    protected void sendResponseString(String datas, UUID serviceUuid, UUID characteristicUuid, int writeMode, PacketProfile profile, CharacteristicWriteType valueType) {
        synchronized (this) {
            LogEventType category = LogEventType.Write_Response;
            if (1 == writeMode) {
                category = LogEventType.Write_No_Response;
            }
            final String characteristicName = UuidFormatter.toShortString(characteristicUuid);
            if (datas == null || datas.length() == 0) {
                final String msg = "failed to write response packet with null,status >>" + getFlowName();
                printLogMessage(getGeneralLogInfo(logTag, msg, category, characteristicName, false));
                return;
            }
            if (serviceUuid == null || characteristicUuid == null) {
                final String msg = "failed to write response packet with error service or characteristic,status >>" + getFlowName();
                printLogMessage(getGeneralLogInfo(logTag, msg, category, characteristicName, false));
                return;
            }
            if (this.resultQueue == null) {
                final String msg = "failed to write response packet,response queue is null,status >>" + getFlowName();
                printLogMessage(getGeneralLogInfo(logTag, msg, category, characteristicName, false));
                return;
            }
            if (DeviceConnectState.CONNECTED_SUCCESS != this.connectState
                    && DeviceConnectState.CONNECTED_GATT != this.connectState) {
                final String msg = "failed to write response packet,device is not connected..." + this.connectState
                    + " ,status >>" + getFlowName();
                printLogMessage(getGeneralLogInfo(logTag, msg, category, characteristicName, false));
                return;
            }
            queuePacketChunks(datas, serviceUuid, characteristicUuid, writeMode, profile, valueType);
        }

    }

    // An empty queue cancels the connection. In contrast, disableCharacteristics just returns on
    // an empty queue. The queue is copied, the status is set directly so a later READ_DONE passes
    // deduplication, and the first item is removed to become currentRead before the chain starts.
    protected void startReadCharacteristics(Queue<GattCharacteristicInfo> queue, List<String> pendingReads) {
        synchronized (this) {
            if (queue == null || queue.size() == 0) {
                String msg = "failed to read characteristic,is empty...";
                printLogMessage(getSupperLogInfo(this.logTag, msg, LogEventType.Read_Character, null, false));
                this.disconnectGatt(DisconnectStatus.CANCEL);
                return;
            }
            characteristicStatus = CharacteristicStatus.READ_CHARACTERISTIC;
            this.descriptorQueue = new LinkedList<GattCharacteristicInfo>(queue);
            this.readQueue = pendingReads;
            BleLogger.log(this, "target read characteristic >> " + this.readQueue + " ; queue >>" + queue, 3);
            this.currentRead = this.descriptorQueue.remove();
            this.startReadNext(this.currentRead, this.readQueue);
        }
    }

    // Each change is logged with its reason, which makes it possible to trace which operation left
    // the flag set.
    public void setWriting(boolean working, String msg) {
        synchronized (this) {
            BleLogger.log(this, "set writing with status:" + working + " ;msg >>" + msg, 3);
            this.writing = working;
        }
    }

    // Same checks as sendResponseString, but the bytes are converted to a hex string before
    // chunking, so each 40-character packet carries 20 bytes. Example: 25 bytes become 50 hex
    // characters and give packets of 40 and 10 characters, that is 20 and 5 bytes.
    protected void sendResponseBytes(byte[] datas, UUID serviceUuid, UUID characteristicUuid, int writeMode, PacketProfile profile, CharacteristicWriteType valueType) {
        synchronized (this) {
            LogEventType category = LogEventType.Write_Response;
            if (1 == writeMode) {
                category = LogEventType.Write_No_Response;
            }
            final String characteristicName = UuidFormatter.toShortString(characteristicUuid);
            if (datas == null || datas.length == 0) {
                final String msg = "failed to write response packet with null,status >>" + getFlowName();
                printLogMessage(getGeneralLogInfo(logTag, msg, category, characteristicName, false));
                return;
            }
            if (serviceUuid == null || characteristicUuid == null) {
                final String msg = "failed to write response packet with error service or characteristic,status >>" + getFlowName();
                printLogMessage(getGeneralLogInfo(logTag, msg, category, characteristicName, false));
                return;
            }
            if (this.resultQueue == null) {
                final String msg = "failed to write response packet,response queue is null,status >>" + getFlowName();
                printLogMessage(getGeneralLogInfo(logTag, msg, category, characteristicName, false));
                return;
            }
            if (DeviceConnectState.CONNECTED_SUCCESS != this.connectState
                    && DeviceConnectState.CONNECTED_GATT != this.connectState) {
                final String msg = "failed to add response packet,device is not connected..." + this.connectState
                    + " ,status >>" + getFlowName();
                printLogMessage(getGeneralLogInfo(logTag, msg, category, characteristicName, false));
                return;
            }
            queuePacketChunks(ByteFormatter.toHexString(datas), serviceUuid, characteristicUuid, writeMode, profile, valueType);
        }

    }

    /**
     * Check connection whether can retry.
     */
    public boolean canRetry(int mWaitting, int normalWaitting) {
        // The limit depends on whether ConnectionRetryStore holds a record for deviceId: mWaitting
        // if it does, normalWaitting if not. timeoutValue grows through prepareReconnect. Example:
        // with no record and normalWaitting 3, counts 0, 1 and 2 allow a retry, and a count of 3
        // refuses it.
        if (ConnectionRetryStore.getInstance().getRecord(deviceId) != null) {
            if (this.timeoutValue >= mWaitting) {
                return false;
            }
        } else {
            if (this.timeoutValue >= normalWaitting) {
                return false;
            }
        }
        return true;
    }

    // Marks writing before the checks and clears it on each failure path, so writing stays set
    // only while an accepted read is outstanding. Failures log and return false without
    // disconnecting, unlike writeCharacteristic. A null serviceUUID is caught because findService
    // returns null for it.
    @SuppressLint("NewApi")
    public boolean readCharacteristic(UUID serviceUUID, UUID characteristicUUID) {
        synchronized (this) {
            setWriting(true, "read characteristic....");
            boolean isReaded = false;
            final String t_name = UuidFormatter.toShortString(characteristicUUID);
            final BluetoothGattService targetService = this.findService(serviceUUID);
            if (characteristicUUID == null || this.gatt == null || targetService == null) {
                StringBuilder strLog = new StringBuilder();
                strLog.append("failed to read characteristic,for null >>");
                strLog.append("service=").append(serviceUUID == null);
                strLog.append("; characteristic=").append(characteristicUUID == null);
                strLog.append("; gatt=").append(this.gatt == null);
                strLog.append("; targetService=").append(targetService == null);
                printLogMessage(getGeneralLogInfo(logTag, strLog.toString(), LogEventType.Read_Character, null, false));
                setWriting(false, "read characteristic....");
                return isReaded;
            }
            final BluetoothGattCharacteristic gattCharasteristic = targetService.getCharacteristic(characteristicUUID);
            if (gattCharasteristic == null) {
                final String msg = "failed to read characteristic,target characteristic=" + t_name;
                printLogMessage(getGeneralLogInfo(logTag, msg, LogEventType.Read_Character, t_name, false));
                setWriting(false, "read characteristic....");
            } else if ((gattCharasteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
                final String msg = "failed to read characteristic,no permission! character(" + t_name + ")"
                    + " permission >> " + gattCharasteristic.getProperties();
                printLogMessage(getGeneralLogInfo(logTag, msg, LogEventType.Read_Character, t_name, false));
                setWriting(false, "read characteristic....");
            } else {
                isReaded = this.gatt.readCharacteristic(gattCharasteristic);
                if (!isReaded) {
                    setWriting(false, "read characteristic....");
                    printLogMessage(getGeneralLogInfo(logTag, "failed to read characteristic,has exception...",
                        LogEventType.Read_Character, t_name, false));
                    GattEventDispatcher.getInstance().reportError(GattErrorCode.READ_CHARACTERISTIC_ERROR, deviceInfo, this);
                }
            }
            return isReaded;
        }
    }

    // This method does not lock; it is reached from processEnableQueue while that lock is held.
    // The log category depends on characteristicStatus. Missing pieces cancel the link. A live
    // characteristic without the INDICATE property is skipped through continueCharacteristicFlow,
    // so the chain goes on rather than stopping.
    @SuppressLint("NewApi")
    protected boolean enableIndication(UUID service, UUID characteristic, UUID descriptor) {
        boolean finished = false;
        // 当前的读取状态
        final String name = UuidFormatter.toShortString(characteristic);
        LogEventType category = LogEventType.Close_Character;
        if (CharacteristicStatus.ENABLE_CHARACTERISTIC == this.characteristicStatus) {
            category = LogEventType.Enable_Character;
        }
        final BluetoothGattService targetService = this.findService(service);
        if (characteristic == null || this.gatt == null || targetService == null) {
            StringBuilder strLog = new StringBuilder();
            strLog.append("failed to set descriptor indicat,is null >>");
            strLog.append("service=").append(service == null);
            strLog.append("; characteristic=").append(characteristic == null);
            strLog.append("; gatt=").append(this.gatt == null);
            strLog.append("; targetService=").append(targetService == null);
            printLogMessage(getGeneralLogInfo(logTag, strLog.toString(), category, null, false));
            disconnectGatt(DisconnectStatus.CANCEL);
            return finished;
        }
        // 获取设备特征服务的某个个特征
        final BluetoothGattCharacteristic gattCharasteristic = targetService.getCharacteristic(characteristic);
        if (gattCharasteristic == null) {
            final String msg = "failed to set descriptor indicat,target characteristic =" + name;
            printLogMessage(getGeneralLogInfo(logTag, msg, category, name, false));
            disconnectGatt(DisconnectStatus.CANCEL);
            return false;
        }
        // 需要判断是否有权限开启
        if ((gattCharasteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) == 0) {
            final String msg = "no indicat permission for this characteristic=" + name + "; next..";
            printLogMessage(getGeneralLogInfo(logTag, msg, category, name, false));
            this.continueCharacteristicFlow(service, characteristic);// 继续处理后续流程
            return false;
        }
        // The descriptor looked up is the UUID the caller passes, which is DESCRIPTOR_UUID in this
        // class. Writing ENABLE_INDICATION_VALUE to it is what asks the peripheral to start
        // indicating.
        BluetoothGattDescriptor gattDescriptor = gattCharasteristic.getDescriptor(descriptor);
        if (gattDescriptor == null) {
            final String msg = "failed to set descriptor indicat,target descriptor is null=" + (gattDescriptor == null);
            printLogMessage(getGeneralLogInfo(logTag, msg, category, name, false));
            disconnectGatt(DisconnectStatus.CANCEL);
            return false;
        }
        gattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        finished = this.gatt.writeDescriptor(gattDescriptor);
        if (!finished) {
            printLogMessage(getGeneralLogInfo(logTag, "failed to set descriptor indicat,has exception...", category, name, false));
            GattEventDispatcher.getInstance().reportError(GattErrorCode.ENABLE_CHARACTERISTIC_ERROR, deviceInfo, this);
        }
        return finished;
    }

    // Writes ENABLE_NOTIFICATION_VALUE or DISABLE_NOTIFICATION_VALUE depending on enable, which
    // also chooses the log category. A missing service, characteristic or descriptor cancels the
    // link. A refused descriptor write is reported as ENABLE_CHARACTERISTIC_ERROR in both
    // directions.
    @SuppressLint("NewApi")
    protected boolean setNotificationDescriptor(UUID service, UUID characteristic, UUID descriptor, boolean enable) {
        boolean finished = false;
        final String name = UuidFormatter.toShortString(characteristic);
        LogEventType category = LogEventType.Close_Character;
        if (enable) {
            category = LogEventType.Enable_Character;
        }
        final BluetoothGattService targetService = this.findService(service);
        if (characteristic == null || this.gatt == null || targetService == null) {
            StringBuilder strLog = new StringBuilder();
            strLog.append("failed to set descriptor notify,is null >>");
            strLog.append("service=").append(service == null);
            strLog.append("; characteristic=").append(characteristic == null);
            strLog.append("; gatt=").append(this.gatt == null);
            strLog.append("; targetService=").append(targetService == null);
            printLogMessage(getGeneralLogInfo(logTag, strLog.toString(), category, null, false));
            disconnectGatt(DisconnectStatus.CANCEL);
            return finished;
        }
        final BluetoothGattCharacteristic gattCharasteristic = targetService.getCharacteristic(characteristic);
        if (gattCharasteristic == null) {
            final String msg = "failed to set descriptor notify,target characteristic=" + name;
            printLogMessage(getGeneralLogInfo(logTag, msg, category, name, false));
            disconnectGatt(DisconnectStatus.CANCEL);
            return finished;
        }
        BluetoothGattDescriptor gattDescriptor = gattCharasteristic.getDescriptor(descriptor);
        if (gattDescriptor == null) {
            final String msg = "failed to set descriptor notify,target descriptor is null=" + (gattDescriptor == null);
            printLogMessage(getGeneralLogInfo(logTag, msg, category, name, false));
            disconnectGatt(DisconnectStatus.CANCEL);
            return finished;
        }
        if (enable) {
            gattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            gattDescriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        finished = this.gatt.writeDescriptor(gattDescriptor);
        if (!finished) {
            printLogMessage(getGeneralLogInfo(logTag, "failed to set descriptor notify,has exception...", category, name, false));
            GattEventDispatcher.getInstance().reportError(GattErrorCode.ENABLE_CHARACTERISTIC_ERROR, deviceInfo, this);
        }
        return finished;
    }

    /**
     * setCharacteristicNotification
     *
     * @param service
     * @param characteristic
     * @param isEnable
     * @return
     */
    @SuppressLint("NewApi")
    protected boolean setCharacteristicNotify(UUID service, UUID characteristic, boolean isEnable) {
        // setCharacteristicNotification only switches the Android side's local routing of updates;
        // the descriptor write that follows in the callers is what reaches the peripheral.
        // processEnableQueue and processDisableQueue do not check this result, so they attempt the
        // descriptor write whether or not it succeeded.
        boolean isSuccess = false;
        final String name = UuidFormatter.toShortString(characteristic);
        LogEventType category = LogEventType.Close_Character;
        if (isEnable) {
            category = LogEventType.Enable_Character;
        }
        final BluetoothGattService targetService = this.findService(service);
        if (characteristic == null || this.gatt == null || targetService == null) {
            final StringBuilder strLog = new StringBuilder();
            strLog.append("failed to set characteristic notify,is null >>");
            strLog.append("service=").append(service == null);
            strLog.append("; characteristic=").append(characteristic == null);
            strLog.append("; gatt=").append(this.gatt == null);
            strLog.append("; targetService=").append(targetService == null);
            printLogMessage(getGeneralLogInfo(logTag, strLog.toString(), category, null, false));
            disconnectGatt(DisconnectStatus.CANCEL);
            return isSuccess;
        }
        final BluetoothGattCharacteristic gattCharasteristic = targetService.getCharacteristic(characteristic);
        if (gattCharasteristic == null) {
            final String msg = "failed to set characteristic notify,target characteristic =" + name;
            printLogMessage(getGeneralLogInfo(logTag, msg, category, name, false));
            disconnectGatt(DisconnectStatus.CANCEL);
            return false;
        }
        isSuccess = this.gatt.setCharacteristicNotification(gattCharasteristic, isEnable);
        if (!isSuccess) {
            printLogMessage(getGeneralLogInfo(logTag, "failed to set characteristic notify,has exception...",
                category, name, false));
            GattEventDispatcher.getInstance().reportError(GattErrorCode.ENABLE_CHARACTERISTIC_ERROR, deviceInfo, this);
        }
        return isSuccess;
    }

    /**
     * Get Context
     *
     * @return The context.
     */
    public Context getContext() {
        synchronized (this) {
            return this.context;
        }
    }

    // Unlike enableCharacteristics, an empty queue only logs and returns. Otherwise the queue is
    // copied, the status is set so a later DISABLE_DONE passes deduplication, the discards filter
    // is stored, and the first item becomes pendingWrite.
    public void disableCharacteristics(Queue<GattCharacteristicInfo> gattCharacteristics, List<String> discards) {
        synchronized (this) {
            if (gattCharacteristics == null || gattCharacteristics.size() == 0) {
                String msg = "failed to disable characteristic,is empty...";
                printLogMessage(getSupperLogInfo(logTag, msg, LogEventType.Close_Character, null, false));
                return;
            }
            setWriting(true, "disable Characteristic....");
            this.serviceQueue = new LinkedList<>(gattCharacteristics);
            this.characteristicStatus = CharacteristicStatus.DISABLE_CHARACTERISTIC;
            // Stop all indications
            this.pendingWrites = discards;
            BleLogger.log(this, "target disable characteristic >> " + this.pendingWrites + " ; queue >>"
                + gattCharacteristics, 3);
            this.pendingWrite = this.serviceQueue.remove();
            this.processDisableQueue(this.pendingWrite, this.pendingWrites);
        }
    }

    /**
     * Enables notifications for the queued characteristics.
     *
     * @param gattCharacteristics
     */
    protected void enableCharacteristics(Queue<GattCharacteristicInfo> gattCharacteristics, List<String> pendingReadUuids) {
        // An empty queue cancels the connection. Otherwise the queue is copied into taskQueue, the
        // filter is stored in commandQueue, the status is set so ENABLE_DONE passes deduplication
        // later, and the chain starts from the removed first item.
        synchronized (this) {
            if (gattCharacteristics == null || gattCharacteristics.size() == 0) {
                String msg = "failed to enable characteristic,is empty...";
                printLogMessage(getSupperLogInfo(logTag, msg, LogEventType.Close_Character, null, false));
                this.disconnectGatt(DisconnectStatus.CANCEL);
                return;
            }
            setWriting(true, "enable Characteristic....");
            this.characteristicStatus = CharacteristicStatus.ENABLE_CHARACTERISTIC;
            this.taskQueue = new LinkedList<>(gattCharacteristics);// 通知特征集合
            this.commandQueue = pendingReadUuids;
            BleLogger.log(this, "target enable characteristic >> " + this.commandQueue + " ; queue >>"
                + gattCharacteristics, 3);
            this.pendingRead = this.taskQueue.remove();
            this.processEnableQueue(this.pendingRead, this.commandQueue);
        }
    }

    // True only when the app asked to disconnect (logEnabled) and a disconnect has actually been
    // sent (notifyEnabled). A timeout disconnect sets only notifyEnabled, so this stays false
    // afterwards.
    public boolean isDisconnectPending() {
        synchronized (this) {
            if (this.logEnabled) {
                if (this.notifyEnabled) {
                    return true;
                }
            }
            return false;
        }
    }

    // Example: "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF". A null or empty deviceId gives null.
    protected String getFormattedAddress() {
        synchronized (this) {
            if (this.deviceId == null || this.deviceId.length() == 0) {
                return null;
            }
            return this.deviceId.replace(":", "").toUpperCase();
        }
    }

    // Turns the current step into a log label: underscores become slashes, "XOR" becomes
    // "default", and the result is lower-cased. Example: a step whose toString is A_B_XOR gives
    // "a/b/default". It returns the string "null" when there is no step and "exception" if
    // formatting throws.
    public String getFlowName() {
        String name = "null";
        try {
            if (this.measureHandler == null) {
                return name;
            }
            if (TextUtils.isEmpty(this.measureHandler.toString())) {
                return name;
            }
            name = new String(this.measureHandler.toString()).replace('_', '/').replace("XOR", "default")
                .toLowerCase();

        } catch (Exception e) {
            e.printStackTrace();
            name = "exception";
            return name;
        }
        return name;
    }

    // Returns the deviceType field under the lock.
    public DeviceCallback getProtocolConfig() {
        synchronized (this) {
            return this.deviceType;
        }
    }

    public boolean isWriting() {
        synchronized (this) {
            return this.writing;
        }
    }

    // logEnabled is what marks the disconnect as requested by the app for onGattConnected and
    // isDisconnectPending. Without a GATT handle there is no link to cancel, so the flow is reset
    // to FREE and BleSessionManager is asked to disconnect by id. With a handle,
    // disconnectGatt(REQUEST) is used, and it is dropped if a disconnect was already sent.
    protected void requestDisconnect() {
        synchronized (this) {
            final String msg = "send disconnect request from app now....";
            printLogMessage(getGeneralLogInfo(this.logTag, msg, LogEventType.Request_Disconnect, null, true));
            this.logEnabled = true;
            if (this.gatt == null) {
                this.setWriting(false, "disconnect gatt with address");
                this.notifyEnabled = true;
                this.disconnectStatus = DisconnectStatus.UNKNOWN;
                this.measureHandler = ConnectStep.FREE;
                state = DeviceState.FREE;
                BleSessionManager.getInstance().disconnect(this.gatt, this.deviceId, true);
                return;
            }
            this.disconnectGatt(DisconnectStatus.REQUEST);
        }
    }

    // Mirrors disconnectGatt(CANCEL), including its notifyEnabled latch, but passes true as the
    // third argument to BleSessionManager.disconnect and does not clear createdGatt. It does not
    // set logEnabled, so isDisconnectPending stays false after a timeout.
    public void disconnectOnTimeout() {
        synchronized (this) {
            final String timeoutMsg = "connection timeout!device=" + deviceId + "; obj=" + UuidFormatter.format(this.gatt);
            printLogMessage(getSupperLogInfo(deviceId, timeoutMsg, LogEventType.Connect_Timeout, null, true));
            if (this.gatt == null) {
                this.setWriting(false, "disconnect gatt with address");
                this.notifyEnabled = true;
                this.disconnectStatus = DisconnectStatus.UNKNOWN;
                this.measureHandler = ConnectStep.FREE;
                state = DeviceState.FREE;
                BleSessionManager.getInstance().disconnect(this.gatt, this.deviceId, true);
                return;
            }
            final DisconnectStatus status = DisconnectStatus.CANCEL;// 取消连接
            if (this.notifyEnabled) {
                StringBuilder msg = new StringBuilder();
                msg.append("no permission to send disconnect request repeatedly, working status=" + state
                    + "; flow=" + measureHandler);
                msg.append("; disconnect status=" + this.disconnectStatus + "; newstatus=" + status);
                printLogMessage(getPrintLogInfo(msg.toString(), 1));
                return;
            }
            this.setWriting(false, "disconnect gatt");
            printLogMessage(getPrintLogInfo("cancel gatt connection with status =" + status
                + "; current flow=" + this.getFlowName(), 3));
            this.notifyEnabled = true;
            BleSessionManager.getInstance().disconnect(this.gatt, this.deviceId, true);
        }
    }

    /**
     * Take out next flow .
     *
     * @return Next flow
     */
    public ConnectStep nextFlowState() {
        // Uses the same remove-then-peek cursor as advanceCharacteristicQueue on messageQueue. The
        // returned step stays queued as callbackTask until the next call. When no step follows, it
        // returns null and leaves measureHandler at the last step. Only a null messageQueue clears
        // both fields.
        synchronized (this) {
            if (this.messageQueue != null) {
                this.messageQueue.remove(this.callbackTask);
                this.callbackTask = this.messageQueue.peek();
                if (this.callbackTask == null || this.callbackTask.getStep() == null) {
                    BleLogger
                        .log(this, "failed to get next protocol message from queue >> " + this.callbackTask,
                            1);
                    return null;
                }
                this.measureHandler = this.callbackTask.getStep();
                BleLogger.log(this, "next step is :" + this.measureHandler, 3);
                return this.measureHandler;
            }
            this.callbackTask = null;
            this.measureHandler = null;
            BleLogger.log(this, "failed to get next protocol message froma queue,is empty...", 1);
            return null;
        }
    }

    /**
     * Take out next data packet to write.
     *
     * @return The next data packet
     */
    public BleCommand nextResponsePacket() {
        // Remove-then-peek cursor over resultQueue. sendResponse* only append, so the first call,
        // with operation null, removes nothing and returns the head. Example: with [P1,P2], the
        // calls return P1, then P2 (P1 removed), then null (P2 removed, queue empty). The
        // operation field is also what onWriteTimeout reports.
        synchronized (this) {
            if (this.resultQueue == null || this.resultQueue.size() <= 0) {
                this.operation = null;
                BleLogger
                    .log(this, "Done,no next response package to write,is over ....", 1);
                return null;
            }
            this.resultQueue.remove(this.operation);
            this.operation = this.resultQueue.peek();
            if (this.operation == null) {
                this.operation = null;
                BleLogger.log(this, "Done,no next response package to write ....", 1);
                return null;
            }
            BleLogger
                .log(this, "next response package is :" + this.operation.toString(), 3);
            return this.operation;
        }
    }

    // Only logs the packet that timed out; it neither retries nor disconnects. Nothing happens
    // when no packet is current.
    @Override
    protected void onWriteTimeout() {
        try {
            if (this.operation == null) {
                return;
            }
            final String msg = "write timeout >> " + this.operation.getPacketData();
            final String t_name = UuidFormatter.toShortString(this.operation.getCharacteristicUuid());
            printLogMessage(getGeneralLogInfo(logTag, msg, LogEventType.Write_Timeout, t_name, true));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts one more reconnect attempt, the count that canRetry holds against its limit.
     */
    protected void prepareReconnect() {
        // Neither resetState nor the connect methods in this class reset timeoutValue, so the
        // count builds up across connect calls.
        this.timeoutValue++;
    }
}
