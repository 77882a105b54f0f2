/*
 * Static decoders that cut fields out of a hex text string and render each as display text. A
 * ParsePattern gives each field's character offset and SingleDataStructure. parseValue decodes one
 * keyed field, and parseTable walks the pattern's repeated group row by row. Both go through
 * parseField, which slices the text with sliceData and dispatches on the field's parse type to one
 * converter. Converters that fail return an empty string, a missing slice gives null, and offsets
 * and lengths count characters, so one byte is two of them.
 */
package com.calrovia.ble.broadcast.parse;

import com.calrovia.ble.core.log.EventReporter;
import com.calrovia.ble.report.LogEventType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

/**
 * 数据解析实现
 * 
 */
public class DataParser {
	/** 默认解析类型-字节数据填充 **/
	public static final int PARSE_TYPE_NORMAL = 0;

	/** 错误解析类型 **/
	public static final int PARSE_TYPE_ERROR = -1;

	/** 解析类型-ASCII **/
	public static final int PARSE_TYPE_TO_ASCII = 1;

	/** 解析类型-整数型 **/
	public static final int PARSE_TYPE_TO_INTEGER = 2;

	/** 解析类型-时间 **/
	public static final int PARSE_TYPE_TO_TIME_HM = 3;

	/** 解析类型-IEEE11073-16 float型 **/
	public static final int PARSE_TYPE_TO_FLOAT = 4;

	/** 解析类型-IEEE11073-16 SFLOAT型 **/
	public static final int PARSE_TYPE_TO_S_FLOAT = 5;

	/** 解析类型-状态集合 **/
	public static final int PARSE_TYPE_TO_STATUS_COLLECTION = 6;
	
	/**解析类型-睡眠状态 8bit数据域*/
	public static final int PARSE_TYPE_TO_SLEEP_STATUS = 7;

	/** 解析类型-电量 **/
	public static final int PARSE_TYPE_TO_BATTERY_VOLTAGE = 8;

	/**解析类型-下一个数据域类型*/
	public static final int PARSE_TYPE_TO_DATA_WITH_NEXT_TYPE = 9;
	
	/**解析类型-单字节(有符号)**/
	public static final int PARSE_TYPE_TO_BYTE = 10;
	
	/**解析类型-UTC时间**/
	public static final int PARSE_TYPE_TO_DELTA_UTC = 11;
	
	/**解析类型-MAC地址**/
	public static final int PARSE_TYPE_TO_MAC = 12;
	
	/** 解析类型-称量状态 **/
	public static final int PARSE_TYPE_TO_MEASUREMENT_STATUS = 13;
	
	
	
	/** 解析类型-自变量 **/
	public static final int PARSE_TYPE_CHANGABLE = 14;

	/** 电量基准电压 **/
	public static final float BASE_BATTERY_VOLTAGE = 1.6f;

	/**
	 * UTC时间基准值
	 */
	public static final int BASE_UTC_DELTA = 5;

	/** 冒号分隔符 **/
	public static final String SEPARATOR_TIME_COLON = ":";
	
	/** 逗号分隔符 **/
	public static final String SEPARATOR_TEXT_COMMA = ",";
	
	/** 分号分隔符 **/
	public static final String SEPARATOR_TEXT_SEMICOLON = ";";

	/**
	 * 解析单值
	 * 
	 * @param data
	 *            需要解析的接收数据
	 * @param mapping
	 *            解析映射集合
	 * @param key
	 *            需要解析数据域的标识键
	 * @return parseValue 解析后的数据域值
	 */
	public static String parseValue(String data, ParsePattern mapping, String key) {
		String parseValue = null;
		if (data == null || mapping == null)
			return parseValue;
		// The key must have been added to the pattern, since parseField reads the structure's
		// length directly.
		SingleDataStructure dataStructure = mapping.getStructure(key);
		int offset = mapping.getOffset(key);
		parseValue = parseField(data, offset, dataStructure);
		return parseValue;
	}

