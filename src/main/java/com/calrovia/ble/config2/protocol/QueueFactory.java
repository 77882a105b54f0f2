/*
 * Builds ordered step queues for device connections over Bluetooth LE. Each queue is a fresh
 * LinkedList of ActionEvent objects, and each event pairs a ConnectStep with an optional payload
 * byte array. The queue's order is the order of the add calls, not the order the events are
 * constructed in. Public entry points pick a builder by protocol type, either a case-insensitive
 * string from LsDeviceInfo or a ProtocolType enum, and return null when the input or type does not
 * match. Private builders append a fixed handshake, then optional write steps whose payloads come
 * from UserInfoManager through the load helpers, passing SYNCING or PAIRING as the DeviceState; no
 * state is shared between calls.
 */
package com.calrovia.ble.config2.protocol;

import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.PedometerAlarmClock;
import com.calrovia.ble.bean.PedometerUserInfo;
import com.calrovia.ble.bean.VibrationVoice;
import com.calrovia.ble.bean.WeightUserInfo;
import com.calrovia.ble.bean.constant.DeviceConfigInfoType;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.callback.DeviceState;
import com.calrovia.ble.core.log.BleLogger;
import com.calrovia.ble.push.UserInfoManager;
import com.calrovia.ble.config2.CryptoUtil;
import com.calrovia.ble.sleep.ByteFormatter;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

/**
 * Builds the action queues for the device protocols
 *
 */
public final class QueueFactory {



	/**
	 * The private constructor stops instantiation, since every member is static and a new queue is
	 * built on each call.
	 */
	private QueueFactory() {
	}
	
	/**
	 * prepare upgrade device  to  upgrade mode
	 * @return
	 */
	public static Queue createUpgradeModeQueue() {
		// Four steps with no payloads: connect, enable indications, write the upgrade-mode
		// command, then wait for data from the device.
		Queue q = new LinkedList();
		ActionEvent one = new ActionEvent(ConnectStep.CONNECT_DEVICE,null);
		ActionEvent two = new ActionEvent(ConnectStep.SET_INDICATE_FOR_CHARACTERISTICS,null);
		ActionEvent three = new ActionEvent(ConnectStep.WRITE_UPGRADE_MODE_TO_DEVICE,null);
		ActionEvent four = new ActionEvent(ConnectStep.WAITING_TO_RECEIVE_DATA,null);
		q.add(one);
		q.add(two);
		q.add(three); 
		q.add(four); 
		
		return q;
	}
	/**
	 * 
	 * system firmware upgrade process
	 */
	public static Queue createDfuQueue() {
		// Events are named in construction order, and no event named four exists; only the order
		// of the add calls below decides the queue sequence.
		Queue q = new LinkedList();
		ActionEvent one = new ActionEvent(ConnectStep.CONNECT_DEVICE,null);
		ActionEvent two = new ActionEvent(ConnectStep.SET_INDICATE_FOR_CHARACTERISTICS,null);
		ActionEvent three = new ActionEvent(ConnectStep.WRITE_START_DFU_COMMAND,null);
		ActionEvent five = new ActionEvent(ConnectStep.WRITE_IMAGE_SIZE_COMMAND,null);
		ActionEvent six = new ActionEvent(ConnectStep.WRITE_INIT_DFU_COMMAND,null);
		ActionEvent seven = new ActionEvent(ConnectStep.WRITE_RECEIVE_FIRMWARE_IMAGE_COMMAND,null);
		ActionEvent eight = new ActionEvent(ConnectStep.WRITE_VALIDATE_FIRMWARE_COMMAND,null);
		ActionEvent nine = new ActionEvent(ConnectStep.WRITE_ACTIVATE_AND_RESET_COMMAND,null);
		ActionEvent ten = new ActionEvent(ConnectStep.WRITE_FILE_DATA_TO_DEVICE,null);
		ActionEvent eleven = new ActionEvent(ConnectStep.WAITING_TO_RECEIVE_DATA,null);
		q.add(one);
		q.add(two);
		q.add(three);
		q.add(five);
		q.add(six);
		q.add(seven);
		// The file-data step ("ten") is queued after the receive-image command and before
		// validate, activate-and-reset and the final wait. A queue of ten steps results.
		q.add(ten);
		q.add(eight);
		q.add(nine);
		q.add(eleven);
		
		return q;
	}
	
	/**
	 * 
	   firmware upgrade process
	 */
	public static Queue createUpgradeFileQueue() {
		// Differs from the simple variant by enabling indications and sending the WeChat auth
		// response before switching the device to upgrade mode.
		Queue q = new LinkedList();
		ActionEvent one = new ActionEvent(ConnectStep.CONNECT_DEVICE,null);
		ActionEvent two = new ActionEvent(ConnectStep.SET_INDICATE_FOR_CHARACTERISTICS,null);
		ActionEvent two_one = new ActionEvent(ConnectStep.WRITE_AUTH_RESPONSE_FOR_WECHAT,null);
		ActionEvent three = new ActionEvent(ConnectStep.WRITE_UPGRADE_MODE_TO_DEVICE,null);
		ActionEvent five = new ActionEvent(ConnectStep.WRITE_UPGRADE_FILE_HEADER,null);
		ActionEvent six = new ActionEvent(ConnectStep.WRITE_FILE_DATA_TO_DEVICE,null);
		ActionEvent seven = new ActionEvent(ConnectStep.WRITE_START_VERIFY_COMMAND,null);
		ActionEvent eight = new ActionEvent(ConnectStep.WRITE_FILE_DOWNLOAD_COMPLETE_COMMAND,null);
		ActionEvent nine = new ActionEvent(ConnectStep.WRITE_START_UPGRADING_NOTIFY_COMMAND,null);
		ActionEvent eleven = new ActionEvent(ConnectStep.WAITING_TO_RECEIVE_DATA,null);
		q.add(one);
		q.add(two);
		q.add(two_one);
		q.add(three);
		q.add(five);
		q.add(six);
		q.add(seven);
		q.add(eight); 
		q.add(nine);
		q.add(eleven);
		
		return q;
	}
	
	
	
