/*
 * Runs a BLE session with a pedometer-type device on top of BaseConnection. connect and
 * connectDevice reset the per-session state and hand the link to the base class, with gattCallback
 * receiving link events. The connection flow moves through handleProtocolStep, driven by
 * onCharacteristicRead/Write, by handleLoginPacket for the WeChat-style command ids, and by
 * handleDataCommand for A5 packets; replies are queued through writePacket or writeHexStrings and
 * sent with sendNext. Pushes from upper layers pass onPushMessage into handlePushCommand, which
 * dispatches on PacketProfile and deviceProtocol. Voltage reads, heart-rate sync and upgrades park
 * listeners and flags in fields; handleMessage, the characteristic callbacks, the timeouts or
 * handleDisconnect settle them, while reconnect, resumeReconnect and handleConnectTimeout reset
 * deviceState to FREE and post reconnectTask.
 */
package com.calrovia.ble.connection.session;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Message;

import com.calrovia.ble.LsBleManager;
import com.calrovia.ble.OnDeviceReadListener;
import com.calrovia.ble.OnDeviceUpgradeListener;
import com.calrovia.ble.OnSettingListener;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.PedometerUserInfo;
import com.calrovia.ble.bean.PedometerVoltage;
import com.calrovia.ble.bean.PhoneStateMessage;
import com.calrovia.ble.bean.SportNotify;
import com.calrovia.ble.bean.VoltageState;
import com.calrovia.ble.bean.constant.CallerServiceState;
import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.bean.constant.DeviceConfigInfoType;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bean.constant.GattServiceType;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.PedometerSportsType;
import com.calrovia.ble.bean.constant.PhoneGpsStatus;
import com.calrovia.ble.bean.constant.PhoneState;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.bean.constant.RealtimeHeartRateDataSyncState;
import com.calrovia.ble.state.BleStateManager;
import com.calrovia.ble.gatt.info.GattMessage;
import com.calrovia.ble.callback.DeviceState;
import com.calrovia.ble.callback2.DeviceManager;
import com.calrovia.ble.core.log.BleLogger;
import com.calrovia.ble.core.log.EventReporter;
import com.calrovia.ble.report.ErrorRecord;
import com.calrovia.ble.report.LogEventType;
import com.calrovia.ble.push.UserInfoManager;
import com.calrovia.ble.push.setting.BasePushMessage;
import com.calrovia.ble.upgrade.UpgradeManager;
import com.calrovia.ble.config2.CryptoUtil;
import com.calrovia.ble.bean.BleGattUuids;
import com.calrovia.ble.protocol.ProtocolFactory;
import com.calrovia.ble.upgrade.UpgradeRequestChecker;
import com.calrovia.ble.config2.protocol.ConnectStep;
import com.calrovia.ble.config2.protocol.QueueFactory;
import com.calrovia.ble.protocol.write.CharacteristicWriteType;
import com.calrovia.ble.core.packet.Packet;
import com.calrovia.ble.protocol.packet.BleCommand;
import com.calrovia.ble.protocol.connection.BleConnection;
import com.calrovia.ble.protocol.CommandBuilder;
import com.calrovia.ble.protocol.callback.ConnectionListener;
import com.calrovia.ble.packet.PacketBuilder;
import com.calrovia.ble.protocol.worker.BaseConnection;
import com.calrovia.ble.protocol.worker.ConnectStateListener;
import com.calrovia.ble.sleep.ByteFormatter;
import com.calrovia.ble.sleep.BatteryLevelHelper;
import com.calrovia.ble.sleep.UuidFormatter;
import com.calrovia.ble.utils.FirmwareUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * 计步设备
 */
@SuppressLint({"DefaultLocale", "InlinedApi"})
public class PedometerConnection extends BaseConnection{

    // 连接状态改变回调
    private ConnectStateListener gattCallback = new PedometerGattCallback(this);

    // 心率同步回调
    private OnSettingListener heartRateListener;

    // 电池电量回调
    private OnDeviceReadListener voltageListener;

    // 升级回调
    private OnDeviceUpgradeListener upgradeCallback = new UpgradeListener(this);

    // 计步设备特有数据报文解析
    ConnectionListener dataCallback = new PedometerProtocolHandler(this);

    /**
     * 写包
     */
    BleConnection packetWriter;

    /**
     * 自身协议类型
     */
    ProtocolType protocolType;

    /**
     * 推送指令所用的协议类型
     */
    ProtocolType deviceProtocol;

    /**
     * The services the link enables: ALL, the call service alone or the data services alone
     */
    GattServiceType gattServiceType;

    /**
     * The sequence of the device's last packet, which an answer repeats
     */
    String sequenceNo;

    /**
     * The characteristics the link's protocol enables at connect (the services discovered give
     * the rest)
     */
    Queue characteristicQueue;

    /**
     * The share of the upgrade image written, while an upgrade runs
     */
    int upgradeProgress;

    /**
     * 是否开启了用数据同步
     */
    private boolean dataSyncing;

    /**
     * 是否开启微信初始化
     */
    boolean wechatInitDone;

    /**
     * 是否已通过认证
     */
    boolean authenticated;

    /**
     * 通知是否开启
     */
    boolean notifyEnabled;

    /**
     * 是否发送呼叫请求
     */
    private boolean callServiceRequested;

    /**
     * 电量信息
     */
    private PedometerVoltage voltage;

    /**
     * 上一包
     */
    Packet lastPacket;

    /**
     * 升级状态
     */
    DeviceUpgradeStatus upgradeStatus;

    /**
     * 升级文件
     */
    File upgradeFile;

    /**
     * 升级回调
     */
    OnDeviceUpgradeListener upgradeListener;

    /**
     * 是否重连
     */
    boolean reconnectPending;

    /**
     * 实时心率同步状态
     */
    RealtimeHeartRateDataSyncState heartRateSyncState;

    /**
     * 运动模式状态
     */
    private SportNotify sportNotify;


    // 推送指令-回调结果
    @Override
    public void onPushMessage(BasePushMessage message) {
        // A message without a push type is dropped with no callback, because there is no profile
        // to report the result against.
        if (message == null || message.getPushType() == null) {
            return;
        }
        printLogMessage( getPrintLogInfo("on push command notify with obj >>"+message.toString() , 3));
        // Only a fully connected session may write a push; in any other state the push is answered
        // at once with status 7, so the caller is not left waiting for a device reply.
        if (DeviceConnectState.CONNECTED_SUCCESS == connectState) {
            // A config query is refused with status 7 unless protocolCommand equals "AA01" (case
            // ignored). This class clears protocolCommand on connect and at the indicate step, and
            // sets it from the last A5 packet's address in handleDataCommand, so a query sent
            // before such a packet is refused.
            if (PacketProfile.QUERY_DEVICE_CONFIG_INFO == message.getPushType()
                    && !"AA01".equalsIgnoreCase(protocolCommand)) {
                getPushCallback().onPacketProfileReceived( macAddress, message.getPushType(), 7);
            } else {
                this.handlePushCommand( message);
            }
        } else {
            getPushCallback().onPacketProfileReceived(macAddress, message.getPushType(), 7);
        }
    }

    // 构造
    public PedometerConnection(String mac, LsDeviceInfo obj, Context context) {
        // The base class gets the address in its constructor and again, with device info and
        // context, in initialize. The fields below then start a new instance with no counted
        // reconnects, no pending listeners, no cached voltage and heart-rate sync in UNKNOWN.
        super(mac);
        super.initialize(mac, obj, context);
        reconnectCount = 0;
        callServiceRequested = false;
        voltageListener = null;
        heartRateListener = null;
        notifyEnabled = false;// sign of call service permission
        voltage = null;
        heartRateSyncState = RealtimeHeartRateDataSyncState.UNKNOWN;
    }

    // 连接设备
    @Override
    public void connect(String mac, Queue queue, DeviceState step) {
        // A connect is accepted only from DeviceState.FREE, which is why the reconnect paths set
        // deviceState to FREE before posting reconnectTask. A rejected request is only logged and
        // gets no callback.
        if (DeviceState.FREE != deviceState) {
            String desc = "failed to send connect device request,status error=" + deviceState;
            printLogMessage( getGeneralLogInfo(deviceInfo.getMacAddress(), desc, LogEventType.Warning_Message, null, false));
            return;
        }
        // BluetoothAdapter.checkBluetoothAddress accepts only the upper-case colon-separated form,
        // such as "00:11:22:AA:BB:CC", so a lower-case address is rejected here as well.
        if (!BluetoothAdapter.checkBluetoothAddress(mac) || queue == null) {
            String desc= "failed to send connect device request with address=" + mac;
            printLogMessage( getGeneralLogInfo(deviceInfo.getMacAddress(), desc, LogEventType.Warning_Message, null, false));
            return;
        }
        // Each attempt builds a new BleConnection bound to dataCallback, and this writer then
        // serves every pack call made during the session.
        this.packetWriter = new BleConnection(mac, dataCallback);
        // These per-session flags must be reset before the base connect runs, because the indicate
        // step and the login handlers read them to decide which step comes next.
        this.dataSyncing = false;
        this.protocolCommand = null;
        this.characteristicsEnabled= false;
        this.wechatInitDone = false;
        this.notifyEnabled = false;
        this.protocolType = ProtocolType.valueOf(deviceInfo.getProtocolType());
        this.upgradeStatus = DeviceUpgradeStatus.UNKNOWN;
        this.upgradeFile = null;
        this.upgradeListener = null;
        this.reconnectPending = false;
        // updateConnectState forwards CONNECTING to the event callback, so listeners see the
        // attempt begin before the GATT connect is issued.
        this.updateConnectState(DeviceConnectState.CONNECTING);

        // 重置用户推送间隔
        UserInfoManager.getInstance().resetPushInterval(mac);

        // A device handle the state manager still holds for this address is released only when
        // reconnectCount is even (0, 2, 4 ...). On an odd count, such as 3 after the first
        // reconnect from a reset count, the handle is left in place before the base connect runs.
        BluetoothDevice device = BleStateManager.getInstance().getConnectedDevice( mac);
        if (device != null && 0 == reconnectCount % 2) {
            BleStateManager.getInstance().releaseDevice(device);
        }
        // From here the base class drives the GATT link, and link events return through
        // gattCallback, which holds this instance.
        super.connect( mac, queue, gattCallback, step);
    }

