/*
 * Turns the raw payload string carried by a HandlerMessage into typed bean objects for pedometer,
 * sport, setting, scale and glucose messages. parseMessage creates an empty instance of the
 * requested class by reflection, fetches a named ParsePattern from a new RuleFactory according to
 * that class, and hands the text, pattern and device info to one fill method. parseList does the
 * same for the two multi-row types and returns one bean per table row. Fill methods read named
 * fields with DataParser.parseValue and repeated rows with DataParser.parseTable; many first set
 * the pattern's repeat count from a count field, so that call must come before parseTable. Numeric
 * text is converted by toInt, toLong, toFloat and toBoolean, which turn null, empty or the literal
 * "null" into zero or false.
 */
package com.calrovia.ble.broadcast.parse;

import com.calrovia.ble.bean.BadmintonData;
import com.calrovia.ble.bean.BasketballData;
import com.calrovia.ble.bean.BloodGlucoseData;
import com.calrovia.ble.bean.BodyBuildingData;
import com.calrovia.ble.bean.CyclingData;
import com.calrovia.ble.bean.FootballData;
import com.calrovia.ble.bean.GamingData;
import com.calrovia.ble.bean.HandlerMessage;
import com.calrovia.ble.bean.HeartbeatData;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.PedometerAlarmClock;
import com.calrovia.ble.bean.PedometerBatching;
import com.calrovia.ble.bean.PedometerCallReminderInfo;
import com.calrovia.ble.bean.PedometerData;
import com.calrovia.ble.bean.PedometerHealthWalking;
import com.calrovia.ble.bean.PedometerHeartRateData;
import com.calrovia.ble.bean.PedometerHeartRateStatisticsData;
import com.calrovia.ble.bean.PedometerHeartbeatData;
import com.calrovia.ble.bean.PedometerInfo;
import com.calrovia.ble.bean.PedometerOxygen;
import com.calrovia.ble.bean.PedometerRunningCalorieData;
import com.calrovia.ble.bean.PedometerRunningStatus;
import com.calrovia.ble.bean.PedometerSedentaryInfo;
import com.calrovia.ble.bean.PedometerSleepData;
import com.calrovia.ble.bean.PedometerSportsCalorieData;
import com.calrovia.ble.bean.PedometerSportsHeartRateData;
import com.calrovia.ble.bean.PedometerSportsPace;
import com.calrovia.ble.bean.PedometerStepBatching;
import com.calrovia.ble.bean.PedometerUserInfo;
import com.calrovia.ble.bean.PingPongData;
import com.calrovia.ble.bean.SportsWalkingState;
import com.calrovia.ble.bean.SwimmingData;
import com.calrovia.ble.bean.VolleyballData;
import com.calrovia.ble.bean.WeightData_A2;
import com.calrovia.ble.bean.YogaData;
import com.calrovia.ble.bean.constant.BloodGlucoseMeasureUnit;
import com.calrovia.ble.bean.constant.FlashInfoType;
import com.calrovia.ble.bean.constant.PedometerSportsType;
import com.calrovia.ble.bean.constant.PedometerTargetState;
import com.calrovia.ble.bean.constant.VibrationMode;
import com.calrovia.ble.bean.constant.WeekDay;
import com.calrovia.ble.device.push.setting.AntiLostSetting;
import com.calrovia.ble.push.setting.FlashDataMessage;
import com.calrovia.ble.push.setting.HeartRateDetectionSetting;
import com.calrovia.ble.push.setting.PedometerAlarmClockSetting;
import com.calrovia.ble.push.setting.PedometerSedentarySetting;
import com.calrovia.ble.sleep.BatteryLevelHelper;
import com.calrovia.ble.sleep.ByteFormatter;
import com.calrovia.ble.sleep.UserInfoParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Message parser 
 * <br>
 */
public class MessageParser {
	
