/*
 * Turns packets received while pairing a pedometer into steps of a PedometerSession's command
 * sequence. Each handler writes straight into the session's fields (loginRequest, lastAddress,
 * commandType, randomNumber and the pending flags), and moves to the next step only when the
 * session is already waiting for that packet. A packet that arrives early only raises a flag and
 * does not change commandType. A null login packet ends the session.
 */
package com.calrovia.ble.connection;

import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bean.constant.OperationCommand;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.core.log.BleLogger;
import com.calrovia.ble.core.log.category.LogCategory;
import com.calrovia.ble.protocol.listener.ConnectionListener;
import com.calrovia.ble.protocol.packet.BlePacket;
import com.calrovia.ble.protocol.workflow.CommandType;
import com.calrovia.ble.util.HexUtils;

import java.util.Collection;

/**
 * Handles packets received during pedometer pairing: validates login packets,
 * passes on random numbers, and processes confirmation packets.
 */
class PedometerPacketHandler extends ConnectionListener {

    final PedometerSession session;

    PedometerPacketHandler(PedometerSession session) {
        this.session = session;
    }

    @Override
    public void onLoginRequestReceived(String mac, BlePacket packet) {
        // A login packet that failed to parse cannot continue pairing, so the session is ended
        // with CANCEL and code -1.
        if (packet == null) {
            BleLogger.log(this, "Error ,failed to parse login request package=" + packet, 3);
            session.terminateSession(DisconnectStatus.CANCEL, -1);
            return;
        }

        // The packet and its source address are stored before the CRC check, so a packet with a
        // bad CRC still replaces the stored ones.
        session.loginRequest = packet;
        session.lastAddress = session.loginRequest.getSourceAddress();

        // On a CRC error nothing else happens: loginReceived is not set and the command is not
        // advanced.
        if (!packet.isCrcValid()) {
            BleLogger.log(this, "Error,failed to receive auth request packet...reason crc error", 1);
            return;
        }

        String logMessage = "receive login request package=" + packet.toString();
        BleLogger.log(this, logMessage, 3);
        session.loginReceived = true;

        // If the session is not connected yet, or is not at the indicate step, arrival is only
        // recorded in loginReceived and no command runs.
        if (!session.connected || session.commandType != CommandType.SET_INDICATE_FOR_CHARACTERISTICS) {
            return;
        }

        // The step after enabling indications must be the auth response; any other next step ends
        // the session with CANCEL and code 3.
        session.commandType = session.nextCommand();

        if (session.commandType == CommandType.WRITE_AUTH_RESPONSE) {
            session.startCommand(session.commandType);
            return;
        }

        session.terminateSession(DisconnectStatus.CANCEL, 3);
    }

    @Override
    public void onTextReceived(String text, String str) {

    }

    @Override
    public void onUntreatedPacketsReceived(String mac, Collection data) {
        if (data == null) {
            return;
        }
        String logMessage = "PedometerProtocolHandler Warning....receive untreated packet" + data.toString();
        BleLogger.log(this, logMessage, 3);
    }

    @Override
    public void onDataPacketReceived(String mac, BlePacket packet) {
        if (packet == null) {
            return;
        }

        BleLogger.log(this, "receive data package=" + packet.toString(), 3);
        // As with login packets, lastAddress is updated before the CRC is checked.
        session.lastAddress = packet.getSourceAddress();
        String hexCommand = packet.getCommandHex();

        if (!packet.isCrcValid()) {
            BleLogger.log(this, "Error! failed to receive data packet...reason crc error.", 1);
            return;
        }

        // The command field is parsed as hexadecimal; a non-hex string makes Integer.parseInt
        // throw.
        int command = Integer.parseInt(hexCommand, 16);

        if (command == PacketProfile.PEDOMETER_PAIRING_RANDOM.getCommndValue()) {
            // The random payload is the raw hex text after the source address plus two more
            // characters, for example, a 4-character address gives substring(6).
            String randomData = packet.getRawData().substring(session.lastAddress.length() + 2);
            byte[] randomBytes = HexUtils.hexToBytes(randomData);
            session.randomNumber = HexUtils.bytesToHex(randomBytes);

            // A random number that comes before the session waits for it is kept in randomNumber
            // and marked pending instead of being reported.
            if (session.commandType != CommandType.RECEIVE_RANDOM_NUMBER) {
                session.pendingRandomNumber = true;
                return;
            }

            session.commandType = session.nextCommand();

            String logMessage = "call back paired request random number";
            session.printLogMessage(session.getGeneralLogInfo(session.deviceId, logMessage, LogCategory.Pair_Results, null, true));

            session.getPacketListener().notifyCommand(session.deviceInfo.getMacAddress(),
                    OperationCommand.CMD_RANDOM_NUMBER);

        } else if (command == PacketProfile.PEDOMETER_PAIRING_CONFIRM.getCommndValue()) {
            if (session.commandType != CommandType.RECEIVE_CONFIRM_PAIR) {
                session.confirmPending = true;
                return;
            }

            // The confirm step only advances the sequence; the returned command is not stored in
            // commandType, unlike the random-number branch.
            session.nextCommand();

            String logMessage = "call back paired confirm";
            session.printLogMessage(session.getGeneralLogInfo(session.deviceId, logMessage, LogCategory.Pair_Results, null, true));

            session.getPacketListener().notifyPairingConfirmed(session.deviceInfo.getMacAddress());
        }
    }
}
