/*
 * Handles decoded device packets for an A6DeviceSession. Most types record the packet's sequence,
 * check its checksum, answer with a positive or negative writeAck and then update session state.
 * The login packet derives the device ID and sets authenticated, and the init packet stores
 * initConfig. ACK packets drive the command queue: success removes the head and sends the next,
 * while FAIL resends the head. A null login, init, setting or user-info packet ends the connection
 * with CANCEL.
 */
package com.calrovia.ble.connection.session;

import android.os.Message;

import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.config2.protocol.ConnectStep;
import com.calrovia.ble.core.packet.Packet;
import com.calrovia.ble.connection.parser.PacketResult;
import com.calrovia.ble.broadcast.ParseResultListener;
import com.calrovia.ble.core.log.BleLogger;
import com.calrovia.ble.sleep.ByteFormatter;
import com.calrovia.ble.util.profile.ProfileParser;

import java.util.Collection;

class PacketHandler extends ParseResultListener {

    final A6DeviceSession workflow;

    PacketHandler(A6DeviceSession workflow) {
        this.workflow = workflow;
    }

    @Override
    public void onPacketsBatch(String deviceMac, Collection deviceDataPacket) {
        if (deviceDataPacket != null) {
            // Batches are not processed, only logged.
            BleLogger.log(this, "PedometerProtocolHandler Warning....receive untreated packet" + deviceDataPacket.toString(), 3);
        }
    }

    /**
     * 数据采集包
     */
    @Override
    public void onMeasurePacket(String deviceMac, Packet deviceActionEvent) {
        if (deviceActionEvent != null) {
            BleLogger.log(this, "receive data package=" + deviceActionEvent.toString(), 3);
            // 记录当前连接序列
            workflow.sequenceNumber = deviceActionEvent.getSequence();
            if (deviceActionEvent.isChecksumValid()) {
                if (workflow.currentStep == ConnectStep.START_MEASURE_DATA) { // 开始接受数据采集状态
                    // Only the first valid measurement at START_MEASURE_DATA advances the
                    // workflow; later ones just get acked and forwarded.
                    workflow.handleWorkflowState(workflow.nextStep());
                }
                workflow.writeAck(true);
                Message message = workflow.handler.obtainMessage();
                // arg1 1 marks a measurement packet for the session handler.
                message.arg1 = 1;
                message.obj = deviceActionEvent;
                workflow.handler.sendMessage(message);
            } else {
                BleLogger.log(this, "Error! failed to receive data packet...reason crc error.", 1);
                workflow.writeAck(false);
            }
        }
    }

    @Override
    public void onLoginPacket(String deviceMac, Packet deviceActionEvent) {
        if (deviceActionEvent == null) {
            // The log line prints null here; the session is ended with CANCEL instead of acking.
            BleLogger.log(this, "Error ,failed to parse login request package=" + deviceActionEvent, 3);
            workflow.handleDisconnect(DisconnectStatus.CANCEL);
            return;
        }
        // 连接参数处理
        workflow.pendingPacket = deviceActionEvent;
        // 记录当前连接序列
        workflow.sequenceNumber = workflow.pendingPacket.getSequence();
        if (deviceActionEvent.isChecksumValid()) {
            BleLogger.log(this, "receive login request package=" + deviceActionEvent.toString(), 3);
            // Hex characters 4 to 16 are 6 bytes of the payload, so the payload needs at least 16
            // characters or substring throws. For payload "0000AABBCCDDEEFF" the key is
            // "AABBCCDDEEFF", which is combined with macAddress into the device ID.
            workflow.logonKey = deviceActionEvent.getPayload().substring(4, 16);
            String deviceId = workflow.computeXorKey(workflow.logonKey, workflow.macAddress);
            //记录设备ID
            workflow.deviceInfo.setDeviceId(deviceId);
            workflow.authenticated = true;
            //写入响应
            if (workflow.currentStep == ConnectStep.RECEIVE_AUTH) {
                // The ACK is written only at RECEIVE_AUTH. Its write completion, with
                // authenticated now true, is what lets GattEventHandler advance.
                workflow.writeAck(true);
            }
        } else {
            BleLogger.log(this, "Error,failed to receive auth request packet...reason crc error", 1);
            workflow.writeAck(false);
        }
    }

    /**
     * 认证成功后接收到的参数包
     */
    @Override
    public void onInitPacket(String deviceMac, Packet deviceActionEvent) {
        if (deviceActionEvent == null) {
            BleLogger.log(this, "Error ,failed to parse login request package=" + deviceActionEvent, 3);
            workflow.handleDisconnect(DisconnectStatus.CANCEL);
            return;
        }
        // 连接参数处理
        workflow.pendingPacket = deviceActionEvent;
        // 记录当前连接序列
        workflow.sequenceNumber = workflow.pendingPacket.getSequence();
        // 参数包，取消重传
        workflow.cancelResend();

        if (deviceActionEvent.isChecksumValid()) {
            BleLogger.log(this, "receive init request package=" + deviceActionEvent.toString(), 3);
            // The payload is a hex string, so it is turned back into bytes before parsing.
            workflow.initConfig = ProfileParser.parseInitConfig(ByteFormatter.hexToBytes(deviceActionEvent.getPayload()));

            if (workflow.currentStep == ConnectStep.WRITE_AUTH_RESPONSE) {
                // 鉴权响应写入后收到初始化参数，发送下一条缓存的指令
                workflow.commandQueue.poll();
                // At WRITE_AUTH_RESPONSE, the init packet stands for acceptance of the auth
                // response, so the queued response is dropped and the next cached command is sent.
                // The step is set directly without calling handleWorkflowState.
                workflow.sendCachedCommand((DataPackage) workflow.commandQueue.peek());
                workflow.currentStep = workflow.nextStep();
            }
            // 写入响应
            workflow.writeAck(true);

        } else {
            BleLogger.log(this, "Error,failed to receive auth request packet...reason crc error", 1);
            workflow.writeAck(false);
        }
    }

