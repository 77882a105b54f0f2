/*
 * Reassembles notification chunks into one frame and hands the parsed frame to the listener. Each
 * chunk becomes uppercase hex text. A chunk arriving while enterNewPacket is true starts a frame
 * and supplies its byte length. Later chunks are appended to tempBuffer until that many hex
 * characters are held, and the first packetLen*2 of them go to parseFrame.
 */
package com.calrovia.ble.broadcast;

import android.text.TextUtils;

import com.calrovia.ble.core.packet.Packet;
import com.calrovia.ble.packet.PacketBuilder;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.sleep.ByteFormatter;

import java.util.UUID;

/**
 * 接收数据的分包拼接
 * 
 *
 */
public class BroadcastFrameAssembler extends DataParser{

	private LsDeviceInfo deviceInfo;

	// 是否刚开始解析包
	private boolean enterNewPacket;

	// 数据包长度
	private int packetLen;

	// 存储拼接的数据包
	private StringBuffer tempBuffer;

	//解析结果回调接口
	private ParseResultListener listener;

	public BroadcastFrameAssembler(LsDeviceInfo deviceInfo, ParseResultListener listener) {
		this.deviceInfo = deviceInfo;
		this.enterNewPacket = true;
		this.tempBuffer = new StringBuffer();
		this.listener=listener;
	}

	@Override
	public void onDataChanged(UUID characteristicUUID, byte[] value, String stringValue) {

		// 将data byte[]转成十六进制字符串
		StringBuilder stringBuilder = null;
		if (value != null && value.length > 0) {
			final int len = value.length;
			stringBuilder = new StringBuilder(len);
			for (byte byteChar : value) {
				stringBuilder.append(String.format("%02X ", byteChar));
			}
		}

		// 空数据不处理
		if (stringBuilder == null)
			return;

		String lowerHex = stringBuilder.toString().replace(" ", "");
		// 如果是新的包，求出包数据总长度
		if (enterNewPacket) {
			// Only a chunk holding the FE01 marker starts a frame. Otherwise packetLen becomes 0,
			// nothing is appended, the unpack check below passes at once, and the listener
			// receives the null that parseFrame returns for empty text.
			if (!lowerHex.contains("FE01") && !lowerHex.contains("fe01")) {
				packetLen = 0;
			} else {
				// The length counts bytes and is read from hex characters 4 to 8, which are the
				// third and fourth bytes. A header FE01 0014 gives packetLen 20, so 40 hex
				// characters must be collected.
				String sub = lowerHex.substring(4, 8);
				packetLen = Integer.valueOf(sub, 16);
				enterNewPacket = false;
			}

			tempBuffer.replace(0, tempBuffer.length(), "");
		}

		// 装包
		if (tempBuffer.length() < packetLen * 2)
			tempBuffer.append(lowerHex);

		// 解包
		if (tempBuffer.toString().length() >= packetLen * 2) {
			String tempStr = tempBuffer.toString();
			// Resetting the flag makes the next chunk start a new frame; hex beyond packetLen*2 in
			// the last chunk is dropped by the substring below.
			enterNewPacket = true;
			//解析数据包
			Packet actionEvent = parseFrame(tempStr.substring(0, packetLen * 2));
			listener.onOtherPacket(deviceInfo.getMacAddress(), actionEvent);
		}
	}

	/**
	 * 解析数据包
	 * @param data
	 * @return
	 */
	private Packet parseFrame(String data){
		if(TextUtils.isEmpty(data))
			return null;
		Packet actionEvent=new Packet();
		String packetData=data.replace(" ","");
		// Frame layout in hex characters: 0-4 marker, 4-8 byte length, 8-12 action type, 12-16 a
		// two-byte value stored as the sequence, then the content.
		int actionType=Integer.valueOf(packetData.substring(8,12),16);//Action type
		String mac=packetData.substring(12,16);
		// Content length is the frame length minus the eight header bytes, doubled for hex. With
		// length 0x0014 (20), the content is 12 bytes, characters 16 to 40.
		String actionContent=packetData.substring(16,16+(Integer.valueOf(packetData.substring(4,8),16)-8)*2);//Action content
		actionEvent.setPacketData(actionContent);
		actionEvent.setCommandId(actionType);
		actionEvent.setSequence(mac);
		if(10001 == actionType) {//无需额外处理
		}else if(10003 == actionType) {//无需额外处理
		}else if (10002 == actionType){
			// For the two protocol types handled, the content is turned back into bytes and
			// decoded, and the first two decoded characters become the command; any other protocol
			// type keeps the raw hex.
			if(ProtocolType.WECHAT_PEDOMETER.toString().equalsIgnoreCase(deviceInfo.getProtocolType())){
				//数据需要解包并解码
				byte content[]= ByteFormatter.hexStringToBytes(actionContent);
				String decodedData ="";
				String packetType ="";//数据包区分包类型
				if(content != null){
					decodedData = PacketBuilder.decodeResponseData(content);
					if(decodedData!=null&&!decodedData.equals("")){
						packetType = decodedData.substring(0,2);
					}
				}
				actionEvent.setPacketData(decodedData);
				actionEvent.setCommand(packetType);
			}else if(ProtocolType.WECHAT_CALL_PEDOMETER.toString().equalsIgnoreCase(deviceInfo.getProtocolType())){
				byte content[]= ByteFormatter.hexStringToBytes(actionContent);
				String decodedData ="";
				String packetType ="";//数据包区分包类型
				if(content != null){
					// The call-pedometer variant decodes with decodeRequestData instead of
					// decodeResponseData.
					decodedData = PacketBuilder.decodeRequestData(content);
					if(decodedData!=null&&decodedData.length()!=0){
						packetType = decodedData.substring(0,2);
					}
				}
				actionEvent.setPacketData(decodedData);
				actionEvent.setCommand(packetType);
			}

		}
		return actionEvent;
	}


}