    // 连接设备
    @Override
    public void connectDevice(BluetoothDevice device, Queue queue, boolean isCaller, DeviceState step) {
        // Same guards as connect, except that a null device or a device with no address replaces
        // the malformed-string check.
        if (DeviceState.FREE != deviceState) {
            String desc = "failed to send connect device request,status error=" + deviceState;
            printLogMessage( getGeneralLogInfo(deviceInfo.getMacAddress(), desc, LogEventType.Warning_Message, null, false));
            return;
        }
        if (device == null || device.getAddress() == null ||queue == null) {
            String desc= "failed to send connect device request with BluetoothDevice=" + device;
            printLogMessage( getGeneralLogInfo(deviceInfo.getMacAddress(), desc, LogEventType.Warning_Message, null, false));
            return;
        }
        this.dataSyncing = false;
        // gattServiceType starts at ALL on this path. connect by address does not set it, so that
        // path keeps whatever value the last indicate step or session left.
        gattServiceType = GattServiceType.ALL;
        this.packetWriter = new BleConnection(device.getAddress(), dataCallback);
        // callServiceRequested records the caller choice so that reconnect() can pass it back into
        // this overload later.
        this.callServiceRequested = isCaller;
        this.protocolCommand = null;
        this.characteristicsEnabled= false;
        this.protocolType = ProtocolType.valueOf(deviceInfo.getProtocolType());
        this.wechatInitDone = false;
        this.notifyEnabled = false;
        this.upgradeStatus = DeviceUpgradeStatus.UNKNOWN;
        this.upgradeFile= null;
        this.upgradeListener = null;
        this.reconnectPending = false;
        // Only the two WeChat pedometer protocols narrow the link to the call service when
        // isCaller is true. For example, an A5 device connected with isCaller true keeps ALL,
        // although callServiceRequested is still stored as true.
        if ((ProtocolType.WECHAT_CALL_PEDOMETER == this.protocolType || ProtocolType.WECHAT_PEDOMETER == this.protocolType)&& isCaller) {
            gattServiceType = GattServiceType.CALL_SERVICE;
        }
        this.updateConnectState(DeviceConnectState.CONNECTING);
        // 重置用户推送间隔
        UserInfoManager.getInstance().resetPushInterval(device.getAddress());
        // Same release rule as in connect: a held device is released only while reconnectCount is
        // even.
        BluetoothDevice tmp = BleStateManager.getInstance().getConnectedDevice(device.getAddress());
        if (tmp != null && 0 == reconnectCount % 2) {
            BleStateManager.getInstance().releaseDevice(tmp);
        }
        super.connect(device.getAddress(), queue, gattCallback, step);
    }

    // 断开链接
    @Override
    public void disconnect() {
        // The GATT link is dropped and base resources are released before handleDisconnect clears
        // listeners and the push queue. REQUEST status skips notifyDisconnect, so an explicit
        // disconnect raises no disconnect callback from this class.
        super.disconnectGatt();
        super.releaseResources();
        handleDisconnect( DisconnectStatus.REQUEST);
    }

    // 读取电量
    public void readVoltage(OnDeviceReadListener callback) {
        // A cached reading that reports itself valid is returned at once without touching the
        // link. Only handleMessage fills the cache, and it is not cleared on disconnect, so a
        // reading can outlive the session that produced it.
        if (voltage != null && voltage.isValid()) {
            callback.onDeviceVoltageValue(voltage.getSourceData(), voltage.getFlag(), voltage.getValue(), voltage.getBatteryPercentage());
            return;
        }
        // While an upgrade is set up (status UPGRADING with a file and listener), reads are
        // refused. The refusal uses the same (null, -1, -1, -1) shape as every other failure in
        // this method.
        if (DeviceUpgradeStatus.UPGRADING == upgradeStatus && upgradeFile!= null && upgradeListener != null) {
            String desc = "no permission to read device's voltage,status error >> " + upgradeStatus;
            printLogMessage( getGeneralLogInfo(macAddress, desc, LogEventType.Read_Character, null,
                    false));
            callback.onDeviceVoltageValue(null, -1, -1, -1);
            return;
        }
        // 如果为连接中也需要处理
        if (getConnectState() != DeviceConnectState.CONNECTED_SUCCESS && currentStep!= ConnectStep.WAITING_TO_RECEIVE_DATA) {
            // Reached only when the state is not CONNECTED_SUCCESS and the flow is not at
            // WAITING_TO_RECEIVE_DATA. Either one alone allows the read, so a link that
            // enableDataCharacteristic moved back to CONNECTED_GATT can still be read.
            String desc = "failed to read device voltage,status error >> " + getConnectState() + " ;flow >> "+ currentStep;
            printLogMessage( getGeneralLogInfo(macAddress, desc, LogEventType.Read_Character, null,
                    false));
            callback.onDeviceVoltageValue(null, -1, -1, -1);
            return;
        }
        // The listener is stored before the read is issued. handleMessage answers it when a
        // message with arg1 3 arrives, and onReadCharacterTimeout answers it with -1 values. A
        // second call before either of these replaces the first listener, which then never hears
        // back.
        voltageListener = callback;
        List<String> uuids = new ArrayList<String>();
        // Only the "FCC8" characteristic is requested. A false return from readCharacteristics is
        // logged as unsupported, and the caller gets the -1 values at once.
        uuids.add("FCC8");
        boolean enable = super.readCharacteristics(uuids);
        if (!enable) {
            String desc= "failed to read device voltage,unsupported...." + gattServiceInfo;
            printLogMessage( getGeneralLogInfo(macAddress, desc, LogEventType.Read_Character, null,
                    false));
            callback.onDeviceVoltageValue(null, -1, -1, -1);
        }
    }

    // 开始升级
    public void startUpgrade(File upgradeFile, OnDeviceUpgradeListener callback) {
        // An upgrade needs a fully connected session; otherwise the callback gets UPGRADE_FAILURE
        // with status 7 and nothing else happens.
        if (DeviceConnectState.CONNECTED_SUCCESS != connectState) {
            printLogMessage( getGeneralLogInfo(macAddress, "failed to upgrade device,not connected...", LogEventType.Upgrade_Message, null, false));
            callback.onDeviceUpdradeStateChange( macAddress, DeviceUpgradeStatus.UPGRADE_FAILURE, 7);
            return;
        }
        // validateUpgradeRequest receives the callback itself, and on false this method returns
        // without calling the callback again.
        boolean verify = UpgradeRequestChecker.getInstance().validateUpgradeRequest(macAddress, upgradeFile, callback);
        if (!verify) {
            return;
        }
        // There are two routes. A file that isLsfFile accepts is upgraded on the live link by
        // enabling "A701"; onCharacteristicRead starts UpgradeManager when it finds the status,
        // file and listener set here. Any other file goes through a disconnect, and
        // resumeReconnect starts the upgrade when it sees a requested disconnect with UPGRADING
        // still set.
        boolean succeed = UpgradeRequestChecker.getInstance().isLsfFile(upgradeFile);
        if (succeed) {
            printLogMessage( getSupperLogInfo(macAddress, "enable upgrade service from sync worker...", LogEventType.Upgrade_Message, null, true));
            this.upgradeFile = upgradeFile;
            this.upgradeListener = callback;
            this.upgradeStatus = DeviceUpgradeStatus.UPGRADING;
            List<String> cmds = new ArrayList<String>();
            cmds.add("A701");
            super.enableCharacteristics( cmds, gattServiceInfo.getEnableCharacteristics());
            return;
        }
        // 断开连接后再进行升级
        printLogMessage( getGeneralLogInfo(macAddress, "send cancel connection request for upgrade ...", LogEventType.Upgrade_Message, null, true));
        this.upgradeFile = upgradeFile;
        this.upgradeListener = callback;
        this.upgradeStatus = DeviceUpgradeStatus.UPGRADING;
        // The upgrade fields are set before disconnect because handleDisconnect clears only the
        // heart-rate and voltage listeners and leaves them intact. reconnect() also refuses to
        // reconnect while they are set, so the link stays free for UpgradeManager.
        disconnect();
    }