	/**
	 * simple upgrade file process
	 */
	public static Queue createSimpleUpgradeQueue() {
		// Same upgrade sequence as createUpgradeFileQueue without the indication setup and WeChat
		// auth steps, so only eight steps are queued.
		Queue q = new LinkedList();
		ActionEvent one = new ActionEvent(ConnectStep.CONNECT_DEVICE,null);
		ActionEvent two = new ActionEvent(ConnectStep.WRITE_UPGRADE_MODE_TO_DEVICE,null);
		ActionEvent five = new ActionEvent(ConnectStep.WRITE_UPGRADE_FILE_HEADER,null);
		ActionEvent six = new ActionEvent(ConnectStep.WRITE_FILE_DATA_TO_DEVICE,null);
		ActionEvent seven = new ActionEvent(ConnectStep.WRITE_START_VERIFY_COMMAND,null);
		ActionEvent eight = new ActionEvent(ConnectStep.WRITE_FILE_DOWNLOAD_COMPLETE_COMMAND,null);
		ActionEvent nine = new ActionEvent(ConnectStep.WRITE_START_UPGRADING_NOTIFY_COMMAND,null);
		ActionEvent eleven = new ActionEvent(ConnectStep.WAITING_TO_RECEIVE_DATA,null);
		q.add(one);
		q.add(two);
		q.add(five);
		q.add(six);
		q.add(seven);
		q.add(eight); 
		q.add(nine);
		q.add(eleven);
		
		return q;
	}
	
	
	/***
	 * create data synchronization queue
	 * @return
	 */
	public static Queue createDataSyncQueue(LsDeviceInfo ldi) {
		
		// Guard: a null info, a null protocol type or an empty protocol type logs at level 1 and
		// returns null, so callers must handle a null queue.
		if(ldi == null || ldi.getProtocolType() == null || ldi.getProtocolType().length() == 0)
		{
			BleLogger.log(null,
					"failed to get data sync protocol stack,info invalid...", 1);
			return null;
		}
		Queue queue = null;
		String protocolType = ldi.getProtocolType();
		// Each branch compares the string case-insensitively with the enum's toString(). Only the
		// A2, A3 and A3_1 builders receive the device info. A type matching no branch leaves queue
		// null, and that null is returned without logging.
		if (ProtocolType.A2.toString().equalsIgnoreCase(protocolType))
			queue = createA2SyncQueue(ldi);
		else if (ProtocolType.A3.toString().equalsIgnoreCase(protocolType))
			queue = createA3SyncQueue(ldi);
		else if (ProtocolType.A3_1.toString().equalsIgnoreCase(protocolType))
			queue = createA31SyncQueue(ldi);
		else if(ProtocolType.A3_3.toString().equalsIgnoreCase(protocolType))
			queue = createA33SyncQueue();
		else if (ProtocolType.A5.toString().equalsIgnoreCase(protocolType))
			queue = createA5SyncQueue();
		else if (ProtocolType.WECHAT_PEDOMETER.toString().equalsIgnoreCase(protocolType)||
				ProtocolType.WECHAT_WEIGHT_SCALE.toString().equalsIgnoreCase(protocolType)||
				ProtocolType.WECHAT_CALL_PEDOMETER.toString().equalsIgnoreCase(protocolType)||
				ProtocolType.WECHAT_GLUCOSE_METER.toString().equalsIgnoreCase(protocolType))
			queue = createWechatSyncQueue();
		else if (ProtocolType.KITCHEN_PROTOCOL.toString().equalsIgnoreCase(protocolType))
			queue = createKitchenQueue();
		else if (ProtocolType.GENERIC_FAT.toString().equalsIgnoreCase(protocolType))
			queue = createGenericFatQueue();
		else if (ProtocolType.A6.toString().equalsIgnoreCase(protocolType)) {
			// A6 and STANDARD share the same if-else chain as the branches above; the braces do
			// not change the control flow.
			queue = createA6SyncQueue();
		}else if (ProtocolType.STANDARD.toString().equalsIgnoreCase(protocolType)) {
			queue = createStandardQueue();
		}
		return queue;
	}
	
	/**
	 * create pairing queue
	 * @param info
	 * @return
	 */
	public static Queue createPairingQueue(LsDeviceInfo info) {
		// Same guard as createDataSyncQueue: invalid info logs at level 1 and yields null.
		if(info == null || info.getProtocolType() == null || info.getProtocolType().length() == 0)
		{
			BleLogger.log(null,
					"failed to get device pairing protocol stack,info invalid...", 1);
			return null;
		}
		Queue queue = null;
		String protocolType = info.getProtocolType();

		// A3, A3_1 and A3_3 all share createA3PairingQueue. The WeChat, kitchen, generic fat and
		// standard types have no pairing branch here, so they return null.
		if (ProtocolType.A2.toString().equalsIgnoreCase(protocolType))
			queue = createA2PairingQueue(info);
		else if(ProtocolType.A3.toString().equalsIgnoreCase(protocolType)
				|| ProtocolType.A3_1.toString().equalsIgnoreCase(protocolType)
				|| ProtocolType.A3_3.toString().equalsIgnoreCase(protocolType)){
			queue = createA3PairingQueue(info);
		}
		else if (ProtocolType.A5.toString().equalsIgnoreCase(protocolType))
			queue = createA5PairingQueue(info);
		else if(ProtocolType.A6.toString().equalsIgnoreCase(protocolType)){
			queue = createA6PairingQueue(info);
		}
		return queue;
	}
	/**
	 * create queue for the given protocol type
	 * @param protocolType
	 * @return
	 */
	public static Queue createProtocolQueue(ProtocolType protocolType) {
		// Compares enums by identity, so a null protocolType or any type other than the three
		// handled here returns null. These queues begin with READ_DEVICE_INFO instead of
		// CONNECT_DEVICE.
		Queue queue = null; 
		if(ProtocolType.WECHAT_PEDOMETER == protocolType)
		{
			queue = new LinkedList();
			ActionEvent one = new ActionEvent(ConnectStep.READ_DEVICE_INFO,
					null);
			ActionEvent two = new ActionEvent(
					ConnectStep.SET_INDICATE_FOR_CHARACTERISTICS, null);
			ActionEvent three = new ActionEvent(
					ConnectStep.WRITE_AUTH_RESPONSE_FOR_WECHAT, null);
			ActionEvent four= new ActionEvent(
					ConnectStep.WRITE_INIT_RESPONSE_FOR_WECHAT, null);
			ActionEvent five= new ActionEvent(ConnectStep.WAITING_TO_RECEIVE_DATA,
					null);
			queue.add(one);
			queue.add(two);
			queue.add(three);
			queue.add(four);
			queue.add(five);
		}
		else if(ProtocolType.WECHAT_CALL_PEDOMETER == protocolType)
		{
			// The call-pedometer queue ends in WAITING_TO_SEND_CALL_MESSAGE rather than waiting
			// for data, and it sends no auth response.
			queue = new LinkedList();
			ActionEvent one = new ActionEvent(ConnectStep.READ_DEVICE_INFO,
					null);
			ActionEvent two = new ActionEvent(
					ConnectStep.SET_INDICATE_FOR_CHARACTERISTICS, null);
			ActionEvent three = new ActionEvent(
					ConnectStep.WAITING_TO_SEND_CALL_MESSAGE, null);
			queue.add(one);
			queue.add(two);
			queue.add(three); 
		}else if(ProtocolType.A5 == protocolType){
			// A5 uses the plain auth response and has no WeChat init step, so the queue has four
			// steps.
			queue = new LinkedList();
			ActionEvent one = new ActionEvent(ConnectStep.READ_DEVICE_INFO,
					null);
			ActionEvent two = new ActionEvent(
					ConnectStep.SET_INDICATE_FOR_CHARACTERISTICS, null);
			ActionEvent three = new ActionEvent(
					ConnectStep.WRITE_AUTH_RESPONSE, null);
			ActionEvent five= new ActionEvent(ConnectStep.WAITING_TO_RECEIVE_DATA,
					null);
			queue.add(one);
			queue.add(two);
			queue.add(three);
			queue.add(five);
		}
		return queue;
	}
	
