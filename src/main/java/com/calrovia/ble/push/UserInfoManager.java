package com.calrovia.ble.push;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calrovia.ble.bean.BleGattUuids;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.PedometerAlarmClock;
import com.calrovia.ble.bean.PedometerUserInfo;
import com.calrovia.ble.bean.VibrationVoice;
import com.calrovia.ble.bean.WeightUserInfo;
import com.calrovia.ble.bean.constant.DeviceConfigInfoType;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.PedometerTargetState;
import com.calrovia.ble.bean.constant.PhoneGpsStatus;
import com.calrovia.ble.bean.constant.ProductUserInfoType;
import com.calrovia.ble.callback.BleEventCallback;
import com.calrovia.ble.callback.DeviceState;
import com.calrovia.ble.core.log.EventReporter;
import com.calrovia.ble.message.PhoneMessageManager;
import com.calrovia.ble.message.notify.MessageHelper;
import com.calrovia.ble.message.notify.PhoneMessage;
import com.calrovia.ble.protocol.worker.BaseConnection;
import com.calrovia.ble.push.setting.BasePushMessage;
import com.calrovia.ble.report.LogEventType;
import com.calrovia.ble.sleep.ByteFormatter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the user settings the app gives for each device, by MAC address, until a connection
 * writes them to the device. The device state does not change which settings a lookup finds.
 */
public class UserInfoManager extends PushConstants {

	private static UserInfoManager instance;

	private final Map<String, PedometerUserInfo> pedometerUserInfos = new HashMap<String, PedometerUserInfo>();
	private final Map<String, WeightUserInfo> weightUserInfos = new HashMap<String, WeightUserInfo>();
	private final Map<String, PedometerAlarmClock> alarmClocks = new HashMap<String, PedometerAlarmClock>();
	private final Map<String, VibrationVoice> vibrationVoices = new HashMap<String, VibrationVoice>();

	private UserInfoManager() {
	}

	public static synchronized UserInfoManager getInstance() {
		if (instance == null) {
			instance = new UserInfoManager();
		}
		return instance;
	}

	public synchronized void setPedometerUserInfo(String mac, PedometerUserInfo userInfo) {
		pedometerUserInfos.put(mac, userInfo);
	}

	public synchronized void setWeightUserInfo(String mac, WeightUserInfo userInfo) {
		weightUserInfos.put(mac, userInfo);
	}

	public synchronized void setPedometerAlarmClock(String mac, PedometerAlarmClock alarmClock) {
		alarmClocks.put(mac, alarmClock);
	}

	public synchronized void setVibrationVoice(String mac, VibrationVoice vibrationVoice) {
		vibrationVoices.put(mac, vibrationVoice);
	}

	public synchronized PedometerUserInfo getPedometerUserInfo(LsDeviceInfo info, DeviceState state) {
		return pedometerUserInfos.get(info.getMacAddress());
	}

	public synchronized WeightUserInfo getWeightUserInfo(LsDeviceInfo info, DeviceState state) {
		return weightUserInfos.get(info.getMacAddress());
	}

	public synchronized PedometerAlarmClock getPedometerAlarmClock(LsDeviceInfo info, DeviceState state) {
		return alarmClocks.get(info.getMacAddress());
	}

	public synchronized VibrationVoice getVibrationVoice(LsDeviceInfo info, DeviceState state) {
		return vibrationVoices.get(info.getMacAddress());
	}

