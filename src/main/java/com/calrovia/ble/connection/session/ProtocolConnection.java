/*
 * Drives one BLE session with a measuring device through a queue of ConnectStep values. connect
 * resets per-session state and hands the queue to the base connection. The listener runs the first
 * step once services are known, and each onDataReceived, notification or characteristic status
 * moves on via advanceState, storeRandomNumber or onCharacteristicStatus. Mutable fields such as
 * currentStep, deviceState, characteristicsEnabled and randomNumber are shared with the listener
 * and the delayed DisconnectTask. Notified data and start-measuring results travel as handler
 * messages (arg1 2 and 1). Unexpected drops and connect timeouts schedule the base reconnectTask.
 */
package com.calrovia.ble.connection.session;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import com.calrovia.ble.OnStartMeasuringListener;
import com.calrovia.ble.core.log.BleLogger;
import com.calrovia.ble.protocol.write.CharacteristicWriteType;
import com.calrovia.ble.config2.protocol.ConnectStep;
import com.calrovia.ble.config2.protocol.QueueFactory;
import com.calrovia.ble.protocol.worker.BaseConnection;
import com.calrovia.ble.protocol.worker.ConnectStateListener;
import com.calrovia.ble.broadcast.DeviceDataParser;
import com.calrovia.ble.broadcast.ParseResultListener;
import com.calrovia.ble.callback.BleEventCallback;
import com.calrovia.ble.callback.DeviceState;
import com.calrovia.ble.config2.CryptoUtil;
import com.calrovia.ble.config2.GattUuids;
import com.calrovia.ble.report.LogEventType;
import com.calrovia.ble.log.report.bean.LogInfo;
import com.calrovia.ble.push.UserInfoManager;
import com.calrovia.ble.push.setting.BasePushMessage;
import com.calrovia.ble.bean.HandlerMessage;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.PedometerAlarmClock;
import com.calrovia.ble.bean.PedometerUserInfo;
import com.calrovia.ble.bean.WeightUserInfo;
import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.ProductUserInfoType;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.state.BleStateManager;
import com.calrovia.ble.sleep.ByteFormatter;
import com.calrovia.ble.gatt.info.GattMessage;
import com.calrovia.ble.sleep.UuidFormatter;

import java.util.List;
import java.util.Queue;
import java.util.UUID;

@SuppressLint({ "DefaultLocale", "InlinedApi" })
public class ProtocolConnection extends BaseConnection {
    private OnStartMeasuringListener measuringListener;
    // Reconnect attempts made so far; reconnect stops at 3, and disconnectWithStatus sets it back
    // to 0.
    private int reconnectCount;
    ProtocolType protocolType;
    private DeviceDataParser dataHandler;
    // Four bytes copied from bytes 1 to 4 of the 0xa1 notification. resetSession sets them to
    // zeros, and the WRITE_XOR_RESULTS step combines them with the device password.
    private byte[] randomNumber;
    private int pairingCode;
    // Set once a random number has arrived; together with characteristicsEnabled it gates leaving
    // the SET_NOTIFY_FOR_CHARACTERISTICS step.
    private boolean randomNumberReceived;
    // True while a start-measuring listener waits for an answer; an A3_3 device gets the start
    // command only then.
    private boolean measuringRequested;
    // The first discovered GATT service, set by the listener in onServicesDiscovered; writeCommand
    // addresses its writes to it, so writes need discovery to have happened.
    UUID serviceUuid;

    private ConnectStateListener stateCallback = new ProtocolConnectionListener(
            this);

    private final ParseResultListener messageCallback = new ParseResultHandler(this);

    // Posted with a 3000 ms delay and re-posted on every notified packet, so it fires only after 3
    // s without incoming data.
    private Runnable uploadTimeoutTask = new DisconnectTask(this);

    public ProtocolConnection(String deviceId, LsDeviceInfo device, Context context) {
        super(deviceId);

        super.initialize(deviceId, device, context);

        this.reconnectCount = 0;
        this.stepQueue = null;
        this.currentItem = null;
        this.measuringRequested = false;
    }

    @Override
    public void onPushMessage(BasePushMessage message) {

    }

    @Override
    public DeviceConnectState getConnectState() {
        return this.connectState;
    }

    @Override
    public void setEventCallback(BleEventCallback callback) {
        this.eventCallback = callback;
    }

    @Override
    public DeviceUpgradeStatus getUpgradeStatus() {
        return null;
    }

