package com.calrovia.ble.protocol.worker.pairing;

import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.broadcast.ParseResultListener;
import com.calrovia.ble.config2.CryptoUtil;
import com.calrovia.ble.config2.protocol.ConnectStep;
import com.calrovia.ble.connection.parser.PacketResult;
import com.calrovia.ble.connection.session.DataPackage;
import com.calrovia.ble.core.packet.Packet;
import com.calrovia.ble.sleep.ByteFormatter;

/**
 * Takes the packets an A6 scale sends an ActionReporter: its login (the auth key, and the device
 * id as the MAC XOR the key), its ACKs of the written packets, and its results of a register, bind
 * or unbind, which are answered with an ACK.
 */
class PairingParseListener extends ParseResultListener {

    final ActionReporter worker;

    PairingParseListener(ActionReporter worker) {
        this.worker = worker;
    }

    @Override
    public void onLoginPacket(String macAddress, Packet packet) {
        if (!packet.isChecksumValid()) {
            worker.sendAckPacket(false);
            return;
        }
        worker.authKey = packet.getPayload().substring(4, 16);
        worker.deviceInfo.setDeviceId(worker.xorAddress(worker.authKey, worker.deviceAddress));
        worker.authPending = true;
        if (ConnectStep.RECEIVE_AUTH == worker.currentStep) {
            worker.sendAckPacket(true);
        }
    }

    /** The written packet was taken: the next one goes out and the steps move on; refused, it is sent again. */
    @Override
    public void onAckPacket(String macAddress, Packet packet) {
        worker.cancelResend();
        int result = ByteFormatter.bytesToInt(ByteFormatter.hexToBytes(ByteFormatter.fillZero(packet.getPayload(), 8)));
        if (PacketResult.SUCCESS.getCode() == result) {
            if (ConnectStep.WRITE_AUTH_RESPONSE == worker.currentStep) {
                worker.notifyConnectState(DeviceConnectState.CONNECTED_SUCCESS);
            }
            worker.packetQueue.poll();
            worker.sendDataPackage((DataPackage) worker.packetQueue.peek());
            worker.handleStep(worker.nextStep());
        } else if (PacketResult.FAIL.getCode() == result) {
            worker.sendDataPackage((DataPackage) worker.packetQueue.peek());
        }
    }

    /** A result of the scale: [command answered, 1 done or 2 refused]. */
    @Override
    public void onMeasurePacket(String macAddress, Packet packet) {
        if (!packet.isChecksumValid() || packet.getContentHex().length() < 2) {
            worker.sendAckPacket(false);
            return;
        }
        worker.cancelResend();
        int command = Integer.parseInt(packet.getCommandHex(), 16);
        int result = Integer.parseInt(packet.getContentHex().substring(0, 2), 16);
        if (CryptoUtil.A6_REGISTER_COMMAND == command) {
            worker.registerResult = result;
            worker.registerResultPending = true;
        } else if (CryptoUtil.A6_BIND_COMMAND == command) {
            worker.bindResult = result;
        } else if (CryptoUtil.A6_UNBIND_COMMAND == command) {
            worker.unbindResult = result;
        }
        worker.sendAckPacket(true);
    }
}
