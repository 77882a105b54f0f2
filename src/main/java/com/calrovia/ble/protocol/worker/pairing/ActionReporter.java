/*
 * Runs a BLE pairing or unbinding session with a device as a queue of steps, and reports one
 * result code to the event callback. connect() checks that the object is FREE and the address is
 * valid, creates the PacketHandler, and saves a copy of the step queue so reconnect() can replay
 * it. handleStep() performs one ConnectStep at a time: it reads device info and features, enables
 * characteristics, and writes encoded packets to the A6 data characteristic. Where the flow needs
 * input from the app, it requests it through the callback and stops; inputDeviceId(),
 * inputConfirm() or inputUnbindState() then resume the current step. onWriteComplete() sends the
 * next queued packet or acts on the result fields, and reportPairResult() maps the outcome to a
 * code and returns deviceState to FREE.
 */
package com.calrovia.ble.protocol.worker.pairing;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Message;

import com.calrovia.ble.bean.DeviceFeature;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.WeightUserInfo;
import com.calrovia.ble.bean.constant.BindUserState;
import com.calrovia.ble.bean.constant.DeviceConfigInfoType;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DeviceRegisterState;
import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bean.constant.OperationCommand;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.PairedConfirmState;
import com.calrovia.ble.bean.constant.PairedResultsCode;
import com.calrovia.ble.bean.constant.UnbindResultsStatus;
import com.calrovia.ble.state.BleStateManager;
import com.calrovia.ble.gatt.info.GattMessage;
import com.calrovia.ble.callback.BleEventCallback;
import com.calrovia.ble.callback.DeviceState;
import com.calrovia.ble.report.LogEventType;
import com.calrovia.ble.push.setting.BasePushMessage;
import com.calrovia.ble.config2.CryptoUtil;
import com.calrovia.ble.config2.GattUuids;
import com.calrovia.ble.config2.protocol.ConnectStep;
import com.calrovia.ble.config2.protocol.ActionEvent;
import com.calrovia.ble.broadcast.PacketHandler;
import com.calrovia.ble.broadcast.ParseResultListener;
import com.calrovia.ble.protocol.worker.BaseConnection;
import com.calrovia.ble.protocol.worker.ConnectStateListener;
import com.calrovia.ble.connection.session.DataPackage;
import com.calrovia.ble.protocol.write.CharacteristicWriteType;
import com.calrovia.ble.sleep.ByteFormatter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

@SuppressLint({"DefaultLocale", "InlinedApi"})
public class ActionReporter extends BaseConnection {

    // Set only by inputDeviceId(). WRITE_REGISTER builds the register packet from it, and
    // REQUEST_DEVICE_ID asks the app for it while both this and registerState are null.
    private String deviceIdInput = null;
    private DeviceRegisterState registerState = null;
    private PairedConfirmState confirmState;
    private Integer userNumber;
    // Created fresh on each connect(). It encodes every data packet and builds the ACK command, so
    // handleStep() must not run before connect().
    PacketHandler packetHandler;
    // Result of the register exchange, read by onWriteComplete(): 1 advances the flow, 2 fails
    // with REGISTER_FAIL, and null means the result is still outstanding.
    // SET_INDICATE_FOR_CHARACTERISTICS resets it to null.
    Integer registerResult;
    String authKey = "";
    // Read by onWriteComplete() at USER_INFO_CONFIRM or RECEIVE_BIND_RESULT: 1 reports SUCCESS, 2
    // reports FAIL, and either value then advances the step. SET_INDICATE_FOR_CHARACTERISTICS
    // clears it.
    Integer bindResult;
    Integer unbindResult;
    DeviceFeature deviceFeature;
    // Data packets waiting to be written. writeOrQueue() writes a packet at once only when this is
    // empty, so the head is the packet in flight. ACK packets never enter it.
    Queue packetQueue = new LinkedList();
    // Copy of the step queue given to connect(); reconnect() passes it back to connect() to
    // restart the flow.
    private Queue connectQueue;
    int reconnectCount;
    // DEFAULT means no result has been reported yet. reportPairResult() reports only while it is
    // DEFAULT, and this class never sets it back, so an instance reports at most one result.
    private PairingResult pairResult = PairingResult.DEFAULT;
    /**
     * 是否为绑定流程（流程队列中含绑定通知）
     */
    private boolean isPairing = false;

