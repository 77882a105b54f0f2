/*
 * Builds outgoing device frames as hex strings and decodes incoming BaseRequestMessage payloads.
 * All frame builders except the time sync one put a command as text into a protobuf message's data
 * field, serialise the message, add a header beginning with "fe01" and a length, and pass the hex
 * string to splitIntoChunks, which cuts it into 40-character pieces. There are two header layouts:
 * buildFrames uses the caller's packet number and profile, while the sync and alarm builders use
 * fixed fields and the session's base request. Separate helpers map short hex codes to
 * PacketProfile values and build a text segment string.
 */
package com.calrovia.ble.packet;

import com.calrovia.ble.bean.PedometerAlarmClock;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.config2.CryptoUtil;
import com.calrovia.ble.sleep.ByteFormatter;
import com.calrovia.ble.sleep.UuidFormatter;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PacketBuilder {
	private static final String TAG = PacketBuilder.class.getSimpleName();
	public static final byte PUSH_COMMAND_TARGET_STATE_STEP = 1;										// 目标字段_步
	public static final byte PUSH_COMMAND_TARGET_STATE_CALORIES = 2;									// 目标字段_卡路里
	public static final byte PUSH_COMMAND_TARGET_STATE_DISTANCE = 3;									// 目标字段_公里
	public static final byte PUSH_COMMAND_TARGET_STATE_EXERCISE_AMOUNT = 4;					// 目标字段_运动量

	public static final byte PUSH_COMMAND_DELETE_FLAG_SAVE = 0;
	public static final byte PUSH_COMMAND_DELETE_FLAG_DELETE = 1;
	public static final byte PUSH_COMMAND_DELETE_FLAG_RESEND = 2;
	
	
	/**
	 * No case changes isExist, so the result is true for every non-null profile; a null argument
	 * makes the enum switch throw NullPointerException.
	 */
	public static boolean isSupportedProfile(PacketProfile profiles) {

		boolean isExist = true;
		switch (profiles) {
		case PEDOMETER_DATA_C7:
		case PEDOMETER_DATA_CA:
		case PEDOMETER_DATA_C9:
		case PEDOMETER_DATA_CE:
		case WEIGHT_DATA_CC:
		case WEIGHT_DATA_C3:case PEDOMETER_DATA_80:
		case PEDOMETER_DATA_82:
		case PEDOMETER_DATA_8B:
		case PEDOMETER_DATA_83:
		case PEDOMETER_DATA_8C:
			break;

		default:
			break;
		}

		return isExist;
	}

	public static PacketProfile profileFromHex(String profileHex) {
		// Null or empty input yields UNKNOWN before any comparison.
		if (profileHex == null || profileHex.length() <= 0)
			return PacketProfile.UNKNOWN;
		// Matching ignores case, so "C7" and "c7" give the same profile; any code not listed,
		// including one with extra spaces, falls through to UNKNOWN.
		if (profileHex.equalsIgnoreCase("c7")) {
			return PacketProfile.PEDOMETER_DATA_C7;
		} else if (profileHex.equalsIgnoreCase("ca")) {
			return PacketProfile.PEDOMETER_DATA_CA;
		} else if (profileHex.equalsIgnoreCase("c9")) {
			return PacketProfile.PEDOMETER_DATA_C9;
		} else if (profileHex.equalsIgnoreCase("ce")) {
			return PacketProfile.PEDOMETER_DATA_CE;
		} else if (profileHex.equalsIgnoreCase("cc")) {
			return PacketProfile.WEIGHT_DATA_CC;
		} else if (profileHex.equalsIgnoreCase("c3")) {
			return PacketProfile.WEIGHT_DATA_C3;
		} else if (profileHex.equalsIgnoreCase("80")) {
			return PacketProfile.PEDOMETER_DATA_80;
		} else if (profileHex.equalsIgnoreCase("82")) {
			return PacketProfile.PEDOMETER_DATA_82;
		} else if (profileHex.equalsIgnoreCase("8b")) {
			return PacketProfile.PEDOMETER_DATA_8B;
		} else if (profileHex.equalsIgnoreCase("83")) {
			return PacketProfile.PEDOMETER_DATA_83;
		} else if (profileHex.equalsIgnoreCase("8c")) {
			return PacketProfile.PEDOMETER_DATA_8C;
		} else if (profileHex.equalsIgnoreCase("50")) {
			return PacketProfile.PEDOMETER_DEVIE_INFO;
		} else if (profileHex.equalsIgnoreCase("51")) {
			return PacketProfile.DAILY_MEASUREMENT_DATA;
		} else if (profileHex.equalsIgnoreCase("52")) {
			return PacketProfile.SLEEP_DATA;
		}
		else if (profileHex.equalsIgnoreCase("98")) {
			return PacketProfile.GLUCOSE_METER_98;
		}
		else if (profileHex.equalsIgnoreCase("99")) {
			return PacketProfile.GLUCOSE_METER_99;
		}

		return PacketProfile.UNKNOWN;
	}

	/**
	 * 推送消息数据段设置为特征值
	 * 
	 * @param profile
	 * @param ChallengeTarget
	 * @param KfactorValue
	 * @param DeleteFlag
	 * @param source
	 */
	public static String buildSegmentString(String profile,float ChallengeTarget, float KfactorValue, int DeleteFlag, int source) {
		// The target is scaled by 100 and truncated, e.g. 12.345 becomes 1234; the K factor is
		// truncated without scaling.
		int ChallengeTargety = (int) (ChallengeTarget * 100);
		int KfactoryV = (int) KfactorValue;
		
		String str = "";
		str = str + profile;
		int tempCounter = 0;
		// Resulting layout: profile, the UuidFormatter header, "FE", six-digit target, "FE",
		// six-digit K factor, "01", delete flag, source.
		str = str + UuidFormatter.segmentHeader();
		String addStr = Integer.toHexString(ChallengeTargety);
		str = str + "FE";
		// Left-pads to six hex digits, e.g. 1250 gives "4e2", padded to "0004e2"; a longer value
		// is appended in full, and a negative one appears in Integer.toHexString's eight-digit
		// two's-complement form.
		for (tempCounter = 0; tempCounter < 6 - addStr.length(); tempCounter++) {
			str = str + "0";
		}
		str = str + addStr;
		str = str + "FE";
		addStr = Integer.toHexString(KfactoryV);
		for (tempCounter = 0; tempCounter < 6 - addStr.length(); tempCounter++) {
			str = str + "0";
		}
		str = str + addStr;

		str = str + "01";
		addStr = Integer.toHexString(DeleteFlag);
		// The delete flag is padded to eight digits and the source to six only for profile "50";
		// for other profiles a delete flag of 1 is appended as "1" rather than "00000001".
		if (profile.equals("50")) {
			for (tempCounter = 0; tempCounter < 8 - addStr.length(); tempCounter++) {
				str = str + "0";
			}
		}

		str = str + addStr;

		addStr = Integer.toHexString(source);
		if (profile.equals("50")) {
			for (tempCounter = 0; tempCounter < 6 - addStr.length(); tempCounter++) {
				str = str + "0";
			}
		}
		str = str + addStr;
		return str;
	}

	/**
	 * Frame before splitting: "fe01", four hex digits of 8 plus the body byte count, packetNumber
	 * in unpadded hex, the profile text, then the body hex. For example, a 10-byte body with
	 * packet number 20002 and profile "c7" gives "fe01" + "0012" + "4e22" + "c7" + 20 body digits,
	 * 34 characters in all, which come back as a single chunk.
	 */
	public static List<String> buildFrames(String profile,byte[] fileBody,int packetNumber) {
		
		String bodyHex = ByteFormatter.toHexString(fileBody);

		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("fe01");
		String DataLength = "";
		// The body hex has two digits per byte, so halving its length gives the byte count.
		DataLength = addZero(Integer.toHexString(8 + bodyHex.length() / 2), 4);

		stringBuffer.append(DataLength);
		stringBuffer.append(Integer.toHexString(packetNumber));
		stringBuffer.append(profile);
		stringBuffer.append(bodyHex);
		return splitIntoChunks(stringBuffer.toString(), packetNumber);
	}

	/**
	 * Parses the bytes as a BaseRequestMessage and returns field 2 decoded as UTF-8 text; a parse
	 * failure is printed and the empty string is returned.
	 */
	public static String decodeResponseData(byte[] receivedData) {
		String returnData = "";
		try{
			BaseRequestMessage baseRequest = BaseRequestMessage.parseFrom(receivedData);
			returnData = baseRequest.getData().toStringUtf8();
		}
		catch(InvalidProtocolBufferException e){e.printStackTrace();}
		return returnData;
	}
	
	/**
	 * Parses the same way but returns the data bytes as hex, and returns the empty string when
	 * parsing fails.
	 */
	public static String decodeRequestData(byte[] receivedData) {
		String returnData = "";
		BaseRequestMessage baseRequest = null;
		try{
			baseRequest = BaseRequestMessage.parseFrom(receivedData);
		}
		catch(InvalidProtocolBufferException e){e.printStackTrace();}
		if(baseRequest == null || baseRequest.getData() == null)return returnData;
		returnData = ByteFormatter.toHexString(baseRequest.getData().toByteArray());
		return returnData;
	}

	
	/**
	 * Left-pads the string with zeros up to the given length.
	 */
	private static String addZero(String str, int length) {
		// A string already at or beyond the target length comes back unchanged and is never
		// truncated; addZero("12", 4) gives "0012".
		String retStr = "";
		for (int i = 0; i < length - str.length(); i++) {
			retStr = retStr + "0";
		}
		retStr = retStr + str;
		return retStr;
	}

	/**
	 * get data of reset or unReset ;
	 * @param profile
	 * @param isResend : reset or unReset
	 * @param sourceType
	 */
	public static List<String> buildSwitchPackets(String profile,boolean isResend,String sourceType) {
		// The data field carries ASCII text: the source type followed by "01" to resend or "00"
		// not to, so source "ab" with resend gives the four characters "ab01".
		BaseResponseMessageBuilder baseResponseBuilder = BaseResponseMessage.newBuilder();
		baseResponseBuilder.setBaseResponse(buildInitRequest());
		StringBuffer stringBuffer1 = null;
		try {
			stringBuffer1 = new StringBuffer();
			stringBuffer1.append(sourceType);
			if (isResend) {
				stringBuffer1.append("01");
			} else {
				stringBuffer1.append("00");
			}
			// Java always provides the UTF-8 charset, so this catch is not reached in practice.
			baseResponseBuilder.setData(ByteString.copyFrom(stringBuffer1.toString(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Packet number 20002 is shared with buildToggleFrames and buildSwitchPacketsWithSuffix.
		return buildFrames(profile, baseResponseBuilder.build().toByteArray(), 20002);
	}
	
	/**
	 * Build switch command frame, asking the device to resend its data or not
	 * @param profile
	 * @param isResend 
	 * @param sourceType 
	 * @return
	 */
	public static List<String> buildToggleFrames(String profile,boolean isResend,String sourceType){
		// Given the same arguments, this produces the same message and frames as
		// buildSwitchPackets.
		BaseResponseMessageBuilder baseResponseBuilder = BaseResponseMessage.newBuilder();
		baseResponseBuilder.setBaseResponse(buildInitRequest());
		StringBuffer stringBuffer1 = null;
		try {
			stringBuffer1 = new StringBuffer();
			stringBuffer1.append(sourceType);
			if(isResend){
				stringBuffer1.append("01");
			}else{
				stringBuffer1.append("00");
			}
			baseResponseBuilder.setData(ByteString.copyFrom(stringBuffer1.toString(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return buildFrames(profile, baseResponseBuilder.build().toByteArray(), 20002);
	}
	
	/**
	 * Build switch command frames carrying the data source and data type.
	 * @param profile
	 * @param isResend
	 * @param dataSource
	 * @param dataType
	 * @return
	 */
	public static List<String> buildSwitchPacketsWithSuffix(String profile,boolean isResend,String dataSource,String dataType){
		BaseResponseMessageBuilder baseResponseBuilder = BaseResponseMessage.newBuilder();
		baseResponseBuilder.setBaseResponse(buildInitRequest());
		StringBuffer stringBuffer1 = null;
		try {
			stringBuffer1 = new StringBuffer();
			// The text is the data source, the data type, a fixed "01", then the resend flag, so
			// "a", "b" and resend give "ab0101".
			stringBuffer1.append(dataSource);
			stringBuffer1.append(dataType);
			stringBuffer1.append("01");
			if(isResend){
				stringBuffer1.append("01");
			}else{
				stringBuffer1.append("00");
			}
			baseResponseBuilder.setData(ByteString.copyFrom(stringBuffer1.toString(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return buildFrames(profile, baseResponseBuilder.build().toByteArray(), 20002);
	}
	

	/**
	 * Divided into a number of groups of data, each group contains 20.
	 * @param hex
	 * @param packageNumber
	 * @return
	 */
	public static List<String> splitIntoChunks(String hex, int packageNumber) {
		List<String> sendBytes = new ArrayList<String>();// The save data the packet after separating
		// Forty hex characters make one 20-byte piece.
		int lengthY = 40;// Length of one packet
		int length = hex.length();// Full data length
		int chunkCount = length / lengthY;// group number
		int fragmentLength = length % lengthY;// remainder
		// Full pieces come first, in order; a 90-character input gives two 40-character pieces and
		// a 10-character tail, and an empty input gives an empty list.
		for (int i = 0; i < chunkCount; i++) {
			String chunk = hex.substring(i * lengthY, i * lengthY + lengthY);// Intercept data,lengthY is the interval
			// Spaces are removed after cutting, so a piece that contained spaces ends up shorter
			// than 40 characters.
			chunk = chunk.replace(" ", "");
			sendBytes.add(chunk);
		}
		if (fragmentLength > 0) {
			String chunk = hex.substring(chunkCount * lengthY, hex.length());
			// Only packet number 30001 pads the tail to 40 characters through ByteFormatter.padTo;
			// every number passed in this class leaves the tail short.
			if(packageNumber == 30001){
				chunk = ByteFormatter.padTo(chunk, 40);
			}
			chunk = chunk.replace(" ", "");
			sendBytes.add(chunk);
		}
		return sendBytes;
	}

	/**
	 * Sends the fixed command bytes 0x91 0x01 0x00 along with the current session's base request;
	 * buildAlarmPackets falls back to this when alarms are disabled.
	 */
	public static List<String> buildDefaultSyncPackets(){
		byte[] data = new byte[]{
				(byte)0x91,
				(byte)0x01,
				(byte)0x00
		};
		String command = ByteFormatter.toHexString(data);
		StringBuffer stringBuffer1 = new StringBuffer();
		stringBuffer1.append(command);
		PushRequestBuilder pushRequestBuilder = PushRequest.newBuilder();
		pushRequestBuilder.setBaseRequest(SessionInfo.getBaseRequest());
		try {
			// The data field receives the text from ByteFormatter, not the raw command bytes, so
			// each hex digit becomes one ASCII byte.
			pushRequestBuilder.setData(ByteString.copyFrom(stringBuffer1.toString(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		
		StringBuffer stringBuffer = new StringBuffer();
         
		String framebody = ByteFormatter.toHexString(pushRequestBuilder.build().toByteArray());
		stringBuffer.append("fe01");
		String DataLength = "";
		// The length is the body byte count plus 8, e.g. a 30-byte body gives 38, written as
		// "0026".
		int LengthV = framebody.length()/2+4+2+2;
		DataLength = PacketBuilder.addZero(Integer.toHexString(LengthV), 4);
		stringBuffer.append(DataLength);
		// Unlike buildFrames, this header has the fixed fields "7531" and "0000" where buildFrames
		// places the packet number and profile.
		stringBuffer.append("7531");
		stringBuffer.append("0000");
		stringBuffer.append(framebody);
		// 5555555 is not 30001, so the last piece is sent unpadded.
		return splitIntoChunks(stringBuffer.toString(), 5555555);
	}
	
	/**
	 * Same framing as buildDefaultSyncPackets, with the caller's command bytes in place of the
	 * fixed ones.
	 */
	public static List<String> buildSyncPackets(byte[] data){
		StringBuffer stringBuffer1 = new StringBuffer();
		String command = ByteFormatter.toHexString(data);
		stringBuffer1.append(command);
		PushRequestBuilder pushRequestBuilder = PushRequest.newBuilder();
		pushRequestBuilder.setBaseRequest(SessionInfo.getBaseRequest());
		try {
			pushRequestBuilder.setData(ByteString.copyFrom(stringBuffer1.toString(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		
		StringBuffer stringBuffer = new StringBuffer();
         
		String framebody = ByteFormatter.toHexString(pushRequestBuilder.build().toByteArray());
		stringBuffer.append("fe01");
		String DataLength = "";
		int LengthV = framebody.length()/2+4+2+2;
		DataLength = PacketBuilder.addZero(Integer.toHexString(LengthV), 4);
		stringBuffer.append(DataLength);
		stringBuffer.append("7531");
		stringBuffer.append("0000");
		stringBuffer.append(framebody);
		return splitIntoChunks(stringBuffer.toString(), 5555555);
	}
	
	public static List<String> buildAlarmPackets(boolean enable,List<PedometerAlarmClock> list){
		if(enable){
			// encodeAlarms returns null for a null or empty list.
			StringBuffer stringBuffer1 = encodeAlarms("91", list);
			PushRequestBuilder pushRequestBuilder = PushRequest.newBuilder();
			pushRequestBuilder.setBaseRequest(SessionInfo.getBaseRequest());
			try {
				pushRequestBuilder.setData(ByteString.copyFrom(stringBuffer1.toString(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			StringBuffer stringBuffer = new StringBuffer();
	         
			String framebody = ByteFormatter.toHexString(pushRequestBuilder.build().toByteArray());
			stringBuffer.append("fe01");
			String DataLength = "";
			int LengthV = framebody.length()/2+4+2+2;
			DataLength = PacketBuilder.addZero(Integer.toHexString(LengthV), 4);
			stringBuffer.append(DataLength);
			stringBuffer.append("7531");
			stringBuffer.append("0000");
			stringBuffer.append(framebody);
			return splitIntoChunks(stringBuffer.toString(), 5555555);
		}else{
			return buildDefaultSyncPackets();
		}
	}
	

	/**
	 * Builds the alarm command as hex text: four header bytes (0x91, 0x01, 0x01, alarm count)
	 * followed by nine bytes per alarm.
	 */
	private static StringBuffer encodeAlarms(String command,List<PedometerAlarmClock> list){
		if(list == null || list.size() <= 0){
			return null;
		}
		StringBuffer stringBuffer = new StringBuffer();
		// 4 header bytes, then 9 bytes per alarm clock
		int contentLength = 4 + list.size() * 9;
		// The array is sized by the full list length while at most five alarms are written, so
		// slots past the fifth stay zero; the count byte still holds the full size, cast to a
		// byte.
		byte[] data = new byte[contentLength];
		data[0] = (byte)0x91;
		data[1] = (byte)0x01;
		data[2] = (byte)0x01;
		data[3] = (byte)list.size();
		
		int index = 4;
		
		int clockCount = 5;
		if(list.size() < clockCount)clockCount = list.size();
		// index rises by eight per alarm and i by one, so alarm i starts at byte 4 + 9*i; alarm 1,
		// for example, starts at byte 13.
		for(int i = 0 ; i < clockCount;i++){
			// Each alarm's first byte is its position in the list.
			data[index + i] = (byte)i;
			
			++index;
			
			PedometerAlarmClock clock = list.get(i);
			// A null alarm skips the same eight positions that a filled one writes, leaving them
			// zero, so later alarms stay aligned.
			if(clock == null){index += 7;continue;}
			data[index + i] = (byte)0x00;
			// The remaining eight bytes are: enabled flag, hour, minute, repeat-day mask,
			// vibration mode, duration, first intensity and second intensity.
			if(clock.isEnableSwitch()){
				data[index + i] = (byte)0x01;
			}
			++index;
			data[index + i] = (byte)CryptoUtil.parseHour(clock.getTime());
			++index;
			data[index + i] = (byte)CryptoUtil.parseMinute(clock.getTime());
			++index;
			data[index + i] = CryptoUtil.encodeRepeatDays(clock.getRepeatDay());
			++index;
			data[index + i] = (byte)clock.getVibrationMode().getValue();
			++index;
			// Durations above 60 are capped at 60; smaller values, including negatives, are cast
			// unchanged.
			data[index + i] = (clock.getVibrationDuration() > 60)?((byte)60):((byte)clock.getVibrationDuration());
			++index;
			data[index + i] = (byte)clock.getVibrationIntensity1();
			++index;
			data[index + i] = (byte)clock.getVibrationIntensity2();
		}
		
		stringBuffer.append(ByteFormatter.toHexString(data));
		return stringBuffer;
	}
	
	/**
	 * The data field is the one-character text "0"; the profile argument does not affect the
	 * message.
	 */
	private static byte[] buildQueryRequest(String profile) {
		BaseResponse baseResponse = buildInitRequest();
		CommandBuilder commandBuilder = CommandMessage.newBuilder();
		commandBuilder.setBaseResponse(baseResponse);
		commandBuilder.setData(ByteString.copyFromUtf8("0"));
		return commandBuilder.build().toByteArray();
	}

	private static byte[] buildTimeSyncRequest(String profile) {
		TimeSyncRequestBuilder timeSyncRequestBuilder = TimeSyncRequest.newBuilder();
		timeSyncRequestBuilder.setBaseResponse(buildInitRequest());
		timeSyncRequestBuilder.setType(1);
		timeSyncRequestBuilder.setVersion(2);
		Calendar currentTime = Calendar.getInstance();
		// getRawOffset leaves out daylight saving, and integer division drops fractional hours, so
		// a +5:30 zone (19800000 ms) sends 5 and a -3:30 zone sends -3.
		long timeOffSet = currentTime.getTimeZone().getRawOffset();
		timeSyncRequestBuilder.setTimeZone((int) (timeOffSet / (1000 * 60 * 60)));
		// Seconds since the epoch, narrowed to int.
		int currentSeconds = (int) (currentTime.getTimeInMillis() / 1000);
		timeSyncRequestBuilder.setTime(currentSeconds);
		return timeSyncRequestBuilder.build().toByteArray();
	}

	/**
	 * A BaseResponse with only code 1 set; the command builders use it as their header message.
	 */
	public static BaseResponse buildInitRequest() {
		BaseResponseBuilder baseResponseBuilder = BaseResponse.newBuilder();
		baseResponseBuilder.setCode(1);
		return baseResponseBuilder.build();
	}

	/**
	 * Builds the query request frames.
	 * @param profile profile hex code
	 * @return the frames as hex strings
	 */
	public static List<String> buildQueryPackets(String profile) {
		// Query frames and update-mode frames share packet number 20001 and differ only in their
		// data text.
		byte[] queryData = buildQueryRequest(profile);
		return buildFrames(profile, queryData, 20001);
	}

	public static List<String> buildTimeSyncPackets(String profile) {
		byte[] timeSyncData = buildTimeSyncRequest(profile);
		return buildFrames(profile, timeSyncData, 20003);
	}

	public static List<String> buildUpdateModePackets(String profile) {
		BaseResponse baseResponse = buildInitRequest();
		CommandBuilder commandBuilder = CommandMessage.newBuilder();
		commandBuilder.setBaseResponse(baseResponse);
		// The data text "update mode" is encoded as eleven UTF-8 bytes.
		commandBuilder.setData(ByteString.copyFromUtf8("update mode"));
		byte[] modeData = commandBuilder.build().toByteArray();
		return buildFrames(profile, modeData, 20001);
	}
}