	/**
	 * The A2 pedometer commands for a user, in the order they are written; null without a user.
	 * User message: [0x04, weight in kg x100 (2 bytes), height in m x100 (2 bytes)]. With a target
	 * state, week target: [0x06, place of the state in PedometerTargetState, target (4 bytes)],
	 * the target rounded to a whole number. Multi-byte values are big-endian.
	 */
	public Map<DeviceConfigInfoType, byte[]> getPedometerConfigBytes(PedometerUserInfo userInfo) {
		if (userInfo == null) {
			return null;
		}
		Map<DeviceConfigInfoType, byte[]> map = new LinkedHashMap<DeviceConfigInfoType, byte[]>();
		byte[] weight = ByteFormatter.shortToBytes((short) Math.round(userInfo.getWeight() * 100));
		byte[] height = ByteFormatter.shortToBytes((short) Math.round(userInfo.getHeight() * 100));
		map.put(DeviceConfigInfoType.A2_PEDOMETER_USER_MESSAGE, new byte[] {
				BleGattUuids.DOWNLOAD_INFORMATION_USER_MESSAGE_COMMAND, weight[0], weight[1], height[0], height[1] });

		PedometerTargetState state = userInfo.getTargetState();
		if (state != null) {
			float target = userInfo.getWeekTargetSteps();
			if (state == PedometerTargetState.CALORIES_KAL) {
				target = userInfo.getWeekTargetCalories();
			} else if (state == PedometerTargetState.DISTANCE_M) {
				target = userInfo.getWeekTargetDistance();
			} else if (state == PedometerTargetState.EXERCISE_AMOUNT) {
				target = userInfo.getWeekTargetExerciseAmount();
			}
			byte[] value = ByteFormatter.intToBytes(Math.round(target));
			map.put(DeviceConfigInfoType.A2_PEDOMETER_WEEK_TARGET_STATE, new byte[] {
					BleGattUuids.DOWNLOAD_INFORMATION_TARGET_STATE, (byte) state.ordinal(),
					value[0], value[1], value[2], value[3] });
		}
		return map;
	}

	/** The retries of failed pushes, by "mac#appId". */
	final Map<String, Integer> retryCounts = new HashMap<String, Integer>();
	private PhoneGpsStatus phoneGpsStatus;

	/** A link to the device begins: its pushes start again with no retry counted. */
	public synchronized void resetPushInterval(String mac) {
		clearPushInterval(mac);
	}

	/** The link to the device ended: the retries counted for its pushes are dropped. */
	public synchronized void clearPushInterval(String mac) {
		Iterator<String> keys = retryCounts.keySet().iterator();
		while (keys.hasNext()) {
			if (keys.next().startsWith(mac + "#")) {
				keys.remove();
			}
		}
	}

	/** Whether the phone's GPS can position, as the app last told; null until it does. */
	public synchronized PhoneGpsStatus getPhoneGpsStatus() {
		return phoneGpsStatus;
	}

	public synchronized void setPhoneGpsStatus(PhoneGpsStatus phoneGpsStatus) {
		this.phoneGpsStatus = phoneGpsStatus;
	}

	/** Forgets every setting held for the device: its user info, alarm clock and vibration voice. */
	public synchronized void removeUserInfo(String mac) {
		pedometerUserInfos.remove(mac);
		weightUserInfos.remove(mac);
		alarmClocks.remove(mac);
		vibrationVoices.remove(mac);
	}

	/*
	 * The push side: phone messages go to the devices' sessions, and what the sessions report
	 * about their pushes comes back through PushNotifier to the app's push listener.
	 */

	private final PushNotifier pushNotifier = new PushNotifier(this);
	private final Map<String, BaseConnection> pushSessions = new HashMap<String, BaseConnection>();
	private BleEventCallback pushListener;