    // 开启指定特征值
    public void enableDataCharacteristic() {

        // Only a fully connected link may switch to data sync; the later indicate step depends on
        // state set here.
        if (getConnectState() != DeviceConnectState.CONNECTED_SUCCESS) {
            printLogMessage( getPrintLogInfo("failed to enable measured data character,not connect...", 1));
            return;
        }
        // Valid only for a call-service-only link that has reached WAITING_TO_RECEIVE_DATA. Any
        // other combination, such as an ALL link, is only logged.
        if (GattServiceType.CALL_SERVICE == gattServiceType && currentStep == ConnectStep.WAITING_TO_RECEIVE_DATA) {
            // setConnectState, not updateConnectState, moves the state back to CONNECTED_GATT, so
            // the event callback is not told. While dataSyncing is true, onCharacteristicWrite
            // resets the flow to SET_INDICATE_FOR_CHARACTERISTICS and reruns it. That rerun
            // filters with USER_DEFINED, widens gattServiceType to ALL and sets notifyEnabled.
            setConnectState(DeviceConnectState.CONNECTED_GATT);
            printLogMessage( getGeneralLogInfo(macAddress, "enable data character,start sync data now....", LogEventType.Warning_Message,
                    null, true));
            dataSyncing = true;
            List<String> cmds = new ArrayList<String>();
            cmds.add("A501");
            cmds.add("FEC8");
            // "A501" and "FEC8" are disabled, not enabled; the write result then enters the
            // dataSyncing branch of onCharacteristicWrite described above.
            this.disableCharacteristics( cmds, gattServiceInfo.getEnableCharacteristics());
        } else {
            String desc = "no permission to enable measured data character,type =" + gattServiceType + "; flow >>" + currentStep;
            printLogMessage( getGeneralLogInfo(macAddress, desc, LogEventType.Warning_Message, null, false));
        }
    }

    // 重置重连次数
    public void resetReconnectCount() {
        String desc = "reset device's reconnect count:" + reconnectCount + "; time=" + getLastCacheTime();
        printLogMessage( getSupperLogInfo(macAddress, desc, LogEventType.Warning_Message, null, true));
        // The count is set to 2, not 0. Being even, it lets the next connect release a held device
        // handle, and the first reconnect() then raises it to 3.
        reconnectCount = 2;
    }

    // 计步设备,心率同步
    public void syncRealtimeHeartRate(boolean enable, OnSettingListener callback) {
        // Heart-rate sync needs CONNECTED_SUCCESS and WAITING_TO_RECEIVE_DATA together; failing
        // either one gives onFailure(7).
        if (getConnectState() != DeviceConnectState.CONNECTED_SUCCESS|| currentStep!= ConnectStep.WAITING_TO_RECEIVE_DATA) {
            String desc = "failed to sync real time heart rate data,state="+ getConnectState() + "; step="+ currentStep;
            printLogMessage( getGeneralLogInfo(macAddress, desc, LogEventType.Operating_Msg, null, false));
            callback.onFailure( 7);
            return;
        }
        // 防止重复开启
        if (heartRateSyncState == RealtimeHeartRateDataSyncState.START && enable) {
            // A request that matches the recorded state succeeds at once without a write. For
            // example, enable while the state is START calls onSuccess. The recorded state is the
            // one set when the last request was sent, not a confirmation from the device.
            callback.onSuccess( this.macAddress);
            return;
        }
        if (heartRateSyncState == RealtimeHeartRateDataSyncState.STOP
                && !enable) {
            callback.onSuccess( this.macAddress);
            return;
        }
        // While an earlier request still waits for its result, the new callback replaces the
        // stored one and nothing is written. The replacement then receives the earlier request's
        // result, and the first callback is not called.
        if (heartRateListener != null) {
            this.heartRateListener = callback;
            String desc = "no permission to sync realtime heart rate again,status="+ enable;
            printLogMessage( getGeneralLogInfo(this.macAddress, desc, LogEventType.Operating_Msg, null, true));
            return;
        }
        List<String> cmds = new ArrayList<String>();
        // Only "2A37" is toggled, looked up among the characteristics that the service info lists
        // as enableable.
        cmds.add("2A37");
        boolean succeed = false;
        if (enable) {
            succeed = this.enableCharacteristics( cmds, gattServiceInfo.getEnableCharacteristics());
        } else {
            succeed = this.disableCharacteristics( cmds, gattServiceInfo.getEnableCharacteristics());
        }
        if (!succeed) {
            printLogMessage( getGeneralLogInfo(macAddress, "failed to sync real time heart rate data,unsupported", LogEventType.Operating_Msg, null,
                    false));
            // When the characteristic is not supported, the caller gets onFailure(8), and
            // heartRateSyncState and heartRateListener are left unchanged.
            callback.onFailure( 8);
            return;
        }
        // Recorded before the device confirms. The result arrives through
        // onCharacteristicWrite/Read (success), onIndicateTimeout/onWriteTimeout (28) or
        // updateConnectState on disconnect (24).
        heartRateSyncState = (enable ? RealtimeHeartRateDataSyncState.START : RealtimeHeartRateDataSyncState.STOP);
        this.heartRateListener = callback;
        String desc = "try to sync realtime heart rate,status=" + (enable ? "Enable" : "Disable");
        printLogMessage( getSupperLogInfo(this.macAddress, desc, LogEventType.Operating_Msg, null, true));
        // sendNext sends the queued enable or disable to the device; the listener stored just
        // above waits for the result.
        this.sendNext();
    }

    // 重连
    final void resumeReconnect() {
        // A requested disconnect ends here: listeners and the push queue are cleared, GATT is
        // closed, and no reconnect is scheduled.
        if (isDisconnectRequested()) {
            handleDisconnect( DisconnectStatus.REQUEST);
            disconnectGatt();
            // For a file that isLsfFile accepts, nothing more happens. For any other file, with
            // upgrade state still set, this is the disconnect that startUpgrade asked for, and
            // UpgradeManager now takes the link with upgradeCallback, which holds this instance.
            boolean enable = UpgradeRequestChecker.getInstance().isLsfFile(upgradeFile);
            if (enable) {
                return;
            }
            // 升级状态下重新连接时
            if (DeviceUpgradeStatus.UPGRADING == upgradeStatus && upgradeListener != null) {
                printLogMessage( getGeneralLogInfo(macAddress, "send upgrade notification from sync worker...", LogEventType.Upgrade_Message, null, true));
                UpgradeManager.getInstance().startUpgrade( macAddress, upgradeFile, upgradeCallback);
            }
            return;
        }
        // 不允许重连时恢复扫描
        if (!super.checkReconnectLimit( 5, 3)) {
            String desc= "resume scanning=" + reconnectCount + "; lastCacheTime:" + getLastCacheTime() + "; from[" + macAddress + "]";
            printLogMessage( getGeneralLogInfo(macAddress, desc, LogEventType.Cancel_Reconnect, null, true));
            handleDisconnect( DisconnectStatus.REQUEST);
            disconnectGatt();
            getEventCallback().onProtocolBound( deviceInfo, this);
            return;
        }
        // With no GATT object there is nothing to close, and no retry is posted.
        if (gatt == null) {
            return;
        }
        // 自动重连操作
        closeGatt();
        EventReporter.getInstance().report( macAddress, LogEventType.Abnormal_Disconnect, true, getSessionInfo(), null);
        // connectDevice rejects any state but FREE, so this must be set before reconnectTask
        // is posted.
        deviceState = DeviceState.FREE;
        try {
            // disconnectRequested is cleared before the 5-second sleep, so a disconnect requested
            // during the wait cancels the retry. isActive must also still hold. The sleep blocks
            // the thread that called this method.
            disconnectRequested = false;
            Thread.sleep(5000L);
            if (isActive() && !disconnectRequested) {
                handler.post(reconnectTask);// 尝试去重连
            }
        } catch (InterruptedException e) {
            // If the sleep is interrupted, the retry is posted with postDelayed and the same
            // 5-second delay, under the same two checks.
            EventReporter.getInstance().report( macAddress, LogEventType.Warning_Message, false,"failed to reconnect device,has excception when thread sleep...", null);
            e.printStackTrace();
            if (isActive() && !disconnectRequested) {
                handler.postDelayed( reconnectTask, 5000L);// 尝试去重连
            }
        }
    }