    // Starts a session only when the device is FREE, the address passes the platform MAC check and
    // a queue is given; otherwise it logs a warning and returns. Session state is reset before the
    // base connect so bytes and flags from an earlier session do not carry over. Devices that
    // support binding are bound first.
    @Override
    public void connect(String macAddress, Queue queue, DeviceState status) {
        // avoid connect status error.
        if (DeviceState.FREE != this.deviceState) {
            String queInfo = "failed to send connect device request,status error=" + this.deviceState;
            LogInfo logInfo = getGeneralLogInfo(deviceInfo.getMacAddress(), queInfo, LogEventType.Warning_Message, null, false);
            this.printLogMessage(logInfo);
            return;
        }

        // check device address and queue info.
        if (!BluetoothAdapter.checkBluetoothAddress(macAddress) || queue == null) {
            String queInfo = "failed to send connect device request with address=" + macAddress;
            LogInfo logInfo = getGeneralLogInfo(deviceInfo.getMacAddress(), queInfo, LogEventType.Warning_Message, null, false);
            this.printLogMessage(logInfo);
            return;
        }

        // reset session state.
        this.resetSession();

        BluetoothDevice device = BleStateManager.getInstance().getRemoteDevice(macAddress);
        if (device != null && deviceInfo != null && deviceInfo.isSupportedBinding()) {
            BleStateManager.getInstance().bindDevice(device);
        }
        super.connect(macAddress, queue, this.stateCallback, status);
    }

    @Override
    public void connectDevice(BluetoothDevice device, Queue queue, boolean fromUserAction, DeviceState state) {
        // not support this operator.
        return;
    }

    // Passing REQUEST to disconnectWithStatus means notifyDisconnect is not called for this local
    // teardown.
    @Override
    public void disconnect() {
        super.stopTimers();
        super.disconnectGatt();
        super.closeGatt();
        this.disconnectWithStatus(DisconnectStatus.REQUEST);
    }

    @Override
    public String getDeviceId() {
        return this.macAddress;
    }

    // Registers a one-shot listener for the start-measuring result and marks a measurement as
    // requested; handleMessage clears both after answering.
    public void setStartMeasuringListener(OnStartMeasuringListener listener) {
        this.measuringListener = null;
        this.measuringRequested = true;
        this.measuringListener = listener;
    }

    @Override
    public int getReconnectCount() {
        return this.reconnectCount;
    }

    // Runs before each session from connect. It zeroes the random-number buffer and pairing code,
    // clears the flags, and builds a fresh DeviceDataParser that reports through messageCallback.
    private void resetSession() {
        this.characteristicsEnabled = false;
        this.characteristicsEnabled = false;

        this.randomNumber = new byte[] { 0, 0, 0, 0 };
        this.pairingCode = 0;
        this.randomNumberReceived = false;
        this.dataHandler = new DeviceDataParser(deviceInfo, this.messageCallback);
    }

    // Stops timers and clears the reconnect counter. Only statuses other than REQUEST are passed
    // on through notifyDisconnect.
    @SuppressLint({ "NewApi" })
    void disconnectWithStatus(DisconnectStatus status) {
        super.stopTimers();

        this.reconnectCount = 0;
        if (DisconnectStatus.REQUEST != status)
            this.notifyDisconnect(status);
    }

    // Takes the 0xa1 packet, whose marker sits at index 0, and keeps bytes 1 to 4; packets shorter
    // than five bytes are ignored. It relies on resetSession having allocated the buffer. It
    // advances only when ENABLE_DONE already came in during a sync at
    // SET_NOTIFY_FOR_CHARACTERISTICS. If the random number comes first, onCharacteristicStatus
    // does the advance later, so either order works.
    void storeRandomNumber(byte[] random) {
        if (random == null || random.length < 5) {
            return;
        }
        this.randomNumber[0] = random[1];
        this.randomNumber[1] = random[2];
        this.randomNumber[2] = random[3];
        this.randomNumber[3] = random[4];
        this.randomNumberReceived = true;

        boolean synced = (DeviceState.SYNCING == this.deviceState);
        boolean receivedResult = (ConnectStep.SET_NOTIFY_FOR_CHARACTERISTICS == this.currentStep && this.randomNumberReceived && this.characteristicsEnabled);
        if (synced && receivedResult) {
            executeStep(nextStep());
        }
    }