	/** 
	 * create unbind queue
	 * @param info
	 * @return
	 */
	public static Queue createUnbindQueue(LsDeviceInfo info) {
		// Handshake of connect, read device and feature info, enable indications, then receive
		// auth and answer it before the unbind exchange.
		Queue q = new LinkedList();
		ActionEvent one = new ActionEvent(ConnectStep.CONNECT_DEVICE,null);
		ActionEvent two = new ActionEvent(ConnectStep.READ_DEVICE_INFO,null);
		ActionEvent three = new ActionEvent(ConnectStep.READ_FEATURE_INFO,null);
		ActionEvent four = new ActionEvent(ConnectStep.SET_INDICATE_FOR_CHARACTERISTICS,null);
		ActionEvent fiver = new ActionEvent(ConnectStep.RECEIVE_AUTH,null);
		ActionEvent six = new ActionEvent(ConnectStep.WRITE_AUTH_RESPONSE,null);
		ActionEvent sever_one = new ActionEvent(ConnectStep.WRITE_UNBIND_NOTICE,null);
		ActionEvent eight1 = new ActionEvent(ConnectStep.RECEIVE_UNBIND_RESULT,null);
		ActionEvent eight2 = new ActionEvent(ConnectStep.REQUEST_UNBIND_STATE,null);//request current device unbind state
		
		// The disconnect payload is obtained from CryptoUtil at the time the queue is built and
		// stored in the event.
		ActionEvent eght = new ActionEvent(ConnectStep.WRITE_DISCONNECT, CryptoUtil.getDisconnectCommand());
		q.add(one);
		q.add(two);
		q.add(three);
		q.add(four);
		q.add(fiver);
		q.add(six);
		// The unbind state is requested before the unbind notice is written, even though eight2 is
		// constructed after the notice. The notice, the unbind result and the disconnect follow in
		// that order.
		q.add(eight2);
		q.add(sever_one);
		q.add(eight1);
		q.add(eght);
		
		return q;
	}
	/**
	 * create wifi config queue
	 * @param wifiSsid
	 * @param wifiPassword
	 * @return
	 */
	public static Queue createWifiQueue(String  wifiSsid, String  wifiPassword) {
		// The payloads for the SSID and password steps are filled in after construction. Both go
		// through ByteFormatter.encodeString, with 1 as the second argument for the SSID and 2 for
		// the password.
		Queue q = new LinkedList();
		ActionEvent one = new ActionEvent(ConnectStep.CONNECT_DEVICE,null);
		ActionEvent two = new ActionEvent(ConnectStep.SET_INDICATE_FOR_CHARACTERISTICS,null);
		ActionEvent three = new ActionEvent(ConnectStep.WRITE_WIFI_SSID,null);
		ActionEvent four = new ActionEvent(ConnectStep.WRITE_WIFI_PASSWORD,null); 
		// The queue ends by waiting for the device to disconnect instead of writing a disconnect
		// command.
		ActionEvent eight = new ActionEvent(ConnectStep.WAITING_FOR_DISCONNECT,null);
		three.setData( ByteFormatter.encodeString(wifiSsid, 1));
		four.setData(ByteFormatter.encodeString(wifiPassword, 2));
		q.add(one);
		q.add(two);
		q.add(three);
		q.add(four);
		q.add(eight);
		
		return q;
	}
	
	/**
	 * create delete user queue
	 * @return
	 */
	public static Queue createDeleteUserQueue() {
		// Uses notifications rather than indications and waits for the device password before
		// writing the delete-user command built by CryptoUtil.
		Queue q = new LinkedList();
		ActionEvent one = new ActionEvent(ConnectStep.CONNECT_DEVICE,null);
		ActionEvent two = new ActionEvent(ConnectStep.READ_DEVICE_INFO,null);
		ActionEvent three = new ActionEvent(ConnectStep.SET_NOTIFY_FOR_CHARACTERISTICS,null);
		ActionEvent four = new ActionEvent(ConnectStep.RECEIVE_PASSWORD,null);
		ActionEvent eight = new ActionEvent(ConnectStep.WRITE_DELETE_USER_RECORD,CryptoUtil.getDeleteUserCommand());
 
		ActionEvent seven = new ActionEvent(ConnectStep.WAITING_FOR_DISCONNECT,null);
		q.add(one);
		q.add(two);
		q.add(three);
		q.add(four);
		q.add(eight);
		q.add(seven);
		return q;
	}
	
	
	/**
	 * create device unit(Celsius、Fahrenheit) queue
	 * @return
	 */
	public static Queue createDeviceUnitQueue() {
		// The same handshake as the delete-user queue. WRITE_DEVICE_UNIT carries a null payload,
		// so the unit bytes are not supplied by this builder.
		Queue q = new LinkedList();
		ActionEvent one = new ActionEvent(ConnectStep.CONNECT_DEVICE,null);
		ActionEvent two = new ActionEvent(ConnectStep.READ_DEVICE_INFO,null);
		ActionEvent three = new ActionEvent(ConnectStep.SET_NOTIFY_FOR_CHARACTERISTICS,null);
		ActionEvent four = new ActionEvent(ConnectStep.RECEIVE_PASSWORD,null); 
		ActionEvent  five = new ActionEvent(ConnectStep.WRITE_DEVICE_UNIT,null);
		ActionEvent  six = new ActionEvent(ConnectStep.WAITING_FOR_DISCONNECT,null);
		q.add(one);
		q.add(two);
		q.add(three);
		q.add(four);
		q.add(five);
		q.add(six);
		return q;
	}
	