    // 更新状态
    void updateConnectState(DeviceConnectState status) {
        // The state is stored before any listener is told, so callbacks that read getConnectState
        // see the new value.
        setConnectState(status);
        // 这里是连接作了超时或连接产生了错误引起的
        if (DeviceConnectState.CONNECTED_FAILED == status|| DeviceConnectState.DISCONNECTED == status) {
            // Both failure states mark the call service UNAVAILABLE whenever an event callback
            // exists, before the exception below is checked.
            if (getEventCallback() != null) {
                getEventCallback().onCallerServiceStateChanged( macAddress, CallerServiceState.UNAVAILABLE);
            }
            // 忽略子服务导致失败的限制
            if (deviceState == DeviceState.SYNCING&& (currentStep== ConnectStep.SET_INDICATE_FOR_CHARACTERISTICS || currentStep== ConnectStep.CONNECT_DEVICE)) {
                // A failure while SYNCING at the connect or indicate step returns here. This skips
                // failing the heart-rate listener and skips forwarding the state. For example,
                // DISCONNECTED at CONNECT_DEVICE during a reconnect raises no
                // onDeviceConnectStateChanged.
                return;
            }
            // Otherwise a pending heart-rate request fails with 24, and its listener is cleared.
            notifyHeartRateSyncResult(false, 24);
        }
        // Only these four states reach onDeviceConnectStateChanged; any other value, such as
        // CONNECTED_GATT, is stored but not forwarded.
        if (DeviceConnectState.CONNECTED_SUCCESS == status
                || DeviceConnectState.DISCONNECTED == status
                || DeviceConnectState.CONNECTED_FAILED == status
                || DeviceConnectState.CONNECTING == status) {
            if (getEventCallback() != null) {
                getEventCallback().onDeviceConnectStateChanged( getDeviceId(), status, this);
            }
        }
    }

    // 断开处理
    @SuppressLint("NewApi")
    void handleDisconnect(DisconnectStatus stateId) {
        // Timers stop first. Then the pending heart-rate and voltage listeners are dropped without
        // being called, and dataSyncing is reset so that the indicate step runs its normal branch
        // on the next link.
        super.stopTimers();
        heartRateListener = null;
        voltageListener = null;
        dataSyncing = false;

        // 清空计步推送队列
        cancelPendingPushCommands();

        // The UNAVAILABLE event fires only if notify had been enabled and an event callback
        // exists. notifyEnabled is cleared first, so a second disconnect does not repeat the
        // event.
        if (notifyEnabled && getEventCallback() != null) {
            notifyEnabled = false;
            getEventCallback().onCallerServiceStateChanged( macAddress, CallerServiceState.UNAVAILABLE);
        }
        // REQUEST disconnects stay silent here; any other status, such as CANCEL from an
        // unexpected step, goes to notifyDisconnect.
        if (DisconnectStatus.REQUEST != stateId) {
            notifyDisconnect(stateId);
        }

        //清空重置推送间隔
        UserInfoManager.getInstance().clearPushInterval( macAddress);
    }

    // 除去所有需要推送的
    private void cancelPendingPushCommands() {
        // The loop drains the queue by its starting size, removing every message whether it is
        // reported or not, and clearMessageQueue then empties anything still left.
        Queue queue = getMessageQueue();
        if (queue == null || queue.size() == 0) {
            return;
        }
        // Every push reported back from this loop gets status 24.
        int val = 24;
        int count = queue.size();
        for (int i = 0; i < count; i++) {
            GattMessage message = (GattMessage) queue.remove();
            // Only write messages that carry a data packet are considered; reads and enables are
            // dropped without a report.
            if (message == null || CharacteristicStatus.WRITE_CHARACTERISTIC != message.getAction()) {
                continue;
            }
            BleCommand entry = message.getDataPacket();
            if (entry == null) {
                continue;
            }
            // A5推送指令
            if (ProtocolType.A5 == deviceProtocol&& CharacteristicWriteType.RESPONSE_PUSH_COMMAND == entry.getPacketFormat()) {
                // For A5 devices, queued RESPONSE_PUSH_COMMAND writes are failed back to the push
                // callback. For the two WeChat pedometer protocols, only queued alarm-clock pushes
                // are failed back. Other queued writes, such as A5 data confirms, are discarded
                // without a callback.
                getPushCallback().onPacketProfileReceived( macAddress, entry.getPacketProfile(), val);
            }
            // 微信闹钟
            else if ((ProtocolType.WECHAT_CALL_PEDOMETER == deviceProtocol || ProtocolType.WECHAT_PEDOMETER == deviceProtocol)
                    && PacketProfile.PUSH_ALARM_CLOCK_TO_PEDOMETER == entry.getPacketProfile()) {
                getPushCallback().onPacketProfileReceived( macAddress, entry.getPacketProfile(), val);
            }
        }
        clearMessageQueue();
    }

    // 写入AA等指令
    void writeHexStrings(List<String> cmds, CharacteristicWriteType type) {
        // A null or empty list writes nothing.
        if (cmds == null || cmds.size() <= 0) {
            return;
        }
        // The target is always the WeChat service and write characteristic, with the default write
        // type and PACKET_RESPONSE_COMMAND, whatever deviceProtocol is; callers choose only the
        // response type.
        UUID serviceUuid = BleGattUuids.PEDOMETER_SERVICE_UUID_WECHAT;
        UUID characUuid = BleGattUuids.PEDOMETER_WECHAT_WRITE_CHARACTERISTIC_UUID;
        int writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        PacketProfile profile = PacketProfile.PACKET_RESPONSE_COMMAND;
        for (int i = 0; i < cmds.size(); i++) {
            // Brackets are stripped before hex decoding, so "[FE01]" becomes "FE01". Entries are
            // handed to writeOrQueue one by one in list order, and callers such as
            // handleLoginPacket call sendNext afterwards.
            String hexCmd = cmds.get(i).toString().replace("[", "").replace("]", "");
            this.writeOrQueue( ByteFormatter.hexToBytes(hexCmd), serviceUuid, characUuid, writeType, profile, type);
        }
    }

    // 运动状态
    private void handleSportsModeNotify(Packet message) {

        // The packet data is a hex string; it is cut below for "AA01" packets before parsing.
        String packetHex = message.getPacketData();

        // For "AA01" packets the first four hex characters are cut off before parsing, the same
        // rule that handleCallbackPacket applies.
        if ("AA01".equalsIgnoreCase( message.getAddress())) {
            packetHex = new String(message.getPacketData().substring(4));
        }
        // The parsed notify is kept in sportNotify, and the reply encodes from it.
        sportNotify = FirmwareUtils.parseSportsMode( packetHex);
        if (sportNotify == null) {
            printLogMessage( getGeneralLogInfo(macAddress, "failed to parse sports mode,has exception...", LogEventType.Warning_Message,
                    null, false));
            return;
        }

        String sequence = message.getSequence();
        int arg = sportNotify.getRequestType();

        // 运动模式确认
        if (arg == 1) {
            // Request type 1 for any of the three aerobic variants is not answered here; the log
            // says it waits for GPS state and positioning confirmation.
            if (PedometerSportsType.AEROBIC_SPORT == sportNotify.getSportsType()
                    || PedometerSportsType.AEROBIC_SPORT_12 == sportNotify.getSportsType()
                    || PedometerSportsType.AEROBIC_SPORT_6 == sportNotify.getSportsType()) {
                printLogMessage(getGeneralLogInfo(macAddress, "waiting for gps state and positioning confirm......", LogEventType.Warning_Message,
                        null, false));
                return;
            } else {
                // Other sport types under request type 1 are answered at once with the phone's
                // current GPS status encoded into the reply.
                PhoneGpsStatus gpsStatus = UserInfoManager.getInstance().getPhoneGpsStatus();
                String debugMessage = "response sport notify with gps status:" + gpsStatus;
                printLogMessage(getGeneralLogInfo(macAddress, debugMessage, LogEventType.Warning_Message, null, false));
                byte[] data = CryptoUtil.encodeSportNotify(sportNotify, gpsStatus);
                // The reply reuses the incoming packet's sequence and the session's
                // protocolCommand, the same framing used by the confirms in handleDataCommand.
                byte[] newData = this.packetWriter.pack( sequence, data, this.protocolCommand);
                writePacket( newData, false, PacketProfile.PACKET_RESPONSE_COMMAND, CharacteristicWriteType.RESPONSE_A5_DATA_CONFIRM);
                return;
            }
        } else if (arg == 2) {
            // Request type 2 is answered without GPS status; any other request type gets no reply
            // at all.
            printLogMessage(getGeneralLogInfo(macAddress, "response sport status notify...", LogEventType.Warning_Message, null, false));
            byte[] data = CryptoUtil.encodeSportNotify(sportNotify, null);
            byte[] newData = this.packetWriter.pack( sequence, data, this.protocolCommand);
            writePacket( newData, false, PacketProfile.PACKET_RESPONSE_COMMAND, CharacteristicWriteType.RESPONSE_A5_DATA_CONFIRM);
            return;
        }
    }
    // 处理A5协议数据请求
    @SuppressLint("InlinedApi")
    void handleDataCommand(Packet message) {

        // Command and sequence come from the incoming A5 packet; the sequence is echoed in every
        // reply below.
        String cmd = message.getCommand();
        String sequence = message.getSequence();
        PacketProfile profile = BleConnection.parseCommandProfile(cmd);
        // An unrecognized command is logged and not answered, and lastPacket and protocolCommand
        // stay unchanged.
        if (profile == PacketProfile.EXCEPTION) {
            String desc = "failed to parse data package command,has exception..." + message.toString();
            printLogMessage( getGeneralLogInfo(macAddress, desc, LogEventType.Warning_Message, null, true));
            return;
        }
        // The command is hex text, so "C7" gives 199, which is compared with each profile's
        // command value.
        int commandValue = Integer.parseInt(cmd,16);
        // lastPacket and protocolCommand are recorded before any reply. WRITE_AUTH_RESPONSE later
        // takes its sequence from lastPacket, and push writes pack with protocolCommand.
        lastPacket = message;
        protocolCommand = lastPacket.getAddress();

        if (PacketProfile.PEDOMETER_DEVIE_INFO.getCommndValue() == commandValue) {
            // A device-info request is answered with the stored user info, or with
            // CommandBuilder's defaults when none is stored.
            PedometerUserInfo user = UserInfoManager.getInstance().getPedometerUserInfo( deviceInfo, deviceState);
            byte[] data = null;
            if (user == null) {
                data = CommandBuilder.buildUserInfo(CommandBuilder.defaultUserInfo());
            } else {
                data = CommandBuilder.buildUserInfo(user);
            }
            byte[] newData = this.packetWriter.pack( sequence, data, this.protocolCommand);
            writePacket( newData, false, PacketProfile.PACKET_RESPONSE_COMMAND, CharacteristicWriteType.RESPONSE_A5_DATA_CONFIRM);
        } else if (PacketProfile.SPORTS_MODE_NOTIFY.getCommndValue() == commandValue) {
            // 运动状态
            handleSportsModeNotify(message);
        } else {
            // 其它命令全部回传确认
            byte[] data = CommandBuilder.buildDataConfirm("01", cmd);
            // Every other recognized command gets a generic confirm built from "01" and the echoed
            // command.
            byte[] newData = this.packetWriter.pack( sequence, data, this.protocolCommand);
            writePacket( newData, false, PacketProfile.PACKET_RESPONSE_COMMAND, CharacteristicWriteType.RESPONSE_A5_DATA_CONFIRM);
        }
    }