    // Tells the event callback which stored user settings exist for this device, and writes
    // nothing. Type "04" gets pedometer user info; "02" and "01" get weight user info plus
    // vibration/voice when present. Without a callback it does nothing.
    private void sendUserInfo() {
        BleEventCallback callback = getEventCallback();
        if (callback == null) {
            return;
        }

        String deviceType = deviceInfo.getDeviceType();
        if (deviceType.equals("04")) {
            PedometerUserInfo info = UserInfoManager.getInstance().getPedometerUserInfo(deviceInfo, DeviceState.SYNCING);
            if (info != null) {
                callback.onUserInfoReceived(deviceInfo, info.getDeviceId(), ProductUserInfoType.PEDOMETER_USER_INFO);
            }
        } else if (deviceType.equals("02") || deviceType.equals("01")) {

            WeightUserInfo weightUserInfo = UserInfoManager.getInstance().getWeightUserInfo(deviceInfo, DeviceState.SYNCING);
            if (weightUserInfo != null) {
                callback.onUserInfoReceived(deviceInfo, weightUserInfo.getDeviceId(), ProductUserInfoType.WEIGHT_USER_INFO);
            }
            if (UserInfoManager.getInstance().getVibrationVoice(deviceInfo, DeviceState.SYNCING) != null) {
                callback.onUserInfoReceived(deviceInfo, deviceInfo.getDeviceId(), ProductUserInfoType.VIBRATION_VOICE);
            }
        }
    }

    // Called for every onDataReceived and picks the follow-up for the step just completed. Most
    // branches run the next step at once; some only record it in currentStep and wait for a later
    // event.
    final void advanceState() {
        if (this.currentStep == ConnectStep.WRITE_XOR_RESULTS) {
            ConnectStep connectState = nextStep();
            // When the bind step follows, it is only recorded and not executed. Either way the log
            // shows characters 4 to 7 of the service UUID, e.g. abcd for
            // 0000abcd-0000-1000-8000-00805f9b34fb.
            if (connectState == ConnectStep.WRITE_BIND_USER_NUMBER) {
                BleLogger.log(this, "Pro(A3)-Pair,service uuid-" + this.serviceUuid.toString().substring(4, 8), 3);
                this.currentStep = connectState;
            } else {
                BleLogger.log(this, "Pro(A2)-Pair,service uuid-" + this.serviceUuid.toString().substring(4, 8), 3);
                executeStep(connectState);
            }
            return;
        }

        if (this.currentStep == ConnectStep.WRITE_USER_INFO) {
            sendUserInfo();
            executeStep(nextStep());
            return;
        }

        if (this.currentStep == ConnectStep.WRITE_VIBRATION_VOICE) {
            sendUserInfo();
            executeStep(nextStep());
            return;
        }

        if (this.currentStep == ConnectStep.WRITE_ALARM_CLOCK) {
            PedometerAlarmClock alarmClock = UserInfoManager.getInstance().getPedometerAlarmClock(this.deviceInfo, DeviceState.SYNCING);

            BleEventCallback callback = getEventCallback();
            if (callback != null && alarmClock != null) {
                callback.onUserInfoReceived(this.deviceInfo, alarmClock.getDeviceId(), ProductUserInfoType.PEDOMETER_ALARM_CLOCK);
            }
            executeStep(nextStep());
            return;
        }

        if (this.currentStep == ConnectStep.WRITE_UTC_TIME) {
            // For the command-start blood-pressure protocol the next step is only recorded, not
            // run. With delayed disconnect, any pending DisconnectTask is removed and posted again
            // 3000 ms out, so the next step runs from that task instead of here.
            if (deviceInfo.getProtocolType().equals(ProtocolType.BLOOD_PRESSURE_COMMAND_START_PROTOCOL.toString())) {
                this.currentStep = nextStep();
            } else if (needsDelayDisconnect()) {
                handler.removeCallbacks(this.uploadTimeoutTask);
                handler.postDelayed(this.uploadTimeoutTask, 3000L);
            } else {
                executeStep(nextStep());
            }
            return;
        }

        if (currentStep == ConnectStep.WRITE_START_MEASURE_COMMAND_TO_DEVICE) {
            // Posts an arg1 = 1 message carrying true, so handleMessage reports a successful start
            // to the measuring listener on the handler thread, then continues.
            Message message = handler.obtainMessage();
            message.arg1 = 1;
            message.obj = true;
            handler.sendMessage(message);
            executeStep(nextStep());
            return;
        }

        // After the disconnect command has gone out, the next step is only recorded; nothing more
        // is written.
        if (currentStep == ConnectStep.WRITE_DISCONNECT) {
            currentStep = nextStep();
            return;
        }

        executeStep(nextStep());
    }

