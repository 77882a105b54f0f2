/*
 * Receives connection events for a WeightScaleWorker and turns them into calls on it, reading and
 * writing the worker's package-visible fields directly. Service discovery starts a disable of
 * characteristics, and its DISABLE_DONE moves the flow to the next step. ENABLE_DONE events and
 * write acknowledgements then move the flow through the WeChat steps. Notifications from the
 * pedometer WeChat service go to the worker's PacketParser. A disconnect that was not requested
 * either ends the session at the reconnect limit or schedules reconnectTask.
 */
package com.calrovia.ble.connection.session;

import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.gatt.info.GattServiceInfo;
import com.calrovia.ble.callback.DeviceState;
import com.calrovia.ble.core.log.EventReporter;
import com.calrovia.ble.report.LogEventType;
import com.calrovia.ble.bean.BleGattUuids;
import com.calrovia.ble.config2.GattUuids;
import com.calrovia.ble.config2.protocol.ConnectStep;
import com.calrovia.ble.protocol.worker.ConnectStateListener;
import com.calrovia.ble.protocol.write.CharacteristicWriteType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class WeightScaleWorkerListener
  extends ConnectStateListener
{
  final WeightScaleWorker worker;
  
  WeightScaleWorkerListener(WeightScaleWorker worker)
  {
    this.worker = worker;
  }
  
  @Override
  public void onDeviceReady(String macAddress)
  {
    this.worker.resetConnection();
  }
  
  @Override
  public void onConnectStateChanged(String macAddress, DeviceConnectState newState)
  {
    // The state is forwarded first, so callbacks see the drop before any teardown or retry.
    this.worker.updateConnectState(newState);
    if (DeviceConnectState.DISCONNECTED == newState) {
      // A requested disconnect only stops timers and drops the GATT.
      if (this.worker.isDisconnectRequested())
      {
        this.worker.handleDisconnect(DisconnectStatus.REQUEST);
        this.worker.disconnectGatt();
      }
      else
      {
        // Uses the same limit as WeightScaleWorker.reconnect; when refused, the device is handed
        // back through onProtocolBound.
        boolean enableReconnect = this.worker.checkReconnectLimit(3, 2);
        if (!enableReconnect)
        {
          String content = "resume scan device[" + this.worker.macAddress + "] ;lastCacheTime:" + this.worker.getLastCacheTime();
          
          this.worker.printLogMessage(this.worker.getGeneralLogInfo(this.worker.macAddress, content, LogEventType.Cancel_Reconnect, null, true));
          
          this.worker.handleDisconnect(DisconnectStatus.REQUEST);
          this.worker.disconnectGatt();
          this.worker.getEventCallback().onProtocolBound(this.worker.deviceInfo, this.worker);
          return;
        }
        // With no GATT left, nothing is scheduled. Otherwise the link is closed, reported as
        // abnormal and retried after 5000 ms, with the worker set to FREE so that connect accepts
        // the retry.
        if (this.worker.gatt != null)
        {
          this.worker.closeGatt();
          
          String builder = this.worker.getSessionInfo();
          
          EventReporter.getInstance().report(this.worker.macAddress, LogEventType.Abnormal_Disconnect, true, builder, null);
          
          this.worker.deviceState = DeviceState.FREE;
          
          this.worker.handler.postDelayed(this.worker.reconnectTask, 5000L);
        }
      }
    }
  }
  
  @Override
  public void onServicesDiscovered(GattServiceInfo mainService)
  {
    this.worker.protocolType = ProtocolType.WECHAT_WEIGHT_SCALE;
    
    List<String> responses = new ArrayList();
    // The single entry FEC8 is passed with the enable list to disableCharacteristics; the flow
    // continues on DISABLE_DONE.
    responses.add("FEC8");
    
    this.worker.disableCharacteristics(responses, this.worker.gattServiceInfo.getEnableCharacteristics());
  }
  
  @Override
  public void onDataReceived(UUID serviceUUID, UUID characteristicUUID, byte[] rawData, CharacteristicWriteType writeType)
  {
    if (serviceUUID.equals(BleGattUuids.PEDOMETER_SERVICE_UUID_WECHAT)) {
      // During the auth writes, each acknowledgement sends the next queued write until
      // pollMessage(false) gives null, and then the step advances. The init step runs here only if
      // the 10003 frame has already arrived; otherwise parseWechatResponse runs it.
      if (this.worker.currentStep == ConnectStep.WRITE_AUTH_RESPONSE_FOR_WECHAT)
      {
        if (this.worker.pollMessage(false) != null)
        {
          this.worker.sendNext();
        }
        else
        {
          this.worker.currentStep = this.worker.nextStep();
          if ((this.worker.initReceived) && (this.worker.currentStep == ConnectStep.WRITE_INIT_RESPONSE_FOR_WECHAT)) {
            this.worker.handleNextFlow(this.worker.currentStep);
          }
        }
      }
      else
      {
        // At other steps each acknowledgement just moves on to the next queued message.
        this.worker.sendNext();
      }
    }
  }
  
  @Override
  public void onCharacteristicStatus(CharacteristicStatus operStatus, boolean success, UUID serviceUUID, UUID characteristicUUID)
  {
    if (CharacteristicStatus.DISABLE_DONE == operStatus)
    {
      ConnectStep step = this.worker.nextStep();
      this.worker.handleNextFlow(step);
    }
    else if (CharacteristicStatus.ENABLE_DONE == operStatus)
    {
      // Works with the 10001 handling in parseWechatResponse: whichever of enable completion and
      // the 10001 reply comes second advances the step.
      this.worker.characteristicsEnabled = true;
      if ((this.worker.dataConfirmed) && (this.worker.currentStep == ConnectStep.SET_INDICATE_FOR_CHARACTERISTICS))
      {
        this.worker.currentStep = this.worker.nextStep();
        if ((this.worker.currentStep == ConnectStep.WRITE_AUTH_RESPONSE) || (this.worker.currentStep == ConnectStep.WRITE_AUTH_RESPONSE_FOR_WECHAT)) {
          this.worker.handleNextFlow(this.worker.currentStep);
        }
      }
    }
  }
  
  @Override
  public void onDeviceInfoRead(UUID serviceUUID, UUID characteristicUUID, byte[] rawData)
  {
    // Device-info reads from other services are ignored.
    if (GattUuids.DEVICEINFO_SERVICE_UUID.equals(serviceUUID))
    {
      this.worker.handleDeviceInfo(serviceUUID, characteristicUUID, rawData);
      this.worker.sendNext();
    }
  }
  
  @Override
  public void onNotifyData(UUID serviceUUID, UUID characteristicUUID, byte[] rawData)
  {
    if (serviceUUID.equals(BleGattUuids.PEDOMETER_SERVICE_UUID_WECHAT)) {
      // Relies on connect having created the parser.
      this.worker.packetParser.parseData(characteristicUUID, rawData);
    }
  }
}