    // 来电信息
    private void sendCallMessage(String callNumber, PhoneState phoneState) {

        // All call frames go to the ANCS service and write characteristic, queued under
        // PUSH_CALL_MESSAGE.
        int writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        UUID serviceUuid = BleGattUuids.PEDOMETER_ANCS_SERVICE_UUID;
        UUID charUuid = BleGattUuids.PEDOMETER_ANCS_WRITE_CHARACTERISTIC_UUID;
        PacketProfile profile = PacketProfile.PUSH_CALL_MESSAGE;
        CharacteristicWriteType type = CharacteristicWriteType.RESPONSE_CALL_MESSAGE;

        // While ringing, the number is split into several frames and written in order. Any other
        // phone state sends the fixed six-byte frame below.
        if (phoneState == PhoneState.RINGING) {
            List<String> cmds = BleConnection.splitCallMessage(callNumber);

            // When splitCallMessage returns null, only a warning is logged and nothing is written.
            if (cmds != null) {
                ErrorRecord record = new ErrorRecord();
                record.setStartTime(System.currentTimeMillis());
                record.setErrorCount(1);
                for (String item : cmds) {
                    writeOrQueue( ByteFormatter.hexToBytes(item), serviceUuid, charUuid, writeType, profile, type);
                }
                // sendNext runs only when characteristicsEnabled is true; otherwise the frames
                // wait in the queue for a later sendNext.
                if (characteristicsEnabled) {
                    sendNext();
                }
            } else {
                BleLogger.log( this, "Warning,failed to send telephony call message to device..reason call message"
                        + cmds, 1);
            }
        } else {
            byte[] data = new byte[6];
            data[0] = 0x01;
            data[1] = 0x04;
            data[2] = 0x01;
            data[3] = 0x02;
            data[4] = 0x00;
            data[5] = 0x03;
            writeOrQueue( data, serviceUuid, charUuid, writeType, profile, type);
            if (characteristicsEnabled) {
                sendNext();
            }
        }
    }

    // 来电提醒
    private void pushCallReminder(BasePushMessage obj) {
        // For WECHAT_CALL_PEDOMETER the first byte is set to 0x92, the same suffix that
        // handleLoginPacket maps to PUSH_CALLS_TO_REMIND_TO_PEDOMETER. Protocols other than this
        // one and A5 send nothing and report nothing.
        byte[] data = obj.getPushData();
        // 微信
        if (ProtocolType.WECHAT_CALL_PEDOMETER == deviceProtocol) {
            data[0] = (byte) 0x92;
            writeHexStrings( PacketBuilder.buildSyncPackets(data), CharacteristicWriteType.RESPONSE_WECHAT_DATA_CONFIRM);
            sendNext();
        } else if (ProtocolType.A5 == deviceProtocol) {
            // "8000" is the sequence used for every app-initiated push in this class, in place of
            // a sequence from the device.
            byte[] newData = this.packetWriter.pack("8000", data, protocolCommand);
            writePacket( newData, false, PacketProfile.PUSH_CALLS_TO_REMIND_TO_PEDOMETER, CharacteristicWriteType.RESPONSE_PUSH_COMMAND);
        }
    }

    // 设置闹钟
    private void pushAlarmClock(BasePushMessage obj) {
        if (ProtocolType.WECHAT_CALL_PEDOMETER == deviceProtocol) {// 微信
            // The caller's prepared hex values are used when present; otherwise the default sync
            // packets are sent.
            if (obj.getPushValues() != null && obj.getPushValues().size() != 0) {
                writeHexStrings( obj.getPushValues(), CharacteristicWriteType.RESPONSE_WECHAT_DATA_CONFIRM);
            } else {
                writeHexStrings( PacketBuilder.buildDefaultSyncPackets(), CharacteristicWriteType.RESPONSE_WECHAT_DATA_CONFIRM);
            }
            this.sendNext();

            // On a call-service-only link requested as caller, the upper layer is told that the
            // alarm profile changed right after the frames are sent, without waiting for the
            // device.
            if (callServiceRequested && gattServiceType == GattServiceType.CALL_SERVICE) {
                getPushCallback().onPacketProfileChanged( macAddress, PacketProfile.PUSH_ALARM_CLOCK_TO_PEDOMETER);
            }
            return;
        }
        // A5
        else if (ProtocolType.A5 == deviceProtocol) {
            // For A5 the message's own push type becomes the write profile.
            byte[] newData = this.packetWriter.pack("8000", obj.getPushData(), protocolCommand);
            writePacket( newData, false, obj.getPushType(), CharacteristicWriteType.RESPONSE_PUSH_COMMAND);
            return;
        }
    }

    // 处理推送到计步设备
    private synchronized void handlePushCommand(BasePushMessage obj) {
        // Synchronized with writePacket, so pushes arriving from several threads queue their
        // frames one whole push at a time.
        String log = "";
        PacketProfile profile = obj.getPushType();
        // isPushSupported decides per protocol, service type and profile; a refused push is
        // answered at once with status 8.
        if (!ProtocolFactory.isPushSupported( deviceProtocol, gattServiceType, profile)) {
            printLogMessage( getPrintLogInfo("no permission to write push command to device with protocol =" + deviceProtocol, 1));
            // 之间返回到上层
            getPushCallback().onPacketProfileReceived( macAddress, profile, 8);
            return;
        }
        // ANCS and call messages need notifyEnabled. When it is false they return with only a log
        // and no push callback, unlike the unsupported case above.
        if (PacketProfile.PUSH_ANCS_MESSAGE == profile) {
            if (!notifyEnabled) {
                printLogMessage( getGeneralLogInfo(macAddress, "no permission to send ancs message to device,characteristic no enable...",
                        LogEventType.Warning_Message, null, true));
                return;
            }
            // ANCS data is written as given (ancs true selects the ANCS service) and is not packed
            // with packetWriter.
            this.writePacket( obj.getPushData(), true, profile, CharacteristicWriteType.RESPONSE_CALL_MESSAGE);
        } else if (PacketProfile.PUSH_CALL_MESSAGE == profile) {
            if (!notifyEnabled) {
                printLogMessage( getGeneralLogInfo(macAddress, "no permission to send call message to device,characteristic no enable...",
                        LogEventType.Warning_Message, null, true));
                return;
            }
            PhoneStateMessage callMessage = obj.getPhoneStateMessage();
            this.sendCallMessage( callMessage.getCallNumber(), callMessage.getPhoneState());
        } else if (PacketProfile.PUSH_ALARM_CLOCK_TO_PEDOMETER == profile) {
            this.pushAlarmClock( obj);
        } else if (PacketProfile.PUSH_CALLS_TO_REMIND_TO_PEDOMETER == profile) {
            this.pushCallReminder( obj);
        } else {
            // All remaining profiles are packed with sequence "8000". Config queries get
            // RESPONSE_QUERY_MESSAGE, and the rest get RESPONSE_PUSH_COMMAND, which
            // cancelPendingPushCommands reports on disconnect for A5.
            byte[] newData = this.packetWriter.pack("8000", obj.getPushData(), protocolCommand);
            CharacteristicWriteType writeType = CharacteristicWriteType.RESPONSE_PUSH_COMMAND;

            if (PacketProfile.QUERY_DEVICE_CONFIG_INFO == profile) {
                writeType = CharacteristicWriteType.RESPONSE_QUERY_MESSAGE;
            }

            this.writePacket( newData, false, profile, writeType);
        }
    }

