package com.calrovia.ble.broadcast.parse;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The byte layouts of the A5 payloads MessageParser reads, one named rule each. A rule is a list
 * of fields "key:bytes:type"; "*" starts a table that runs to the end of the data, "#" a table
 * whose row count the caller sets (ParsePattern.setRepeatCount); the fields after either are its
 * columns and have no key. Multi-byte values are big-endian.
 */
public class RuleFactory {

	/** Parse type names, at the index of their DataParser.PARSE_TYPE_* code. */
	private static final List<String> TYPES = Arrays.asList("hex", "ascii", "int", "hm", "float", "sfloat", "bits",
			"sleep", "volt", "next", "byte", "delta", "mac", "status", "any");

	/** A sport summary after its time (and step) fields; then one UTC a row, two rows a pause. */
	private static final String SPORT = " calories:4:int maxHR:1:int avgHR:1:int maxSpeed:2:int avgSpeed:2:int"
			+ " distance:4:int # :4:int";

	/** The header of a batch of values taken every deltaUtc from utc on. */
	private static final String BATCH = "cmd:1:hex utc:4:int deltaUtc:1:delta remainCount:2:int";

	/** steps, utc, amount, calories, exercise time, distance, "battery,sleep,intensity", voltage. */
	private static final String MEASUREMENT = " :4:int :4:int :4:float :4:float :2:int :4:int :1:bits :1:volt";

	private static final Map<String, String> RULES = new HashMap<String, String>();

	static {
		RULES.put("pedometerDownloadInfo", "cmd:1:hex mac:6:mac model:5:ascii softwareVersion:4:ascii"
				+ " hardwareVersion:4:ascii currentTimeZone:1:hex heartRateCheckingFlag:1:int"
				+ " startTimeOfCheckingHeartRate:2:hm endTimeOfCheckingHeartRate:2:hm");
		RULES.put("20secondSteps", "utc:4:int batteryVoltage:1:volt remainCount:2:int * :1:next :1:int");
		RULES.put("notZippingData", BATCH + " * :1:int");
		RULES.put("upZippingData", BATCH + " currentUploadingCount:1:int # :1:next :1:int");
		RULES.put("pedometerSleepData", BATCH + " currentUploadingCount:1:int # :1:int");
		RULES.put("calorieData", BATCH + " currentUploadingCount:1:int # :2:int");
		RULES.put("sportPace", BATCH + " currentUploadingCount:1:int # :2:int");
		RULES.put("heartBeatData", "cmd:1:hex flag:1:int utc:4:int remainCount:2:int currentUploadingCount:1:int"
				+ " # :1:int :2:int");
		RULES.put("heartRateStatisticsData",
				"cmd:1:hex utc:4:int heartRateRange1:2:int heartRateRange2:2:int heartRateRange3:2:int");
		RULES.put("swimmingData", "startUtc:4:int endUtc:4:int totalTime:4:int laps:2:int totalCalories:4:int");
		RULES.put("runningStatus", "pauseTimes:1:byte runningTime:4:int steps:3:int calories:4:int maxHR:1:int"
				+ " avgHR:1:int maxPitch:2:int avgPitch:2:int # :4:int");
		RULES.put("runningStatusSpeed", "pauseTimes:1:byte runningTime:4:int steps:3:int" + SPORT);
		RULES.put("healthWalking", "pauseTimes:1:byte healthWalkingTime:4:int steps:3:int" + SPORT);
		RULES.put("CyclingData", "pauseTimes:1:byte time:4:int" + SPORT);
		for (String sport : new String[] { "BodyBuildingData", "BasketballData", "FootballData", "BadmintonData",
				"VolleyballData", "PingPongData", "YogaData", "GamingData" }) {
			RULES.put(sport, "pauseTimes:1:byte time:4:int steps:3:int" + SPORT);
		}
		RULES.put("flash", "startUtc:4:hex endUtc:4:hex count:2:int flashType:1:int");
		RULES.put("userInfo", "startUtc:4:float endUtc:4:float targetState:1:int weekTarget:4:any");
		// index, switch, time, repeat day, vibration mode, duration, intensity 1, intensity 2
		RULES.put("alarmSetting", "alarmSwitch:1:int alarmNumbers:1:byte"
				+ " # :1:int :1:int :2:hm :1:int :1:int :1:int :1:int :1:int");
		// as an alarm, with a start and an end time
		RULES.put("sedentarySetting", "sedentarySwitch:1:int sedentaryNumbers:1:byte"
				+ " # :1:int :1:int :2:hm :2:hm :1:int :1:int :1:int :1:int :1:int");
		RULES.put("callingRemind", "remindSwitch:1:int remindDelay:1:int remindType:1:int remindTime:1:int"
				+ " remindStrengthA:1:int remindStrengthB:1:int");
		RULES.put("hrDetectionSetting", "detecttingSwitch:1:int startDetection:2:hm endDetection:2:hm");
		RULES.put("antilostSetting", "antilostSwitch:1:int");
		RULES.put("fatScalData", "weight:4:float utc:4:int 5kImpedance:2:int 50kImpedance:2:int userId:1:int"
				+ " measurementStatus:1:status");
		RULES.put("wechatGlucoseData", "flag:1:int utc:4:int glucoseConcentration:2:sfloat");
		RULES.put("pedometerMeasurementPerTime", "cmd:1:hex *" + MEASUREMENT);
		// two leading bytes a row that the parser skips
		RULES.put("pedometerMeasurementDetail", "cmd:1:hex * :1:int :1:int" + MEASUREMENT);
	}

	/** A new pattern for the named rule (callers change it), or null for an unknown name. */
	public ParsePattern getPattern(String name) {
		String rule = RULES.get(name);
		if (rule == null) {
			return null;
		}
		ParsePattern pattern = new ParsePattern();
		for (String field : rule.split(" ")) {
			if ("*".equals(field)) {
				pattern.beginLoop(ParsePattern.LOOP_TIMES_TO_END_OF_PATTERN);
			} else if ("#".equals(field)) {
				pattern.beginLoopDefinition();
			} else {
				String[] part = field.split(":");
				pattern.addStructure(part[0],
						new SingleDataStructure(2 * Integer.parseInt(part[1]), TYPES.indexOf(part[2])));
			}
		}
		return pattern;
	}
}