    // Queues the bytes for the download characteristic of serviceUuid, then calls sendNext. The
    // method is synchronized on this connection, so concurrent calls queue and send one at a time.
    @SuppressLint("InlinedApi")
    private synchronized void writeCommand(byte[] command) {
        this.writeOrQueue(command, serviceUuid, GattUuids.DOWNLOAD_INFORMATION_OR_COMMAND_CHARACTERISTIC_UUID, 2,
                PacketProfile.UNKNOWN, CharacteristicWriteType.UNKNOWN);

        this.sendNext();
    }

    // Runs after the listener has set characteristicsEnabled on ENABLE_DONE. The command-start
    // blood-pressure protocol parks on the start-measure step when that step is next. Kitchen and
    // generic fat protocols only record the next step. Other sessions advance only when syncing
    // with both the random number and the enabled flag present. The flag is cleared first so
    // storeRandomNumber cannot repeat the same advance.
    void onCharacteristicStatus(CharacteristicStatus status) {
        if (protocolType == ProtocolType.BLOOD_PRESSURE_COMMAND_START_PROTOCOL) {
            ConnectStep connectState = nextStep();
            if (connectState == ConnectStep.WRITE_START_MEASURE_COMMAND_TO_DEVICE) {
                BleLogger.log(this, "waiting for start to measuring,service uuid-" + UuidFormatter.format(serviceUuid), 3);
                this.currentStep = connectState;
            }
        }

        if (protocolType == ProtocolType.KITCHEN_PROTOCOL || protocolType == ProtocolType.GENERIC_FAT) {
            this.currentStep = nextStep();
            return;
        }
        if (this.deviceState == DeviceState.SYNCING && this.randomNumberReceived && this.characteristicsEnabled) {
            this.characteristicsEnabled = false;
            executeStep(nextStep());
            return;
        }
    }

