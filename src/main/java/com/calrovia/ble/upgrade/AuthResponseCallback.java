/*
 * Handles auth packets on the A5 path of an ApolloUpgradeSession. onAuthResponse stores the packet
 * and its key and resends an auth response when the CRC check fails. When the CRC is valid it
 * marks auth valid and, if indications are already enabled, moves from
 * SET_INDICATE_FOR_CHARACTERISTICS to WRITE_AUTH_RESPONSE_FOR_WECHAT, or cancels on any other
 * step. onRepeatedAuth only reports once the session is on APOLLO_UPGRADE; before that it
 * refreshes the key and runs WRITE_UPGRADE_MODE_TO_DEVICE when a5Ready is set.
 */
package com.calrovia.ble.upgrade;

import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.core.log.BleLogReporter;
import com.calrovia.ble.core.log.BleLogger;
import com.calrovia.ble.core.log.model.LogCategory;
import com.calrovia.ble.protocol.AuthUtils;
import com.calrovia.ble.protocol.BleUuids;
import com.calrovia.ble.protocol.callback.ConnectionListener;
import com.calrovia.ble.protocol.command.CommandType;
import com.calrovia.ble.protocol.packet.AuthPacket;

/**
 * 升级认证响应回调
 */
class AuthResponseCallback extends ConnectionListener {

    /**
     * Session that receives authPacket, authKey and authValid from these handlers.
     */
    final ApolloUpgradeSession upgrader;
    AuthResponseCallback(final ApolloUpgradeSession upgrader) {
        this.upgrader = upgrader;
    }

    /**
     * 接收到A5设备注册响应包
     */
    @Override
    public void onAuthResponse(String mac, AuthPacket data) {
        // A null packet cannot be authenticated, so the failure is logged and the connection
        // cancelled.
        if (data == null) {
            upgrader.printLogMessage(upgrader.getGeneralLogInfo(upgrader.logTag, "failed to upgrade device,login package exception.....", LogCategory.Upgrade_Message, null, true));
            upgrader.closeConnection(DisconnectStatus.CANCEL);
            return;
        }
        // The packet and key are stored before the CRC check because the resend below needs
        // authKey.
        upgrader.authPacket = data;
        upgrader.authKey = upgrader.authPacket.getKey();
        //校验码错误,重发认证信息
        if (!data.isCrcValid()) {
            BleLogger.log(this, "Error,failed to receive auth request packet...reason crc error", 1);
            // The resend builds auth bytes from the code "00" and the stored key, wraps them with
            // the packet's auth code, and writes them to the A5 write characteristic.
            byte[] authData = AuthUtils.buildAuthBytes("00", upgrader.authKey);
            String authCode = data.getAuthCode();
            byte[] request = upgrader.protocol.encodeAuthResponse(authCode, authData, upgrader.authKey);
            ApolloUpgradeSession.sendCommand(upgrader,request, BleUuids.PEDOMETER_A5_WRITE_CHARACTERISTIC_UUID, 2);
        } else {
            upgrader.authValid = true;
            // Until indications are enabled nothing advances here; the ENABLE_DONE handler in
            // ApolloUpgradeCallback checks authValid and continues from there.
            if (upgrader.indicateEnabled) {
                if (upgrader.currentCommand == CommandType.SET_INDICATE_FOR_CHARACTERISTICS) {
                    upgrader.currentCommand = upgrader.nextProtocolStep();
                }
                if (upgrader.currentCommand == CommandType.WRITE_AUTH_RESPONSE_FOR_WECHAT) {
                    ApolloUpgradeSession.runWorkflowStep(upgrader, upgrader.currentCommand);
                } else {
                    // Any other step at this point is out of order for the workflow, so the
                    // connection is cancelled.
                    upgrader.closeConnection(DisconnectStatus.CANCEL);
                }
            }
        }
    }

    @Override
    public void onRepeatedAuth(String mac, AuthPacket data) {
       if(data==null){
           return;
       }
        // After the switch to APOLLO_UPGRADE, a repeated auth packet is only reported and logged.
        if (upgrader.protocolType == ProtocolType.APOLLO_UPGRADE) {
            String message = new StringBuilder().append("warning,repeat receive measure data from device.....").append(data.toString()).toString();
            BleLogReporter.getInstance().report(upgrader.deviceId, LogCategory.Upgrade_Message, true, message, null);
            BleLogger.log(this, message, 2);
        } else {
            upgrader.authKey = data.getKey();
            upgrader.setConnectState(DeviceConnectState.CONNECTED_SUCCESS);
            if (upgrader.currentCommand == CommandType.WRITE_AUTH_RESPONSE_FOR_WECHAT) {
                upgrader.currentCommand = upgrader.nextProtocolStep();
            }
            // The step runs only after a5Ready shows that an A5 write has been confirmed.
            if (upgrader.currentCommand == CommandType.WRITE_UPGRADE_MODE_TO_DEVICE && upgrader.a5Ready) {
                ApolloUpgradeSession.runWorkflowStep(upgrader, upgrader.currentCommand);
            }
        }
    }
}