	/**
	 * create A2 data synchronization queue
	 * @return
	 */
	private static Queue createA2SyncQueue(LsDeviceInfo devicnInfo) {

		// A2 sync runs a fixed handshake: connect, enable notifications, receive a random number,
		// write the XOR result, then write UTC time. Optional config writes follow, and the queue
		// ends with disconnect and result processing.
		Queue q = new LinkedList();
		ActionEvent one = new ActionEvent(ConnectStep.CONNECT_DEVICE, null);
		ActionEvent two = new ActionEvent(
				ConnectStep.SET_NOTIFY_FOR_CHARACTERISTICS, null);
		ActionEvent three = new ActionEvent(
				ConnectStep.RECEIVE_RANDOM_NUMBER, null);
		ActionEvent four = new ActionEvent(ConnectStep.WRITE_XOR_RESULTS, null);
		// CryptoUtil.getUtcTimeCommand() is called here, while the queue is built, so its bytes
		// are fixed from that moment.
		ActionEvent four_four = new ActionEvent(ConnectStep.WRITE_UTC_TIME,
				CryptoUtil.getUtcTimeCommand());
		ActionEvent eight = new ActionEvent(
				ConnectStep.WRITE_DISCONNECT, CryptoUtil.getDisconnectCommand());
		ActionEvent night = new ActionEvent(
				ConnectStep.PROCESSING_UPLOADED_RESULTS, null);
		q.add(one);
		q.add(two);
		q.add(three);
		q.add(four);
		q.add(four_four);

		// Each loader returns null unless the device type matches: user info only for "01" or
		// "02", the alarm clock only for "04", vibration voice only for "01". So a "01" device
		// gets user info and vibration voice, a "02" device gets user info only, and a "04" device
		// gets the alarm clock.
		byte[] userInfoByte = loadUserInfoBytes(devicnInfo,DeviceState.SYNCING);
		byte[] alarmClockByte = loadAlarmClockBytes(devicnInfo,DeviceState.SYNCING);
		byte[] weightDeviceMessageByte = QueueFactory
				.loadVibrationVoiceBytes(devicnInfo,DeviceState.SYNCING);


		// Optional writes are queued as alarm clock, then user info, then vibration voice, and
		// each is skipped when its loader returns null.
		if (alarmClockByte != null) {
			q.add(new ActionEvent(ConnectStep.WRITE_ALARM_CLOCK,
					alarmClockByte));
		}
		if (userInfoByte != null) {
			q.add(new ActionEvent(ConnectStep.WRITE_USER_INFO, userInfoByte));
		}
		if (weightDeviceMessageByte != null) {
			q.add(new ActionEvent(ConnectStep.WRITE_VIBRATION_VOICE,
					weightDeviceMessageByte));
		}
		
		// Only pedometers (type "04") get the extra pedometer steps. They are appended after the
		// other optional writes and before the disconnect.
		String deviceType = devicnInfo.getDeviceType();
		if("04".equals(deviceType))
		{
			 QueueFactory.addPedometerUserMessages(devicnInfo, q);
		}
	
		// Disconnect and result processing are always the last two steps, whatever optional steps
		// were added.
		q.add(eight);
		q.add(night); 
		return q;
	}
	
	/**
	 * create A3 data synchronization queue
	 * @return
	 */
	private static  Queue createA3SyncQueue(LsDeviceInfo devicnInfo) 
	{ 
		// A3 sync has no alarm or vibration steps. User info, when present, is written before the
		// UTC time, whereas A2 writes UTC time first.
		Queue q = new LinkedList();
		ActionEvent one = new ActionEvent(ConnectStep.CONNECT_DEVICE,null);
		ActionEvent two = new ActionEvent(ConnectStep.SET_NOTIFY_FOR_CHARACTERISTICS,null);
		ActionEvent three = new ActionEvent(ConnectStep.RECEIVE_RANDOM_NUMBER,null);
		ActionEvent four = new ActionEvent(ConnectStep.WRITE_XOR_RESULTS,null);
		ActionEvent four_four = new ActionEvent(ConnectStep.WRITE_UTC_TIME,CryptoUtil.getUtcTimeCommand());
	 
		ActionEvent eight = new ActionEvent(ConnectStep.WRITE_DISCONNECT, CryptoUtil.getDisconnectCommand());
		ActionEvent night = new ActionEvent(ConnectStep.PROCESSING_UPLOADED_RESULTS, null);
		q.add(one);
		q.add(two);
		q.add(three);
		q.add(four);
	 
		byte[] userInfoByte = loadUserInfoBytes(devicnInfo,DeviceState.SYNCING);
		if(userInfoByte != null)
			q.add(new ActionEvent(ConnectStep.WRITE_USER_INFO,userInfoByte));
		q.add(four_four);
		q.add(eight);
		q.add(night);
		return q;
	}
	
	/**
	 * A3.1 sync adds a broadcast-ID write with a null payload right after the XOR result. It
	 * writes UTC time before the optional user info.
	 */
	private static  Queue createA31SyncQueue(LsDeviceInfo devicnInfo) 
	{
		Queue q = new LinkedList();
		ActionEvent one = new ActionEvent(ConnectStep.CONNECT_DEVICE,null);
		ActionEvent two = new ActionEvent(ConnectStep.SET_NOTIFY_FOR_CHARACTERISTICS,null);
		ActionEvent three = new ActionEvent(ConnectStep.RECEIVE_RANDOM_NUMBER,null);
		ActionEvent four = new ActionEvent(ConnectStep.WRITE_XOR_RESULTS,null);
		ActionEvent four_one = new ActionEvent(ConnectStep.WRITE_BROADCAST_ID_ON_SYNC,null);
		ActionEvent four_four = new ActionEvent(ConnectStep.WRITE_UTC_TIME,CryptoUtil.getUtcTimeCommand());
		ActionEvent eight = new ActionEvent(ConnectStep.WRITE_DISCONNECT, CryptoUtil.getDisconnectCommand());
		ActionEvent night = new ActionEvent(ConnectStep.PROCESSING_UPLOADED_RESULTS,null);
 
		q.add(one);
		q.add(two);
		q.add(three);
		q.add(four);
		q.add(four_one);
		q.add(four_four);
 
		byte[] userInfoByte = loadUserInfoBytes(devicnInfo,DeviceState.SYNCING);
		if(userInfoByte != null)
			q.add(new ActionEvent(ConnectStep.WRITE_USER_INFO,userInfoByte));
		q.add(eight);
		q.add(night);
		return q;
	}
	
