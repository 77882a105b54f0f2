package com.calrovia.ble.message.notify;

import com.calrovia.ble.bean.constant.MessageType;
import com.calrovia.ble.sleep.ByteFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AncsContentData {

    // 消息Id
    private int messageId;
    // 消息标题长度
    private int titleLength = -1;
    // 消息内容长度
    private int contentLength = -1;

    public AncsContentData(byte[] data) {
        this.parseData(data);
    }

    private void parseData(byte[] data) {
        /*
         * index: 4,5,6,7 = 4byte的消息id
         * index: 8-(最后2个字节之前) = 属性节点
         */

        byte[] bytesMessageId = new byte[4]; // 消息ID
        System.arraycopy(data, 4, bytesMessageId, 0, bytesMessageId.length);
        this.messageId = ByteFormatter.bytesToInt(bytesMessageId);

        int index = 8; // 从第8位开始读取数据，
        int dataLength = data.length - index - 2; // 末尾2个Byte不解析
        if (dataLength > 0) { // 剩余数据大于0,说明还未读完
            byte[] nodes = new byte[dataLength];
            System.arraycopy(data, index, nodes, 0, nodes.length);
            int position = 0;
            while (position < nodes.length) {
                byte nodeCode = nodes[position];
                int nodeDataLength = 2; // 数据长度
                byte[] bytesNodeDataLength = new byte[nodeDataLength];
                System.arraycopy(nodes, position + 1, bytesNodeDataLength, 0, bytesNodeDataLength.length);
                int nodeLength = ByteFormatter.bytesToInt(bytesNodeDataLength); // 数据节点的值长度
                position += 1 + bytesNodeDataLength.length;
                switch (nodeCode) {
                    case 0x02: // 消息标题
                        titleLength = nodeLength;
                        break;
                    case 0x03: // 消息内容
                        contentLength = nodeLength;
                        break;
                    default:
                        position = nodes.length;
                        break;
                }
            }
        }
    }


    /**
     * 编码数据
     *
     * @param message
     * @return
     */
    public byte[][] encode(PhoneMessage message) {
        List<byte[]> packetList = buildPackets(message);
        byte[][] result = new byte[packetList.size()][];
        for (int i = 0; i < packetList.size(); i++) {
            byte[] msgBytes = packetList.get(i);
            result[i] = MessageHelper.toChunks(msgBytes);
        }
        return result;
    }

    /**
     * 构造发送数据包
     *
     * @param message
     * @return
     */
    private List<byte[]> buildPackets(PhoneMessage message) {

        byte[] titleBuffer = null;
        byte[] contentBuffer = null;
        String content = message.getAppMessage().getContent();
        String title = message.getAppMessage().getTitle();
        if (message.getAppMessage().getType() == MessageType.WECHAT) {
            content = MessageHelper.stripCountPrefix(content);
            content = MessageHelper.stripSenderPrefix(content, title);
        }

        if (titleLength != -1) {
            titleBuffer = ByteFormatter.truncate(title, titleLength).getBytes();
            if (titleBuffer == null || titleBuffer.length == 0) {
                titleBuffer = " ".getBytes();
            }
        }
        if (contentLength != -1) {
            contentBuffer = ByteFormatter.truncate(content, contentLength).getBytes();
            if (contentBuffer == null || contentBuffer.length == 0) {
                contentBuffer = " ".getBytes();
            }
        }
        int headerLength = 9; // 消息包头
        int footerLength = 2; // 校验码
        int packetLength = 250;
        // 内容载体包的最大长度,扣除每20字节chunk的序号与长度前缀、包头和校验码
        int maxLength = packetLength - (packetLength / 20 + 1) - headerLength - footerLength;
        List<byte[]> nodeList = new ArrayList<byte[]>();
        int nodeIndex = 0;
        // 将标题和内容数据追加到节点中
        nodeIndex = this.appendChunks((byte) 0x02, titleBuffer, maxLength, nodeList, nodeIndex);
        nodeIndex = this.appendChunks((byte) 0x03, contentBuffer, maxLength, nodeList, nodeIndex);
        if (nodeIndex != 0) {
            byte[] lastNode = new byte[nodeIndex];
            System.arraycopy(nodeList.get(nodeList.size() - 1), 0, lastNode, 0, nodeIndex);
            nodeList.set(nodeList.size() - 1, lastNode); // 将原节点删除替换
            byte[] chunk = nodeList.get(nodeList.size() - 1);
        }
        List<byte[]> msgList = new ArrayList<byte[]>();
        int commandStartIndex = 0xC1;
        int packetType = 0x04;
        int totalIndex = 0;

        // 消息部分字节转换
        byte[] msgIdBuff = ByteFormatter.intToBytes(message.getId());
        int count = nodeList.size() % 256;
        byte bMsgCount = (byte) (count & 0x0ff);
        byte bChunkCount;
        for (int i = 0; i < nodeList.size(); i++) {
            count = ((i + 1) & 0x0ff) % 256;
            bChunkCount = (byte) (count & 0x0ff);
            byte[] chunks = nodeList.get(i);
            int chunkLength = (headerLength - 1) + chunks.length + footerLength;
            totalIndex = 0;
            byte[] cmdArraysStart = new byte[headerLength + chunks.length + footerLength];
            cmdArraysStart[totalIndex++] = (byte) commandStartIndex; // 命令
            cmdArraysStart[totalIndex++] = (byte) packetType;
            System.arraycopy(msgIdBuff, 0, cmdArraysStart, totalIndex, msgIdBuff.length); // 消息id
            totalIndex += msgIdBuff.length; // 消息id
            cmdArraysStart[totalIndex++] = bMsgCount; // 消息总包数
            cmdArraysStart[totalIndex++] = bChunkCount; // 第几包
            System.arraycopy(chunks, 0, cmdArraysStart, totalIndex, chunks.length);
            totalIndex += chunks.length;
            short checksum = (short) MessageHelper.computeChecksum(cmdArraysStart);
            byte[] lBuff = ByteFormatter.shortToBytes(checksum);
            System.arraycopy(lBuff, 0, cmdArraysStart, totalIndex, lBuff.length); // 校验码
            totalIndex += lBuff.length;
            msgList.add(cmdArraysStart);

        }
        return msgList;
    }

    private int appendChunks(byte attr, byte[] buffers, int maxLength, List<byte[]> packets,
                             int nodeIndex) {
        if (buffers != null) {
            byte[] nodeBuffers = ByteFormatter.shortToBytes((short) buffers.length);
            int attrLength = nodeBuffers.length;
            int position = 0;
            int attributeIndex = 0;
            while (position < buffers.length) {
                byte[] nodes;
                if (nodeIndex != 0 && maxLength - nodeIndex > 1 + attrLength) {
                    // 继续填充最后一个节点,该节点已在列表中
                    nodes = packets.get(packets.size() - 1);
                } else {
                    if (nodeIndex != 0) {
                        // 剩余空间不足以容纳节点头部和内容,截断最后一个节点
                        packets.set(packets.size() - 1, Arrays.copyOf(packets.get(packets.size() - 1), nodeIndex));
                        nodeIndex = 0;
                    }
                    nodes = new byte[maxLength];
                    packets.add(nodes);
                }
                // 节点头部
                nodes[nodeIndex++] = attr; // 第一个字节为属性
                System.arraycopy(nodeBuffers, attributeIndex, nodes, nodeIndex, attrLength); // 属性数据长度
                nodeIndex += attrLength; // 内容头属性长度
                int capacity = maxLength - nodeIndex; // 剩余容量
                int remainingLength = buffers.length - position;
                // 内容载体的长度
                int length = Math.min(capacity, remainingLength);
                System.arraycopy(buffers, position, nodes, nodeIndex, length); // 填充内容
                nodeIndex += length; // 剩余部分
                position += length; // 总体读取数量累计
                if (position < buffers.length) {
                    nodeIndex = 0;
                }
            }
        }
        return nodeIndex;
    }

    public int getMessageId() {
        return messageId;
    }


    @Override
    public String toString() {
        return "AncsGetContentData [messageId=" + messageId + ", titleLenght=" + titleLength + ", contentLenght="
                + contentLength + "]";
    }

}