    /**
     * 是否需要响应认证包
     */
    boolean authPending;
    /**
     * 是否需要响应注册结果包
     */
    boolean registerResultPending = false;
    // Set to true at READ_FEATURE_INFO, so a later pass through READ_DEVICE_INFO on this instance,
    // such as after reconnect(), skips the read.
    private boolean deviceInfoCached = false;

    private ParseResultListener packetListener = new PairingParseListener(this);
    private ConnectStateListener connectStateListener = new PairingConnectListener(this);

    // Removed from the handler by cancelResend(); this class never posts it.
    Runnable resendTask = new ResendTask(this);

    // This field shadows super.reconnectTask. scheduleReconnect() posts the base class task, and
    // cancelReconnectTasks() removes both, so neither can fire after a reset.
    Runnable reconnectTask = new ReconnectTask(this);

    @Override
    public void onPushMessage(BasePushMessage message) {

    }

    // Clears the inherited stepQueue and currentItem, so the step queue exists only after
    // connect() supplies one.
    public ActionReporter(String macAddress, LsDeviceInfo deviceInfo, Context context) {
        super(macAddress);
        super.initialize(macAddress, deviceInfo, context);
        reconnectCount = 0;
        stepQueue = null;
        currentItem = null;
    }

    @Override
    public DeviceConnectState getConnectState() {
        return connectState;
    }

    @Override
    public void setEventCallback(BleEventCallback callback) {
        this.eventCallback = callback;
    }

    /**
     * 发起配对连接
     *
     * @param macAddress   要连接的设备macAddress值
     * @param paringQueue  配对流程队列
     * @param controlState 控制状态
     */
    @Override
    public void connect(String macAddress, Queue paringQueue, DeviceState controlState) {

        // A second connect() while a session is running is rejected. reconnect() sets deviceState
        // to FREE first so that its own call passes this check.
        if (DeviceState.FREE != deviceState) {
            String infoString = "failed to send connect device request,status error=" + deviceState;
            printLogMessage(getGeneralLogInfo(deviceInfo.getMacAddress(), infoString, LogEventType.Warning_Message, null, false));
            return;
        }

        // checkBluetoothAddress accepts only the colon-separated uppercase hex form, e.g.
        // "AA:BB:CC:DD:EE:FF". A null queue is rejected here, which keeps hasBindNoticeQueued()
        // from iterating null.
        if (!BluetoothAdapter.checkBluetoothAddress(macAddress) || null == paringQueue) {
            String infoString = "failed to send connect device request with address=" + macAddress;
            printLogMessage(getGeneralLogInfo(deviceInfo.getMacAddress(), infoString, LogEventType.Warning_Message, null, false));
            return;
        }

        // Created before super.connect() so packets can be parsed and encoded as soon as the base
        // connection starts working.
        packetHandler = new PacketHandler(macAddress, packetListener);
        super.connect(macAddress, paringQueue, connectStateListener, controlState);
        // The copy is taken before prepareConnect(). prepareConnect() reads stepQueue, which the
        // constructor left null, so it runs only after super.connect().
        this.connectQueue = new LinkedList(paringQueue);
        prepareConnect();
    }

    @Override
    public void connectDevice(BluetoothDevice device, Queue paringQueue, boolean isScaned, DeviceState controlState) {
    }

    @Override
    public void disconnect() {
        // REQUEST reports FAILED_USER_CANCEL if pairing is in progress, but disconnectAndReset()
        // skips notifyDisconnect. The GATT teardown below then closes the connection directly.
        finishPairing(DisconnectStatus.REQUEST, PairingResult.FAILED_USER_CANCEL);
        super.resetConnection();
        cancelReconnectTasks();
        disconnectGatt();
        super.closeGatt();
    }

    @Override
    public String getDeviceId() {
        return deviceAddress;
    }

    @Override
    public int getReconnectCount() {
        return reconnectCount;
    }

    @Override
    public DeviceUpgradeStatus getUpgradeStatus() {
        // Pairing sessions have no firmware upgrade state, so callers always get null.
        return null;
    }