	/**
	 * create A3.3 data synchronization queue
	 * @return
	 */
	private static  Queue createA33SyncQueue() {
		
		// A3.3 sync takes no device info and writes no user data; only the fixed handshake and the
		// disconnect are queued.
		Queue q = new LinkedList();
		ActionEvent one = new ActionEvent(ConnectStep.CONNECT_DEVICE,null);
		ActionEvent two = new ActionEvent(ConnectStep.SET_NOTIFY_FOR_CHARACTERISTICS,null);
		ActionEvent three = new ActionEvent(ConnectStep.RECEIVE_RANDOM_NUMBER,null);
		ActionEvent four = new ActionEvent(ConnectStep.WRITE_XOR_RESULTS,null);
		ActionEvent four_four = new ActionEvent(ConnectStep.WRITE_UTC_TIME,CryptoUtil.getUtcTimeCommand());
		ActionEvent four_five = new ActionEvent(ConnectStep.WRITE_START_MEASURE_COMMAND_TO_DEVICE,null);
		ActionEvent eight = new ActionEvent(ConnectStep.WRITE_DISCONNECT,CryptoUtil.getDisconnectCommand());
		ActionEvent night = new ActionEvent(ConnectStep.PROCESSING_UPLOADED_RESULTS,null);
		q.add(one);
		// The start-measure command is queued immediately after connecting, ahead of notification
		// setup, even though it is constructed after the other events.
		q.add(four_five);
		q.add(two);
		q.add(three);
		q.add(four);
		q.add(four_four);
 
		q.add(eight);
		q.add(night);
		return q;
	}
	
	/**
	 * A5 sync reads device info, enables indications and sends the auth response, then waits for
	 * data; it has no disconnect step.
	 */
	private static Queue createA5SyncQueue() {
		Queue q = new LinkedList();
		ActionEvent one = new ActionEvent(ConnectStep.CONNECT_DEVICE,null);
		ActionEvent two = new ActionEvent(ConnectStep.READ_DEVICE_INFO,null);
		ActionEvent three = new ActionEvent(
				ConnectStep.SET_INDICATE_FOR_CHARACTERISTICS, null);
		ActionEvent four = new ActionEvent(
				ConnectStep.WRITE_AUTH_RESPONSE, null);
		ActionEvent five= new ActionEvent(ConnectStep.WAITING_TO_RECEIVE_DATA,null);
		q.add(one);
		q.add(two);
		q.add(three);
		q.add(four);
		q.add(five);
		return q;
	}
	
	/**
	 * create wechat data synchronization queue
	 * @return
	 */
	private static Queue createWechatSyncQueue() {
		// WeChat sync sends both the WeChat auth response and the WeChat init response before
		// waiting for data. All four WeChat protocol types use this queue.
		Queue q = new LinkedList();
		ActionEvent one = new ActionEvent(ConnectStep.CONNECT_DEVICE,null);
		ActionEvent two = new ActionEvent(ConnectStep.READ_DEVICE_INFO,null);
		ActionEvent three = new ActionEvent(
				ConnectStep.SET_INDICATE_FOR_CHARACTERISTICS,null);
		ActionEvent four = new ActionEvent(
				ConnectStep.WRITE_AUTH_RESPONSE_FOR_WECHAT, null);
		ActionEvent five = new ActionEvent(
				ConnectStep.WRITE_INIT_RESPONSE_FOR_WECHAT,null);
		ActionEvent six = new ActionEvent(ConnectStep.WAITING_TO_RECEIVE_DATA,null);
		
		q.add(one);
		q.add(two);
		q.add(three);
		q.add(four);
		q.add(five);
		q.add(six);
		
		return q;
	}
	/**
	 * create kitchen data synchronization queue
	 * @return 
	 */	
	private static Queue createKitchenQueue() {
		// The kitchen scale queue has no handshake or write steps: connect, read info, run the
		// kitchen-specific notify setup, then process results.
		Queue q = new LinkedList();
		ActionEvent one = new ActionEvent(ConnectStep.CONNECT_DEVICE,null);
		ActionEvent two = new ActionEvent(ConnectStep.READ_DEVICE_INFO,null);
		ActionEvent three=new ActionEvent(ConnectStep.OPERATING_SET_NOTIFY_FOR_KITCHEN_SCALE,null);
		ActionEvent four = new ActionEvent(ConnectStep.PROCESSING_UPLOADED_RESULTS,null);
		
		q.add(one);
		q.add(two);
		q.add(three);
		q.add(four); 
		return q;

	}
	/**
	 * create general fat data synchronization queue
	 * @return
	 */
	private static Queue createGenericFatQueue() {
		// Generic fat sync writes no user data and sends no auth steps.
		Queue q = new LinkedList();
		ActionEvent one = new ActionEvent(ConnectStep.CONNECT_DEVICE,null);
		ActionEvent two = new ActionEvent(ConnectStep.READ_DEVICE_INFO,null);
		ActionEvent three = new ActionEvent(ConnectStep.SET_NOTIFY_FOR_CHARACTERISTICS,null);
		ActionEvent four = new ActionEvent(ConnectStep.WRITE_UTC_TIME,CryptoUtil.getUtcTimeCommand());
		ActionEvent five = new ActionEvent(ConnectStep.PROCESSING_UPLOADED_RESULTS,null);
		
		q.add(one);
		q.add(two);
		// The UTC time write is queued before notification setup even though it is constructed
		// after it. The queue order is connect, read info, UTC time, notify, process.
		q.add(four);
		q.add(three);
		q.add(five);

		return q;	
		
	}
	