    // 写入数据包
    @SuppressLint("InlinedApi")
    synchronized void writePacket(byte[] data, boolean ancs, PacketProfile profile, CharacteristicWriteType type) {
        UUID serviceUuid = null;
        UUID writeCharUuid = null;
        int writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        // ancs takes precedence over deviceProtocol. WECHAT_WEIGHT_SCALE shares the WeChat service
        // with the two WeChat pedometer protocols.
        if (ancs) {
            serviceUuid = BleGattUuids.PEDOMETER_ANCS_SERVICE_UUID;
            writeCharUuid = BleGattUuids.PEDOMETER_ANCS_WRITE_CHARACTERISTIC_UUID;
        } else if (deviceProtocol == ProtocolType.A5) {
            serviceUuid = BleGattUuids.PEDOMETER_SERVICE_UUID_A5;
            writeCharUuid = BleGattUuids.PEDOMETER_A5_WRITE_CHARACTERISTIC_UUID;
        } else if (deviceProtocol == ProtocolType.WECHAT_PEDOMETER || deviceProtocol == ProtocolType.WECHAT_CALL_PEDOMETER || deviceProtocol == ProtocolType.WECHAT_WEIGHT_SCALE){
            serviceUuid = BleGattUuids.PEDOMETER_SERVICE_UUID_WECHAT;
            writeCharUuid = BleGattUuids.PEDOMETER_WECHAT_WRITE_CHARACTERISTIC_UUID;
        }
        this.writeOrQueue( data, serviceUuid, writeCharUuid, writeType, profile, type);
        // Each call both queues and sends the next message, unlike writeHexStrings, whose callers
        // call sendNext themselves.
        this.sendNext();
    }

    // 开启下一个自动流程
    void handleProtocolStep(ConnectStep step) {
        if (step == null) {
            printLogMessage( getGeneralLogInfo(macAddress, "failed to handle protocol step,is null", LogEventType.Warning_Message, null, true));
            return;
        }
        switch (step) {
            case READ_DEVICE_INFO:
                // READ_DEVICE_INFO has no work of its own and recurses straight into the next
                // step.
                handleProtocolStep( nextStep());
                break;
            case SET_INDICATE_FOR_CHARACTERISTICS: {
                // The per-link flags are reset every time this step runs, including the rerun that
                // enableDataCharacteristic triggers.
                protocolCommand = null;
                notifyEnabled = false;
                authenticated = false;
                characteristicsEnabled = false;
                // caller
                if (DeviceManager.getInstance().isCallServiceEnabled(macAddress)) {
                    // DeviceManager can force call-service mode for this address even on the
                    // connect-by-address path.
                    gattServiceType = GattServiceType.CALL_SERVICE;
                }
                Queue queue = characteristicQueue;
                // Under dataSyncing, gattServiceType is set to USER_DEFINED only so the filter
                // receives that value. It then goes back to ALL, and notifyEnabled becomes true.
                if (dataSyncing) {
                    gattServiceType = GattServiceType.USER_DEFINED;
                    queue = UuidFormatter.filterCharacteristics( characteristicQueue, gattServiceType);
                    gattServiceType = GattServiceType.ALL;
                    notifyEnabled = true;
                } else if (GattServiceType.CALL_SERVICE == gattServiceType|| GattServiceType.USER_DEFINED == gattServiceType) {
                    // A link set to CALL_SERVICE or USER_DEFINED enables only its filtered
                    // characteristics, while ALL enables the whole characteristicQueue.
                    queue = UuidFormatter.filterCharacteristics( characteristicQueue, gattServiceType);
                }
                // 开启指定通道,等待数据同步
                enableCharacteristics( null, queue);
                break;
            }
            case WRITE_AUTH_RESPONSE: {
                BleLogger.log( this, "Reply logon request..........", 3);
                // The A5 auth reply carries "01", and it reuses the sequence of the packet that
                // handleDataCommand stored in lastPacket.
                byte[] data = CommandBuilder.buildAuthResponse("01", protocolCommand);
                String sequence = lastPacket.getSequence();
                byte[] newData = this.packetWriter.pack(sequence, data, protocolCommand);
                writePacket( newData, false, PacketProfile.PACKET_RESPONSE_COMMAND, CharacteristicWriteType.RESPONSE_A5_AUTH);
                break;
            }
            case WRITE_AUTH_RESPONSE_FOR_WECHAT:
                // handleLoginPacket has already queued the WeChat auth and init replies, so these
                // two steps only flush the queue.
                this.sendNext();
                break;
            case WRITE_INIT_RESPONSE_FOR_WECHAT:
                this.sendNext();
                break;
            case WAITING_TO_RECEIVE_DATA:
                // This is the resting step; incoming data is handled by handleLoginPacket and
                // handleDataCommand.
                BleLogger.log( this, "waiting to receive the measure data ...", 2);
                break;
            default:
                // Any step not listed above ends the session with CANCEL, which handleDisconnect
                // reports through notifyDisconnect.
                BleLogger.log( this, "Error,failed to handle next working flow..." + getSessionInfo(), 3);// 出现未处理的异常流程,需要主动断开
                handleDisconnect( DisconnectStatus.CANCEL);
                break;
        }
    }

    // 全流程监听
    private void handleCallbackPacket(Packet data) {
        // Called from handleMessage for arg1 1; a null packet is only logged.
        if (data == null) {
            printLogMessage( getGeneralLogInfo(macAddress, "failed to call back data package,is null...", LogEventType.Warning_Message, null,
                    true));
            return;
        }
        PacketProfile profile = BleConnection.parseCommandProfile(data.getCommand());

        // A packet whose command maps to no profile is logged and dropped.
        if (profile == PacketProfile.EXCEPTION) {
            printLogMessage( getGeneralLogInfo(macAddress, "failed to call back data package,has exception...", LogEventType.Warning_Message,
                    null, true));
            return;
        }
        String packetHex = "";
        // "AA01" packets lose their first four hex characters, so the payload below has the same
        // layout for both addresses.
        if ("AA01".equalsIgnoreCase( data.getAddress())) {
            packetHex = data.getPacketData().substring(4);
        } else {
            packetHex = data.getPacketData();
        }
        // 配置信息
        if (profile == PacketProfile.UPLOAD_DEVICE_CONFIG_INFO) {
            // Characters 2 and 3 of the payload give the config type; for example "01A3..." yields
            // "A3".
            DeviceConfigInfoType configType = FirmwareUtils.parseConfigInfoType( packetHex.substring(2, 4));
            getPushCallback().onConfigObjectReceived( macAddress, packetHex, configType);
        }
        // 科琴推送确认
        else if (PacketProfile.KCHIING_REMINDER_CONFIRM == profile) {
            // The third byte decides the outcome. A value of 1 reports the reminder profile as
            // changed; any other value is reported as a status, for example 0x05 gives 5 and 0xFF
            // gives 255. A payload shorter than three bytes reports status 0.
            byte[] bytes = ByteFormatter.hexStringToBytes( packetHex);
            int state = 0;
            boolean prompt = false;
            if (bytes != null && bytes.length >= 3) {
                state = ByteFormatter.toUnsigned(bytes[2]);
                prompt = bytes[2] == 1;
            }
            if (prompt) {
                getPushCallback().onPacketProfileChanged( macAddress, PacketProfile.PUSH_KCHIING_REMINDER);
            } else {
                getPushCallback().onPacketProfileReceived( macAddress, PacketProfile.PUSH_KCHIING_REMINDER, state);
            }
        }

        else {
            // Every other profile goes to the event callback with the stripped payload.
            if (getEventCallback() != null) {
                getEventCallback().onPacketReceived( deviceInfo, packetHex, profile);
            }
        }
    }

    // 计步设备同步状态
    private void notifyHeartRateSyncResult(boolean success, int status) {
        // With no pending request there is nothing to report, which makes the repeated calls from
        // updateConnectState and the timeouts harmless.
        if (heartRateListener == null) {
            return;
        }
        String desc = "callback realtime heart rate sync state="+ success + "["+ status + "]";
        printLogMessage( getSupperLogInfo(this.macAddress, desc, LogEventType.Callback_Message, null, true));
        if (success) {
            heartRateListener.onSuccess( macAddress);
        } else {
            heartRateListener.onFailure( status);
        }
        // The listener is cleared after one call, so each request reports at most once, and the
        // guard in syncRealtimeHeartRate lets the next request write.
        heartRateListener = null;
    }

    // A write to the heart-rate characteristic completes the pending sync and moves the queue on.
    // Any other write advances the connect flow: with dataSyncing set the indicate step reruns,
    // otherwise the next step runs. The status argument is not checked.
    void onCharacteristicWrite(CharacteristicStatus status, UUID serviceUuid, UUID charUuid) {
        if (charUuid != null&& charUuid.equals(BleGattUuids.STANDARD_HEART_RATE_MEASUREMENT_UUID)) {
            notifyHeartRateSyncResult( true, 0);
            sendNext();
            return;
        }
        if (this.dataSyncing) {
            this.currentStep = ConnectStep.SET_INDICATE_FOR_CHARACTERISTICS;
            handleProtocolStep( this.currentStep);
        } else {
            handleProtocolStep( nextStep());
        }
    }

