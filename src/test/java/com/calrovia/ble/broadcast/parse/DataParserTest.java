package com.calrovia.ble.broadcast.parse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DataParserTest {

	private static SingleDataStructure field(int length, int type) {
		return new SingleDataStructure(length, type);
	}

	/** cmd(2) utc(8), then v(4) repeated until the data ends. */
	private static ParsePattern headerAndValues() {
		return new ParsePattern()
				.addStructure("cmd", field(2, DataParser.PARSE_TYPE_NORMAL))
				.addStructure("utc", field(8, DataParser.PARSE_TYPE_TO_INTEGER))
				.beginLoop(ParsePattern.LOOP_TIMES_TO_END_OF_PATTERN)
				.addStructure("v", field(4, DataParser.PARSE_TYPE_TO_INTEGER));
	}

	@Test
	public void parsesHeaderAndLoopRowsOfAPayload() {
		String data = "8300000064000A0014001E";
		ParsePattern pattern = headerAndValues();
		assertEquals("83", DataParser.parseValue(data, pattern, "cmd"));
		assertEquals("100", DataParser.parseValue(data, pattern, "utc"));
		assertArrayEquals(new String[][] {{"10"}, {"20"}, {"30"}}, DataParser.parseTable(data, pattern));
	}

	@Test
	public void convertsFieldsByParseType() {
		ParsePattern pattern = new ParsePattern()
				.addStructure("ascii", field(6, DataParser.PARSE_TYPE_TO_ASCII))
				.addStructure("hm", field(4, DataParser.PARSE_TYPE_TO_TIME_HM))
				.addStructure("hms", field(6, DataParser.PARSE_TYPE_TO_TIME_HM))
				.addStructure("sfloat", field(4, DataParser.PARSE_TYPE_TO_S_FLOAT))
				.addStructure("float", field(8, DataParser.PARSE_TYPE_TO_FLOAT))
				.addStructure("byte", field(2, DataParser.PARSE_TYPE_TO_BYTE))
				.addStructure("mac", field(12, DataParser.PARSE_TYPE_TO_MAC))
				.addStructure("any", field(2, DataParser.PARSE_TYPE_CHANGABLE))
				.setSpareType("any", DataParser.PARSE_TYPE_TO_BYTE);
		String data = "414243" + "0905" + "0A1E05" + "F064" + "FE000190" + "FF" + "AABBCCDDEEFF" + "80";

		assertEquals("ABC", DataParser.parseValue(data, pattern, "ascii"));
		// hours and minutes are decimal and zero-padded; a third byte adds seconds
		assertEquals("09:05", DataParser.parseValue(data, pattern, "hm"));
		assertEquals("10:30:05", DataParser.parseValue(data, pattern, "hms"));
		// SFLOAT: 4-bit exponent F = -1, mantissa 0x064 = 100 -> 10.0
		assertEquals("10.0", DataParser.parseValue(data, pattern, "sfloat"));
		// FLOAT: exponent byte FE = -2, mantissa 0x000190 = 400 -> 4.00
		assertEquals("4.00", DataParser.parseValue(data, pattern, "float"));
		assertEquals("-1", DataParser.parseValue(data, pattern, "byte"));
		// the six bytes in order; separators are not asserted (see report: the ':' branch is dead)
		assertEquals("AA:BB:CC:DD:EE:FF", DataParser.parseValue(data, pattern, "mac"));
		// a changeable field is parsed with its spare type
		assertEquals("-128", DataParser.parseValue(data, pattern, "any"));
	}

	@Test
	public void loopFormsPlaceRowsAndLaterFields() {
		// fixed count through setRepeatCount, and a field after the loop block
		ParsePattern fixed = new ParsePattern()
				.addStructure("cmd", field(2, DataParser.PARSE_TYPE_NORMAL))
				.beginLoopDefinition();
		fixed.setRepeatCount(2);
		fixed.addStructure(null, field(2, DataParser.PARSE_TYPE_TO_INTEGER))
				.addStructure(null, field(2, DataParser.PARSE_TYPE_NORMAL))
				.beginLoopBody()
				.addStructure("crc", field(2, DataParser.PARSE_TYPE_NORMAL));
		String data = "A1" + "0AB1" + "0BB2" + "CC";
		assertArrayEquals(new String[][] {{"10", "B1"}, {"11", "B2"}}, DataParser.parseTable(data, fixed));
		assertEquals("CC", DataParser.parseValue(data, fixed, "crc"));

		// beginLoop takes only -1; a positive count is treated as 0 rows
		ParsePattern zero = new ParsePattern().beginLoop(3).addStructure("v", field(2, DataParser.PARSE_TYPE_NORMAL));
		assertEquals(0, DataParser.parseTable("0102", zero).length);

		// unzipping: "value,flag" bytes; flag 1 reads a count and repeats the value
		ParsePattern zipped = new ParsePattern().beginLoopDefinition();
		zipped.setRepeatCount(4);
		zipped.addStructure(null, field(2, DataParser.PARSE_TYPE_TO_DATA_WITH_NEXT_TYPE))
				.addStructure(null, field(2, DataParser.PARSE_TYPE_TO_INTEGER))
				.setParseType(ParsePattern.LOOPER_PARSE_TYPE_UPZIPPING);
		String[][] rows = DataParser.parseTable("05" + "83" + "03", zipped);
		assertArrayEquals(new String[] {"5", "3", "3", "3"},
				new String[] {rows[0][0], rows[1][0], rows[2][0], rows[3][0]});
	}

	@Test
	public void shortDataIsTruncatedOrNullAndReported() {
		ParsePattern pattern = headerAndValues();
		ShadowLog.clear();
		// utc runs past the end: the slice is cut to "000000" and a warning is reported
		assertEquals("0", DataParser.parseValue("83000000", pattern, "utc"));
		// a field that starts past the end has no value
		assertNull(DataParser.parseValue("83", pattern, "utc"));
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("EventReporter");
		assertEquals(2, logs.size());
		assertTrue(logs.get(0).msg, logs.get(0).msg.startsWith("App_Message failure: warning,unparse data=83000000; start index=2; end index=10"));
		assertTrue(logs.get(1).msg, logs.get(1).msg.startsWith("App_Message failure: unparse data=83; start index=2"));
		// leftover characters shorter than one row are dropped
		assertArrayEquals(new String[][] {{"10"}}, DataParser.parseTable("830000006400" + "0A" + "00", pattern));
		assertNull(DataParser.parseValue(null, pattern, "cmd"));
		assertNull(DataParser.parseTable(null, pattern));
	}
}
