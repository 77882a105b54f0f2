/*
 * Holds one protocol command: its operating directive, the raw command bytes, and a list of
 * response packets, each stored and returned as given. The constructor sets the directive and data
 * through the setters, and the response list stays null until setResponsePacketList is called.
 */
package com.calrovia.ble.protocol;

import com.calrovia.ble.OnSettingListener;

import java.util.Arrays;
import java.util.List;

public class ProtocolMessage {
    /**
     * 操作指令
     */
    private OperatingDirective operatingDirective;
    private byte[] commandData;
    private OnSettingListener settingListener;
    /**
     * Raw List, so elements come back as Object and callers must cast each packet.
     */
    private List responsePacketList;

    public ProtocolMessage(OperatingDirective directiveId, byte[] data) {
        this.setOperatingDirective(directiveId);
        this.setCommandData(data);
    }

    public void setOperatingDirective(OperatingDirective operatingDirective) {
        this.operatingDirective = operatingDirective;
    }

    public void setResponsePacketList(List responsePacketList) {
        this.responsePacketList = responsePacketList;
    }

    public void setCommandData(byte[] commandData) {
        this.commandData = commandData;
    }

    public byte[] getCommandData() {
        return commandData;
    }

    public OperatingDirective getOperatingDirective() {
        return operatingDirective;
    }

    public List getResponsePacketList() {
        return responsePacketList;
    }

    /**
     * Arrays.toString prints the command bytes element by element instead of the array's identity
     * hash.
     */
    public String toString() {
        return "ProtocolMessage [operatingDirective=" + operatingDirective +
                ", commandData=" + Arrays.toString(commandData) + ", settingListener=" + settingListener + ", responsePacketlist=" + responsePacketList + "]";
    }

}