	/**
	 * create a6 data synchronization queue
	 * @return
	 */
	private static Queue createA6SyncQueue() {
		// A6 sync runs the auth exchange and then the init exchange (receive init, write init
		// response) before starting measurement and waiting for data.
		Queue q = new LinkedList();
		ActionEvent one = new ActionEvent(ConnectStep.CONNECT_DEVICE,null);
		ActionEvent two = new ActionEvent(ConnectStep.READ_DEVICE_INFO,null);
		ActionEvent three = new ActionEvent(ConnectStep.READ_FEATURE_INFO,null);
		ActionEvent four = new ActionEvent(ConnectStep.SET_INDICATE_FOR_CHARACTERISTICS,null);
		ActionEvent five = new ActionEvent(ConnectStep.RECEIVE_AUTH,null);
		ActionEvent six = new ActionEvent(ConnectStep.WRITE_AUTH_RESPONSE,null);
		
		ActionEvent seven = new ActionEvent(ConnectStep.RECEIVE_INIT,null);
		ActionEvent eight = new ActionEvent(ConnectStep.WRITE_INIT_RESPONSE,null);
		ActionEvent nine = new ActionEvent(ConnectStep.START_MEASURE_DATA,null);
		ActionEvent eleven = new ActionEvent(ConnectStep.WAITING_TO_RECEIVE_DATA,null);
		 
		q.add(one);
		q.add(two);
		q.add(three);
		q.add(four);
		q.add(five);
		q.add(six);
		q.add(seven);
		q.add(eight); 
		q.add(nine);
		q.add(eleven);
		
		return q;

	}

	
	/**
	 * create a2 pairing queue
	 * @param devicnInfo
	 * @return
	 */
	private static Queue createA2PairingQueue(LsDeviceInfo devicnInfo) {
		// A2 pairing takes the A2 sync shape and adds the password receive and broadcast-ID write.
		// It passes DeviceState.PAIRING to the loaders and ends with paired-result processing
		// instead of upload processing.
		Queue q = new LinkedList();
		String deviceType = devicnInfo.getDeviceType();
		ActionEvent one = new ActionEvent(ConnectStep.CONNECT_DEVICE,null);
		ActionEvent two = new ActionEvent(ConnectStep.READ_DEVICE_INFO,null);
		ActionEvent three = new ActionEvent(ConnectStep.SET_NOTIFY_FOR_CHARACTERISTICS,null);
		ActionEvent four = new ActionEvent(ConnectStep.RECEIVE_PASSWORD,null);
		// The broadcast-ID payload comes from CryptoUtil at build time and is stored in the event.
		ActionEvent four_one = new ActionEvent(ConnectStep.WRITE_BROADCAST_ID, CryptoUtil.getBroadcastId());
		ActionEvent four_two = new ActionEvent(ConnectStep.RECEIVE_RANDOM_NUMBER,null);
 		ActionEvent four_three = new ActionEvent(ConnectStep.WRITE_XOR_RESULTS,null);
		ActionEvent four_four = new ActionEvent(ConnectStep.WRITE_UTC_TIME,CryptoUtil.getUtcTimeCommand());
	 
		ActionEvent eight = new ActionEvent(ConnectStep.WRITE_DISCONNECT, CryptoUtil.getDisconnectCommand());
		ActionEvent night = new ActionEvent(ConnectStep.PROCESSING_PAIRED_RESULTS, null);
		q.add(one);
		q.add(two);
		q.add(three);
		q.add(four);
		q.add(four_one);
		q.add(four_two); 
		q.add(four_three);
		q.add(four_four);
		
		byte[] userInfoByte = loadUserInfoBytes(devicnInfo,DeviceState.PAIRING);
		byte[] alarmClockByte =	loadAlarmClockBytes(devicnInfo,DeviceState.PAIRING);
		byte[] weightDeviceMessageByte = QueueFactory.loadVibrationVoiceBytes(devicnInfo,DeviceState.PAIRING);
		
		
		if(alarmClockByte!= null) q.add(new ActionEvent(ConnectStep.WRITE_ALARM_CLOCK,alarmClockByte));
		if(userInfoByte != null)  q.add(new ActionEvent(ConnectStep.WRITE_USER_INFO,userInfoByte));
		if(weightDeviceMessageByte!=null) q.add(new ActionEvent(ConnectStep.WRITE_VIBRATION_VOICE,weightDeviceMessageByte));
		
	
		// As in A2 sync, only device type "04" gets the pedometer message steps, placed just
		// before the disconnect.
		if("04".equals(deviceType))
		{
			 QueueFactory.addPedometerUserMessages(devicnInfo, q);
		}
		q.add(eight);
		q.add(night);
		return q;
	}
	
	/**
	 * create a3 pairing queue
	 * @param devicnInfo
	 * @return
	 */
	private static Queue createA3PairingQueue(LsDeviceInfo devicnInfo) {
		// A3 pairing adds a bind-user-number write, with a null payload, after the XOR result, and
		// always writes user info before the UTC time.
		Queue q = new LinkedList();
		
		ActionEvent one = new ActionEvent(ConnectStep.CONNECT_DEVICE,null);
		ActionEvent two = new ActionEvent(ConnectStep.READ_DEVICE_INFO,null);
		ActionEvent three = new ActionEvent(ConnectStep.SET_NOTIFY_FOR_CHARACTERISTICS,null);
		ActionEvent four = new ActionEvent(ConnectStep.RECEIVE_PASSWORD,null);
		ActionEvent four_one = new ActionEvent(ConnectStep.WRITE_BROADCAST_ID, CryptoUtil.getBroadcastId());
		ActionEvent four_two = new ActionEvent(ConnectStep.RECEIVE_RANDOM_NUMBER,null);
 		ActionEvent four_three = new ActionEvent(ConnectStep.WRITE_XOR_RESULTS,null);
 		ActionEvent four_ten = new ActionEvent(ConnectStep.WRITE_BIND_USER_NUMBER,null);
		ActionEvent four_four = new ActionEvent(ConnectStep.WRITE_UTC_TIME,CryptoUtil.getUtcTimeCommand());
		ActionEvent eight = new ActionEvent(ConnectStep.WRITE_DISCONNECT, CryptoUtil.getDisconnectCommand());
		ActionEvent night = new ActionEvent(ConnectStep.PROCESSING_PAIRED_RESULTS, null);
		
		q.add(one);
		q.add(two);
		q.add(three);
		q.add(four);
		q.add(four_one);
		q.add(four_two); 
		q.add(four_three);
	 
	  
		q.add(four_ten);
		
		// loadUserInfoBytes returns null when there is no user info or the type is not "01" or
		// "02". Because of the else branch, A3 pairing always queues exactly one WRITE_USER_INFO
		// step.
		byte[] userInfoByte = loadUserInfoBytes(devicnInfo,DeviceState.PAIRING);
		if(userInfoByte!=null) q.add(new ActionEvent(ConnectStep.WRITE_USER_INFO,userInfoByte));
		else {//default user info: 15 bytes, command 0x51, rest zero
			byte[] crcQrr = new byte[15];
			crcQrr[0] = 0x51;
			crcQrr[1] = 0x00;
			q.add(new ActionEvent(ConnectStep.WRITE_USER_INFO,crcQrr));
		}
		
		q.add(four_four);
	 
		q.add(eight);
		q.add(night);
		return q;
	}
	