	/**
	 * 解析多值
	 * 
	 * @param data
	 *            需要解析的接收数据
	 * @param mapping
	 *            解析集合
	 * 
	 * @return 解析后的数据域值集合
	 */
	public static String[][] parseTable(String data, ParsePattern mapping) {
		String[][] parsevalue = null;
		if (data == null || mapping == null)
			return parsevalue;
		// Columns are the loop group's structures, and rows begin at the loop start offset, not at
		// 0.
		List list = mapping.getStructures();
		int parsetype = mapping.getParseType();
		int count = mapping.getRepeatCount();
		int offset = mapping.getLoopStart();
		int columnCount = list.size();
		switch (parsetype) {
		case ParsePattern.LOOPER_PARSE_TYPE_NORMAL: {
			// A repeat count of -1 or less means repeat to the end of the data. With 40
			// characters, loop start 8 and a group length of 8, count becomes (40-8)/8 = 4 rows,
			// and a trailing partial group is left out.
			if(count <= ParsePattern.LOOP_TIMES_TO_END_OF_PATTERN){
				int unit = mapping.getTotalLength();
				count = (data.length() - offset) / unit;
			}
			parsevalue = new String[count][columnCount];
			// The offset advances continuously across rows, so row i, column j starts at loopStart
			// + i*group length + that column's offset in the group.
			for (int i = 0; i < count; i++) {
				for (int j = 0; j < columnCount; j++) {
					SingleDataStructure dataStructure = (SingleDataStructure) list.get(j);
					parsevalue[i][j] = parseField(data, offset, dataStructure);
					offset += dataStructure.getLength();
				}
			}
			break;
		}
		// This mode expands run-length pairs into column 0 only. The first column must decode to
		// value,flag text, as parseDataWithNextType produces. Flag 0 adds one row, and flag 1
		// reads a count from the second column and repeats the value that many times. The array
		// has repeatCount rows, so the expanded rows must not exceed it.
		case ParsePattern.LOOPER_PARSE_TYPE_UPZIPPING: {
			int rowIndex = 0;
			int tempCount = 0;
			int subCount = 0;
			String value1 = null;
			parsevalue = new String[count][columnCount];
			SingleDataStructure dataStructure1 = (SingleDataStructure) list.get(0);
			SingleDataStructure dataStructure2;
			do {
				// The loop ends early when the slice runs out or has no comma, leaving the
				// remaining rows null.
				String temp = parseField(data, offset, dataStructure1);
				// 无法继续解析时结束循环
				if (temp == null || temp.length() <= 0 || temp.indexOf(SEPARATOR_TEXT_COMMA) == -1)
					break;

				value1 = temp.substring(0, temp.indexOf(SEPARATOR_TEXT_COMMA));
				// Example: a first field 85 decodes to 5,1, and an integer second field 03 decodes
				// to 3, so three rows receive 5 and tempCount grows by 3.
				int valueType = Integer.parseInt(temp.substring(temp.indexOf(SEPARATOR_TEXT_COMMA) + 1));
				offset += dataStructure1.getLength();
				switch (valueType) {
				case 0:
					parsevalue[rowIndex++][0] = value1;
					subCount = 1;
					break;
				case 1:
					dataStructure2 = (SingleDataStructure) list.get(1);
					String temp2 = parseField(data, offset, dataStructure2);
					if (temp2 != null && temp2.length() > 0) {
						subCount = Integer.parseInt(temp2);
						offset += dataStructure2.getLength();
						for (int i = 0; i < subCount; i++) {
							parsevalue[rowIndex++][0] = value1;
						}
					}
					break;
				default:
					break;
				}
				tempCount += subCount;
			} while (count - tempCount > 0);
			break;
		}
		default: {
			break;
		}
		}
		return parsevalue;
	}