    @Override
    public void onAckPacket(String deviceMac, Packet deviceActionEvent) {
        // Any ACK cancels a pending resend, even the one rejected at RECEIVE_INIT.
        workflow.cancelResend();
        //获取ack的状态
        switch (workflow.currentStep) {
            case RECEIVE_INIT:
                // During RECEIVE_INIT an init packet, not an ACK, is expected, so the ACK is
                // logged and the queue is left untouched.
                BleLogger.log(this, "Error,receive flow , can not receive ack..." + workflow.currentStep, 1);
                break;
            default:
                BleLogger.log(this, "receive ack request package=" + deviceActionEvent.toString(), 3);
                // The payload is brought to 8 hex characters (4 bytes) by fillZero and read as an
                // int, which is then compared with the PacketResult codes.
                int resultState = ByteFormatter.bytesToInt(ByteFormatter.hexToBytes(ByteFormatter.fillZero(deviceActionEvent.getPayload(), 8)));
                if (PacketResult.SUCCESS.getCode() == resultState) {    // 指令执行成功
                    switch (workflow.currentStep) {
                        case WRITE_AUTH_RESPONSE:   // 鉴权响应成功，连接成功
                            // Only a successful ACK at WRITE_AUTH_RESPONSE reports the connection
                            // as established.
                            workflow.notifyConnectState(DeviceConnectState.CONNECTED_SUCCESS);
                            break;
                    }
                    // 删除缓存的指令
                    workflow.commandQueue.poll();
                    // 队列中存在连续写入的数据包，发送下一个数据包
                    workflow.sendCachedCommand((DataPackage) workflow.commandQueue.peek());
                    // Once at WAITING_TO_RECEIVE_DATA, ACKs only drain the queue and no longer
                    // move the workflow.
                    if (workflow.currentStep != ConnectStep.WAITING_TO_RECEIVE_DATA) {
                        workflow.handleWorkflowState(workflow.nextStep());
                    }
                } else if (PacketResult.FAIL.getCode() == resultState) {
                    // On FAIL the head is not polled and is sent again; any other code is only
                    // logged and the head stays queued.
                    workflow.sendCachedCommand((DataPackage) workflow.commandQueue.peek());
                    BleLogger.log(this, "Error,failed to ack packet...", 1);
                } else {
                    BleLogger.log(this, "Error,ack packet state ..." + resultState, 1);
                }
        }
    }

    @Override
    public void onSettingPacket(String deviceMac, Packet deviceActionEvent) {
        if (deviceActionEvent == null) {
            BleLogger.log(this, "Error ,failed to parse login request package=" + deviceActionEvent, 3);
            workflow.handleDisconnect(DisconnectStatus.CANCEL);
        } else {
            // 收到新的指令包，取消重发任务
            workflow.cancelResend();
            if (deviceActionEvent.isChecksumValid()) {
                BleLogger.log(this, "receive setting request package=" + deviceActionEvent.toString(), 3);
                String hexData = deviceActionEvent.getPayload();
                // For payload "0000001201", characters 4 to 8 give 0x0012 = 18 as the setting code
                // and characters 8 to 10 give 1 as the setting type.
                int settingCode = Integer.parseInt(hexData.substring(4, 8), 16);
                //写入响应
                workflow.writeAck(true);
                PacketProfile cmdCode = ProfileParser.toPacketProfile(settingCode);
                int settingType = Integer.parseInt(hexData.substring(8, 10), 16);
                // Type 0 reports a received profile and type 1 a changed one; other types are
                // acked but not reported.
                switch (settingType) {
                    case 0:
                        workflow.getPushCallback().onPacketProfileReceived(deviceMac, cmdCode, 9);
                        break;
                    case 1:
                        workflow.getPushCallback().onPacketProfileChanged(deviceMac, cmdCode);
                        break;
                }
            } else {
                BleLogger.log(this, "Error,failed to receive auth request packet...reason crc error", 1);
                workflow.writeAck(false);
            }
        }
    }

    @Override
    public void onUserInfoPacket(String deviceMac, Packet deviceActionEvent) {
        if (deviceActionEvent == null) {
            BleLogger.log(this, "Error ,failed to parse login request package=" + deviceActionEvent, 3);
            workflow.handleDisconnect(DisconnectStatus.CANCEL);
        } else {
            if (deviceActionEvent.isChecksumValid()) {
                BleLogger.log(this, "receive user info request package=" + deviceActionEvent.toString(), 3);
                //写入响应
                workflow.writeAck(true);
                Message message = workflow.handler.obtainMessage();
                // arg1 4 marks a user-info packet for the session handler.
                message.arg1 = 4;
                message.obj = deviceActionEvent;
                workflow.handler.sendMessage(message);
            } else {
                BleLogger.log(this, "Error,failed to receive user info or settings packet...reason crc error", 1);
                workflow.writeAck(false);
            }
        }
    }
}