	/** Runs PushNotifier's events on the main looper and hands them to the app's push listener. */
	final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			dispatchPushEvent(msg);
		}
	};

	/** What the 004 sessions report about their pushes goes here (AbstractGattConnection.getConnectionHandler). */
	public BleEventCallback getPushNotifier() {
		return pushNotifier;
	}

	/** The app's listener of what the sessions report about pushes; null for none. */
	public synchronized void setPushListener(BleEventCallback listener) {
		this.pushListener = listener;
	}

	/**
	 * Pushes to the session's device go to this session from now on, and it reports their results
	 * to this manager: its push callback becomes the manager's PushNotifier.
	 */
	public synchronized void addPushSession(BaseConnection session) {
		session.setPushCallback(pushNotifier);
		pushSessions.put(session.macAddress, session);
	}

	/**
	 * Pushes the phone message to the device as an ANCS message (MessageHelper's packet) through
	 * the device's session, and keeps it in PhoneMessageManager for a resend. A null message has
	 * nothing to push. Without a session for the device the push fails with 7, the code a session
	 * gives while it is not connected.
	 */
	public void sendPushMessage(String mac, PhoneMessage message) {
		if (message == null) {
			return;
		}
		PhoneMessageManager.getInstance().putPhoneMessage(message);
		BasePushMessage push = new BasePushMessage();
		push.setPushMacAddress(mac);
		push.setPushType(PacketProfile.PUSH_ANCS_MESSAGE);
		push.setPushData(MessageHelper.encodeMessage(message));
		push.setAncsDataObj(message);
		BaseConnection session;
		synchronized (this) {
			session = pushSessions.get(mac);
		}
		if (session == null) {
			pushNotifier.onPacketProfileReceived(mac, PacketProfile.PUSH_ANCS_MESSAGE, 7);
			return;
		}
		session.onPushMessage(push);
	}

	/** The device answered about a pushed message of the app: the answer goes to the SDK's event log. */
	void processAppMessage(int appId, String mac) {
		EventReporter.getInstance().report(mac, LogEventType.App_Message, true, "device answered the message of app " + appId, null);
	}

	/**
	 * PushNotifier's event (arg1 2 raw data, 3 command returned, 4 result with error code, 5
	 * config object) as the listener's call. The command comes back from its hex code. The raw
	 * data's service and characteristic and the config object's type are not in the message, so
	 * they are passed as null.
	 */
	private void dispatchPushEvent(Message msg) {
		BleEventCallback listener;
		synchronized (this) {
			listener = pushListener;
		}
		if (listener == null) {
			return;
		}
		Bundle data = msg.getData();
		String mac = data.getString(MAC_KEY);
		if (CODE_TWO == msg.arg1) {
			listener.onRawDataReceived(mac, data.getByteArray(DATA_KEY), null, null, data.getString(CMD_VERSION_KEY));
		} else if (CODE_THREE == msg.arg1) {
			listener.onPacketProfileChanged(mac, toPacketProfile(data.getString(PUSH_CMD_KEY)));
		} else if (CODE_FOUR == msg.arg1) {
			listener.onPacketProfileReceived(mac, toPacketProfile(data.getString(PUSH_CMD_KEY)), data.getInt(ERROR_CODE_KEY));
		} else if (CODE_FIVE == msg.arg1) {
			listener.onConfigObjectReceived(mac, msg.obj, null);
		}
	}

	/** The profile of a command code in hex, as PushNotifier writes it; UNKNOWN for another code. */
	private static PacketProfile toPacketProfile(String hex) {
		int value = Integer.parseInt(hex, 16);
		for (PacketProfile profile : PacketProfile.values()) {
			if (profile.getCommndValue() == value) {
				return profile;
			}
		}
		return PacketProfile.UNKNOWN;
	}

	/* Appended for the managers' event callbacks (callback2.DeviceEventCallback, config.PairingCallbackHandler). */

	/** The kind of user info a pairing wrote last; null until one is written. */
	private ProductUserInfoType pairedUserInfoType;

	/**
	 * A session wrote the setting of this kind (for the user deviceId) to the device: it leaves
	 * the store, so later connections do not write it again.
	 */
	public synchronized void updateUserInfo(ProductUserInfoType type, String mac, String deviceId) {
		if (ProductUserInfoType.PEDOMETER_USER_INFO == type) {
			pedometerUserInfos.remove(mac);
		} else if (ProductUserInfoType.WEIGHT_USER_INFO == type) {
			weightUserInfos.remove(mac);
		} else if (ProductUserInfoType.VIBRATION_VOICE == type) {
			vibrationVoices.remove(mac);
		} else if (ProductUserInfoType.PEDOMETER_ALARM_CLOCK == type) {
			alarmClocks.remove(mac);
		}
	}

	/** A pairing wrote user info of this kind to the device it pairs. */
	public synchronized void updateUserInfoType(ProductUserInfoType type) {
		this.pairedUserInfoType = type;
	}
}