	/**
	 *  create a5 pairing queue
	 * @param devicnInfo
	 * @return
	 */
	private static Queue createA5PairingQueue(LsDeviceInfo devicnInfo) {
		// A5 pairing reads the device ID rather than the device info. The RECEIVE_RANDOM_NUMBER
		// event carries the broadcast-ID bytes as its payload.
		Queue q = new LinkedList();
		
		ActionEvent one = new ActionEvent(ConnectStep.CONNECT_DEVICE, null);
		ActionEvent two = new ActionEvent(ConnectStep.READ_DEVICE_ID, null);
		ActionEvent three = new ActionEvent(
				ConnectStep.SET_INDICATE_FOR_CHARACTERISTICS, null);
		ActionEvent four = new ActionEvent(
				ConnectStep.WRITE_AUTH_RESPONSE, null);
		ActionEvent five = new ActionEvent(
				ConnectStep.RECEIVE_RANDOM_NUMBER, CryptoUtil.getBroadcastId());
		ActionEvent six = new ActionEvent(
				ConnectStep.WRITE_RANDOM_NUMBER_CHECK_RESULT, null);
		ActionEvent seven = new ActionEvent(
				ConnectStep.RECEIVE_CONFIRM_PAIR, null);
		ActionEvent eight = new ActionEvent(
				ConnectStep.WRITE_PAIR_CONFIRM_RESULT, null);
		ActionEvent night = new ActionEvent(
				ConnectStep.PROCESSING_PAIRED_RESULTS, null);
		ActionEvent ten = new ActionEvent(ConnectStep.WRITE_DISCONNECT,
				CryptoUtil.getDisconnectCommand());
		 
		q.add(one);
		q.add(two);
		q.add(three);
		q.add(four);
		q.add(five);
		q.add(six);
		q.add(seven);
		q.add(eight);
 
		// Unlike the A2 and A3 pairing queues, paired-result processing is queued before the
		// disconnect write.
		q.add(night);
		q.add(ten);
		return q;
	}
	
	/**
	 * create a6 pairing queue
	 * @param devicnInfo
	 * @return
	 */
	private static Queue createA6PairingQueue(LsDeviceInfo devicnInfo) {
		// A6 pairing runs registration (when needed), then auth, the bind exchange and the
		// user-info write, and ends with a disconnect.
		Queue q = new LinkedList();
		
		ActionEvent one = new ActionEvent(ConnectStep.CONNECT_DEVICE, null);
		ActionEvent two = new ActionEvent(ConnectStep.READ_DEVICE_INFO, null);
		ActionEvent three = new ActionEvent(ConnectStep.READ_FEATURE_INFO, null);
		ActionEvent four = new ActionEvent(
				ConnectStep.SET_INDICATE_FOR_CHARACTERISTICS, null);
		ActionEvent five = new ActionEvent(ConnectStep.RECEIVE_AUTH, null);
		ActionEvent six = new ActionEvent(ConnectStep.WRITE_AUTH_RESPONSE,
				null);
		 
		ActionEvent seven = new ActionEvent(ConnectStep.REQUEST_DEVICE_ID, null);
		ActionEvent eight = new ActionEvent(ConnectStep.WRITE_REGISTER, null);
		ActionEvent nine = new ActionEvent(ConnectStep.RECEIVE_REGISTER_RESULT, null);
		
		ActionEvent ten = new ActionEvent(ConnectStep.REQUEST_BIND_STATE, null);
		ActionEvent eleven = new ActionEvent(ConnectStep.WRITE_BIND_NOTICE, null);
		ActionEvent twelve = new ActionEvent(ConnectStep.RECEIVE_BIND_RESULT, null);
		ActionEvent thirteen = new ActionEvent(ConnectStep.WRITE_USER_INFO, null);
		ActionEvent fourteen = new ActionEvent(ConnectStep.USER_INFO_CONFIRM, null);
		
		
		ActionEvent fifteen = new ActionEvent(ConnectStep.WRITE_DISCONNECT,
				CryptoUtil.getDisconnectCommand());
		q.add(one);
		q.add(two);
		q.add(three);
		q.add(four);
		// Only a register status of 0 inserts the device-ID request, register write and
		// register-result steps. These come before auth, so an already-registered device skips
		// straight to auth.
		if(devicnInfo.getRegisterStatus() == 0)//unregister device
		{
			q.add(seven);
			q.add(eight);
			q.add(nine);
		}
		q.add(five);
		q.add(six);
		q.add(ten);
		q.add(eleven);
		q.add(twelve);
		// WRITE_USER_INFO is queued with a null payload here, so no user bytes are attached by
		// this builder.
		q.add(thirteen);
		q.add(fifteen);
		return q;
	}
	
	
	
	/**
	 * standard complete
	 * @return
	 */
	private static Queue createStandardQueue() {
		// The standard queue reads device, feature and battery info, syncs the device time,
		// enables indications, then waits for the device to disconnect.
		Queue queue = new LinkedList();
		ActionEvent one = new ActionEvent(ConnectStep.CONNECT_DEVICE, null);
		ActionEvent two = new ActionEvent(ConnectStep.READ_DEVICE_INFO, null);
		ActionEvent three = new ActionEvent(ConnectStep.READ_FEATURE_INFO, null);
		ActionEvent four = new ActionEvent(ConnectStep.READ_BATTERY_INFO, null);
		ActionEvent five = new ActionEvent(ConnectStep.SYNCING_DEVICE_TIME, null);
		ActionEvent six = new ActionEvent(ConnectStep.SET_INDICATE_FOR_CHARACTERISTICS, null);
			
		
		ActionEvent nine = new ActionEvent(ConnectStep.WAITING_FOR_DISCONNECT, null);
		
		queue.add(one);
		queue.add(two);
		queue.add(three);
		queue.add(four);
		queue.add(five);
		queue.add(six);
		queue.add(nine);
		return queue;
	}
	