    // Performs one queue step. Steps needing no I/O here recurse into the next step at once:
    // READ_DEVICE_INFO when not needed, RECEIVE_RANDOM_NUMBER, an unrequested start command, and
    // PEDOMETER_USER_INFO_DONE. Write steps send currentItem's content and wait for advanceState.
    // Any unlisted step cancels the session.
    void executeStep(ConnectStep step) {
        switch (step) {
        case READ_DEVICE_INFO:
            if (needsDeviceInfo()) {
                super.readCharacteristics(GattUuids.READ_DEVICE_INFO_CHARACTERISTIC);
            } else {
                executeStep(nextStep());
            }
            return;
        // The random number arrives later as an 0xa1 notification, so this step does not wait for
        // it.
        case RECEIVE_RANDOM_NUMBER:
            executeStep(nextStep());
            return;

        case WRITE_XOR_RESULTS:
            // Without a stored password the XOR answer cannot be built, and the session is
            // cancelled.
            boolean validatePassword = deviceInfo.getPassword() != null;
            if (validatePassword == false || this.randomNumber == null) {
                this.disconnectWithStatus(DisconnectStatus.CANCEL);
                return;
            }

            byte[] xorResult = CryptoUtil.xorWithKey(deviceInfo.getPassword(), this.randomNumber);
            this.writeCommand(xorResult);
            return;

        case SET_NOTIFY_FOR_CHARACTERISTICS:
            // Cleared before enabling so that only the ENABLE_DONE of this request sets it;
            // storeRandomNumber and onCharacteristicStatus both require that.
            this.characteristicsEnabled = false;
            super.enableCharacteristics(null, gattServiceInfo.getEnableCharacteristics());
            return;
        case OPERATING_SET_NOTIFY_FOR_KITCHEN_SCALE:
            this.characteristicsEnabled = false;
            super.enableCharacteristics(null, gattServiceInfo.getEnableCharacteristics());
            return;
        case WRITE_START_MEASURE_COMMAND_TO_DEVICE:
            // Only an A3_3 device with a pending setStartMeasuringListener request gets the single
            // byte 0x58; any other case skips to the next step.
            if (ProtocolType.A3_3 == protocolType && this.measuringRequested) {
                writeCommand(new byte[] { 0x58 });
            } else {
                executeStep(nextStep());
            }
            return;
        case WRITE_USER_INFO:
            byte[] content = this.currentItem.getContent();
            // While pairing, byte 2 of the user-info packet is replaced by the low 8 bits of
            // pairingCode, e.g. 0x1A5 becomes 0xA5. This needs more than three bytes and a
            // non-zero code.
            if (DeviceState.PAIRING == deviceState && content != null && content.length > 3 && pairingCode != 0) {
                content[2] = (byte) pairingCode;
            }
            this.writeCommand(content);
            return;
        case WRITE_ALARM_CLOCK:
            this.writeCommand(this.currentItem.getContent());
            return;

        case WRITE_VIBRATION_VOICE: // write vibration & voice setting for weight.
            this.writeCommand(this.currentItem.getContent());
            return;

        case WRITE_USER_MESSAGE_TO_PEDOMETER:
            this.writeCommand(this.currentItem.getContent());
            return;

        case WRITE_CURRENT_STATE_TO_PEDOMETER:
            this.writeCommand(this.currentItem.getContent());
            return;

        case WRITE_TARGET_STATE_TO_PEDOMETER:
            this.writeCommand(this.currentItem.getContent());
            return;

        case WRITE_UNIT_CONVERSION_TO_PEDOMETER:
            this.writeCommand(this.currentItem.getContent());
            return;

        case WRITE_PEDOMETER_USER_INFO_DONE:
            sendUserInfo();
            executeStep(nextStep());
            return;

        case WRITE_UTC_TIME:
            this.writeCommand(this.currentItem.getContent());
            return;

        case WRITE_DISCONNECT:
            this.writeCommand(this.currentItem.getContent());
            return;
        // Upload finished: step and device state both return to FREE, which connect requires
        // before accepting a new request.
        case PROCESSING_UPLOADED_RESULTS:
            BleLogger.log(this, "Done,data upload finish...", 1);
            this.currentStep = ConnectStep.FREE;
            this.deviceState = DeviceState.FREE;
            return;

        // Nothing is written; the session waits for notified measurement data, which handleMessage
        // passes to the parser.
        case WAITING_TO_RECEIVE_DATA:
            BleLogger.log(this, "waiting to receive the measure data ...", 2);
            return;

        case WRITE_CURRENT_STATE_FOR_PEDOMETER_A2:
            this.writeCommand(this.currentItem.getContent());
            return;

        // The broadcast ID is converted from its hex string to bytes; when it is null or empty the
        // argument stays null.
        case WRITE_BROADCAST_ID_ON_SYNC:
            byte[] broadcast = null;
            if (deviceInfo.getBroadcastID() != null && deviceInfo.getBroadcastID().length() > 0) {
                broadcast = ByteFormatter.hexToBytes(deviceInfo.getBroadcastID());
            }
            this.writeCommand(broadcast);
            return;

        default:
            this.disconnectWithStatus(DisconnectStatus.CANCEL);
            return;
        }
    }

    // Records the new state, then reports success, disconnect or failure to the event callback.
    // During a sync still at CONNECT_DEVICE or SET_NOTIFY_FOR_CHARACTERISTICS, a failure or
    // disconnect is recorded but not reported. The reported address is the broadcast ID when one
    // is set, else the MAC address.
    void notifyConnectState(DeviceConnectState state) {
        setConnectState(state);
        if ((DeviceConnectState.CONNECTED_FAILED == state || DeviceConnectState.DISCONNECTED == state) && DeviceState.SYNCING == deviceState) {
            if (currentStep == ConnectStep.SET_NOTIFY_FOR_CHARACTERISTICS || currentStep == ConnectStep.CONNECT_DEVICE) {
                return;
            }
        }
        if ((DeviceConnectState.CONNECTED_SUCCESS == state || DeviceConnectState.DISCONNECTED == state || DeviceConnectState.CONNECTED_FAILED == state) && getEventCallback() != null) {
            String address = getDeviceId();
            if (deviceInfo != null && !TextUtils.isEmpty(deviceInfo.getBroadcastID())) {
                address = deviceInfo.getBroadcastID();
            }
            getEventCallback().onDeviceConnectStateChanged(address, state, this);
        }
    }