	/**
	 * 根据数据结构信息，进行数据解析并将解析后的数据返回
	 * 
	 * @param dataStructure
	 *            数据域结构信息
	 * @return value解析后的数据域值
	 */
	private static String parseField(String data, int offset, SingleDataStructure dataStructure) {
		String parseValue = null;
		int length = dataStructure.getLength();
		// A negative length makes endIndex -1, which sliceData treats as reading to the end of the
		// data.
		int endIndex = length >= 0 ? offset + length : -1;

		int parseType = dataStructure.getParseType();
		// A changeable field is decoded with the spare type set through ParsePattern.setSpareType.
		parseType = parseType == PARSE_TYPE_CHANGABLE ? dataStructure.getSpareType() : parseType;

		StringBuilder dataKey = sliceData(data, offset, endIndex);
		
		// An empty or missing slice returns null, unlike converter failures, which return an empty
		// string.
		if(dataKey==null||dataKey.toString()==null || dataKey.toString().length()<=0){
			return parseValue;
		}
		
		switch (parseType) {
		case PARSE_TYPE_NORMAL: {
			parseValue = dataKey.toString();
			break;
		}
		case PARSE_TYPE_TO_ASCII: {
			parseValue = hexToAscii(dataKey);
			break;
		}
		case PARSE_TYPE_TO_BYTE: {
			parseValue = parseByte(dataKey);
			break;
		}
		case PARSE_TYPE_TO_INTEGER: {
			parseValue = hexToDecimalString(dataKey);
			break;
		}
		case PARSE_TYPE_TO_TIME_HM: {
			parseValue = formatTimeHM(dataKey, SEPARATOR_TIME_COLON);
			break;
		}
		case PARSE_TYPE_TO_FLOAT: {
			parseValue = parseScaledFloat(dataKey);
			break;
		}
		case PARSE_TYPE_TO_S_FLOAT: {
			parseValue = parseSignedScaledFloat(dataKey);
			break;
		}
		case PARSE_TYPE_TO_STATUS_COLLECTION: {
			parseValue = parseBitFields(dataKey, SEPARATOR_TEXT_COMMA);
			break;
		}
		case PARSE_TYPE_TO_SLEEP_STATUS :{
			parseValue = parseSleepStatus(dataKey,SEPARATOR_TEXT_COMMA);
			break;
		}
		case PARSE_TYPE_TO_BATTERY_VOLTAGE: {
			parseValue = parseBatteryVoltage(dataKey);
			break;
		}
		case PARSE_TYPE_TO_DATA_WITH_NEXT_TYPE :{
			parseValue = parseDataWithNextType(dataKey,SEPARATOR_TEXT_COMMA);
			break;
		}
		case PARSE_TYPE_TO_DELTA_UTC :{
			parseValue = parseDeltaUtc(dataKey);
			break;
		}
		case PARSE_TYPE_TO_MAC :{
			 parseValue = parseMac(dataKey);
			break;
		}
		case PARSE_TYPE_TO_MEASUREMENT_STATUS:{
			parseValue = parseMeasurementStatus(dataKey);
			break;
		}
		// PARSE_TYPE_ERROR and any unknown type leave the result null.
		default: {
			break;
		}
		}
		return parseValue;

	}

	/**
	 * 将16进制数据解析为ASCII字符串
	 * 
	 * @param data
	 * @return
	 */
	private static String hexToAscii(StringBuilder data) {
		try {
			StringBuilder sValue = new StringBuilder();
			String temp;
			if (data != null) {
				// Each pair of hex characters becomes one character code, so 4142 gives AB. An odd
				// length makes substring throw, and the whole result becomes empty.
				for (int i = 0; i < data.length(); i += 2) {
					temp = data.toString().substring(i, i + 2);
					if (temp == null || temp == "" || temp == " ")
						continue;
					sValue.append((char) Integer.parseInt(temp, 16));
				}
			}
			return sValue.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			return "";
		}

	}

	/**
	 * 将16进制数据解析为 10进制显示
	 * 
	 * @param data
	 * @return
	 */
	private static String hexToDecimalString(StringBuilder data) {
		try {
			// 00FF gives 255; a value beyond Long.MAX_VALUE throws and yields an empty string.
			long value = Long.parseLong(data.toString(), 16);
			return String.valueOf(value);
		} catch (Exception ex) {
			ex.printStackTrace();
			return "";
		}
	}