    // A read of the heart-rate characteristic completes the pending sync first. A pending upgrade
    // then takes priority over the connect flow. Only after these two checks does the read mark
    // characteristics as enabled.
    void onCharacteristicRead(CharacteristicStatus status, UUID serviceUuid, UUID charUuid) {
        if (charUuid != null&& charUuid.equals(BleGattUuids.STANDARD_HEART_RATE_MEASUREMENT_UUID)) {
            this.notifyHeartRateSyncResult( true, 0);
            sendNext();
            return;
        }
        // 在升级状态下,需要抛出升级
        if (DeviceUpgradeStatus.UPGRADING == upgradeStatus&& upgradeFile != null && upgradeListener != null) {
            printLogMessage( getGeneralLogInfo(macAddress, "send upgrade notification from sync worker...", LogEventType.Upgrade_Message, null,
                    true));
            UpgradeManager.getInstance().startUpgrade( macAddress, upgradeFile, upgradeCallback);
            return;
        }
        // 自动激活判断是否开启一个自动流程
        characteristicsEnabled= true;
        // Paired with handleLoginPacket: whichever of auth and characteristic enabling comes
        // second moves the flow on. A next step other than the two auth-reply steps is stored in
        // currentStep but not run here.
        if (authenticated && currentStep== ConnectStep.SET_INDICATE_FOR_CHARACTERISTICS) {
            currentStep = nextStep();
            if (currentStep == ConnectStep.WRITE_AUTH_RESPONSE || currentStep == ConnectStep.WRITE_AUTH_RESPONSE_FOR_WECHAT) {
                handleProtocolStep( currentStep);
            }
        }
    }

    // 发送用户信息
    private void writeUserInfo(Packet data) {
        // Command and sequence are echoed from the device packet into the user-info frames.
        String cmd = data.getCommand();
        String sequence = data.getSequence();
        String content = "";
        boolean clear = true;
        PedometerUserInfo user = UserInfoManager.getInstance().getPedometerUserInfo( deviceInfo, deviceState);
        List<String> packets = null;
        if (user != null) {
            float weight = user.getWeight();
            // to centimeter
            float height = user.getHeight() * 100;
            // Height is scaled by 100 before framing, so 1.75 becomes 175.0; weight passes through
            // unchanged.
            int steps = user.getWeekTargetSteps();// 步数目标
            content = PacketBuilder.buildSegmentString( cmd, weight, height,
                    steps, 0);
            // The content is wrapped into toggle frames with clear set to true, using the device's
            // sequence.
            packets = PacketBuilder.buildToggleFrames( sequence, clear, content);
            String desc = "write user info{height=" + height + ", weight="
                    + weight + ", stepsTarget=" + steps + "}, cmd=" + cmd;
            printLogMessage( getSupperLogInfo(macAddress, desc, LogEventType.Operating_Msg, null, true));
        } else {
            // Without stored user info, the frames carry only the echoed command.
            packets = PacketBuilder.buildToggleFrames( sequence, clear, cmd);
            String desc = "write default user info = " + cmd;
            printLogMessage( getSupperLogInfo(macAddress, desc, LogEventType.Operating_Msg, null, true));
        }
        // The frames are only queued here; handleLoginPacket calls sendNext right after.
        writeHexStrings( packets, CharacteristicWriteType.RESPONSE_WECHAT_DATA_CONFIRM);
    }

    final void handleLoginPacket(Packet message) {
        List<String> cmds = null;
        // 认证请求
        if (10001 == message.getCommandId()) {
            // Command id 10001 queues the auth reply and sets authenticated. If characteristics
            // are already enabled, the next step must be WRITE_AUTH_RESPONSE_FOR_WECHAT or the
            // session is cancelled. Otherwise onCharacteristicRead advances the flow later.
            cmds = PacketBuilder.buildQueryPackets( message.getSequence());
            writeHexStrings( cmds, CharacteristicWriteType.RESPONSE_WECHAT_AUTH);
            authenticated = true;
            if (characteristicsEnabled) {
                currentStep = nextStep();
                if (currentStep == ConnectStep.WRITE_AUTH_RESPONSE_FOR_WECHAT) {
                    handleProtocolStep( currentStep);
                } else {
                    String desc = "next step is error when receive auth pqcket >> " + getSessionInfo();
                    printLogMessage( getGeneralLogInfo(macAddress, desc, LogEventType.Program_Exception, null, false));
                    handleDisconnect( DisconnectStatus.CANCEL);
                }
            }
        }
        // 初始化
        else if (10003 == message.getCommandId()) {
            // Command id 10003 reports CONNECTED_SUCCESS before the time-sync reply is queued. The
            // reply is flushed only when the flow sits at WRITE_INIT_RESPONSE_FOR_WECHAT;
            // otherwise it stays queued.
            wechatInitDone = true;
            updateConnectState( DeviceConnectState.CONNECTED_SUCCESS);
            cmds = PacketBuilder.buildTimeSyncPackets( message.getSequence());
            writeHexStrings( cmds, CharacteristicWriteType.RESPONSE_WECHAT_INIT);
            if (currentStep== ConnectStep.WRITE_INIT_RESPONSE_FOR_WECHAT) {
                handleProtocolStep( currentStep);
            }
        }

        // 数据传送
        else if (10002 == message.getCommandId()) {
            // Command id 10002 first moves the flow off the init-response step. Data is handled
            // only at WAITING_TO_RECEIVE_DATA, and any earlier step cancels the session.
            if (currentStep== ConnectStep.WRITE_INIT_RESPONSE_FOR_WECHAT) {
                currentStep= nextStep();
            }
            if (currentStep== ConnectStep.WAITING_TO_RECEIVE_DATA) {// 只有准备好了以后才处理计步数据
                PacketProfile profile = PacketBuilder.profileFromHex(message.getCommand());
                // The 80 and C7 profiles get a user-info reply, and the full unstripped packet
                // data is then passed up.
                if (PacketProfile.PEDOMETER_DATA_80 == profile|| PacketProfile.PEDOMETER_DATA_C7 == profile) {// 请求用户信息
                    writeUserInfo( message);// 用户信息
                    this.sendNext();
                    if (getEventCallback() != null) {
                        getEventCallback().onPacketReceived( deviceInfo, message.getPacketData(), profile);
                    }
                } else if (PacketProfile.PEDOMETER_DATA_8C == profile) {// 闹钟/来电 设置
                    // Characters 2 and 3 of the packet data pick the profile: "92" means call
                    // reminder and anything else means alarm clock. The upper layer is told before
                    // the confirm is queued.
                    String suffix = message.getPacketData().substring(2, 4);

                    cmds = PacketBuilder.buildSwitchPacketsWithSuffix(message.getSequence(), true, message.getCommand(),
                            suffix);
                    PacketProfile property = ("92".equalsIgnoreCase(suffix)) ? PacketProfile.PUSH_CALLS_TO_REMIND_TO_PEDOMETER
                            : PacketProfile.PUSH_ALARM_CLOCK_TO_PEDOMETER;
                    getPushCallback().onPacketProfileChanged( macAddress, property);
                    writeHexStrings( cmds, CharacteristicWriteType.RESPONSE_WECHAT_DATA_CONFIRM);
                    sendNext();
                } else {
                    // Every other profile is confirmed with toggle frames and passed up before
                    // sendNext runs.
                    cmds = PacketBuilder.buildToggleFrames( message.getSequence(), true,
                            message.getCommand());
                    writeHexStrings( cmds, CharacteristicWriteType.RESPONSE_WECHAT_DATA_CONFIRM);
                    if (getEventCallback() != null) {
                        getEventCallback().onPacketReceived( deviceInfo, message.getPacketData(), profile);
                    }
                    this.sendNext();
                }
            } else {
                String desc = "no login packet were received,reject connection  >> " + getSessionInfo();
                printLogMessage( getGeneralLogInfo(macAddress, desc, LogEventType.Warning_Message, null, false));
                handleDisconnect( DisconnectStatus.CANCEL);
            }
        }
    }