	 /**
	  * Static and synchronized, so calls from any thread run one at a time on the class lock.
	  * Returns null only when reflective creation fails, for example when the class is abstract or
	  * has no accessible no-argument constructor. A class that matches none of the branches is
	  * returned as the blank, unfilled instance. The data object of the message is cast to String,
	  * so any other payload type throws ClassCastException here.
	  */
	 public synchronized static Object parseMessage(Class messageType, HandlerMessage handlerMessage) {
			String rawData = (String) handlerMessage.getData();
			LsDeviceInfo lsDevice = handlerMessage.getLsDevice();
			Object parsedData = null;
			try {
				// newInstance needs a public no-argument constructor; both checked exceptions are
				// only printed, leaving parsedData null so the next check returns null.
				parsedData = messageType.newInstance();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			if (parsedData == null) {
				return null;
			}
			// A new factory is built on every call; the fill methods change the repeat count or
			// spare type of the pattern they receive, and those changes are made on whatever
			// getPattern returns here.
			RuleFactory factory = new RuleFactory();
			ParsePattern pattern = null;
			if (messageType == PedometerInfo.class) {
				PedometerInfo pedometerInfo = (PedometerInfo) parsedData;
				pattern = factory.getPattern("pedometerDownloadInfo");
				fillPedometerInfo(pedometerInfo, rawData, pattern);
			} else if (messageType == PedometerStepBatching.class) {
				PedometerStepBatching stepBatching = (PedometerStepBatching) parsedData;
				pattern = factory.getPattern("20secondSteps");
				fillStepBatching(stepBatching, rawData, pattern);
			} else if (messageType == PedometerHeartRateData.class || messageType == PedometerSportsHeartRateData.class) {
				PedometerHeartRateData entity = (PedometerHeartRateData) parsedData;
				pattern = factory.getPattern("notZippingData");
				fillHeartRateData(entity, rawData, pattern, lsDevice);
			} else if (messageType == PedometerSleepData.class) {
				PedometerSleepData entity = (PedometerSleepData) parsedData;
				pattern = factory.getPattern("upZippingData");
				fillSleepData(entity, rawData, pattern, lsDevice);
			} else if (messageType == PedometerRunningCalorieData.class || messageType == PedometerSportsCalorieData.class) {
				PedometerRunningCalorieData entity = (PedometerRunningCalorieData) parsedData;
				pattern = factory.getPattern("calorieData");
				fillRunningCalorieData(entity, rawData, pattern, lsDevice);
			} else if (messageType == PedometerHeartRateStatisticsData.class) {
				PedometerHeartRateStatisticsData entity = (PedometerHeartRateStatisticsData) parsedData;
				pattern = factory.getPattern("heartRateStatisticsData");
				fillHeartRateStatistics(entity, rawData, pattern, lsDevice);
			} else if (messageType == SwimmingData.class) {
				SwimmingData entity = (SwimmingData) parsedData;
				pattern = factory.getPattern("swimmingData");
				fillSwimmingData(entity, rawData, pattern, lsDevice);
			} else if (messageType == PedometerOxygen.class) {
				PedometerOxygen entity = (PedometerOxygen) parsedData;
				// Blood-oxygen payloads reuse the same "notZippingData" pattern that heart-rate
				// payloads use; only the filler differs.
				pattern = factory.getPattern("notZippingData");
				fillOxygen(entity, rawData, pattern, lsDevice);
			} else if (messageType == PedometerRunningStatus.class) {
				PedometerRunningStatus entity = (PedometerRunningStatus) parsedData;
				// The sport mode on the message, not the payload, decides the layout. RUNNABLE_NEW
				// reads speed fields with plain scaling; FITNESS_DANCE and TAI_CHI use the same
				// speed pattern but the capped filler, which zeroes out-of-range values; every
				// other mode uses the older "runningStatus" layout with pitch fields.
				if (PedometerSportsType.RUNNABLE_NEW == handlerMessage.getSportMode()) {
					pattern = factory.getPattern("runningStatusSpeed");
					fillRunningStatusSpeed(entity, rawData, pattern, lsDevice);
				} else if(PedometerSportsType.FITNESS_DANCE == handlerMessage.getSportMode() || PedometerSportsType.TAI_CHI == handlerMessage.getSportMode()) {
					pattern = factory.getPattern("runningStatusSpeed");
					fillRunningStatusCapped(entity, rawData, pattern, lsDevice);
				}else {
					pattern = factory.getPattern("runningStatus");
					fillRunningStatus(entity, rawData, pattern, lsDevice);
				}
			} else if (messageType == PedometerHealthWalking.class) {
				PedometerHealthWalking entity = (PedometerHealthWalking) parsedData;
				pattern = factory.getPattern("healthWalking");
				fillHealthWalking(entity, rawData, pattern, lsDevice);
			} else if (messageType == CyclingData.class) {
				CyclingData entity = (CyclingData) parsedData;
				pattern = factory.getPattern("CyclingData");
				fillCyclingData(entity, rawData, pattern, lsDevice);
			} else if (messageType == BodyBuildingData.class) {
				BodyBuildingData entity = (BodyBuildingData) parsedData;
				pattern = factory.getPattern("BodyBuildingData");
				fillBodyBuildingData(entity, rawData, pattern, lsDevice);
			} else if (messageType == BasketballData.class) {
				BasketballData entity = (BasketballData) parsedData;
				pattern = factory.getPattern("BasketballData");
				fillBasketballData(entity, rawData, pattern, lsDevice);
			} else if (messageType == FootballData.class) {
				FootballData entity = (FootballData) parsedData;
				pattern = factory.getPattern("FootballData");
				fillFootballData(entity, rawData, pattern, lsDevice);
			} else if (messageType == BadmintonData.class) {
				BadmintonData entity = (BadmintonData) parsedData;
				pattern = factory.getPattern("BadmintonData");
				fillBadmintonData(entity, rawData, pattern, lsDevice);
			} else if (messageType == VolleyballData.class) {
				VolleyballData entity = (VolleyballData) parsedData;
				pattern = factory.getPattern("VolleyballData");
				fillVolleyballData(entity, rawData, pattern, lsDevice);
			} else if (messageType == PingPongData.class) {
				PingPongData entity = (PingPongData) parsedData;
				pattern = factory.getPattern("PingPongData");
				fillPingPongData(entity, rawData, pattern, lsDevice);
			} else if (messageType == YogaData.class) {
				YogaData entity = (YogaData) parsedData;
				pattern = factory.getPattern("YogaData");
				fillYogaData(entity, rawData, pattern, lsDevice);
			} else if (messageType == GamingData.class) {
				GamingData entity = (GamingData) parsedData;
				pattern = factory.getPattern("GamingData");
				fillGamingData(entity, rawData, pattern, lsDevice);
			} else if (messageType == PedometerHeartbeatData.class) {
				PedometerHeartbeatData entity = (PedometerHeartbeatData) parsedData;
				pattern = factory.getPattern("heartBeatData");
				fillHeartbeatData(entity, rawData, pattern, lsDevice);
			} else if (messageType == PedometerSportsPace.class) {
				PedometerSportsPace entity = (PedometerSportsPace) parsedData;
				pattern = factory.getPattern("sportPace");
				fillSportsPace(entity, rawData, pattern, lsDevice);
			} else if (messageType == FlashDataMessage.class) {
				FlashDataMessage entity = (FlashDataMessage) parsedData;
				pattern = factory.getPattern("flash");
				// Flash messages are the only single-object type besides PedometerInfo whose
				// filler takes no device info.
				fillFlashInfo(entity, rawData, pattern);
			} else if (messageType == PedometerUserInfo.class) {
				PedometerUserInfo userInfo = (PedometerUserInfo) parsedData;
				pattern = factory.getPattern("userInfo");
				fillUserInfo(userInfo, rawData, pattern, lsDevice);
			} else if (messageType == PedometerAlarmClockSetting.class) {
				PedometerAlarmClockSetting entity = (PedometerAlarmClockSetting) parsedData;
				pattern = factory.getPattern("alarmSetting");
				fillAlarmSetting(entity, rawData, pattern, lsDevice);
			} else if (messageType == PedometerCallReminderInfo.class) {
				PedometerCallReminderInfo reminderInfo = (PedometerCallReminderInfo) parsedData;
				pattern = factory.getPattern("callingRemind");
				fillCallReminder(reminderInfo, rawData, pattern, lsDevice);
			} else if (messageType == HeartRateDetectionSetting.class) {
				HeartRateDetectionSetting entity = (HeartRateDetectionSetting) parsedData;
				pattern = factory.getPattern("hrDetectionSetting");
				fillHrDetectionSetting(entity, rawData, pattern, lsDevice);
			} else if (messageType == PedometerSedentarySetting.class) {
				PedometerSedentarySetting entity = (PedometerSedentarySetting) parsedData;
				pattern = factory.getPattern("sedentarySetting");
				fillSedentarySetting(entity, rawData, pattern, lsDevice);
			} else if (messageType == AntiLostSetting.class) {
				AntiLostSetting setting = (AntiLostSetting) parsedData;
				pattern = factory.getPattern("antilostSetting");
				fillAntilostSetting(setting, rawData, pattern, lsDevice);
			} else if (messageType == WeightData_A2.class) {
				WeightData_A2 entity = (WeightData_A2) parsedData;
				pattern = factory.getPattern("fatScalData");
				fillWeightData(entity, rawData, pattern, lsDevice);
			} else if (messageType == BloodGlucoseData.class) {
				BloodGlucoseData entity = (BloodGlucoseData) parsedData;
				pattern = factory.getPattern("wechatGlucoseData");
				fillBloodGlucoseData(entity, rawData, pattern, lsDevice);
			}
			return parsedData;
		}

		/**
		 * Handles only PedometerBatching and PedometerData; any other class yields an empty list.
		 * Never returns null. If reflective creation fails midway, the exception is printed and
		 * the list holds the beans built before the failure.
		 */
		public static List parseList(Class messageType, HandlerMessage handlerMessage) {
			LsDeviceInfo lsDevice = handlerMessage.getLsDevice(); 
			String text = (String) handlerMessage.getData();
			
			List list = new ArrayList();
			RuleFactory factory = new RuleFactory();
			ParsePattern pattern = null;
			String[][] itemSet = null;
			String value; 
			try {
				// Multi-item 
				if (messageType == PedometerBatching.class) {
					pattern = factory.getPattern("pedometerMeasurementPerTime");
					itemSet = DataParser.parseTable(text, pattern);
					// The command code decides the sending period: "57" (case-insensitive) sets 1,
					// anything else leaves 0.
					value = DataParser.parseValue(text, pattern, "cmd"); 
					int uploadType = 0;
					if("57".equalsIgnoreCase(value))
					{
						uploadType = 1;
					}
					   
					// Both the table and a non-empty command must be present; otherwise the list
					// stays empty.
					if (itemSet != null && isNotEmpty(value)) {
						for (String[] items : itemSet) {
							PedometerBatching entity = (PedometerBatching) messageType.newInstance();
							entity.setSendingPeriod(uploadType);
							// Columns are positional: 0 steps, 1 utc, 2 amount, 3 calories, 4
							// exercise time, 5 distance, 6 a comma triple, 7 battery voltage. Each
							// row must have at least eight columns.
							entity.setStep(toInt(items[0]));
							entity.setUtc(toLong(items[1]));
							entity.setExamout(toFloat(items[2]));
							entity.setCalories(toFloat(items[3]));
							entity.setExerciseTime(toInt(items[4]));
							entity.setDistance(toInt(items[5])); 
							
							// Column 6 holds "battery,sleep,intensity". For "80,2,3" the first
							// comma splits off 80, the text between the first and last commas
							// gives 2, and the text after the last comma gives 3. With only one
							// comma the sleep substring is empty and toInt yields 0; with none,
							// substring throws.
							entity.setBatteryLevel(toInt(items[6].substring(0, items[6].indexOf(","))));
							entity.setSleepStatus(toInt(items[6].substring(items[6].indexOf(",") + 1, items[6].lastIndexOf(","))));
							entity.setExerciseIntensityLevel(toInt(items[6].substring(items[6].lastIndexOf(",") + 1)));
							
							entity.setBatteryVoltage(toFloat(items[7]));
						
							 
							list.add(entity);
						}
					}

				} else if (messageType == PedometerData.class) {
					pattern = factory.getPattern("pedometerMeasurementPerTime");
					// The command is first read with the per-time pattern; codes 8B or C9 switch
					// to the detail pattern before the table is read, so the table layout depends
					// on this probe.
					value = DataParser.parseValue(text, pattern, "cmd");
					if (isNotEmpty(value)) {
						// Upper-casing uses the default locale, so "8b" and "c9" match as well.
						if (value.toUpperCase(Locale.getDefault()).matches("(8B)|(C9)"))
						{
							pattern = factory.getPattern("pedometerMeasurementDetail");
						}
						itemSet = DataParser.parseTable(text, pattern); 
						if (itemSet != null) {
							for (String[] items : itemSet) {
								PedometerData entity = (PedometerData) messageType.newInstance();
								// fillPedometerData accepts rows of 10 columns by skipping the
								// first two; other lengths are read from column 0.
								fillPedometerData(entity, items, lsDevice);
								list.add(entity);
							}
						}   
						
					}

				}
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			return list;
		}
		
		/**
		 * Reads a heartbeat batch. The command value is read but not kept. The repeat count must
		 * be set from currentUploadingCount before parseTable so the table yields that many rows;
		 * each row supplies two integers, in column order, for one HeartbeatData.
		 */
		private static void fillHeartbeatData(PedometerHeartbeatData entity, String rawData,
				ParsePattern pattern, LsDeviceInfo lsDevice) {
			DataParser.parseValue(rawData, pattern, "cmd");
			entity.setBroadcastId(lsDevice.getBroadcastID());
			entity.setDeviceId(lsDevice.getDeviceId());
			entity.setFlag(toInt(DataParser.parseValue(rawData, pattern, "flag")));
			entity.setUtc(toLong(DataParser.parseValue(rawData, pattern, "utc")));
			entity.setRemainCount(toInt(DataParser.parseValue(rawData, pattern, "remainCount")));
			int uploadingCount = toInt(DataParser.parseValue(rawData, pattern, "currentUploadingCount"));
			entity.setCurrentUploadingCount(uploadingCount);
			pattern.setRepeatCount(uploadingCount);
			String[][] items = DataParser.parseTable(rawData, pattern);
			if (items != null) {
				for (String[] item : items) {
					entity.addHeartBeat(new HeartbeatData(toInt(item[0]), toInt(item[1])));
				}
			}
		}
		
		/**
		 * Does nothing if the command is empty. Command codes 80, C7, CC and 98 select the older
		 * layout, which has no heart-rate detection fields and encodes the time zone differently.
		 */
		private static void fillPedometerInfo(PedometerInfo entity, String rawData, ParsePattern pattern) {
			String cmd = DataParser.parseValue(rawData, pattern, "cmd");
			if(!isNotEmpty(cmd)) {
				return;
			}
			boolean oldVersion = cmd.toUpperCase(Locale.getDefault()).matches("(80)|(C7)|(CC)|(98)");
			entity.setMacAddress(DataParser.parseValue(rawData, pattern, "mac"));
			entity.setModelNumber(DataParser.parseValue(rawData, pattern, "model"));
			entity.setSoftwareVersion(DataParser.parseValue(rawData, pattern, "softwareVersion"));
			entity.setHardwareVersion(DataParser.parseValue(rawData, pattern, "hardwareVersion"));
			String value = DataParser.parseValue(rawData, pattern, "currentTimeZone");
			if (!oldVersion) {
				// A flag value of 2 means the record carries a measurement data size instead of
				// heart-rate detection settings; any other value is treated as the on/off switch
				// followed by start and end times.
				String flagValue = DataParser.parseValue(rawData, pattern, "heartRateCheckingFlag");
				int status = toInt(flagValue);
				if (status == 2) {
					// Characters 44 to 51 are eight hex digits, four bytes, converted with
					// ByteFormatter; rawData shorter than 52 characters throws
					// StringIndexOutOfBoundsException.
					String sizeValue = rawData.substring(44, 52);
					int size = ByteFormatter.bytesToInt(ByteFormatter.hexStringToBytes(sizeValue));
					entity.setMeasurementDataSize(size);
				} else {
					entity.setEnableHeartRateDetection(toBoolean(flagValue));
					String disEnableStartTime = DataParser.parseValue(rawData, pattern, "startTimeOfCheckingHeartRate");
					String disEnableEndTime = DataParser.parseValue(rawData, pattern, "endTimeOfCheckingHeartRate");
					entity.setDisableDetectionStartTime(disEnableStartTime);
					entity.setDisableDetectionEndTime(disEnableEndTime);
				}

				// In the newer layout the time-zone text is passed to UserInfoParser unchanged.
				entity.setCurrentTimeZone(UserInfoParser.parseTimeZone(value));
			} else {
				if (value != null) {
					entity.setEnableHeartRateDetection(false);
					// The older layout's zone value is parsed as hex, multiplied by 4, increased
					// by 48 and re-encoded as hex before parsing: "02" gives 2*4+48 = 56, passed
					// on as "38". Non-hex text throws NumberFormatException. When the field is
					// absent nothing is set at all.
					entity.setCurrentTimeZone(UserInfoParser.parseTimeZone(Integer.toHexString((Integer.parseInt(value, 16) * 4 + 48))));

				}
			}

		}

		/**
		 * Fills a step batch whose sample spacing is fixed at 20, not read from the payload. Rows
		 * are run-length encoded, so the number of step values added can exceed the number of
		 * rows.
		 */
		private static void fillStepBatching(PedometerStepBatching entity, String rawData, ParsePattern pattern) {
			String[][] items = DataParser.parseTable(rawData, pattern);
			entity.setDeltaUtc(20);  
			entity.setUtc(toLong(DataParser.parseValue(rawData, pattern, "utc")));
			entity.setBatteryVoltage(toFloat(DataParser.parseValue(rawData, pattern, "batteryVoltage")));
			entity.setRemainCount(toInt(DataParser.parseValue(rawData, pattern, "remainCount")));
			if (items != null) {
				String data = null;
				int repeatCount, step, repeatFlag;
				for (String[] item : items) {
					// Column 0 is "steps,flag" and must contain a comma; text after the comma is
					// the flag, text before it the step value. For "12,1" with column 1 equal to
					// "3", the value 12 is added three times; any flag other than 1 adds it once.
					data =  item[0].substring(item[0].indexOf(",") + 1);  
					repeatFlag = toInt(data);
					data = item[0].substring(0, item[0].indexOf(",")); // steps
					step = toInt(data);
					repeatCount = 1;
					// flag 1: the step value repeats item[1] times
					if (repeatFlag == 1)
					{
						repeatCount = toInt(item[1]);
					}
					for (int i = 0; i < repeatCount; i++) {
						entity.addSteps(step);
					}
				}
			}
		}

		/**
		 * Does nothing when the command is empty. Command "73" marks the batch as type 1, every
		 * other command as type 0. Each table row contributes its first column as one heart-rate
		 * value, in row order.
		 */
		private static void fillHeartRateData(PedometerHeartRateData entity, String rawData, ParsePattern pattern,
				LsDeviceInfo lsDevice) {
			String cmd = DataParser.parseValue(rawData, pattern, "cmd");
			if (isNotEmpty(cmd)) {
				int type = 0;
				if ("73".equalsIgnoreCase(cmd)) {
					type = 1;
				}
				String[][] items = DataParser.parseTable(rawData, pattern);
				entity.setType(type);
				entity.setUtc(toLong(DataParser.parseValue(rawData, pattern, "utc")));
				entity.setDeltaUtc(toInt(DataParser.parseValue(rawData, pattern, "deltaUtc")));
				entity.setRemainCount(toInt(DataParser.parseValue(rawData, pattern, "remainCount")));
				entity.setBroadcastId(lsDevice.getBroadcastID());
				entity.setDeviceId(lsDevice.getDeviceId());

				if (items != null) {
					int heartRate;
					for (String[] item : items) {
						heartRate = toInt(item[0]);
						entity.addHeartRates(heartRate);
					}
				}
			}
		}

		/**
		 * The incoming pattern is used only to read the command. Codes 83 or CE switch to the
		 * "pedometerSleepData" pattern; others use a fresh "upZippingData" pattern with parse type
		 * -10, and only that branch reads deltaUtc. The repeat count is then read with the chosen
		 * pattern and must be set before parseTable.
		 */
		private static void fillSleepData(PedometerSleepData entity, String rawData, ParsePattern pattern,
				LsDeviceInfo lsDevice) {
			String cmd = DataParser.parseValue(rawData, pattern, "cmd");
			if (isNotEmpty(cmd)) {
				RuleFactory factory = new RuleFactory();
				ParsePattern pattern1 = null;
				if (cmd.toUpperCase(Locale.getDefault()).matches("(83)|(CE)"))
				{
					pattern1 = factory.getPattern("pedometerSleepData");
				} else {
					pattern1 = factory.getPattern("upZippingData");
					pattern1.setParseType(-10);
					entity.setDeltaUtc(toInt(DataParser.parseValue(rawData, pattern1, "deltaUtc")));
				}
				int repeatCount = toInt(DataParser.parseValue(rawData, pattern1, "currentUploadingCount"));
				pattern1.setRepeatCount(repeatCount);

				String[][] items = DataParser.parseTable(rawData, pattern1);
				entity.setUtc(toLong(DataParser.parseValue(rawData, pattern1, "utc")));
				entity.setRemainCount(toInt(DataParser.parseValue(rawData, pattern1, "remainCount")));
				entity.setBroadcastId(lsDevice.getBroadcastID());
				entity.setDeviceId(lsDevice.getDeviceId());

				if (items != null) {
					int status;
					for (String[] item : items) {
						status = toInt(item[0]);
						entity.addSleeps(status);
					}
				}
			}
		}

		/**
		 * Reads a calorie batch: currentUploadingCount sets how many rows parseTable returns and
		 * is also stored on the entity. Each raw value is multiplied by 0.1, so 125 is stored as
		 * 12.5.
		 */
		private static void fillRunningCalorieData(PedometerRunningCalorieData entity, String rawData,
				ParsePattern pattern, LsDeviceInfo lsDevice) {
			String cmd = DataParser.parseValue(rawData, pattern, "cmd");
			if (isNotEmpty(cmd)) {
				RuleFactory factory = new RuleFactory();
				int repeatCount = toInt(DataParser.parseValue(rawData, pattern, "currentUploadingCount"));
				pattern.setRepeatCount(repeatCount);

				String[][] items = DataParser.parseTable(rawData, pattern);
				entity.setUtc(toLong(DataParser.parseValue(rawData, pattern, "utc")));
				entity.setDeltaUtc(toInt(DataParser.parseValue(rawData, pattern, "deltaUtc")));
				entity.setRemainCount(toInt(DataParser.parseValue(rawData, pattern, "remainCount")));
				entity.setBroadcastId(lsDevice.getBroadcastID());
				entity.setDeviceId(lsDevice.getDeviceId());
				entity.setCurrentUploadingCount(repeatCount);
				if (items != null) {
					int calorie;
					for (String[] item : items) {
						calorie = toInt(item[0]);
						entity.addCalorie(0.1f * calorie);
					}
				}
			}
		}

		/**
		 * Stores the start time and three range values, each read from the payload and doubled: a
		 * raw 30 becomes 60. The parsed table is not stored on the entity.
		 */
		private static void fillHeartRateStatistics(PedometerHeartRateStatisticsData entity, String rawData,
				ParsePattern pattern, LsDeviceInfo lsDevice) {
			String cmd = DataParser.parseValue(rawData, pattern, "cmd");
			if (isNotEmpty(cmd)) {
				RuleFactory factory = new RuleFactory();
				String[][] items = DataParser.parseTable(rawData, pattern);
				entity.setUtc(toLong(DataParser.parseValue(rawData, pattern, "utc")));
				entity.setHeartRateRange1(toInt(DataParser.parseValue(rawData, pattern, "heartRateRange1")) * 2);
				entity.setHeartRateRange2(toInt(DataParser.parseValue(rawData, pattern, "heartRateRange2")) * 2);
				entity.setHeartRateRange3(toInt(DataParser.parseValue(rawData, pattern, "heartRateRange3")) * 2);
				entity.setBroadcastId(lsDevice.getBroadcastID());
				entity.setDeviceId(lsDevice.getDeviceId());
			}
		}

		/**
		 * Start and end times are read as int rather than long. Total calories are scaled by 0.1,
		 * so 2345 becomes 234.5.
		 */
		private static void fillSwimmingData(SwimmingData entity, String rawData, ParsePattern pattern,
				LsDeviceInfo lsDevice) {
			entity.setStartTime(toInt(DataParser.parseValue(rawData, pattern, "startUtc")));
			entity.setEndTime(toInt(DataParser.parseValue(rawData, pattern, "endUtc")));
			entity.setTotalTime(toInt(DataParser.parseValue(rawData, pattern, "totalTime")));
			entity.setLaps(toInt(DataParser.parseValue(rawData, pattern, "laps")));
			entity.setTotalCalories(toInt(DataParser.parseValue(rawData, pattern, "totalCalories")) * 0.1f);
			entity.setBroadcastId(lsDevice.getBroadcastID());
			entity.setDeviceId(lsDevice.getDeviceId());
		}

		/**
		 * Unlike the heart-rate filler, no command check is made, so a payload missing its fields
		 * still yields an entity with zero values. Each table row's first column is one oxygen
		 * reading.
		 */
		private static void fillOxygen(PedometerOxygen entity, String rawData, ParsePattern pattern,
				LsDeviceInfo lsDevice) {

			String[][] items = DataParser.parseTable(rawData, pattern);
			entity.setUtc(toLong(DataParser.parseValue(rawData, pattern, "utc")));
			entity.setDeltaUtc(toInt(DataParser.parseValue(rawData, pattern, "deltaUtc")));
			entity.setRemainCount(toInt(DataParser.parseValue(rawData, pattern, "remainCount")));
			entity.setBroadcastId(lsDevice.getBroadcastID());
			entity.setDeviceId(lsDevice.getDeviceId());

			if (items != null) {
				int oxygen;
				for (String[] item : items) {
					oxygen = toInt(item[0]);
					entity.addOxygenData(oxygen);
				}
			}
		}

		/**
		 * Used for fitness dance and tai chi. The early return fires only when the pause count
		 * parses to -1; a missing field gives 0 through toInt and parsing goes on with zero table
		 * rows.
		 */
		private static void fillRunningStatusCapped(PedometerRunningStatus entity, String rawData, ParsePattern pattern,
				LsDeviceInfo lsDevice) {
			int repeatCount = toInt(DataParser.parseValue(rawData, pattern, "pauseTimes"));
			if (repeatCount == -1) {
				return;
			}
			// Each pause contributes two timestamp rows, so 3 pauses make parseTable read 6 rows.
			pattern.setRepeatCount(repeatCount * 2); // two table rows per pause
			String[][] items = DataParser.parseTable(rawData, pattern);

			entity.setRunningTime(toInt(DataParser.parseValue(rawData, pattern, "runningTime")));
			int steps;
			steps = toInt(DataParser.parseValue(rawData, pattern, "steps"));
			// Step totals of 0x00FF0000 (16711680) or more are stored as 0.
			if(steps >= 0x00FF0000) {
				steps = 0;
			}
			entity.setTotalSteps(steps);
			// Calories are scaled by 0.1 here, unlike in fillRunningStatus.
			entity.setMaxCalories(toFloat(DataParser.parseValue(rawData, pattern, "calories")) * 0.1f);
			entity.setMaxHeartRate(toInt(DataParser.parseValue(rawData, pattern, "maxHR")));
			entity.setAvgHeartRate(toInt(DataParser.parseValue(rawData, pattern, "avgHR")));

			int maxSpeed;
			maxSpeed = toInt(DataParser.parseValue(rawData, pattern, "maxSpeed"));
			// A speed of exactly 0xFFFF (65535) is stored as 0; other values are scaled by 0.01,
			// so 350 becomes 3.5.
			if(maxSpeed == 0xFFFF) {
				entity.setMaxSpeed(0);
			} else {
				entity.setMaxSpeed(maxSpeed * 0.01f);
			}

			int avgSpeed;
			avgSpeed = toInt(DataParser.parseValue(rawData, pattern, "avgSpeed"));
			if(avgSpeed == 0xFFFF) {
				entity.setAvgSpeed(0);
			} else {
			 entity.setAvgSpeed(avgSpeed * 0.01f);
			}

			int distance;
			distance = toInt(DataParser.parseValue(rawData, pattern, "distance"));
			// When the top 16 bits of the distance are all set, as in 0xFFFF1234, the distance is
			// stored as 0; otherwise the raw value is kept.
			if ((distance & 0xffff0000) == 0xffff0000) {
				entity.setDistance(0x00);

			} else {
				entity.setDistance(distance);
			}
			
			entity.setBroadcastId(lsDevice.getBroadcastID());
			entity.setDeviceId(lsDevice.getDeviceId());

			// Consecutive timestamps in column 0 form intervals: rows t0..t3 give [t0,t1] state 1,
			// [t1,t2] state 0, [t2,t3] state 1, since the state is i % 2. A single row yields no
			// intervals; the length check guards the read of items[0].
			if (items != null && items.length > 0) {
				SportsWalkingState state = null;
				long startUTC, lastUTC = 0;
				int j = items.length;
				startUTC = toLong(items[0][0]);
				for (int i = 1; i < j; i++) {
					lastUTC = toLong(items[i][0]);
					state = new SportsWalkingState();
					state.setStartUTC(startUTC);
					state.setEndUTC(lastUTC);
					state.setState(i % 2);
					startUTC = lastUTC;
					entity.add(state);
				}
			}
		}
		/**
		 * The older running layout, used for every sport mode not matched in parseMessage. It adds
		 * average and maximum pitch, applies no sentinel checks, and stores calories without the
		 * 0.1 scaling used by the other sport fillers.
		 */
		private static void fillRunningStatus(PedometerRunningStatus entity, String rawData, ParsePattern pattern,
				LsDeviceInfo lsDevice) {
			int repeatCount = toInt(DataParser.parseValue(rawData, pattern, "pauseTimes"));
			if (repeatCount == -1) {
				return;
			}
			pattern.setRepeatCount(repeatCount * 2); // two table rows per pause
			String[][] items = DataParser.parseTable(rawData, pattern);

			entity.setRunningTime(toInt(DataParser.parseValue(rawData, pattern, "runningTime")));
			entity.setTotalSteps(toInt(DataParser.parseValue(rawData, pattern, "steps")));
			entity.setMaxCalories(toFloat(DataParser.parseValue(rawData, pattern, "calories")));
			entity.setMaxHeartRate(toInt(DataParser.parseValue(rawData, pattern, "maxHR")));
			entity.setAvgHeartRate(toInt(DataParser.parseValue(rawData, pattern, "avgHR")));
			entity.setMaxPitch(toInt(DataParser.parseValue(rawData, pattern, "maxPitch")));
			entity.setAvgPitch(toInt(DataParser.parseValue(rawData, pattern, "avgPitch")));
			entity.setBroadcastId(lsDevice.getBroadcastID());
			entity.setDeviceId(lsDevice.getDeviceId());

			// Pause rows become alternating intervals exactly as in fillRunningStatusCapped.
			if (items != null && items.length > 0) {
				SportsWalkingState state = null;
				long startUTC, lastUTC = 0;
				int j = items.length;
				startUTC = toLong(items[0][0]);
				for (int i = 1; i < j; i++) {
					lastUTC = toLong(items[i][0]);
					state = new SportsWalkingState();
					state.setStartUTC(startUTC);
					state.setEndUTC(lastUTC);
					state.setState(i % 2);
					startUTC = lastUTC;
					entity.add(state);
				}
			}
		}
		/**
		 * Used for RUNNABLE_NEW. It reads the same fields as the capped filler but with no
		 * sentinel checks: speeds are scaled by 0.01, calories by 0.1, and distance and steps are
		 * stored raw.
		 */
		private static void fillRunningStatusSpeed(PedometerRunningStatus entity, String rawData, ParsePattern pattern,
			LsDeviceInfo lsDevice) {
		int repeatCount = toInt(DataParser.parseValue(rawData, pattern, "pauseTimes"));
		if (repeatCount == -1) {
			return;
		}
		pattern.setRepeatCount(repeatCount * 2); // two table rows per pause
		String[][] items = DataParser.parseTable(rawData, pattern);

		entity.setRunningTime(toInt(DataParser.parseValue(rawData, pattern, "runningTime")));
		entity.setTotalSteps(toInt(DataParser.parseValue(rawData, pattern, "steps")));
		entity.setMaxCalories(toFloat(DataParser.parseValue(rawData, pattern, "calories"))*0.1f);
		entity.setMaxHeartRate(toInt(DataParser.parseValue(rawData, pattern, "maxHR")));
		entity.setAvgHeartRate(toInt(DataParser.parseValue(rawData, pattern, "avgHR")));
		
		entity.setMaxSpeed(toInt(DataParser.parseValue(rawData, pattern, "maxSpeed"))*0.01f);
		entity.setAvgSpeed(toInt(DataParser.parseValue(rawData, pattern, "avgSpeed"))*0.01f);
		entity.setDistance(toInt(DataParser.parseValue(rawData, pattern, "distance")));
		entity.setBroadcastId(lsDevice.getBroadcastID());
		entity.setDeviceId(lsDevice.getDeviceId());

		// Builds alternating pause intervals from consecutive column-0 timestamps, one fewer
		// interval than rows.
		if (items != null && items.length > 0) {
			SportsWalkingState state = null;
			long startUTC, lastUTC = 0;
			int j = items.length;
			startUTC = toLong(items[0][0]);
			for (int i = 1; i < j; i++) {
				lastUTC = toLong(items[i][0]);
				state = new SportsWalkingState();
				state.setStartUTC(startUTC);
				state.setEndUTC(lastUTC);
				state.setState(i % 2);
				startUTC = lastUTC;
				entity.add(state);
			} 
		}
	}

	/**
	 * Same structure as fillRunningStatusSpeed, but the duration comes from "healthWalkingTime"
	 * and the calorie total is stored as total rather than maximum calories.
	 */
	private static void fillHealthWalking(PedometerHealthWalking entity, String rawData, ParsePattern pattern,
			LsDeviceInfo lsDevice) {
		int repeatCount = toInt(DataParser.parseValue(rawData, pattern, "pauseTimes"));
		if (repeatCount == -1) {
			return;
		}
		pattern.setRepeatCount(repeatCount * 2); // two table rows per pause
		String[][] items = DataParser.parseTable(rawData, pattern);

		entity.setHealthWalkingTime(toInt(DataParser.parseValue(rawData, pattern, "healthWalkingTime")));
		entity.setTotalSteps(toInt(DataParser.parseValue(rawData, pattern, "steps")));
		entity.setTotalCalories(toFloat(DataParser.parseValue(rawData, pattern, "calories")) * 0.1f);
		entity.setMaxHeartRate(toInt(DataParser.parseValue(rawData, pattern, "maxHR")));
		entity.setAvgHeartRate(toInt(DataParser.parseValue(rawData, pattern, "avgHR")));

		entity.setMaxSpeed(toInt(DataParser.parseValue(rawData, pattern, "maxSpeed")) * 0.01f);
		entity.setAvgSpeed(toInt(DataParser.parseValue(rawData, pattern, "avgSpeed")) * 0.01f);
		entity.setDistance(toInt(DataParser.parseValue(rawData, pattern, "distance")));
		entity.setBroadcastId(lsDevice.getBroadcastID());
		entity.setDeviceId(lsDevice.getDeviceId());

		// Pause rows become alternating intervals, state 1 for odd and 0 for even indexes.
		if (items != null && items.length > 0) {
			SportsWalkingState state = null;
			long startUTC, lastUTC = 0;
			int j = items.length;
			startUTC = toLong(items[0][0]);
			for (int i = 1; i < j; i++) {
				lastUTC = toLong(items[i][0]);
				state = new SportsWalkingState();
				state.setStartUTC(startUTC);
				state.setEndUTC(lastUTC);
				state.setState(i % 2);
				startUTC = lastUTC;
				entity.add(state);
			}
		}
	}

	/**
	 * Cycling has no step field; otherwise duration, calories (times 0.1), heart rates, speeds
	 * (times 0.01) and distance are read without sentinel checks.
	 */
	private static void fillCyclingData(CyclingData entity, String rawData, ParsePattern pattern, LsDeviceInfo lsDevice) {
		int repeatCount = toInt(DataParser.parseValue(rawData, pattern, "pauseTimes"));
		if (repeatCount == -1) {
			return;
		}
		pattern.setRepeatCount(repeatCount * 2); // two table rows per pause
		String[][] items = DataParser.parseTable(rawData, pattern);

		entity.setSportTime(toInt(DataParser.parseValue(rawData, pattern, "time")));
		entity.setTotalCalories(toFloat(DataParser.parseValue(rawData, pattern, "calories")) * 0.1f);
		entity.setMaxHeartRate(toInt(DataParser.parseValue(rawData, pattern, "maxHR")));
		entity.setAvgHeartRate(toInt(DataParser.parseValue(rawData, pattern, "avgHR")));

		entity.setMaxSpeed(toInt(DataParser.parseValue(rawData, pattern, "maxSpeed")) * 0.01f);
		entity.setAvgSpeed(toInt(DataParser.parseValue(rawData, pattern, "avgSpeed")) * 0.01f);
		entity.setDistance(toInt(DataParser.parseValue(rawData, pattern, "distance")));
		entity.setBroadcastId(lsDevice.getBroadcastID());
		entity.setDeviceId(lsDevice.getDeviceId());

		// Pause rows become alternating intervals as in the other sport fillers.
		if (items != null && items.length > 0) {
			SportsWalkingState state = null;
			long startUTC, lastUTC = 0;
			int j = items.length;
			startUTC = toLong(items[0][0]);
			for (int i = 1; i < j; i++) {
				lastUTC = toLong(items[i][0]);
				state = new SportsWalkingState();
				state.setStartUTC(startUTC);
				state.setEndUTC(lastUTC);
				state.setState(i % 2);
				startUTC = lastUTC;
				entity.add(state);
			}
		}
	}

	/**
	 * Unlike cycling, each optional total is stored only when it is not an out-of-range marker; a
	 * skipped field keeps the entity's default. The raw payload is also printed to standard error.
	 */
	private static void fillBodyBuildingData(BodyBuildingData entity, String rawData, ParsePattern pattern,
			LsDeviceInfo lsDevice) {
		int repeatCount = toInt(DataParser.parseValue(rawData, pattern, "pauseTimes"));
		System.err.println("rawData:" + rawData);
		if (repeatCount == -1) {
			return;
		}
		pattern.setRepeatCount(repeatCount * 2); // two table rows per pause
		String[][] items = DataParser.parseTable(rawData, pattern);

		entity.setSportTime(toInt(DataParser.parseValue(rawData, pattern, "time")));
		int totalStep = toInt(DataParser.parseValue(rawData, pattern, "steps"));
		// Steps are skipped when bits 16 to 23 are all set, as in 0x00FF0000 or 0x00FF1234.
		if((totalStep & 0x00FF0000) != 0x00FF0000) {
			entity.setTotalSteps(totalStep);
		}
		
		
		// Calories are read as long. The mask keeps bits above 15, and the int cast keeps bits 16
		// to 31. The value is skipped when those are all set: 0xFFFF0012 is dropped, while 0x1234
		// (4660) is stored as 466.0.
		long tmp = toLong(DataParser.parseValue(rawData, pattern, "calories"));
		if((int) (tmp & ~0xFFFFL) != 0xFFFF0000) {
			entity.setTotalCalories(tmp * 0.1f);
		}
		
		
		entity.setMaxHeartRate(toInt(DataParser.parseValue(rawData, pattern, "maxHR")));
		entity.setAvgHeartRate(toInt(DataParser.parseValue(rawData, pattern, "avgHR")));

		int maxSpeed = toInt(DataParser.parseValue(rawData, pattern, "maxSpeed"));
		// A speed with bit 15 set, such as 0x8000 (32768), is skipped; 250 is stored as 2.5.
		if((maxSpeed & 0x00008000)!= 0x00008000) {
		entity.setMaxSpeed(maxSpeed * 0.01f);
		}

		int avgSpeed = toInt(DataParser.parseValue(rawData, pattern, "avgSpeed"));
		if((avgSpeed & 0x00008000) != 0x00008000) {
		entity.setAvgSpeed(avgSpeed* 0.01f);
		}
		
		// Distance uses the same bits 16 to 31 test as calories and is then narrowed to int.
		tmp = toLong(DataParser.parseValue(rawData, pattern, "distance"));
		if((int) (tmp & ~0xFFFFL) != 0xFFFF0000) {
			entity.setDistance((int)tmp);
		}
		entity.setBroadcastId(lsDevice.getBroadcastID());
		entity.setDeviceId(lsDevice.getDeviceId());

		// Pause timestamps become alternating intervals as in the other sport fillers.
		if (items != null && items.length > 0) {
			SportsWalkingState state = null;
			long startUTC, lastUTC = 0;
			int j = items.length;
			startUTC = toLong(items[0][0]);
			for (int i = 1; i < j; i++) {
				lastUTC = toLong(items[i][0]);
				state = new SportsWalkingState();
				state.setStartUTC(startUTC);
				state.setEndUTC(lastUTC);
				state.setState(i % 2);
				startUTC = lastUTC;
				entity.add(state);
			}
		}
	}

	/**
	 * Basketball uses the same field set and the same marker checks as fillBodyBuildingData, and
	 * also prints the raw payload to standard error.
	 */
	private static void fillBasketballData(BasketballData entity, String rawData, ParsePattern pattern,
			LsDeviceInfo lsDevice) {
		System.err.println("rawData:" + rawData);
		int repeatCount = toInt(DataParser.parseValue(rawData, pattern, "pauseTimes"));
		if (repeatCount == -1) {
			return;
		}
		pattern.setRepeatCount(repeatCount * 2); // two table rows per pause
		String[][] items = DataParser.parseTable(rawData, pattern);

		entity.setSportTime(toInt(DataParser.parseValue(rawData, pattern, "time")));
		int totalStep = toInt(DataParser.parseValue(rawData, pattern, "steps"));
		// Steps are kept only when bits 16 to 23 are not all set.
		if((totalStep & 0x00FF0000) != 0x00FF0000) {
			entity.setTotalSteps(totalStep);
		}
		
		
		long tmp = toLong(DataParser.parseValue(rawData, pattern, "calories"));
		// Calories are skipped when bits 16 to 31 are all set; otherwise they are scaled by 0.1.
		if((int) (tmp & ~0xFFFFL) != 0xFFFF0000) {
			entity.setTotalCalories(tmp * 0.1f);
		}
		
		
		entity.setMaxHeartRate(toInt(DataParser.parseValue(rawData, pattern, "maxHR")));
		entity.setAvgHeartRate(toInt(DataParser.parseValue(rawData, pattern, "avgHR")));

		int maxSpeed = toInt(DataParser.parseValue(rawData, pattern, "maxSpeed"));
		// Speeds with bit 15 set are left unset; others are scaled by 0.01.
		if((maxSpeed & 0x00008000)!= 0x00008000) {
		entity.setMaxSpeed(maxSpeed * 0.01f);
		}

		int avgSpeed = toInt(DataParser.parseValue(rawData, pattern, "avgSpeed"));
		if((avgSpeed & 0x00008000) != 0x00008000) {
		entity.setAvgSpeed(avgSpeed* 0.01f);
		}
		
		tmp = toLong(DataParser.parseValue(rawData, pattern, "distance"));
		if((int) (tmp & ~0xFFFFL) != 0xFFFF0000) {
			entity.setDistance((int)tmp);
		}
		entity.setBroadcastId(lsDevice.getBroadcastID());
		entity.setDeviceId(lsDevice.getDeviceId());

		// Pause timestamps become alternating intervals as above.
		if (items != null && items.length > 0) {
			SportsWalkingState state = null;
			long startUTC, lastUTC = 0;
			int j = items.length;
			startUTC = toLong(items[0][0]);
			for (int i = 1; i < j; i++) {
				lastUTC = toLong(items[i][0]);
				state = new SportsWalkingState();
				state.setStartUTC(startUTC);
				state.setEndUTC(lastUTC);
				state.setState(i % 2);
				startUTC = lastUTC;
				entity.add(state);
			}
		}
	}

	/**
	 * Football follows the fillBodyBuildingData checks; steps are parsed twice, once for the
	 * marker test and once for storing, with the same result.
	 */
	private static void fillFootballData(FootballData entity, String rawData, ParsePattern pattern,
			LsDeviceInfo lsDevice) {
		int repeatCount = toInt(DataParser.parseValue(rawData, pattern, "pauseTimes"));
		if (repeatCount == -1) {
			return;
		}
		pattern.setRepeatCount(repeatCount * 2); // two table rows per pause
		String[][] items = DataParser.parseTable(rawData, pattern);

		entity.setSportTime(toInt(DataParser.parseValue(rawData, pattern, "time")));
		if((toInt(DataParser.parseValue(rawData, pattern, "steps")) & 0x00FF0000) != 0x00FF0000) {
			entity.setTotalSteps(toInt(DataParser.parseValue(rawData, pattern, "steps")));
		}
		
		
		long tmp = toLong(DataParser.parseValue(rawData, pattern, "calories"));
		// The same bits 16 to 31 marker test as body building; a value such as 0x00000064 (100)
		// becomes 10.0 calories.
		if((int) (tmp & ~0xFFFFL) != 0xFFFF0000) {
			entity.setTotalCalories(tmp * 0.1f);
		}
		
		
		entity.setMaxHeartRate(toInt(DataParser.parseValue(rawData, pattern, "maxHR")));
		entity.setAvgHeartRate(toInt(DataParser.parseValue(rawData, pattern, "avgHR")));

		int maxSpeed = toInt(DataParser.parseValue(rawData, pattern, "maxSpeed"));
		// Bit 15 marks an unavailable speed; the setter is skipped so the default remains.
		if((maxSpeed & 0x00008000)!= 0x00008000) {
		entity.setMaxSpeed(maxSpeed * 0.01f);
		}

		int avgSpeed = toInt(DataParser.parseValue(rawData, pattern, "avgSpeed"));
		if((avgSpeed & 0x00008000) != 0x00008000) {
		entity.setAvgSpeed(avgSpeed* 0.01f);
		}
		
		tmp = toLong(DataParser.parseValue(rawData, pattern, "distance"));
		if((int) (tmp & ~0xFFFFL) != 0xFFFF0000) {
			entity.setDistance((int)tmp);
		}
		entity.setBroadcastId(lsDevice.getBroadcastID());
		entity.setDeviceId(lsDevice.getDeviceId());

		// Pause rows become alternating intervals as above.
		if (items != null && items.length > 0) {
			SportsWalkingState state = null;
			long startUTC, lastUTC = 0;
			int j = items.length;
			startUTC = toLong(items[0][0]);
			for (int i = 1; i < j; i++) {
				lastUTC = toLong(items[i][0]);
				state = new SportsWalkingState();
				state.setStartUTC(startUTC);
				state.setEndUTC(lastUTC);
				state.setState(i % 2);
				startUTC = lastUTC;
				entity.add(state);
			}
		}
	}

	/**
	 * Badminton applies the same marker checks and scaling as fillBodyBuildingData.
	 */
	private static void fillBadmintonData(BadmintonData entity, String rawData, ParsePattern pattern,
			LsDeviceInfo lsDevice) {
		int repeatCount = toInt(DataParser.parseValue(rawData, pattern, "pauseTimes"));
		if (repeatCount == -1) {
			return;
		}
		pattern.setRepeatCount(repeatCount * 2); // two table rows per pause
		String[][] items = DataParser.parseTable(rawData, pattern);

		entity.setSportTime(toInt(DataParser.parseValue(rawData, pattern, "time")));
		
		int totalStep = toInt(DataParser.parseValue(rawData, pattern, "steps"));
		// Bits 16 to 23 all set mark a missing step total.
		if((totalStep & 0x00FF0000) != 0x00FF0000) {
			entity.setTotalSteps(totalStep);
		}
		
		
		long tmp = toLong(DataParser.parseValue(rawData, pattern, "calories"));
		if((int) (tmp & ~0xFFFFL) != 0xFFFF0000) {
			entity.setTotalCalories(tmp * 0.1f);
		}
		
		
		entity.setMaxHeartRate(toInt(DataParser.parseValue(rawData, pattern, "maxHR")));
		entity.setAvgHeartRate(toInt(DataParser.parseValue(rawData, pattern, "avgHR")));

		int maxSpeed = toInt(DataParser.parseValue(rawData, pattern, "maxSpeed"));
		// Bit 15 set marks a missing speed; otherwise hundredths are converted, so 1200 becomes
		// 12.0.
		if((maxSpeed & 0x00008000)!= 0x00008000) {
		entity.setMaxSpeed(maxSpeed * 0.01f);
		}

		int avgSpeed = toInt(DataParser.parseValue(rawData, pattern, "avgSpeed"));
		if((avgSpeed & 0x00008000) != 0x00008000) {
		entity.setAvgSpeed(avgSpeed* 0.01f);
		}
		
		tmp = toLong(DataParser.parseValue(rawData, pattern, "distance"));
		if((int) (tmp & ~0xFFFFL) != 0xFFFF0000) {
			entity.setDistance((int)tmp);
		}
		entity.setBroadcastId(lsDevice.getBroadcastID());
		entity.setDeviceId(lsDevice.getDeviceId());

		// Pause rows become alternating intervals.
		if (items != null && items.length > 0) {
			SportsWalkingState state = null;
			long startUTC, lastUTC = 0;
			int j = items.length;
			startUTC = toLong(items[0][0]);
			for (int i = 1; i < j; i++) {
				lastUTC = toLong(items[i][0]);
				state = new SportsWalkingState();
				state.setStartUTC(startUTC);
				state.setEndUTC(lastUTC);
				state.setState(i % 2);
				startUTC = lastUTC;
				entity.add(state);
			}
		}
	}

	/**
	 * Volleyball applies the same marker checks and scaling as fillBodyBuildingData.
	 */
	private static void fillVolleyballData(VolleyballData entity, String rawData, ParsePattern pattern,
			LsDeviceInfo lsDevice) {
		int repeatCount = toInt(DataParser.parseValue(rawData, pattern, "pauseTimes"));
		if (repeatCount == -1) {
			return;
		}
		pattern.setRepeatCount(repeatCount * 2); // two table rows per pause
		String[][] items = DataParser.parseTable(rawData, pattern);

		entity.setSportTime(toInt(DataParser.parseValue(rawData, pattern, "time")));
		int totalStep = toInt(DataParser.parseValue(rawData, pattern, "steps"));
		if((totalStep & 0x00FF0000) != 0x00FF0000) {
			entity.setTotalSteps(totalStep);
		}
		
		
		long tmp = toLong(DataParser.parseValue(rawData, pattern, "calories"));
		// Calories with bits 16 to 31 all set are not stored.
		if((int) (tmp & ~0xFFFFL) != 0xFFFF0000) {
			entity.setTotalCalories(tmp * 0.1f);
		}
		
		
		entity.setMaxHeartRate(toInt(DataParser.parseValue(rawData, pattern, "maxHR")));
		entity.setAvgHeartRate(toInt(DataParser.parseValue(rawData, pattern, "avgHR")));

		int maxSpeed = toInt(DataParser.parseValue(rawData, pattern, "maxSpeed"));
		if((maxSpeed & 0x00008000)!= 0x00008000) {
		entity.setMaxSpeed(maxSpeed * 0.01f);
		}

		int avgSpeed = toInt(DataParser.parseValue(rawData, pattern, "avgSpeed"));
		if((avgSpeed & 0x00008000) != 0x00008000) {
		entity.setAvgSpeed(avgSpeed* 0.01f);
		}
		
		// Distance with bits 16 to 31 all set is not stored; other values are narrowed to int.
		tmp = toLong(DataParser.parseValue(rawData, pattern, "distance"));
		if((int) (tmp & ~0xFFFFL) != 0xFFFF0000) {
			entity.setDistance((int)tmp);
		}
		entity.setBroadcastId(lsDevice.getBroadcastID());
		entity.setDeviceId(lsDevice.getDeviceId());

		// Pause rows become alternating intervals.
		if (items != null && items.length > 0) {
			SportsWalkingState state = null;
			long startUTC, lastUTC = 0;
			int j = items.length;
			startUTC = toLong(items[0][0]);
			for (int i = 1; i < j; i++) {
				lastUTC = toLong(items[i][0]);
				state = new SportsWalkingState();
				state.setStartUTC(startUTC);
				state.setEndUTC(lastUTC);
				state.setState(i % 2);
				startUTC = lastUTC;
				entity.add(state);
			}
		}
	}
		/**
		 * Ping-pong applies the same marker checks and scaling as fillBodyBuildingData.
		 */
		private static void fillPingPongData(PingPongData entity, String rawData, ParsePattern pattern, LsDeviceInfo lsDevice) {
	
			int repeatCount = toInt(DataParser.parseValue(rawData, pattern, "pauseTimes"));
			if (repeatCount == -1) {
				return;
			}
			pattern.setRepeatCount(repeatCount * 2); // two table rows per pause
			String[][] items = DataParser.parseTable(rawData, pattern);
	
			entity.setSportTime(toInt(DataParser.parseValue(rawData, pattern, "time")));
			int totalStep = toInt(DataParser.parseValue(rawData, pattern, "steps"));
			// Step totals are stored only when bits 16 to 23 are not all set.
			if((totalStep & 0x00FF0000) != 0x00FF0000) {
				entity.setTotalSteps(totalStep);
			}
			
			
			long tmp = toLong(DataParser.parseValue(rawData, pattern, "calories"));
			if((int) (tmp & ~0xFFFFL) != 0xFFFF0000) {
				entity.setTotalCalories(tmp * 0.1f);
			}
			
			
			entity.setMaxHeartRate(toInt(DataParser.parseValue(rawData, pattern, "maxHR")));
			entity.setAvgHeartRate(toInt(DataParser.parseValue(rawData, pattern, "avgHR")));
	
			int maxSpeed = toInt(DataParser.parseValue(rawData, pattern, "maxSpeed"));
			// Speeds with bit 15 set are skipped.
			if((maxSpeed & 0x00008000)!= 0x00008000) {
			entity.setMaxSpeed(maxSpeed * 0.01f);
			}
	
			int avgSpeed = toInt(DataParser.parseValue(rawData, pattern, "avgSpeed"));
			if((avgSpeed & 0x00008000) != 0x00008000) {
			entity.setAvgSpeed(avgSpeed* 0.01f);
			}
			
			tmp = toLong(DataParser.parseValue(rawData, pattern, "distance"));
			if((int) (tmp & ~0xFFFFL) != 0xFFFF0000) {
				entity.setDistance((int)tmp);
			}
			entity.setBroadcastId(lsDevice.getBroadcastID());
			entity.setDeviceId(lsDevice.getDeviceId());
	
			// Pause rows become alternating intervals.
			if (items != null && items.length > 0) {
				SportsWalkingState state = null;
				long startUTC, lastUTC = 0;
				int j = items.length;
				startUTC = toLong(items[0][0]);
				for (int i = 1; i < j; i++) {
					lastUTC = toLong(items[i][0]);
					state = new SportsWalkingState();
					state.setStartUTC(startUTC);
					state.setEndUTC(lastUTC);
					state.setState(i % 2);
					startUTC = lastUTC;
					entity.add(state);
				}
			}
		}
		/**
		 * Yoga applies the same marker checks and scaling as fillBodyBuildingData.
		 */
		private static void fillYogaData(YogaData entity, String rawData, ParsePattern pattern, LsDeviceInfo lsDevice) {
	
			int repeatCount = toInt(DataParser.parseValue(rawData, pattern, "pauseTimes"));
			if (repeatCount == -1) {
				return;
			}
			pattern.setRepeatCount(repeatCount * 2); // two table rows per pause
			String[][] items = DataParser.parseTable(rawData, pattern);
	
			entity.setSportTime(toInt(DataParser.parseValue(rawData, pattern, "time")));
			int totalStep = toInt(DataParser.parseValue(rawData, pattern, "steps"));
			if((totalStep & 0x00FF0000) != 0x00FF0000) {
				entity.setTotalSteps(totalStep);
			}
			
			
			long tmp = toLong(DataParser.parseValue(rawData, pattern, "calories"));
			// Calories are kept unless bits 16 to 31 are all set, then scaled by 0.1.
			if((int) (tmp & ~0xFFFFL) != 0xFFFF0000) {
				entity.setTotalCalories(tmp * 0.1f);
			}
			
			
			entity.setMaxHeartRate(toInt(DataParser.parseValue(rawData, pattern, "maxHR")));
			entity.setAvgHeartRate(toInt(DataParser.parseValue(rawData, pattern, "avgHR")));
	
			int maxSpeed = toInt(DataParser.parseValue(rawData, pattern, "maxSpeed"));
			if((maxSpeed & 0x00008000)!= 0x00008000) {
			entity.setMaxSpeed(maxSpeed * 0.01f);
			}
	
			int avgSpeed = toInt(DataParser.parseValue(rawData, pattern, "avgSpeed"));
			if((avgSpeed & 0x00008000) != 0x00008000) {
			entity.setAvgSpeed(avgSpeed* 0.01f);
			}
			
			tmp = toLong(DataParser.parseValue(rawData, pattern, "distance"));
			if((int) (tmp & ~0xFFFFL) != 0xFFFF0000) {
				entity.setDistance((int)tmp);
			}
			entity.setBroadcastId(lsDevice.getBroadcastID());
			entity.setDeviceId(lsDevice.getDeviceId());
	
			// Pause rows become alternating intervals.
			if (items != null && items.length > 0) {
				SportsWalkingState state = null;
				long startUTC, lastUTC = 0;
				int j = items.length;
				startUTC = toLong(items[0][0]);
				for (int i = 1; i < j; i++) {
					lastUTC = toLong(items[i][0]);
					state = new SportsWalkingState();
					state.setStartUTC(startUTC);
					state.setEndUTC(lastUTC);
					state.setState(i % 2);
					startUTC = lastUTC;
					entity.add(state);
				}
			}
		}

		/**
		 * Gaming applies the same marker checks and scaling as fillBodyBuildingData.
		 */
		private static void fillGamingData(GamingData entity, String rawData, ParsePattern pattern, LsDeviceInfo lsDevice) {

		int repeatCount = toInt(DataParser.parseValue(rawData, pattern, "pauseTimes"));
		if (repeatCount == -1) {
			return;
		}
		pattern.setRepeatCount(repeatCount * 2); // two table rows per pause
		String[][] items = DataParser.parseTable(rawData, pattern);

		entity.setSportTime(toInt(DataParser.parseValue(rawData, pattern, "time")));
		int totalStep = toInt(DataParser.parseValue(rawData, pattern, "steps"));
		if((totalStep & 0x00FF0000) != 0x00FF0000) {
			entity.setTotalSteps(totalStep);
		}
		
		
		long tmp = toLong(DataParser.parseValue(rawData, pattern, "calories"));
		// Calories marker test: bits 16 to 31 all set means no value is stored.
		if((int) (tmp & ~0xFFFFL) != 0xFFFF0000) {
			entity.setTotalCalories(tmp * 0.1f);
		}
		
		
		entity.setMaxHeartRate(toInt(DataParser.parseValue(rawData, pattern, "maxHR")));
		entity.setAvgHeartRate(toInt(DataParser.parseValue(rawData, pattern, "avgHR")));

		int maxSpeed = toInt(DataParser.parseValue(rawData, pattern, "maxSpeed"));
		if((maxSpeed & 0x00008000)!= 0x00008000) {
		entity.setMaxSpeed(maxSpeed * 0.01f);
		}

		int avgSpeed = toInt(DataParser.parseValue(rawData, pattern, "avgSpeed"));
		if((avgSpeed & 0x00008000) != 0x00008000) {
		entity.setAvgSpeed(avgSpeed* 0.01f);
		}
		
		tmp = toLong(DataParser.parseValue(rawData, pattern, "distance"));
		if((int) (tmp & ~0xFFFFL) != 0xFFFF0000) {
			entity.setDistance((int)tmp);
		}
		entity.setBroadcastId(lsDevice.getBroadcastID());
		entity.setDeviceId(lsDevice.getDeviceId());

		// Pause rows become alternating intervals.
		if (items != null && items.length > 0) {
			SportsWalkingState state = null;
			long startUTC, lastUTC = 0;
			int j = items.length;
			startUTC = toLong(items[0][0]);
			for (int i = 1; i < j; i++) {
				lastUTC = toLong(items[i][0]);
				state = new SportsWalkingState();
				state.setStartUTC(startUTC);
				state.setEndUTC(lastUTC);
				state.setState(i % 2);
				startUTC = lastUTC;
				entity.add(state);
			}
		}
	}
		
		/**
		 * Mirrors fillRunningCalorieData: currentUploadingCount sets the row count before
		 * parseTable and is stored on the entity, but each row's first column is added as a whole
		 * pace value without scaling.
		 */
		private static void fillSportsPace(PedometerSportsPace entity, String rawData, ParsePattern pattern, LsDeviceInfo lsDevice) {
			String cmd = DataParser.parseValue(rawData, pattern, "cmd");
			if (isNotEmpty(cmd)) {
				RuleFactory factory = new RuleFactory();
				int repeatCount = toInt(DataParser.parseValue(rawData, pattern, "currentUploadingCount"));
				pattern.setRepeatCount(repeatCount);
				
				String[][] items = DataParser.parseTable(rawData, pattern);
				entity.setUtc(toLong(DataParser.parseValue(rawData, pattern, "utc")));
				entity.setDeltaUtc(toInt(DataParser.parseValue(rawData, pattern, "deltaUtc")));
				entity.setRemainCount(toInt(DataParser.parseValue(rawData, pattern, "remainCount")));
				entity.setBroadcastId(lsDevice.getBroadcastID());
				entity.setDeviceId(lsDevice.getDeviceId());
				entity.setCurrentUploadingCount(repeatCount);
				if (items != null) {
					int pace;
					for (String[] item : items) {
						pace = toInt(item[0]);
						entity.addPace(pace);
					}
				}
			}
		}

		/**
		 * The start address, end address and content come from the fields named "startUtc",
		 * "endUtc" and "count" and are stored as text. Flash types 0, 1 and 2 map to the three
		 * chip kinds; any other value leaves the type unset.
		 */
		private static void fillFlashInfo(FlashDataMessage entity, String rawData, ParsePattern pattern) {

			entity.setStartAddress(DataParser.parseValue(rawData, pattern, "startUtc"));
			entity.setEndAddress(DataParser.parseValue(rawData, pattern, "endUtc"));
			entity.setContent(DataParser.parseValue(rawData, pattern, "count"));
			switch (toInt(DataParser.parseValue(rawData, pattern, "flashType"))) {
			case 0:
				entity.setType(FlashInfoType.BLUETOOTH_CHIP);
				break;
			case 1:
				entity.setType(FlashInfoType.EXTERNAL_FALSH_CHIP);
				break;
			case 2:
				entity.setType(FlashInfoType.EXTERNAL_MCU_FLASH_CHIP);
				break;

			}
		}
		/**
		 * Weight is read from the field named "startUtc" and height from "endUtc". The target
		 * state decides both which target enum is set and how the week target field is read.
		 */
		private static void fillUserInfo(PedometerUserInfo entity, String rawData, ParsePattern pattern,
				LsDeviceInfo lsDevice) {
			entity.setWeight(toFloat(DataParser.parseValue(rawData, pattern, "startUtc")));
			entity.setHeight(toFloat(DataParser.parseValue(rawData, pattern, "endUtc")));
			
			// The spare type for "weekTarget" is 2 for a step target and 4 for every other state,
			// including unknown ones. It must be set on the pattern before the second switch reads
			// the field.
			int value = 4;
			int targetState = toInt(DataParser.parseValue(rawData, pattern, "targetState"));
			switch (targetState) {
			case 1:
				entity.setTargetState(PedometerTargetState.STEP);
				value = 2;
				break;
			case 2:
				entity.setTargetState(PedometerTargetState.CALORIES_KAL);
				break;
			case 3:
				entity.setTargetState(PedometerTargetState.DISTANCE_M);
				break;
			case 4:
				entity.setTargetState(PedometerTargetState.EXERCISE_AMOUNT);
				break;
			}
			pattern.setSpareType("weekTarget", value);
			// Only states 1 to 4 store a week target: steps as int, the others as float. Any other
			// state leaves both target fields unset.
			switch (targetState) {
			case 1:
				entity.setWeekTargetSteps(toInt(DataParser.parseValue(rawData, pattern, "weekTarget")));
				break;
			case 2:
				entity.setWeekTargetCalories(toFloat(DataParser.parseValue(rawData, pattern, "weekTarget")));
				break;
			case 3:
				entity.setWeekTargetDistance(toFloat(DataParser.parseValue(rawData, pattern, "weekTarget")));
				break;
			case 4:
				entity.setWeekTargetExerciseAmount(toFloat(DataParser.parseValue(rawData, pattern, "weekTarget")));
				break;
			}
		}

		/**
		 * The switch is stored before the count check, so it is kept even when the count parses to
		 * -1. Each table row is one alarm: column 1 switch, 2 time text, 3 weekday bitmask, 4
		 * vibration mode, 5 duration, 6 and 7 intensities; column 0 is not read.
		 */
		private static void fillAlarmSetting(PedometerAlarmClockSetting entity, String rawData, ParsePattern pattern,
				LsDeviceInfo lsDevice) {
			entity.setEnable(toBoolean(DataParser.parseValue(rawData, pattern, "alarmSwitch")));
			int repeatCount = toInt(DataParser.parseValue(rawData, pattern, "alarmNumbers"));
			if (repeatCount == -1) {
				return;
			}
			pattern.setRepeatCount(repeatCount);
			String[][] items = DataParser.parseTable(rawData, pattern);
			if (items != null) {
				List<PedometerAlarmClock> list = new ArrayList<PedometerAlarmClock>();
				int i = 0, j = items.length;
				PedometerAlarmClock item = null;
				String deviceId = lsDevice.getDeviceId();
				int imode;
				List<WeekDay> repeats;
				WeekDay week;
				for (; i < j; i++) {
					item = new PedometerAlarmClock();
					item.setDeviceId(deviceId);
					item.setEnableSwitch(toBoolean(items[i][1]));
					item.setTime(items[i][2]);
					imode = toInt(items[i][3]);
					week = null;
					repeats = null;
					// A zero bitmask leaves the repeat list null rather than empty. Otherwise bits
					// 1 to 64 are tested in turn; 65 (0x41) yields Monday then Sunday.
					if (imode != 0) {
						repeats = new ArrayList();
						for (int bit = 1; bit <= 64; bit <<= 1) {
							week = toWeekDay(imode & bit);
							if (week != null) {
								repeats.add(week);
							}
						}
					}
					item.setRepeatDay(repeats);
					item.setVibrationMode(toVibrationMode(toInt(items[i][4])));
					item.setVibrationDuration(toInt(items[i][5]));
					item.setVibrationIntensity1(toInt(items[i][6])); // Motor
																		// 1
					item.setVibrationIntensity2(toInt(items[i][7])); // Motor
																		// 2
					list.add(item);
				}
				// When parseTable returns null the alarm list is not set at all.
				entity.setAlarmClocks(list);
			}
		}

		/**
		 * The reminder type is always set to 1, regardless of the payload; the other fields are
		 * read directly, and unknown vibration codes fall back to continuous vibration.
		 */
		private static void fillCallReminder(PedometerCallReminderInfo entity, String rawData, ParsePattern pattern,
				LsDeviceInfo lsDevice) {
			entity.setRemindType(1);
			entity.setEnableRemind(toBoolean(DataParser.parseValue(rawData, pattern, "remindSwitch")));
			entity.setVibrationDelay(toInt(DataParser.parseValue(rawData, pattern, "remindDelay")));
			entity.setVibrationMode(toVibrationMode(toInt(DataParser.parseValue(rawData, pattern, "remindType"))));
			entity.setVibrationTime(toInt(DataParser.parseValue(rawData, pattern, "remindTime")));

			entity.setVibrationIntensity1(toInt(DataParser.parseValue(rawData, pattern, "remindStrengthA")));
			entity.setVibrationIntensity2(toInt(DataParser.parseValue(rawData, pattern, "remindStrengthB")));
		}

		/**
		 * The start and end detection times are stored as the raw field text, not converted.
		 */
		private static void fillHrDetectionSetting(HeartRateDetectionSetting entity, String rawData,
				ParsePattern pattern, LsDeviceInfo lsDevice) {
			entity.setEnableSwitch(toBoolean(DataParser.parseValue(rawData, pattern, "detecttingSwitch")));
			entity.setStartTime(DataParser.parseValue(rawData, pattern, "startDetection"));
			entity.setEndTime(DataParser.parseValue(rawData, pattern, "endDetection"));
		}

		/**
		 * Same layout as fillAlarmSetting but shifted one column: column 1 switch, 2 and 3 start
		 * and end times, 4 weekday bitmask, 5 mode, 6 duration, 7 and 8 intensities.
		 */
		private static void fillSedentarySetting(PedometerSedentarySetting entity, String rawData, ParsePattern pattern,
				LsDeviceInfo lsDevice) {
			entity.setEnable(toBoolean(DataParser.parseValue(rawData, pattern, "sedentarySwitch")));
			int repeatCount = toInt(DataParser.parseValue(rawData, pattern, "sedentaryNumbers"));
			if (repeatCount == -1) {
				return;
			}
			pattern.setRepeatCount(repeatCount);
			String[][] items = DataParser.parseTable(rawData, pattern);
			if (items != null) {
				List<PedometerSedentaryInfo> list = new ArrayList<PedometerSedentaryInfo>();
				int i = 0, j = items.length;
				PedometerSedentaryInfo item = null;
				int imode;
				List<WeekDay> days;
				WeekDay week;
				for (; i < j; i++) {
					item = new PedometerSedentaryInfo();
					item.setEnableSedentaryReminder(toBoolean(items[i][1]));
					item.setReminderStartTime((items[i][2]));
					item.setReminderEndTime((items[i][3]));
					imode = toInt(items[i][4]);
					week = null;
					days = null;
					// A zero bitmask leaves the days null; each set bit from 1 to 64 adds one
					// weekday, so 31 gives Monday to Friday.
					if (imode != 0) {
						days = new ArrayList();
						for (int bit = 1; bit <= 64; bit <<= 1) {
							week = toWeekDay(imode & bit);
							if (week != null) {
								days.add(week);
							}
						}
					}
					item.setRepeatDay(days);
					item.setVibrationMode(toVibrationMode(toInt(items[i][5])));
					item.setVibrationDuration(toInt(items[i][6]));
					item.setVibrationIntensity1(toInt(items[i][7])); // Motor
																		// 1
					item.setVibrationIntensity2(toInt(items[i][8])); // Motor
																		// 2
					list.add(item);
				}
				entity.setSedentaryInfos(list);
			}
		}

		/**
		 * Only the on/off switch is read, and device info is not used.
		 */
		private static void fillAntilostSetting(AntiLostSetting setting, String rawData, ParsePattern pattern,
				LsDeviceInfo lsDevice) {
			setting.setEnable(toBoolean(DataParser.parseValue(rawData, pattern, "antilostSwitch")));
		}

		private static void fillWeightData(WeightData_A2 entity, String rawData, ParsePattern pattern,
				LsDeviceInfo lsDevice) {
			entity.setDeviceId(lsDevice.getDeviceId());
			entity.setBroadcastId(lsDevice.getBroadcastID());

			entity.setWeight(toFloat(DataParser.parseValue(rawData, pattern, "weight")));
			// The device's utc value is turned into text with the pattern "yyyy-MM-dd HH:mm:ss" by
			// UserInfoParser.
			entity.setDate(UserInfoParser.formatUtc(toLong(DataParser.parseValue(rawData, pattern, "utc")),
					"yyyy-MM-dd HH:mm:ss"));
			entity.setResistance_1(toFloat(DataParser.parseValue(rawData, pattern, "5kImpedance")));
			entity.setResistance_2(toFloat(DataParser.parseValue(rawData, pattern, "50kImpedance")));
			entity.setUserNo(toInt(DataParser.parseValue(rawData, pattern, "userId")));

			String str = DataParser.parseValue(rawData, pattern, "measurementStatus");

			// The status text needs at least four comma-separated parts or indexing throws
			// ArrayIndexOutOfBoundsException. For "0,1,1,2" the weight status is 0, the impedance
			// status 1, the append flag true, and the accuracy is kept as the string "2".
			if (isNotEmpty(str)) {
				// comma separated: weight status, impedance status, append flag, accuracy
				String[] tmpstr = str.split(",");
				entity.setWeightStatus(toInt(tmpstr[0]));
				entity.setImpedanceStatus(toInt(tmpstr[1]));
				entity.setHasAppendMeasurement(toBoolean(tmpstr[2]));
				entity.setAccuracyStatus(tmpstr[3]);
			}
		}

		private static void fillBloodGlucoseData(BloodGlucoseData entity, String rawData, ParsePattern pattern,
				LsDeviceInfo lsDevice) {
			entity.setDeviceId(lsDevice.getDeviceId());
			entity.setBroadcastId(lsDevice.getBroadcastID());

			// Intermediate values are also printed to standard error.
			int value = toInt(DataParser.parseValue(rawData, pattern, "flag"));
			System.err.println("flag:" + value);
			// Shifting binds tighter than AND, so this isolates bit 2 of the flag: flag 5 (binary
			// 101) gives 1 and selects MOL_PER_L; flag 3 (binary 011) gives 0 and keeps KG_PER_L.
			int tempValue = value >> 2 & 1;
			BloodGlucoseMeasureUnit unit = BloodGlucoseMeasureUnit.KG_PER_L;
			System.err.println("unitByte:" + tempValue);
			if (tempValue == 1) // bit 2 set: MOL_PER_L
			{
				unit = BloodGlucoseMeasureUnit.MOL_PER_L;
			}
			// The timestamp is read through toInt, so text beyond the int range is caught there
			// and becomes 0.
			int time = toInt(DataParser.parseValue(rawData, pattern, "utc"));
			float glucoseConcentration = toFloat(DataParser.parseValue(rawData, pattern, "glucoseConcentration"));
			entity.setUtc(time);
			entity.setUnit(unit);
			entity.setConcentration(glucoseConcentration);
			
		}
 
		/**
		 * Codes 0 to 4 map one to one; any other code, including negatives, falls back to
		 * continuous vibration, so the result is never null.
		 */
		private static VibrationMode toVibrationMode(int value) {
			VibrationMode mode = null;
			switch (value) {
			case 0:
				mode = VibrationMode.CONTINUOUS_VIBRATION;
				break;
			case 1:
				mode = VibrationMode.INTERMITTENT_VIBRATION1;
				break;
			case 2:
				mode = VibrationMode.INTERMITTENT_VIBRATION2;
				break;
			case 3:
				mode = VibrationMode.INTERMITTENT_VIBRATION3;
				break;
			case 4:
				mode = VibrationMode.INTERMITTENT_VIBRATION4;
				break;
			default:
				mode = VibrationMode.CONTINUOUS_VIBRATION;
				break;
			}
			return mode;
		}

		/**
		 * Accepts only single-bit values 1 to 64, Monday through Sunday; 0 or any combined value
		 * returns null, which is how the callers' bit loops skip unset days.
		 */
		private static WeekDay toWeekDay(int value) {
			WeekDay week = null;
			switch (value) {
			case 1:
				week = WeekDay.MONDAY;
				break;
			case 2:
				week = WeekDay.TUESDAY;
				break;
			case 4:
				week = WeekDay.WEDNESDAY;
				break;
			case 8:
				week = WeekDay.THURSDAY;
				break;
			case 16:
				week = WeekDay.FRIDAY;
				break;
			case 32:
				week = WeekDay.SATURDAY;
				break;
			case 64:
				week = WeekDay.SUNDAY;
				break;
			}
			return week;
		}

		/**
		 * Ten-column rows start reading at index 2, skipping the first two columns; other rows
		 * start at 0. The six numeric columns are followed by a "battery,sleep,intensity" triple
		 * and then the battery voltage. For 10 columns that is indexes 2 to 7, then 8 and 9; for 8
		 * columns, 0 to 5, then 6 and 7.
		 */
		private static PedometerData fillPedometerData(PedometerData entity, String[] inputValues,
				LsDeviceInfo lsDevice) {
			entity.setBroadcastId(lsDevice.getBroadcastID());
			entity.setDeviceId(lsDevice.getDeviceId());
			int i = 0;
			if (inputValues.length == 10) { 
				i = 2;
			}
			entity.setWalkSteps(toInt(inputValues[i++]));;// Step
			entity.setUtc(toLong(inputValues[i++]));; // timestamp
			entity.setExamount(toFloat(inputValues[i++]));; 
			entity.setCalories(toFloat(inputValues[i++]));
			entity.setExerciseTime(toInt(inputValues[i++]));
			entity.setDistance(toInt(inputValues[i++])); 

			entity.setBattery(toInt(inputValues[i].substring(0, inputValues[i].indexOf(",")))); // Current remaining battery
			entity.setSleepStatus(toInt(inputValues[i].substring(inputValues[i].indexOf(",") + 1, inputValues[i].lastIndexOf(","))));
			// The receiver inputValues[i] is evaluated before the argument inputValues[i++], so
			// both refer to the triple column, and i then advances to the voltage column read
			// next.
			entity.setIntensityLevel(toInt(inputValues[i].substring(inputValues[i++].lastIndexOf(",")+1)));
			// The battery voltage must be stored before BatteryLevelHelper converts it, since the
			// percent is computed from entity.getBatteryVoltage().
			entity.setBatteryVoltage(toFloat(inputValues[i]));
			// Battery level
			entity.setBatteryPercent(BatteryLevelHelper.getBatteryPercent(lsDevice, entity.getBatteryVoltage()));
			
			return entity;
		}

		/** 
		 * Object conversion number 
		 * @param data
		 * @return
		 */
		private static int toInt(String data) {
			// Null, empty or the literal "null" give 0. Parse failures such as "abc" or text
			// beyond the int range are printed and also give 0, so callers cannot tell a failure
			// from a real zero; "-1" is the only way the pause-count checks can return early.
			int value = 0;
			try {
				if(isNotEmpty(data) && data != null && !data.equalsIgnoreCase("null")){  
				value = Integer.parseInt(data);
				} 
			} catch (Exception e) { 
				e.printStackTrace();
			}
			return value;
		}
		/** 
		 * Convert to Boolean Value, 1-true, anything else false
		 * @param data 
		 * @return
		 */
		private static boolean toBoolean(String data) {
			// Only the text "1" gives true; "0" or "2" give false. Unlike toInt, non-numeric text
			// throws NumberFormatException to the caller.
			if(isNotEmpty(data) && !data.equalsIgnoreCase("null")) {
				int value = Integer.parseInt(data);
				return value == 1 ? true : false;
			}
			return false;
			
		}
		/**
		 * Convert the data into long values
		 * @param data
		 * @return
		 */
		private static long toLong(String data) {
			// Null, empty or "null" give 0; other non-numeric text throws NumberFormatException,
			// which the fill methods do not catch.
			long value = 0;
			if(isNotEmpty(data) && !data.equalsIgnoreCase("null")) {
				value = Long.parseLong(data);
			}
			return value;
		} 
		
		/**
		 *  Data conversion floating point
		 * @param data
		 * @return
		 */
		private static float toFloat(String data) {
			// Null, empty or "null" give 0.0; decimal text such as "3.7" parses directly, and
			// other malformed text throws NumberFormatException.
			float value = 0;
			if(isNotEmpty(data) && !data.equalsIgnoreCase("null")) {
				value = Float.parseFloat(data);
			}
			return value;
		} 
		/**
		 * Non-empty data
		 * 
		 * @param src
		 * @return
		 */
		private static boolean isNotEmpty(String src) {
			// Returns false for null or an empty string; whitespace-only text counts as non-empty.
			if (src != null && src.length() > 0) {
				return true;
			}
			return false;
		}

}