	/**
	 * 解析时间数据 hh:mm 或者 hh:mm:ss
	 * 
	 * @param data
	 * @param sep
	 * @return
	 */
	private static String formatTimeHM(StringBuilder data, String sep) {
		String value = "";
		try {
			if (data != null) {
				// Hours and minutes are one byte each, zero-padded: 0A05 gives 10:05, and a third
				// byte adds seconds, with 0A051E giving 10:05:30.
				String hValue = String.valueOf(Integer.parseInt(data.toString().substring(0, 2), 16));
				String mValue = String.valueOf(Integer.parseInt(data.toString().substring(2, 4), 16));
				String sValue = "";
				if (hValue.length() == 1)
					hValue = "0" + hValue;

				if (mValue.length() == 1) {
					mValue = "0" + mValue;
				}
				value = hValue + sep + mValue;
				// value already holds hh:mm here, so a bad seconds byte still returns hours and
				// minutes.
				if(data.length()>=6){
					sValue = String.valueOf(Integer.parseInt(data.toString().substring(4, 6), 16));
					if (sValue.length() == 1) {
						sValue = "0" + sValue;
					}
					value += sep + sValue;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return value;
	}

	/**
	 * 解析IEEE11073-16 float型数据域
	 * 
	 * 
	 * @param data
	 * @return
	 */
	private static String parseScaledFloat(StringBuilder data) {
		try {
			// The first byte is a signed exponent and the rest an unsigned mantissa. FE0004D2
			// gives exponent -2 and mantissa 1234, so 12.34.
			int mantissa = Integer.parseInt(data.toString().substring(2), 16);

			byte exponent = (byte) Integer.parseInt(data.toString().substring(0, 2), 16);
			BigDecimal value = null;
			value = BigDecimal.valueOf(mantissa * Math.pow(10, exponent));
			// The scale is the exponent's magnitude in both directions, so exponent 2 with
			// mantissa 5 prints 500.00. HALF_UP rounding absorbs the inexact double product.
			return value.setScale(Math.abs(exponent), RoundingMode.HALF_UP).toPlainString();
		} catch (Exception ex) {
			ex.printStackTrace();
			return "";
		}
	}

	/**
	 * 解析IEEE11073-16 SFLOAT数据域
	 * 
	 * @param data
	 * @return
	 */
	private static String parseSignedScaledFloat(StringBuilder data) {
		try {
			int mantissa = Integer.parseInt(data.toString().substring(1), 16);

			// The first hex digit is a 4-bit exponent, with 8 to 15 mapping to -8 to -1. F07B
			// gives exponent -1 and mantissa 123, so 12.3.
			int exponent = Integer.parseInt(data.toString().substring(0, 1), 16);
			BigDecimal value = null;
			exponent = exponent > 7 ? (exponent - 16) : exponent;
			value = BigDecimal.valueOf(mantissa * Math.pow(10, exponent));

			return value.setScale(Math.abs(exponent), RoundingMode.HALF_UP).toPlainString();
		} catch (Exception ex) {
			ex.printStackTrace();
			return "";
		}
	}

	/**
	 * 解析状态数据域：3个
	 * 
	 * @param data
	 * @param sign
	 *            每个状态值以sign划分
	 * @return
	 */
	private static String parseBitFields(StringBuilder data, String sign) {
		try {
			byte bValue1 = (byte) Integer.parseInt(data.toString(), 16);
			// Bits 7-5, 4-3 and 2-0 of one byte, so B5 gives 5,2,5. The masks drop the sign
			// extension from the byte cast.
			int value1 = (bValue1 & 0x0E0) >>> (8 - 3);
			int value2 = (bValue1 & 0x18) >>> (8 - 3 - 2);
			int value3 = (bValue1 & 0x7);
			StringBuilder sb = new StringBuilder();
			sb.append(value1).append(sign).append(value2).append(sign).append(value3);
			return sb.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			return "";
		}
	}
	
	/**
	 * 解析睡眠状态
	 * @param data
	 * @param sign
	 * @return
	 */
	private static String parseSleepStatus(StringBuilder data,String sign){
		try{
			byte bValue1 = (byte) Integer.parseInt(data.toString(), 16);
			// The low seven bits, then the top bit: 85 gives 5,1.
			int value1 = (bValue1 & 0x7F);
			int IS_BACKGROUND_STATUS = 0x80;
			int value2 = (bValue1 & IS_BACKGROUND_STATUS) >> 7;
			StringBuilder sb = new StringBuilder();
			sb.append(value1).append(sign).append(value2);
			return sb.toString();
		}catch(Exception ex){
			ex.printStackTrace();
			return "";
		}
	}

	/**
	 * 解析子数据域及类型百分比：2个
	 * 
	 * @param data
	 * @param sign
	 *            百分比与下一个数据域类型以sign划分
	 * @return
	 */
	private static String parseDataWithNextType(StringBuilder data, String sign) {
		try {
			byte bValue1 = (byte) Integer.parseInt(data.toString(), 16);
			// The split is the same as parseSleepStatus; the top bit is the flag that parseTable's
			// expansion mode reads. Only NumberFormatException is caught here.
			int value1 = (bValue1 & 0x7F);
			int IS_BACKGROUND_STATUS = 0x80;
			int value2 = (bValue1 & IS_BACKGROUND_STATUS) >> 7;
			StringBuilder sb = new StringBuilder();
			sb.append(value1).append(sign).append(value2);
			return sb.toString();
		} catch (NumberFormatException ex) {
			ex.printStackTrace();
			return "";
		}

	}

	/**
	 * 解析称量状态
	 * 
	 * @param data
	 *            称量状态的原数据
	 * 
	 * @return
	 */
	private static String parseMeasurementStatus(StringBuilder data) {
		try {
			// Bit 0, bits 1-3, bit 4, bit 5 and bits 6-7, in that order: 5B gives 1,5,1,0,1.
			int statusdata = Integer.parseInt(data.toString(), 16);
			int temperatureCompensationStatus = statusdata & 0x1;
			int UTCSynchronizedStatus = statusdata >>> 1 & 0x7;
			int batteryStatus = statusdata >>> 4 & 0x01;
			int userControl = statusdata >>> 5 & 0x01;
			int groupInfoStatus = statusdata >>> 6 & 0x3;
			return new StringBuilder().append(temperatureCompensationStatus).append(",").append(UTCSynchronizedStatus).append(",")
					.append(batteryStatus).append(",").append(userControl).append(",").append(groupInfoStatus).toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}


	/**
	 * 解析电池电压
	 * 
	 * @param data
	 * @return
	 */
	private static String parseBatteryVoltage(StringBuilder data) {
		try {
			// The base comes from String.valueOf(BASE_BATTERY_VOLTAGE), so it adds exactly 1.6
			// rather than the float's binary expansion.
			int value = Integer.parseInt(data.toString(), 16);

			// Hundredths of a volt above the 1.6 V base. Example: 0x64 (100) gives 2.6.
			double voltage = BigDecimal.valueOf(value, 2).add(new BigDecimal(String.valueOf(BASE_BATTERY_VOLTAGE))).doubleValue();
			return String.valueOf(voltage);
		} catch (Exception ex) {
			ex.printStackTrace();
			return "";
		}

	}
	
	/**
	 * 解析单字节
	 * @param data
	 * @return
	 */
	private static String parseByte(StringBuilder data){
		try {
			// Signed, so FF gives -1 and 7F gives 127.
			byte value = (byte)Integer.parseInt(data.toString(), 16);
			return String.valueOf(value);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return "";
		}
		
	}
	
	/**
	 * 解析UTC时间
	 * @param data
	 * @return
	 */
	private static String parseDeltaUtc(StringBuilder data){
		try {
			// The raw count is multiplied by BASE_UTC_DELTA, so 0C gives 60.
			int value = Integer.parseInt(data.toString(), 16);
			return String.valueOf(value*(BASE_UTC_DELTA));
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return "";
		}
	}
	
	/**
	 * Hex pairs are joined by colons: AABBCCDDEEFF gives AA:BB:CC:DD:EE:FF. An odd length throws
	 * and returns an empty string.
	 */
	private static String parseMac(StringBuilder data){
		try{
			StringBuilder mac = new StringBuilder();
			int len = data.length();
			for(int i = 0; i < len; i += 2){
				mac.append(data.subSequence(i, i + 2));
				// a separator after every pair but the last (i > len - 2 was never true)
				if(i < (len - 2)){
					mac.append(':');
				}
			}
			return mac.toString();
		}catch(Exception ex){
			ex.printStackTrace();
			return "";
		}	
	}

	/**
	 * 结构解析的段落数据切片
	 * 
	 * @param data
	 *            字符串数据
	 * @param startIndex
	 *            开始脚标
	 * @param endIndex
	 *            结束脚标
	 * @return temp 返回值
	 */
	private static StringBuilder sliceData(String data, int startIndex, int endIndex) {
		StringBuilder temp = null;
		// Empty data, or a start past the end, is reported to EventReporter and gives null. An end
		// past the data is reported, but the tail from startIndex is still returned, and a
		// negative end means the rest of the data.
		if (data == null || data.length() <= 0) {
			String message=new StringBuilder("unparse data=").append(data).append("; start index=").append(startIndex).append("; end index=").append(endIndex).toString();
			EventReporter.getInstance().report(null, LogEventType.App_Message, false, message, null);
		} else if (startIndex >= data.length()) {
			String message=new StringBuilder("unparse data=").append(data).append("; start index=").append(startIndex).append("; end index=").append(endIndex).toString();
			EventReporter.getInstance().report(null, LogEventType.App_Message, false, message, null);
		} else if (endIndex < 0) {
			temp = new StringBuilder(data.substring(startIndex));
		} else if (endIndex > data.length()) {
			String message=new StringBuilder("warning,unparse data=").append(data).append("; start index=").append(startIndex).append("; end index=").append(endIndex).toString();
			EventReporter.getInstance().report(null, LogEventType.App_Message, false, message, null);
			temp = new StringBuilder((String) data.subSequence(startIndex, data.length()));
		} else {
			temp = new StringBuilder((String) data.subSequence(startIndex, endIndex));
		}
		return temp;
	}
}