    // Runs on the handler thread; messages without obj are dropped. arg1 = 1 delivers a
    // start-measuring result once, then clears the listener and the request flag. arg1 = 2 passes
    // notified data to the parser and, for delayed-disconnect devices, first pushes the
    // DisconnectTask back another 3000 ms.
    @Override
    protected void handleMessage(Message message) {
        if (message == null || message.obj == null) {
            return;
        }

        if (1 == message.arg1) {
            boolean result = (Boolean) message.obj;
            if (this.measuringListener != null) {
                this.measuringRequested = false;
                this.measuringListener.onStartMeasuringResults(this.macAddress, result);
                this.measuringListener = null;
            }
        } else if (2 == message.arg1) {
            if (needsDelayDisconnect()) {
                handler.removeCallbacks(this.uploadTimeoutTask);
                handler.postDelayed(this.uploadTimeoutTask, 3000L);
            }
            HandlerMessage handlerMessage = (HandlerMessage) message.obj;
            byte[] data = (byte[]) handlerMessage.getData();
            UUID uuid = handlerMessage.getCharacteristicName();
            this.dataHandler.onDataReceived(data, uuid);
        }
    }

    // Only logs while Bluetooth is off. With reconnectCount at 3 or more it disconnects and
    // reports onProtocolBound, so counts 0, 1 and 2 pass and a fourth call stops. Otherwise it
    // resets the connection and sets state FREE, because connect refuses any other state. It then
    // counts the attempt and connects again with a new data-sync queue.
    @Override
    protected void reconnect() {
        BleStateManager manager = BleStateManager.getInstance();
        String queInfo = "failed to reconnect device,bluetooth status error..";
        if (!manager.isBluetoothEnabled()) {
            LogInfo logInfo = getSupperLogInfo(macAddress, queInfo, LogEventType.Reconnect_Message, null, false);
            this.printLogMessage(logInfo);
            return;
        }

        if (reconnectCount >= 3) {
            queInfo = "no permission to reconnect=" + macAddress + "; count=" + reconnectCount;
            LogInfo logInfo = getGeneralLogInfo(macAddress, queInfo, LogEventType.Reconnect_Message, null, true);
            this.printLogMessage(logInfo);
            this.disconnectWithStatus(DisconnectStatus.REQUEST);
            this.disconnectGatt();
            this.getEventCallback().onProtocolBound(this.deviceInfo, this);
            return;
        }

        this.resetConnection();
        this.deviceState = DeviceState.FREE;
        this.reconnectCount += 1;

        queInfo = "reconnect device with count=" + reconnectCount;
        LogInfo logInfo = getSupperLogInfo(macAddress, queInfo, LogEventType.Reconnect_Message, null, true);
        this.printLogMessage(logInfo);

        Queue queue = QueueFactory.createDataSyncQueue(deviceInfo);
        this.connect(macAddress, queue, DeviceState.SYNCING);
    }

    // Only logs while Bluetooth is off, and leaves an already connected link alone. Otherwise it
    // closes GATT and clears callbacks. It frees the device state so connect accepts the retry,
    // and schedules reconnectTask in 5000 ms.
    @Override
    protected void handleConnectTimeout() {
        BleStateManager manager = BleStateManager.getInstance();
        String queInfo = "unhandle connection request,bluetooth status error..";
        if (!manager.isBluetoothEnabled()) {
            LogInfo logInfo = getSupperLogInfo(macAddress, queInfo, LogEventType.Reconnect_Message, null, false);
            this.printLogMessage(logInfo);
            return;
        }

        if (DeviceConnectState.CONNECTED_SUCCESS == connectState) {
            queInfo = "no permission to cancel device connection,state=" + connectState;
            LogInfo logInfo = getAdvancedLogInfo(macAddress, queInfo, LogEventType.Warning_Message, null, true);
            this.printLogMessage(logInfo);
            return;
        }

        this.closeGatt();
        this.clearCallbacks();
        this.deviceState = DeviceState.FREE;
        this.handler.postDelayed(this.reconnectTask, 5000L);
    }

    @Override
    protected void onReadCharacterTimeout(GattMessage gattMessage) {
    }

    @Override
    protected void onWriteTimeout(GattMessage gattMessage) {
    }

    @Override
    protected void onIndicateTimeout(GattMessage gattMessage) {

    }

    // True only if the discovered services include the A3 blood-pressure service and the device
    // info asks for delayed disconnect; false when nothing has been discovered.
    private boolean needsDelayDisconnect() {
        if (gattServiceInfo == null || gattServiceInfo.getGattServices() == null) {
            return false;
        }
        for (UUID uuid : (List<UUID>) gattServiceInfo.getGattServices()) {
            if (uuid != null && uuid.equals(GattUuids.BLOOD_PRESSURE_A3_SERVICE_UUID)) {
                return deviceInfo.isDelayDisconnect();
            }
        }
        return false;
    }
}