    /**
     * 输入设备id
     *
     * @param deviceId      设备id
     * @param registerState 注册状态
     */
    public void inputDeviceId(String deviceId, DeviceRegisterState registerState) {
        // Valid only after REQUEST_DEVICE_ID has moved currentStep on without running it. Example:
        // the queue REQUEST_DEVICE_ID, WRITE_REGISTER stops at WRITE_REGISTER, and this call
        // re-runs that step with the stored values.
        if (ConnectStep.WRITE_REGISTER == currentStep) {
            printLogMessage(getGeneralLogInfo(this.deviceAddress, "device pair,app input deviceId success", LogEventType.Warning_Message, "", true));
            this.deviceIdInput = deviceId;
            this.registerState = registerState;
            handleStep(currentStep);
        } else {
            String content = "input deviceId err, flow err..." + currentStep;
            printLogMessage(getGeneralLogInfo(this.deviceAddress, content, LogEventType.Warning_Message, null, false));
        }
    }

    /**
     * 输入绑定确认状态及用户号
     *
     * @param userNo       用户号
     * @param pairingState 绑定状态
     */
    public void inputConfirm(int userNo, PairedConfirmState pairingState) {
        if (ConnectStep.WRITE_BIND_NOTICE == currentStep) {
            String infoString = "device pair,app input confirm, state=" + pairingState;
            printLogMessage(getGeneralLogInfo(deviceAddress, infoString, LogEventType.Warning_Message, "", true));
            this.confirmState = pairingState;
            this.userNumber = userNo;
            // The user number goes both into the user info, if any, and into the device info, so
            // WRITE_USER_INFO and later reports carry the number chosen here.
            if (deviceInfo.getUserInfo() != null) {
                deviceInfo.getUserInfo().setProductUserNumber(userNo);
            }
            deviceInfo.setDeviceUserNumber(userNo);
            handleStep(currentStep);
        } else {
            String content = "input pairing state err, flow err..." + currentStep;
            printLogMessage(getGeneralLogInfo(deviceAddress, content, LogEventType.Warning_Message, null, false));
        }
    }

    public void inputUnbindState(boolean flag) {
        // Resumes WRITE_UNBIND_NOTICE after REQUEST_UNBIND_STATE has called onDeviceDisconnected
        // and stopped the flow.
        if (ConnectStep.WRITE_UNBIND_NOTICE == currentStep) {
            handleStep(currentStep);
        } else {
            String content = "input unbind state err, flow err..." + currentStep;
            printLogMessage(getGeneralLogInfo(deviceAddress, content, LogEventType.Warning_Message, null, false));
        }
    }

    private void prepareConnect() {
        characteristicsEnabled = false;
        characteristicsEnabled = false;
        // Selects the bind or unbind behaviour used by WRITE_AUTH_RESPONSE and reportPairResult():
        // a flow is treated as pairing only when the queue holds WRITE_BIND_NOTICE.
        isPairing = hasBindNoticeQueued();
    }

    @SuppressLint("NewApi")
    private void finishPairing(DisconnectStatus disconnect, PairingResult pairResult) {
        // A result is reported only while the session is PAIRING. reportPairResult() sets
        // deviceState to FREE, so a second finishPairing() just resets.
        if (DeviceState.PAIRING == deviceState) {
            printLogMessage(getPrintLogInfo("failed to pair device,status error >>" + getSessionInfo(), 1));
            reportPairResult(deviceInfo, pairResult);
        }
        disconnectAndReset(disconnect);
    }

    // REQUEST skips disconnect(status); disconnect() resets and releases the connection itself.
    private void disconnectAndReset(DisconnectStatus disconnect) {
        // Cancels the pending resend and both reconnect tasks and zeroes reconnectCount before
        // notifying, so nothing scheduled earlier runs after the reset.
        super.resetConnection();
        cancelResend();
        cancelReconnectTasks();
        reconnectCount = 0;
        if (DisconnectStatus.REQUEST != disconnect) {
            notifyDisconnect(disconnect);
        }
    }

    private void cancelReconnectTasks() {
        if (null != handler) {
            handler.removeCallbacks(reconnectTask);
            handler.removeCallbacks(super.reconnectTask);
        }
    }

    final void cancelResend() {
        if (null != handler) {
            printLogMessage(getGeneralLogInfo(deviceAddress, "cancel resend", LogEventType.Warning_Message, null, true));
            handler.removeCallbacks(resendTask);
        }
    }