    //重连
    @Override
    protected void reconnect() {
        try {
            // 在升级状态下,需要特殊处理
            if (DeviceUpgradeStatus.UPGRADING == upgradeStatus && upgradeFile!= null && upgradeListener != null) {
                // During an upgrade the reconnect is only deferred: reconnectPending is set and
                // nothing else happens, so the link stays free for UpgradeManager.
                reconnectPending = true;
                String desc = "no permission to reconnect device,upgrade status error >> "+ upgradeStatus;
                printLogMessage( getSupperLogInfo(macAddress, desc, LogEventType.Reconnect_Message, null, false));
                return;
            }
            // 系统蓝牙状态错误时
            if (!BleStateManager.getInstance().isBluetoothEnabled()) {
                // 蓝牙状态重置时尝试恢复重连
                if (LsBleManager.currentBluetoothState == 255) {
                    // With Bluetooth off and the state 255, resumeReconnect runs first. Control
                    // then falls through to the unavailable log and return, as it does for any
                    // other Bluetooth state.
                    String desc = "bluetooth state reset="+ LsBleManager.currentBluetoothState+ "; init reconnect["+ macAddress+ "]";
                    printLogMessage( getGeneralLogInfo(macAddress, desc, LogEventType.Reconnect_Message, null, true));
                    resumeReconnect();
                }
                String desc = "failed to reconnect device,bluetooth unavailiable="+ LsBleManager.currentBluetoothState;
                printLogMessage( getSupperLogInfo(macAddress, desc, LogEventType.Reconnect_Message, null, false));
                return;
            }
            // 如果蓝牙重连超出次数
            if (!super.checkReconnectLimit(5, 3)) {
                // Over the limit, the session ends exactly as in resumeReconnect, with teardown
                // and onProtocolBound.
                String desc = "resume scanning=" + reconnectCount + " ;lastCacheTime:" + getLastCacheTime() + "; from[" + macAddress + "]";
                printLogMessage( getGeneralLogInfo(macAddress, desc, LogEventType.Cancel_Reconnect, null, true));
                handleDisconnect( DisconnectStatus.REQUEST);
                disconnectGatt();
                getEventCallback().onProtocolBound( deviceInfo, this);
                return;
            }
            // The count rises only after resetConnection. For example 2 becomes 3, and because 3
            // is odd the connect below keeps any device handle still held.
            resetConnection();
            reconnectPending = false;
            reconnectCount++;
            // 正常自动连接处理
            String desc = "reconnect syncing device["+ macAddress+ "]"+ "; count="+ reconnectCount;
            BleLogger.log( this, desc, 1);
            EventReporter.getInstance().report( macAddress, LogEventType.Reconnect_Message, true, desc, null);
            // Each attempt gets a fresh data-sync queue built from the device info.
            Queue queue = QueueFactory.createDataSyncQueue(deviceInfo);
            // A known remote device goes through connectDevice so that the caller choice is kept;
            // otherwise the address path is used.
            BluetoothDevice device = BleStateManager.getInstance().getRemoteDevice(macAddress);
            if (device != null) {
                // This overload keeps the caller-service choice. Both paths reconnect with
                // SYNCING.
                connectDevice(device, queue, this.callServiceRequested, DeviceState.SYNCING);
            } else {
                connect(macAddress, queue, DeviceState.SYNCING);
            }
        } catch (Exception e) {
            // Any exception is reported and swallowed, and no further retry is scheduled from
            // here.
            e.printStackTrace();
            EventReporter.getInstance().report( macAddress, LogEventType.Warning_Message, false,"failed to reconnect device,has exception...", null);
        }
    }

    //连接超时
    @Override
    protected void handleConnectTimeout() {
        try {
            // 不需要处理正常已连接的情况
            if (DeviceConnectState.CONNECTED_SUCCESS == connectState) {
                // A session that is already connected is left alone, and a late timeout does not
                // tear it down.
                String logMessage = "no permission to cancel device connection,state="+ connectState;
                printLogMessage( getAdvancedLogInfo(macAddress, logMessage, LogEventType.Warning_Message, null, true));
                return;
            }
            // 系统已"蓝牙关闭"状态
            if (!BleStateManager.getInstance().isBluetoothEnabled()) {
                // With Bluetooth off, nothing is closed and no retry is posted.
                printLogMessage( getSupperLogInfo(macAddress, "unhandle connection request,bluetooth status error..", LogEventType.Warning_Message,
                        null, false));
                return;
            }
            // Cancel, close and FREE must all happen before the retry. connectDevice returns early
            // unless deviceState is FREE.
            disconnectLink();
            closeGatt();
            deviceState = DeviceState.FREE;
            try {
                // This uses the same wait-then-post pattern as resumeReconnect: a disconnect
                // requested during the 5-second sleep cancels the retry.
                disconnectRequested = false;
                Thread.sleep(5000L);
                if (isActive() && !disconnectRequested) {
                    // The count is tripled: 1 becomes 3, 2 becomes 6, and 0 stays 0. A connect
                    // timeout therefore raises it much faster than a plain reconnect does.
                    reconnectCount += 2 * reconnectCount;
                    handler.post(reconnectTask);// 尝试去重连
                }
            } catch (InterruptedException e) {
                EventReporter.getInstance().report( macAddress, LogEventType.Warning_Message, false,"failed to reconnect device,has excception when thread sleep...", null);
                e.printStackTrace();
                // If interrupted, the retry goes out with postDelayed after 5 seconds, under the
                // same two checks but without tripling the count.
                if (isActive() && !disconnectRequested) {
                    handler.postDelayed( reconnectTask, 5000L);// 尝试去重连
                }
            }
        } catch (Exception e) {
            // Any other exception is logged, and no retry is scheduled.
            printLogMessage( getAdvancedLogInfo( macAddress, "faield to handle connection time out,has exception...", LogEventType.Warning_Message, null, false));
            e.printStackTrace();
        }
    }

    //线程返回结果
    @Override
    protected void handleMessage(Message msg) {
        // A message without a payload is ignored, whatever arg1 it carries.
        if (msg == null || msg.obj == null) {
            return;
        }
        // 处理电池电量
        if (3 == msg.arg1) {
            // arg1 3 carries raw voltage bytes. The parsed result is cached even when no listener
            // waits, so a later readVoltage can return it if it reports itself valid.
            byte[] packet = (byte[]) msg.obj;
            voltage = FirmwareUtils.parseVoltage(packet);
            voltage.setSourceData(packet);
            int flag = voltage.getFlag();
            float value = voltage.getValue();
            int battery = 0;
            if (voltageListener != null) {
                // 设备带有电量百分比时以设备的为准
                if ((flag & 2) == 2) {
                    // Bit 2 of the flag selects the device's own percentage. For example, flag 3
                    // uses the device value, while flag 1 has BatteryLevelHelper compute the
                    // percentage from the voltage for this device.
                    battery = voltage.getBatteryPercentage();
                } else {
                    battery = BatteryLevelHelper.getBatteryPercent(deviceInfo, value);
                }
                voltageListener.onDeviceVoltageValue(packet, flag, value, battery);
                // The listener is cleared after one answer, and a reading with no listener only
                // refreshes the cache.
                voltageListener = null;
                String desc = "call back voltage value >> ["+ value+ ","+ battery+ "%]"+ ", flag="+ VoltageState.toString(flag);
                // 回调电压和处理结果
                EventReporter.getInstance().report( macAddress, LogEventType.Data_Parse,true, desc, null);
            }
        } else if (1 == msg.arg1) {
            // arg1 1 carries a protocol packet; any other arg1 value is ignored.
            handleCallbackPacket( (Packet) msg.obj);
        }
    }

    // 读取超时
    @Override
    protected void onReadCharacterTimeout(GattMessage instance) {
        // Any read timeout fails a pending voltage listener with -1 values, whichever
        // characteristic was being read.
        printLogMessage( getSupperLogInfo(macAddress, "failed to read character,times out....", LogEventType.Read_Character, null, false));
        if (!BleStateManager.getInstance().isBluetoothEnabled()) {
            printLogMessage( getSupperLogInfo(macAddress, "unhandle read character request,bluetooth status error..", LogEventType.Warning_Message,
                    null, false));
            // With Bluetooth off, sendNext is skipped, so the queue does not move on.
            if (voltageListener != null) {
                voltageListener.onDeviceVoltageValue(null, -1, -1, -1);
                voltageListener = null;
            }
            return;
        }
        // With Bluetooth on, the queue moves on before the voltage listener is answered.
        sendNext();
        if (voltageListener != null) {
            voltageListener.onDeviceVoltageValue(null, -1, -1, -1);
            voltageListener = null;
        }
    }

    // Only a timed-out enable of the heart-rate characteristic is handled. Other enables, and any
    // other action, return without calling sendNext.
    @Override
    protected void onIndicateTimeout(GattMessage instance) {
        if (instance == null|| instance.getAction() != CharacteristicStatus.ENABLE_CHARACTERISTIC) {
            return;
        }
        if (instance.getCharacteristicUuid() == null) {
            return;
        }
        // The failure uses status 28, and sendNext then lets the queue continue past the
        // unanswered enable.
        if (BleGattUuids.STANDARD_HEART_RATE_MEASUREMENT_UUID.equals(instance.getCharacteristicUuid())) {
            printLogMessage( getSupperLogInfo(macAddress, "failed to sync heart rate,timeout", LogEventType.Callback_Message, null, true));
            notifyHeartRateSyncResult( false, 28);
            sendNext();
        }
    }

    @Override
    protected void onWriteTimeout(GattMessage mRetriedMsg) {
        // Same handling as onIndicateTimeout: only a failed heart-rate enable is reported, with code
        // 28.
        if (mRetriedMsg == null|| mRetriedMsg.getAction() != CharacteristicStatus.ENABLE_CHARACTERISTIC) {
            return;
        }
        if (mRetriedMsg.getCharacteristicUuid() == null) {
            return;
        }
        if (BleGattUuids.STANDARD_HEART_RATE_MEASUREMENT_UUID.equals(mRetriedMsg.getCharacteristicUuid())) {
            printLogMessage( getSupperLogInfo(macAddress, "failed to sync heart rate,timeout", LogEventType.Callback_Message, null, true));
            // notifyHeartRateSyncResult clears the listener after one call, so the failure reaches
            // the caller at most once even if a later write result arrives.
            notifyHeartRateSyncResult( false, 28);
            sendNext();
        }
    }
}
