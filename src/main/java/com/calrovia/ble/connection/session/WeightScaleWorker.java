/*
 * Runs one BLE session against the service BleGattUuids.PEDOMETER_SERVICE_UUID_WECHAT, on top of
 * the queued GATT steps of BaseConnection. connect builds a PacketParser bound to a
 * WechatMeasureCallback and passes the step queue and a WeightScaleWorkerListener to the base
 * class; that listener sends GATT events back into this class. parseWechatResponse decodes each
 * framed hex response by its command type and replies through sendPackets, while handleNextFlow
 * carries out whichever step nextStep() selected. Some steps advance only after two separate
 * events have both happened, tracked in the shared flags characteristicsEnabled, dataConfirmed and
 * initReceived. handleConnectTimeout and the listener set deviceState back to FREE before posting
 * reconnectTask 5000 ms later, and connect refuses any state other than FREE.
 */
package com.calrovia.ble.connection.session;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.PedometerUserInfo;
import com.calrovia.ble.bean.constant.CallerServiceState;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.state.BleStateManager;
import com.calrovia.ble.gatt.info.GattMessage;
import com.calrovia.ble.callback.BleEventCallback;
import com.calrovia.ble.callback.DeviceState;
import com.calrovia.ble.core.log.BleLogger;
import com.calrovia.ble.core.log.EventReporter;
import com.calrovia.ble.report.LogEventType;
import com.calrovia.ble.push.UserInfoManager;
import com.calrovia.ble.push.setting.BasePushMessage;
import com.calrovia.ble.core.scan.ScanManager;
import com.calrovia.ble.bean.BleGattUuids;
import com.calrovia.ble.config2.protocol.ConnectStep;
import com.calrovia.ble.config2.protocol.QueueFactory;
import com.calrovia.ble.packet.PacketBuilder;
import com.calrovia.ble.protocol.parser.PacketParser;
import com.calrovia.ble.broadcast.ParseResultListener;
import com.calrovia.ble.device.callback.WechatMeasureCallback;
import com.calrovia.ble.protocol.worker.BaseConnection;
import com.calrovia.ble.protocol.worker.ConnectStateListener;
import com.calrovia.ble.protocol.write.CharacteristicWriteType;
import com.calrovia.ble.sleep.ByteFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