    final void scheduleReconnect() {
        // Posts a retry only while reconnectCount is below 2, and reconnect() increments the
        // count. Counts 0 and 1 each retry after 1000 ms; at 2 the flow fails with FAIL, and the
        // listener is told DISCONNECTED.
        if (reconnectCount < 2) {
            printLogMessage(getPrintLogInfo("reconnect device with count=" + reconnectCount, 1));
            handler.postDelayed(super.reconnectTask, 1000L);
        } else {
            printLogMessage(getPrintLogInfo("failed to reconnect device with count=" + reconnectCount, 1));
            finishPairing(DisconnectStatus.CANCEL, PairingResult.FAIL);
            deviceState = DeviceState.FREE;
            if (getEventCallback() != null) {
                getEventCallback().onDeviceConnectStateChanged(getDeviceId(), DeviceConnectState.DISCONNECTED, this);
            }
        }
    }

    final void onWriteComplete() {
        // A non-null result from pollMessage(false) means more packets remain, so they are sent
        // first. Only when nothing remains does the current step decide what happens next.
        if (null != pollMessage(false)) {
            sendNext();
        } else {
            switch (currentStep) {
                case RECEIVE_REGISTER_RESULT: {
                    // A null result means the write finished before the device's result packet;
                    // the code only logs this and takes no action here.
                    if (registerResult != null) {
                        switch (registerResult) {
                            // 1 advances to the next step; 2 ends the session with REGISTER_FAIL;
                            // any other value leaves the flow waiting.
                            case 1: {
                                handleStep(nextStep());
                                break;
                            }
                            case 2: {
                                finishPairing(DisconnectStatus.CANCEL, PairingResult.REGISTER_FAIL);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    } else {
                        printLogMessage(getGeneralLogInfo(deviceAddress, "write complete slower than ACK", LogEventType.Warning_Message, null, true));
                    }
                    break;
                }
                case USER_INFO_CONFIRM:
                case RECEIVE_BIND_RESULT: {
                    if (bindResult != null) {
                        switch (bindResult) {
                            case 1: {
                                reportPairResult(deviceInfo, PairingResult.SUCCESS);
                                break;
                            }
                            case 2: {
                                reportPairResult(deviceInfo, PairingResult.FAIL);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        // Unlike the register case, the flow advances after both success and
                        // failure, so the remaining steps, such as WRITE_DISCONNECT, still run.
                        handleStep(nextStep());
                    } else {
                        printLogMessage(getGeneralLogInfo(deviceAddress, "write complete slower than ACK", LogEventType.Warning_Message, null, true));
                    }
                    break;
                }
                case RECEIVE_UNBIND_RESULT: {
                    if (unbindResult != null) {
                        switch (unbindResult) {
                            case 1: {
                                reportPairResult(deviceInfo, PairingResult.SUCCESS);
                                break;
                            }
                            case 2: {
                                reportPairResult(deviceInfo, PairingResult.FAIL);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        handleStep(nextStep());
                    } else {
                        printLogMessage(getGeneralLogInfo(deviceAddress, "write complete slower than ACK", LogEventType.Warning_Message, null, true));
                    }
                    break;
                }
                case RECEIVE_AUTH: {
                    // authPending means an auth packet is waiting for a reply. The step is
                    // advanced, but WRITE_AUTH_RESPONSE runs only if it is the step that follows;
                    // any other step is logged as a flow error.
                    if (authPending) {
                        currentStep = nextStep();
                        if (currentStep == ConnectStep.WRITE_AUTH_RESPONSE) {
                            handleStep(currentStep);
                        } else {
                            printLogMessage(getPrintLogInfo("receive auth flow err,currentWorkingflow:" + currentStep, 2));
                        }
                    } else {
                        printLogMessage(getGeneralLogInfo(deviceAddress, "write complete slower than ACK", LogEventType.Warning_Message, null, true));
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    @SuppressLint("InlinedApi")
    private void sendPacket(byte[] byteArray, UUID serviceUUID, UUID characterUUID) {
        // Write type 1 with UNKNOWN profile and response type; the override below decides whether
        // the packet is written now or waits in packetQueue.
        writeOrQueue(byteArray, serviceUUID, characterUUID, 1, PacketProfile.UNKNOWN, CharacteristicWriteType.UNKNOWN);
        sendNext();
    }

    void handleStep(ConnectStep connectStep) {
        byte[] byteArray = null;
        switch (connectStep) {
            case READ_DEVICE_INFO: {
                // When the link is down and nothing is cached, the read is skipped and the flow
                // moves on, the same as in the cached case.
                if (linkUp && !deviceInfoCached) {
                    super.readCharacteristics(GattUuids.READ_DEVICE_INFO_CHARACTERISTIC);
                } else if (deviceInfoCached){
                    String content = "R<<cache deviceInfo=" + deviceInfo;
                    printLogMessage(getGeneralLogInfo(this.deviceInfo.getMacAddress(), content, LogEventType.Warning_Message, null, false));
                    handleStep(nextStep());
                }else {
                    handleStep(nextStep());
                }
                break;
            }
            case READ_FEATURE_INFO: {
                // Marked cached on entry, so any later READ_DEVICE_INFO step skips its read,
                // whether or not the feature read below succeeds.
                deviceInfoCached = true;
                if (linkUp  && deviceFeature == null) {
                    List<String> list = new ArrayList<>();
                    list.add("A641");
                    super.readCharacteristics(list);
                } else if (deviceFeature != null){
                    String content = "R<<cache feature=" + deviceFeature;
                    printLogMessage(getGeneralLogInfo(this.deviceAddress, content, LogEventType.Warning_Message, null, false));
                    handleStep(nextStep());
                }else {
                    handleStep(nextStep());
                }
                break;
            }
            case SET_INDICATE_FOR_CHARACTERISTICS: {
                // Clears every per-session flag and result before the characteristics are enabled,
                // so values from an earlier attempt cannot satisfy the checks in onWriteComplete()
                // or RECEIVE_AUTH.
                authPending = false;
                characteristicsEnabled = false;
                registerResultPending = false;
                registerResult = null;
                bindResult = null;
                unbindResult = null;
                super.enableCharacteristics(null, gattServiceInfo.getEnableCharacteristics());
                break;
            }
            case WRITE_REGISTER: {
                byteArray = CryptoUtil.createRegisterPacket(deviceIdInput, registerState);
                byteArray = packetHandler.encodePacket(byteArray);
                sendPacket(byteArray, GattUuids.DEVICE_SERVICE_UUID_A6, GattUuids.DEVICE_A6_WRITE_DATA_UUID);
                break;
            }
            case RECEIVE_REGISTER_RESULT: {
                // Runs the next step only if the register result was already recorded; otherwise
                // the step waits here.
                if (registerResultPending) {
                    handleStep(nextStep());
                }
                break;
            }
            case RECEIVE_AUTH: {
                // The ACK is sent only when an auth packet has arrived and the characteristics are
                // enabled.
                if (authPending && characteristicsEnabled) {
                    sendAckPacket(true);
                }
                break;
            }
            case WRITE_AUTH_RESPONSE: {
                if (isPairing) {
                    // deviceFeature must be non-null here. Mode 1 answers a bind flow and mode 2
                    // an unbind flow; a device whose feature does not allow the requested action
                    // ends the session with FAIL.
                    if(deviceFeature.isBind()) {
                        byteArray = CryptoUtil.buildAuthResponse(true,authKey,1);
                        sendPacket(packetHandler.encodePacket(byteArray), GattUuids.DEVICE_SERVICE_UUID_A6, GattUuids.DEVICE_A6_WRITE_DATA_UUID);
                    }
                    else{
                        finishPairing(DisconnectStatus.CLOSE, PairingResult.FAIL);
                    }
                } else {
                    if(deviceFeature.isUnbind()) {
                        byteArray = CryptoUtil.buildAuthResponse(true,authKey,2);
                        sendPacket(packetHandler.encodePacket(byteArray), GattUuids.DEVICE_SERVICE_UUID_A6, GattUuids.DEVICE_A6_WRITE_DATA_UUID);
                    }else{
                        finishPairing(DisconnectStatus.CLOSE, PairingResult.FAIL);
                    }
                }
                break;
            }
            case WRITE_BIND_NOTICE: {
                byteArray = CryptoUtil.createBindNoticePacket(confirmState, userNumber);
                byteArray = packetHandler.encodePacket(byteArray);
                sendPacket(byteArray, GattUuids.DEVICE_SERVICE_UUID_A6, GattUuids.DEVICE_A6_WRITE_DATA_UUID);
                break;
            }
            case REQUEST_BIND_STATE: {
                // Only when neither value is set does the flow pause, moving currentStep to the
                // next step unrun until inputConfirm() supplies them. If either is already set,
                // the next step runs at once.
                if (confirmState == null && userNumber == null) {
                    currentStep = nextStep();
                    String content = "call back request bind state,next flow " + currentStep;
                    printLogMessage(getAdvancedLogInfo(this.deviceAddress, content, LogEventType.Warning_Message, null, false));
                    getEventCallback().onAddressReceived(deviceInfo.getMacAddress());
                } else {
                    handleStep(nextStep());
                }
                break;
            }
            case USER_INFO_CONFIRM:
            case RECEIVE_BIND_RESULT: {
                // No action on entry; the result is handled by onWriteComplete() once bindResult
                // is known.
                break;
            }
            case WRITE_DISCONNECT: {
                // Reports SUCCESS only if no result has been reported yet; an earlier FAIL from
                // the bind result stays in force because of the DEFAULT check.
                finishPairing(DisconnectStatus.CLOSE, PairingResult.SUCCESS);
                break;
            }


            case REQUEST_DEVICE_ID: {
                if (deviceIdInput == null && registerState == null) {
                    currentStep = nextStep();
                    String content = "call back request deviceId,next flow " + currentStep;
                    printLogMessage(getAdvancedLogInfo(this.deviceAddress, content, LogEventType.Warning_Message, null, false));
                    getEventCallback().onOperationCommandReceived(deviceInfo.getMacAddress(), OperationCommand.CMD_DEVICE_ID);
                } else {
                    handleStep(nextStep());
                }
                break;
            }
            case WRITE_USER_INFO: {
                WeightUserInfo userInfo = deviceInfo.getUserInfo();
                // With no user info, the user-info packet is skipped. currentStep jumps straight
                // to RECEIVE_BIND_RESULT, and the ACK is sent so the device can go on.
                if (userInfo == null) {
                    printLogMessage(getAdvancedLogInfo(this.deviceAddress, "no need to update user info,next", LogEventType.Warning_Message, null, false));
                    currentStep = ConnectStep.RECEIVE_BIND_RESULT;
                    sendAckPacket(true);
                    break;
                }
                byteArray = CryptoUtil.createUserInfoPacket(DeviceConfigInfoType.A6_WEIGHT_SCALE_USER_INFO, userInfo);
                byteArray = packetHandler.encodePacket(byteArray);
                String content = "update user info on pairing mode " + ByteFormatter.toHexString(byteArray);
                printLogMessage(getAdvancedLogInfo(this.deviceAddress, content, LogEventType.Warning_Message, null, false));
                sendPacket(byteArray, GattUuids.DEVICE_SERVICE_UUID_A6, GattUuids.DEVICE_A6_WRITE_DATA_UUID);
                break;
            }
            case REQUEST_UNBIND_STATE: {
                // Always pauses: currentStep moves on unrun, and the flow waits for
                // inputUnbindState() after the callback.
                currentStep = nextStep();
                String content = "call back request unbind state,next flow " + currentStep;
                printLogMessage(getAdvancedLogInfo(this.deviceAddress, content, LogEventType.Warning_Message, null, false));
                getEventCallback().onDeviceDisconnected(deviceInfo.getMacAddress());
                break;
            }
            case RECEIVE_UNBIND_RESULT: {
                break;
            }
            case WRITE_UNBIND_NOTICE: {
                // The unbind notice always names USER1, whatever user number was set earlier.
                byteArray = CryptoUtil.createUnbindNoticePacket(BindUserState.USER1);
                byteArray = packetHandler.encodePacket(byteArray);
                sendPacket(byteArray, GattUuids.DEVICE_SERVICE_UUID_A6, GattUuids.DEVICE_A6_WRITE_DATA_UUID);
                break;
            }
            default: {
                // Any step not listed above ends the session with FAIL.
                finishPairing(DisconnectStatus.CANCEL, PairingResult.FAIL);
                break;
            }
        }
    }

    @Override
    protected void handleMessage(Message message) {
    }

    // Uses the ACK characteristic, so writeOrQueue() sends it without waiting on the packet
    // queue.
    void sendAckPacket(boolean isSuccess) {
        // Unlike data packets, the ACK command is not passed through encodePacket.
        byte[] byteArray = packetHandler.buildCommand(isSuccess);
        sendPacket(byteArray, GattUuids.DEVICE_SERVICE_UUID_A6, GattUuids.DEVICE_A6_WRITE_ACK_UUID);
    }

    void notifyConnectState(DeviceConnectState connectState) {
        setConnectState(connectState);
        // The state is stored in every case, but only CONNECTED_SUCCESS, DISCONNECTED and
        // CONNECTED_FAILED reach the callback.
        if ((DeviceConnectState.CONNECTED_SUCCESS == connectState || DeviceConnectState.DISCONNECTED == connectState || DeviceConnectState.CONNECTED_FAILED == connectState) && getEventCallback() != null) {
            getEventCallback().onDeviceConnectStateChanged(getDeviceId(), connectState, this);
        }
    }

    private void reportPairResult(LsDeviceInfo deviceInfo, PairingResult pairResult) {
        // With no callback, or with a result already reported, nothing is sent, but deviceState
        // still ends as FREE.
        if (null != getEventCallback() && this.pairResult == PairingResult.DEFAULT) {
            this.pairResult = pairResult;
            if (isPairing) {
                // Pairing codes: SUCCESS 0, FAIL -1, FAILED_USER_CANCEL 4, FAILED_BLUETOOTH_CLOSE
                // 5, and both REGISTER_FAIL and TIMEOUT 9. Anything else stays -2.
                int resultCode = -2;
                switch (pairResult) {
                    case FAIL:
                        resultCode = -1;
                        break;
                    case REGISTER_FAIL:
                        resultCode = 9;
                        break;
                    case FAILED_USER_CANCEL:
                        resultCode = 4;
                        break;
                    case FAILED_BLUETOOTH_CLOSE:
                        resultCode = 5;
                        break;
                    case SUCCESS:
                        resultCode = 0;
                        break;
                    case TIMEOUT:
                        resultCode = 9;
                        break;
                    default:
                        break;
                }
                String content = "call back paired results >> " + PairedResultsCode.getValue(resultCode);
                printLogMessage(getGeneralLogInfo(deviceAddress, content, LogEventType.Pair_Results, null, PairingResult.SUCCESS == pairResult));
                getEventCallback().onDeviceCodeReceived(deviceInfo, resultCode);
            } else {
                // Unbind codes differ: TIMEOUT is 8 instead of 9, and REGISTER_FAIL falls to the
                // default, so it reports -2.
                int resultCode = -2;
                switch (pairResult) {
                    case SUCCESS:
                        resultCode = 0;
                        break;
                    case FAIL:
                        resultCode = -1;
                        break;
                    case FAILED_USER_CANCEL:
                        resultCode = 4;
                        break;
                    case FAILED_BLUETOOTH_CLOSE:
                        resultCode = 5;
                        break;
                    case TIMEOUT:
                        resultCode = 8;
                        break;
                    case REGISTER_FAIL:
                    default:
                        break;
                }
                String content = "call back unbind results >> " + UnbindResultsStatus.getValue(resultCode);
                printLogMessage(getGeneralLogInfo(deviceAddress, content, LogEventType.Pair_Results, null, PairingResult.SUCCESS == pairResult));
                getEventCallback().onDeviceStatusReceived(deviceInfo, resultCode);
            }
        }
        deviceState = DeviceState.FREE;
    }

    /**
     * 流程队列中是否包含绑定通知
     */
    private boolean hasBindNoticeQueued() {
        boolean result = false;
        // Requires stepQueue to be non-null, which is why prepareConnect() runs after
        // super.connect(). The scan stops at the first WRITE_BIND_NOTICE.
        for (ActionEvent item : (Queue<ActionEvent>) stepQueue) {
            if (item.getStep() == ConnectStep.WRITE_BIND_NOTICE) {
                result = true;
                break;
            }
        }
        return result;
    }

    @Override
    protected synchronized void writeOrQueue(byte[] content, UUID serviceUUID, UUID characterUUID, int writeType, PacketProfile cmdCode,CharacteristicWriteType responseType) {
        final DataPackage dataPackage = new DataPackage(content, serviceUUID, characterUUID, writeType, cmdCode, responseType);
        // Example: packet A arrives with the queue empty, so it is written and the queue becomes
        // [A]. Packet B only joins the queue as [A, B] and waits to be sent through
        // sendDataPackage().
        if (!characterUUID.equals(GattUuids.DEVICE_A6_WRITE_ACK_UUID)) {
            if (packetQueue.size() == 0) {
                super.writeOrQueue(content, serviceUUID, characterUUID, writeType,cmdCode,responseType);
            }
            packetQueue.add(dataPackage);
        } else {
            super.writeOrQueue(content, serviceUUID, characterUUID, writeType,cmdCode,responseType);
        }
    }

    void sendDataPackage(DataPackage dataPackage) {
        if (null != dataPackage) {
            // Calls the base write directly, so the package is not added to packetQueue a second
            // time; sendNext() then continues with what remains.
            super.writeOrQueue(dataPackage.getContent(), dataPackage.getService(), dataPackage.getCharacteristic(), dataPackage.getWriteMode(), dataPackage.getCmdCode(),dataPackage.getResponseType());
            sendNext();
        }
    }

    /**
     * 将地址与十六进制值异或，结果按12位输出
     */
    String xorAddress(String schemeAddress, String address) {
        // The colons are removed from address, both values are parsed as hex, and the XOR is
        // padded to 12 characters. Example: address "00:00:00:00:00:0F" with schemeAddress "1"
        // gives 0xF ^ 0x1 = 0xE, so toHexString returns "e" before padding. Text that is not hex
        // makes parseLong throw NumberFormatException.
        long schemeLong = Long.parseLong(address.replace(":", ""), 16);
        long addressLong = Long.parseLong(schemeAddress, 16);
        String xor = Long.toHexString(schemeLong ^ addressLong);
        return ByteFormatter.fillZero(xor, 12);
    }

    @Override
    protected void reconnect() {
        String content = "failed to reconnect device,bluetooth status error..";
        // With Bluetooth off, a retry cannot succeed, so the session ends with
        // FAILED_BLUETOOTH_CLOSE instead of reconnecting.
        if (!BleStateManager.getInstance().isBluetoothEnabled()) {
            printLogMessage(getSupperLogInfo(deviceAddress, content, LogEventType.Reconnect_Message, null, false));
            finishPairing(DisconnectStatus.CANCEL, PairingResult.FAILED_BLUETOOTH_CLOSE);
        } else {
            // deviceState is reset to FREE first, because connect() rejects any other state. The
            // replay then uses the saved connectQueue in PAIRING mode.
            deviceState = DeviceState.FREE;
            reconnectCount++;
            content = "reconnect device with count=" + reconnectCount;
            printLogMessage(getSupperLogInfo(this.deviceAddress, content, LogEventType.Reconnect_Message, null, true));
            this.connect(deviceAddress, connectQueue, DeviceState.PAIRING);
        }
    }

    @Override
    protected void handleConnectTimeout() {
        // Reported as code 9 in a bind flow and 8 in an unbind flow.
        finishPairing(DisconnectStatus.CANCEL, PairingResult.TIMEOUT);
    }

    @Override
    protected void onReadCharacterTimeout(GattMessage message) {
        printLogMessage(getSupperLogInfo(deviceAddress, "failed to read character,times out....", LogEventType.Read_Character, null, false));
        // With Bluetooth off, the timeout is only logged. Otherwise the connection is reset with
        // CANCEL, which notifies the disconnect but reports no pair result.
        if (!BleStateManager.getInstance().isBluetoothEnabled()) {
            String content = "unhandle read character request,bluetooth status error..";
            printLogMessage(getSupperLogInfo(deviceAddress, content, LogEventType.Warning_Message, null, false));
        } else {
            disconnectAndReset(DisconnectStatus.CANCEL);
        }
    }

    @Override
    protected void onWriteTimeout(GattMessage message) {
    }

    @Override
    protected void onIndicateTimeout(GattMessage message) {
    }


}
