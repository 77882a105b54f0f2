/*
 * Holds one outbound write, meaning its bytes, target service and characteristic, write mode,
 * command code and response type, and at construction splits the bytes into hex-string chunks of
 * at most chunkSize bytes. addReceivedChunk then collects the hex of each write reported back.
 * Once as many have arrived as were sent, it checks that the two sets match, ignoring order.
 */
package com.calrovia.ble.connection.session;

import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.protocol.write.CharacteristicWriteType;
import com.calrovia.ble.sleep.ByteFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DataPackage {

    private byte[] content;
    private UUID service;
    private UUID characteristic;
    private int writeMode;
    private PacketProfile cmdCode;
    //写入方式
    private CharacteristicWriteType responseType;
    /**
     * Chunk size in bytes, so each chunk string holds up to 40 hex characters; it is read only in
     * the constructor.
     */
    private int chunkSize = 20;
    /**
     * Expected chunks as hex strings, in send order; with empty content this list stays empty.
     */
    private List chunks = new ArrayList();
    private List receivedChunks = new ArrayList();

    public DataPackage(byte[] content, UUID service, UUID characteristic,
                       int writeMode, PacketProfile cmdCode, CharacteristicWriteType responseType) {
        super();
        this.content = content;
        this.service = service;
        this.characteristic = characteristic;
        this.writeMode = writeMode;
        this.cmdCode = cmdCode;
        this.responseType = responseType;

        String hex = ByteFormatter.toHexString(content);
        int offset = 0;
        int length = 0;
        // 按 chunkSize 字节切分，offset 为字节位置，hex 中每字节占两个字符
        while (offset < content.length) {
            // Length is counted in hex characters, two per byte. For 45 bytes the chunks are 20,
            // 20 and 5 bytes, that is 40, 40 and 10 characters, and offset moves 0, 20, 40, 45.
            length = Math.min(chunkSize, content.length - offset) * 2;
            chunks.add(hex.substring(offset * 2, offset * 2 + length));
            offset += length / 2;
        }
    }

    public boolean addReceivedChunk(byte[] request) {
        boolean completed = false;
        receivedChunks.add(ByteFormatter.toHexString(request));

        // The comparison runs only when the count of received chunks equals the count of expected
        // chunks.
        if (receivedChunks.size() == chunks.size()) {
            List validList = new ArrayList(receivedChunks);

            // Each expected chunk removes at most one equal entry from the copy, so duplicates
            // must appear as often on both sides, and an empty copy means every received chunk was
            // matched.
            for (Object expected : chunks) {
                for (Object curValid : validList) {
                    if (expected.equals(curValid)) {
                        validList.remove(curValid);
                        break;
                    }
                }
            }
            completed = validList.size() == 0;
        }
        // Received chunks are cleared only on success, so a mismatched set stays in the list.
        if (completed) {
            receivedChunks.clear();
        }
        return completed;
    }


    public byte[] getContent() {
        return content;
    }


    public UUID getService() {
        return service;
    }


    public UUID getCharacteristic() {
        return characteristic;
    }


    public int getWriteMode() {
        return writeMode;
    }


    public PacketProfile getCmdCode() {
        return cmdCode;
    }


    public CharacteristicWriteType getResponseType() {
        return responseType;
    }


    @Override
    public String toString() {
        return "DataPackageA6 [content=" + content
                + ", service=" + service + ", characteristic=" + characteristic
                + ", writeMode=" + writeMode + ", cmdCode=" + cmdCode
                + ", responseType=" + responseType + "]";
    }
}