	/**
	 * add pedometer user message
	 * @param devicnInfo
	 * @param queue
	 */
	private static void addPedometerUserMessages(LsDeviceInfo devicnInfo,
			Queue queue) {
	 
		// Fetches the pedometer user info and turns it into a map of config type to bytes. The map
		// entries decide which write steps are appended to the caller's queue, in the map's
		// iteration order.
		PedometerUserInfo pedometerUserInfo = UserInfoManager.getInstance()
				.getPedometerUserInfo(devicnInfo,DeviceState.SYNCING);
		Map map = UserInfoManager.getInstance().getPedometerConfigBytes(pedometerUserInfo);
		// A null or empty map adds nothing, not even the done marker, so the caller's queue goes
		// straight on to its own later steps.
		if (map == null || map.size() == 0)
			return;
		Iterator it = map.entrySet().iterator();
		boolean isHaveMessage = false;
		while (it.hasNext()) {
			Map.Entry<DeviceConfigInfoType, byte[]> entry = (Map.Entry<DeviceConfigInfoType, byte[]>) it
					.next();
			DeviceConfigInfoType type = entry.getKey();
			byte[] bytes = entry.getValue();
			// Entries with null bytes are skipped without setting the flag, so they cannot trigger
			// the done marker.
			if (bytes == null)
				continue;
			// Only four config types produce a step, each with its bytes as the payload and logged
			// as hex at level 2. Any other key in the map is ignored.
			if (type == DeviceConfigInfoType.A2_PEDOMETER_USER_MESSAGE) {
				isHaveMessage = true;
				BleLogger.log(null, "set user message to pedometer :"
						+ ByteFormatter.toHexString(bytes), 2);
				queue.add(new ActionEvent(ConnectStep.WRITE_USER_MESSAGE_TO_PEDOMETER,
						bytes));
			}
			if (type == DeviceConfigInfoType.A2_PEDOMETER_WEEK_TARGET_STATE) {
				isHaveMessage = true;
				BleLogger.log(null, "set target state to pedometer :"
						+ ByteFormatter.toHexString(bytes), 2);
				queue.add(new ActionEvent(ConnectStep.WRITE_TARGET_STATE_TO_PEDOMETER,
						bytes));
			}
			if (type == DeviceConfigInfoType.A2_PEDOMETER_CURRENT_STATE) {
				isHaveMessage = true;
				BleLogger.log(null, "set current state to pedometer :"
						+ ByteFormatter.toHexString(bytes), 2);
				queue.add(new ActionEvent(ConnectStep.WRITE_CURRENT_STATE_TO_PEDOMETER,
						bytes));
			}
			if (type == DeviceConfigInfoType.A2_PEDOMETER_UNIT_CONVERSION) {
				isHaveMessage = true;
				BleLogger.log(null, "set unit conversion  to pedometer :"
						+ ByteFormatter.toHexString(bytes), 2);
				queue.add(new ActionEvent(ConnectStep.WRITE_UNIT_CONVERSION_TO_PEDOMETER,
						bytes));
			}
		}
		
		// The done marker is added once, and only when at least one recognized entry with non-null
		// bytes was queued. Example: a map holding just a user message yields two steps, the
		// message write and the done marker.
		if (isHaveMessage) {
			queue.add(new ActionEvent(
					ConnectStep.WRITE_PEDOMETER_USER_INFO_DONE,
					null));
		}
	}

	/**
	 * load user info data
	 * @param info
	 * @param deviceState
	 * @return
	 */
	private static byte[] loadUserInfoBytes(LsDeviceInfo info,DeviceState deviceState) {
		// Dereferences info before any null check, so callers must pass non-null info; the public
		// entry points guard against null first.
		WeightUserInfo userInfo = UserInfoManager.getInstance().getWeightUserInfo(info,deviceState);
		String deviceType = info.getDeviceType();
		// A missing user record, or a null or empty device type, yields null, which makes callers
		// skip the user-info step or, for A3 pairing, use the default payload.
		if (userInfo == null || deviceType == null
				|| deviceType.length() == 0)
			return null;
		// Types "02" and "01" both return the user info's bytes and differ only in the log text;
		// any other type returns null.
		if (deviceType.equals("02")) {
			BleLogger.log(QueueFactory.class, "custom  fat scale user info : "
					+ userInfo.toString(), 3);
			return userInfo.getBytes();
		} else if (deviceType.equals("01")) {
			BleLogger.log(QueueFactory.class, "custom user info : "
					+ userInfo.toString(), 3);
			return userInfo.getBytes();
		} 
		return null;
	}
	
	/**
	 * load pedometer alarm clock 
	 * @param info
	 * @param deviceState
	 * @return
	 */
	private static byte[] loadAlarmClockBytes(LsDeviceInfo info,DeviceState deviceState)
	{
		// The alarm clock bytes are returned only for device type "04"; a null alarm clock or any
		// other type yields null.
		PedometerAlarmClock alarmClock = UserInfoManager.getInstance().getPedometerAlarmClock(info,deviceState);
		String deviceType = info.getDeviceType();
		if (alarmClock == null || deviceType == null|| deviceType.length() == 0)
			return null;
		if(deviceType.equals("04"))
		{
			BleLogger.log(QueueFactory.class, "write pedometer alarm clock...",3);
			return alarmClock.getBytes();
		}
		return null;
	}
	
	/**
	 * load weight scale vibration voice
	 * @param info
	 * @param deviceState  
	 * @return
	 */
	private static byte[] loadVibrationVoiceBytes(LsDeviceInfo info,DeviceState deviceState)
	{
		// Vibration voice bytes are returned only for device type "01"; a null record or any other
		// type yields null, and callers then skip the step.
		VibrationVoice vibrationVoice = UserInfoManager.getInstance().getVibrationVoice(info,deviceState);
		String deviceType = info.getDeviceType();
		if (vibrationVoice == null|| deviceType == null|| deviceType.length() == 0)
			return null;
		if(deviceType.equals("01"))
		{
			BleLogger.log(QueueFactory.class, "write weight scale vibration voice...",3);
			return vibrationVoice.getBytes();
		}
		return null;
	}
}