@SuppressLint({ "DefaultLocale", "InlinedApi" })
public class WeightScaleWorker
  extends BaseConnection
{
  // Set to WECHAT_WEIGHT_SCALE by the listener once services are discovered.
  ProtocolType protocolType;
  private ConnectStateListener connectListener = new WeightScaleWorkerListener(this);
  
  // Receives the results of the PacketParser created in connect.
  private ParseResultListener parseResultHandler = new WechatMeasureCallback(this);
  
  PacketParser packetParser;
  
  // Set once a 10001 response has been answered and cleared when the
  // SET_INDICATE_FOR_CHARACTERISTICS step starts; together with characteristicsEnabled it decides
  // when that step is left.
  boolean dataConfirmed;
  
  // Set once a 10003 response has been answered and cleared on each connect; the listener needs it
  // before it runs WRITE_INIT_RESPONSE_FOR_WECHAT.
  boolean initReceived;
  
  public WeightScaleWorker(String macAddress, LsDeviceInfo deviceInfo, Context context)
  {
    super(macAddress);
    super.initialize(macAddress, deviceInfo, context);
    
    this.reconnectCount = 0;
    this.upgradeStatus = null;
    this.stepQueue = null;
    
    // Clears any user info UserInfoManager holds for this address when the worker is created.
    UserInfoManager.getInstance().removeUserInfo(macAddress);
  }
  
  @Override
  public DeviceConnectState getConnectState()
  {
    return this.connectState;
  }
  
  @Override
  public void setEventCallback(BleEventCallback callback)
  {
    this.eventCallback = callback;
  }
  
  @Override
  public void connect(String macAddress, Queue pendingQueue, DeviceState pendingState)
  {
    // Only a FREE worker may start a connection, so any retry path must reset deviceState first,
    // as handleConnectTimeout does.
    if (DeviceState.FREE != deviceState)
    {
      String content = "failed to send connect device request,status error=" + deviceState;
      printLogMessage(getGeneralLogInfo(deviceInfo.getMacAddress(), content, LogEventType.Warning_Message, null, false));
      return;
    }
    // Rejects a malformed MAC string or a missing step queue before any session state is touched.
    if ((!BluetoothAdapter.checkBluetoothAddress(macAddress)) || (pendingQueue == null))
    {
      String content = "failed to send connect device request with address=" + macAddress;
      
      printLogMessage(getGeneralLogInfo(deviceInfo.getMacAddress(), content, LogEventType.Warning_Message, null, false));
      return;
    }
    // A new parser is made on every connect, bound to this address and to the worker's
    // parse-result listener.
    packetParser = new PacketParser(macAddress, parseResultHandler);
    
    // Clears per-connection progress; dataConfirmed is cleared later, when the indicate step
    // begins.
    this.protocolCommand = null;
    this.characteristicsEnabled = false;
    this.initReceived = false;
    
    super.connect(macAddress, pendingQueue, connectListener, pendingState);
  }
  
  @Override
  public void connectDevice(BluetoothDevice bluetoothDevice, Queue segments, boolean valid, DeviceState deviceState) {}
  
  @Override
  protected void reconnect()
  {
    String msg = "failed to reconnect device,bluetooth status error..";
    // With Bluetooth off nothing is retried and the counter is left unchanged.
    if (!BleStateManager.getInstance().isBluetoothEnabled())
    {
      printLogMessage(getSupperLogInfo(macAddress, msg, LogEventType.Reconnect_Message, null, false));
      return;
    }
    // When checkReconnectLimit(3, 2) refuses, the session ends without a disconnect notification,
    // because REQUEST is passed, and the device is handed back through onProtocolBound.
    boolean enableReconnect = checkReconnectLimit(3, 2);
    if (!enableReconnect)
    {
      String content = "resume scan device[" + macAddress + "] ;lastCacheTime:" + getLastCacheTime();
      
      printLogMessage(getGeneralLogInfo(macAddress, content, LogEventType.Cancel_Reconnect, null, true));
      
      handleDisconnect(DisconnectStatus.REQUEST);
      disconnectGatt();
      getEventCallback().onProtocolBound(deviceInfo, this);
      return;
    }
    // Clears the previous link's state before the counter is raised and a new connect starts.
    resetConnection();
    
    this.reconnectCount += 1;
    String content = "reconnect syncing device=" + deviceInfo.getBroadcastID() + " ; count=" + this.reconnectCount;
    

    BleLogger.log(this, content, 1);
    
    EventReporter.getInstance().report(macAddress, LogEventType.Reconnect_Message, true, content, null);
    
    // A reconnect always uses a fresh data-sync queue in the SYNCING state, whatever queue and
    // state the first connect used.
    Queue queue = QueueFactory.createDataSyncQueue(deviceInfo);
    connect(macAddress, queue, DeviceState.SYNCING);
  }
  
  @Override
  protected void handleConnectTimeout()
  {
    String msg = "unhandle connection request,bluetooth status error..";
    // A timeout that arrives after a successful connect is ignored.
    if (DeviceConnectState.CONNECTED_SUCCESS == this.connectState)
    {
      String info = "no permission to cancel device connection,state=" + this.connectState;
      

      printLogMessage(getAdvancedLogInfo(macAddress, info, LogEventType.Warning_Message, null, true));
      return;
    }
    if (!BleStateManager.getInstance().isBluetoothEnabled())
    {
      printLogMessage(getSupperLogInfo(macAddress, msg, LogEventType.Reconnect_Message, null, false));
      return;
    }
    // Tears down the link and frees the worker so that connect will accept the retry posted 5000
    // ms later.
    disconnectGatt();
    
    closeGatt();
    this.deviceState = DeviceState.FREE;
    
    this.handler.postDelayed(this.reconnectTask, 5000L);
  }
  
  @Override
  public void disconnect()
  {
    // Stops scanning for this address and the base timers before the GATT is closed; REQUEST then
    // reports nothing further.
    ScanManager.getInstance().stopScan(macAddress);
    super.stopTimers();
    
    disconnectGatt();
    super.closeGatt();
    
    handleDisconnect(DisconnectStatus.REQUEST);
  }
  
  @Override
  public String getDeviceId()
  {
    return macAddress;
  }
  
  @Override
  public int getReconnectCount()
  {
    return this.reconnectCount;
  }
  
  @Override
  public DeviceUpgradeStatus getUpgradeStatus()
  {
    return null;
  }
  
  // Every state is stored, but only CONNECTED_SUCCESS, CONNECTED_FAILED and DISCONNECTED reach
  // onDeviceConnectStateChanged.
  void updateConnectState(DeviceConnectState connectResult)
  {
    setConnectState(connectResult);
    // Losing the link marks the caller service UNAVAILABLE first.
    if ((DeviceConnectState.CONNECTED_FAILED == connectResult) || (DeviceConnectState.DISCONNECTED == connectResult))
    {
      if (getEventCallback() != null) {
        getEventCallback().onCallerServiceStateChanged(macAddress, CallerServiceState.UNAVAILABLE);
      }
      // A drop while syncing during CONNECT_DEVICE or SET_INDICATE_FOR_CHARACTERISTICS is not
      // reported as a connect-state change.
      if (this.deviceState == DeviceState.SYNCING) {
        if ((this.currentStep == ConnectStep.SET_INDICATE_FOR_CHARACTERISTICS) || (this.currentStep == ConnectStep.CONNECT_DEVICE)) {
          return;
        }
      }
    }
    if (((DeviceConnectState.CONNECTED_SUCCESS == connectResult) || (DeviceConnectState.DISCONNECTED == connectResult) || (DeviceConnectState.CONNECTED_FAILED == connectResult)) && (getEventCallback() != null)) {
      getEventCallback().onDeviceConnectStateChanged(getDeviceId(), connectResult, this);
    }
  }
  
  @SuppressLint({ "NewApi" })
  void handleDisconnect(DisconnectStatus reason)
  {
    super.stopTimers();
    // REQUEST marks a disconnect asked for locally, so only other reasons, such as CANCEL, go to
    // notifyDisconnect.
    if (DisconnectStatus.REQUEST != reason) {
      notifyDisconnect(reason);
    }
  }
  
  @Override
  protected void handleMessage(Message msg) {}
  
  // Handles one framed response given as a hex string. The length field counts bytes including the
  // 8-byte header, so a length of 0x0014 = 20 gives (20 - 8) * 2 = 24 body hex chars at 16..40. A
  // string shorter than 16 chars, or a length below 8, makes substring throw. Unknown types fall
  // through the switch and get no reply.
  public void parseWechatResponse(String acceptData)
  {
    // Spaces are removed so that character offsets map straight onto hex digits, two per byte.
    acceptData = acceptData.replace(" ", "");
    

    // hex header: length at 4..8, command type at 8..12, sequence id at 12..16
    int type = Integer.valueOf(acceptData.substring(8, 12), 16).intValue();
    Log.i("WeightScaleWorker", "type=" + type);
    String tid = acceptData.substring(12, 16);
    
    String encodePacket = acceptData.substring(16, 16 + (Integer.valueOf(acceptData.substring(4, 8), 16).intValue() - 8) * 2);
    
    List<String> packets = new ArrayList();
    switch (type)
    {
    // Type 10001 (hex 2711) is answered with query packets. If the enable has already finished,
    // the flow also leaves SET_INDICATE_FOR_CHARACTERISTICS here; otherwise the listener's
    // ENABLE_DONE handler does it.
    case 10001: 
      packets = PacketBuilder.buildQueryPackets(tid);
      if ((packets != null) && (packets.size() > 0))
      {
        sendPackets(packets, CharacteristicWriteType.RESPONSE_WECHAT_DATA_CONFIRM);
        
        this.dataConfirmed = true;
        
        if ((this.characteristicsEnabled) && (this.currentStep == ConnectStep.SET_INDICATE_FOR_CHARACTERISTICS))
        {
          this.currentStep = nextStep();
          if (this.currentStep == ConnectStep.WRITE_AUTH_RESPONSE_FOR_WECHAT) {
            handleNextFlow(this.currentStep);
          }
        }
      }
      else
      {
        // Without reply packets the session is cancelled and the cancel is notified.
        handleDisconnect(DisconnectStatus.CANCEL);
      }
      break;
    // Type 10002 data is accepted only once the flow is at WAITING_TO_RECEIVE_DATA, stepping past
    // WRITE_INIT_RESPONSE_FOR_WECHAT first if still there; at any other step the session is
    // cancelled.
    case 10002: 
      if (this.currentStep == ConnectStep.WRITE_INIT_RESPONSE_FOR_WECHAT) {
        this.currentStep = nextStep();
      }
      if (this.currentStep == ConnectStep.WAITING_TO_RECEIVE_DATA)
      {
        handlePedometerData(encodePacket, tid);
        // Moves on to the next queued message once the reply has been queued.
        sendNext();
      }
      else
      {
        handleDisconnect(DisconnectStatus.CANCEL);
      }
      break;
    // Type 10003 counts as a successful connection and is answered with time-sync packets.
    case 10003: 
      updateConnectState(DeviceConnectState.CONNECTED_SUCCESS);
      
      packets = PacketBuilder.buildTimeSyncPackets(tid);
      if ((packets != null) && (packets.size() > 0))
      {
        // This flag lets the listener run the init step if the auth writes finish after this frame
        // arrives.
        this.initReceived = true;
        sendPackets(packets, CharacteristicWriteType.RESPONSE_WECHAT_DATA_CONFIRM);
        // If the auth writes have already finished, the init step runs now.
        if (this.currentStep == ConnectStep.WRITE_INIT_RESPONSE_FOR_WECHAT) {
          handleNextFlow(this.currentStep);
        }
      }
      else
      {
        handleDisconnect(DisconnectStatus.CANCEL);
      }
      break;
    }
  }
  
  // Decodes a 10002 body, answers it and forwards the content to onPacketReceived; the first two
  // chars of the decoded content select the profile. If decoding gives null or an empty string,
  // cmd stays empty. A profile that is not supported is only logged and gets no reply.
  protected void handlePedometerData(String acceptData, String tid)
  {
    byte[] sourceBytes = ByteFormatter.hexToBytes(acceptData);
    String cmd = "";
    String dataContent = "";
    if (sourceBytes != null)
    {
      dataContent = PacketBuilder.decodeResponseData(sourceBytes);
      
      if ((dataContent != null) && (!dataContent.equals(""))) {
        cmd = dataContent.substring(0, 2);
      }
    }
    List<String> packets = new ArrayList();
    
    PacketProfile packetProfile = PacketBuilder.profileFromHex(cmd);
    if (PacketProfile.PEDOMETER_DATA_C7 == packetProfile)
    {
      // C7 replies carry the weight, the height multiplied by 100 (1.75F gives 175.0F) and the
      // weekly step target when user info is available.
      PedometerUserInfo pedometerUserInfo = UserInfoManager.getInstance().getPedometerUserInfo(deviceInfo, DeviceState.SYNCING);
      if (pedometerUserInfo != null)
      {
        packets = PacketBuilder.buildToggleFrames(tid, true, 
          PacketBuilder.buildSegmentString("C7", pedometerUserInfo.getWeight(), pedometerUserInfo.getHeight() * 100.0F, pedometerUserInfo.getWeekTargetSteps(), 0));
        
        BleLogger.log(this, "Response for C7 with user info>> " + packets, 3);
      }
      else
      {
        // Without user info the C7 frame is acknowledged with its command alone.
        packets = PacketBuilder.buildToggleFrames(tid, true, cmd);
        
        BleLogger.log(this, "Response for C7 without user info>> " + packets, 3);
      }
      sendPackets(packets, CharacteristicWriteType.RESPONSE_WECHAT_DATA_CONFIRM);
      if (getEventCallback() != null) {
        getEventCallback().onPacketReceived(this.deviceInfo, dataContent, packetProfile);
      }
    }
    else if (PacketBuilder.isSupportedProfile(packetProfile))
    {
      // Other supported profiles get a plain acknowledgement carrying their command.
      packets = PacketBuilder.buildToggleFrames(tid, true, cmd);
      sendPackets(packets, CharacteristicWriteType.RESPONSE_WECHAT_DATA_CONFIRM);
      if (getEventCallback() != null) {
        getEventCallback().onPacketReceived(this.deviceInfo, dataContent, packetProfile);
      }
    }
    else
    {
      String log = "Error,failed to parse wechat pedometer data..." + acceptData;
      BleLogger.log(this, log, 1);
    }
  }
  
  // Writes each hex reply, in list order, to the write characteristic of the pedometer WeChat
  // service; a null or empty list sends nothing.
  protected void sendPackets(List<String> responses, CharacteristicWriteType writeType)
  {
    if ((responses == null) || (responses.size() <= 0)) {
      return;
    }
    UUID serviceUUID = BleGattUuids.PEDOMETER_SERVICE_UUID_WECHAT;
    UUID notifyUuid = BleGattUuids.PEDOMETER_WECHAT_WRITE_CHARACTERISTIC_UUID;
    PacketProfile responseCmd = PacketProfile.PACKET_RESPONSE_COMMAND;
    for (int index = 0; index < responses.size(); index++)
    {
      // Brackets are stripped so that list-formatted strings still convert to bytes.
      String hex = ((String)responses.get(index)).toString().replace("[", "");
      hex = hex.replace("]", "");
      
      writeOrQueue(ByteFormatter.hexToBytes(hex), serviceUUID, notifyUuid, 2, responseCmd, writeType);
    }
  }
  
  // Runs the work for one connect step without assigning currentStep; callers that advance the
  // flow set it themselves.
  void handleNextFlow(ConnectStep step)
  {
    if (step == null) {
      return;
    }
    switch (step)
    {
    // READ_DEVICE_INFO has no work here and is skipped by recursing into the following step.
    case READ_DEVICE_INFO: 
      handleNextFlow(nextStep());
      break;
    // The flags are cleared before enabling, so both the 10001 response and ENABLE_DONE, in either
    // order, are needed to leave this step.
    case SET_INDICATE_FOR_CHARACTERISTICS: 
      this.protocolCommand = null;
      this.dataConfirmed = false;
      
      this.characteristicsEnabled = false;
      
      enableCharacteristics(null, this.gattServiceInfo.getEnableCharacteristics());
      break;
    // Both write steps just send the next queued message; onDataReceived advances the step once
    // pollMessage(false) returns null.
    case WRITE_AUTH_RESPONSE_FOR_WECHAT: 
      sendNext();
      break;
    case WRITE_INIT_RESPONSE_FOR_WECHAT: 
      sendNext();
      break;
    case WAITING_TO_RECEIVE_DATA: 
      BleLogger.log(this, "waiting to receive the measure data ...", 2);
      break;
    // Any step without a case here, including CONNECT_DEVICE, cancels the session.
    default: 
      String msg = "Error,failed to handle next working flow..." + getSessionInfo();
      
      BleLogger.log(this, msg, 3);
      handleDisconnect(DisconnectStatus.CANCEL);
    }
  }
  
  @Override
  protected void onReadCharacterTimeout(GattMessage message) {}
  
  @Override
  protected void onWriteTimeout(GattMessage message) {}
  
  @Override
  protected void onIndicateTimeout(GattMessage message) {}
  
  @Override
  public void onPushMessage(BasePushMessage pushMessage) {}
}
