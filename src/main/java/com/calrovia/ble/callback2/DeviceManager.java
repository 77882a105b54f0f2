package com.calrovia.ble.callback2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.calrovia.ble.BasePushListener;
import com.calrovia.ble.DeviceDataCallback;
import com.calrovia.ble.bean.HandlerMessage;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.PhoneStateMessage;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.GattServiceType;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.callback.BleEventCallback;
import com.calrovia.ble.callback.DeviceState;
import com.calrovia.ble.config2.protocol.QueueFactory;
import com.calrovia.ble.connection.session.A6DeviceSession;
import com.calrovia.ble.connection.session.BmpDeviceSession;
import com.calrovia.ble.connection.session.PedometerConnection;
import com.calrovia.ble.connection.session.ProtocolConnection;
import com.calrovia.ble.connection.session.WeightScaleWorker;
import com.calrovia.ble.core.BleSessionManager;
import com.calrovia.ble.core.worker.WorkerRegistry;
import com.calrovia.ble.device.session.DeviceMessageHandler;
import com.calrovia.ble.gatt.AbstractGattConnection;
import com.calrovia.ble.gatt.DeviceWorker;
import com.calrovia.ble.protocol.handler.ProtocolHandler;
import com.calrovia.ble.protocol.worker.BaseConnection;
import com.calrovia.ble.push.UserInfoManager;
import com.calrovia.ble.push.setting.BasePushMessage;
import com.calrovia.ble.report.LogEventType;
import com.calrovia.ble.scan.DeviceScanner;
import com.calrovia.ble.sleep.UuidFormatter;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's data-sync manager, and the one the sessions ask whether their device is bound and
 * whether its call service is on. The app adds the devices it bound and starts the sync: the
 * scanner looks for them, a device seen is connected with the session its protocol needs
 * (DeviceDiscoveryCallback), and what the sessions report (DeviceEventCallback) reaches the app's
 * DeviceDataCallback on the main looper (DeviceMessageHandler). A session done with its sync
 * points the scanner at its device again.
 */
public class DeviceManager extends DataTypeConstants {

	private static final DeviceManager INSTANCE = new DeviceManager();

	public static DeviceManager getInstance() {
		return INSTANCE;
	}

	/** Dispatches the sessions' events, on the main looper. */
	public final Handler handler = new DeviceMessageHandler(this, Looper.getMainLooper());
	/** The app's receiver; without one the events are dropped. */
	public DeviceDataCallback callback;
	/** The devices the app bound, by MAC (upper case), in the order added. */
	final Map<String, LsDeviceInfo> deviceMap = Collections.synchronizedMap(new LinkedHashMap<String, LsDeviceInfo>());
	/** The same devices in the order they are connected in. */
	final List<LsDeviceInfo> deviceList = new CopyOnWriteArrayList<LsDeviceInfo>();
	/** The devices (UuidFormatter.formatMacAddress of their MAC) whose call service alone is used. */
	final List<String> callKeys = new CopyOnWriteArrayList<String>();
	/** The sessions at work, by MAC; a session leaves when its link is down. */
	final Map<String, BaseConnection> connections = new ConcurrentHashMap<String, BaseConnection>();
	/** Every session of this round that has not handed its device back, its link up or lost (it then connects again itself). */
	final List<BaseConnection> sessions = new CopyOnWriteArrayList<BaseConnection>();
	/** What the sessions connect for. */
	DeviceState connectType = DeviceState.SYNCING;
	/** The bound devices the scan has seen, by MAC (upper case). */
	private final Map<String, LsDeviceInfo> scanResults = new ConcurrentHashMap<String, LsDeviceInfo>();
	/** The broadcast ids of the devices connected in this round. */
	final Set<String> handledBroadcastIds = Collections.synchronizedSet(new HashSet<String>());
	private final BleEventCallback eventCallback = new DeviceEventCallback(this);
	private final BleEventCallback discoveryCallback = new DeviceDiscoveryCallback(this);
	private final BasePushListener callPushListener = new IncomingCallPushListener(this);
	private Context context;
	private boolean syncing;

	/** The sessions connect on the application context of this one. */
	public void initialize(Context context) {
		this.context = context.getApplicationContext();
		BleSessionManager.getInstance().init(context);
	}

	public void setDeviceDataCallback(DeviceDataCallback callback) {
		this.callback = callback;
	}

	/** Adds a device the app bound; a device of the same MAC is replaced. */
	public void addMeasureDevice(LsDeviceInfo device) {
		String mac = device.getMacAddress().toUpperCase();
		LsDeviceInfo old = deviceMap.put(mac, device);
		if (old != null) {
			deviceList.remove(old);
		}
		deviceList.add(device);
	}

	/** Forgets the device; its session is disconnected. */
	public void removeDevice(String mac) {
		String key = mac.toUpperCase();
		LsDeviceInfo device = deviceMap.remove(key);
		if (device != null) {
			deviceList.remove(device);
		}
		scanResults.remove(key);
		connections.remove(key);
		for (BaseConnection session : sessions) {
			if (key.equalsIgnoreCase(session.macAddress) && sessions.remove(session)) {
				session.disconnect();
			}
		}
	}

	/**
	 * Looks for the bound devices that have no session and syncs each one seen. A new round
	 * (resume false) forgets the devices seen and connected before.
	 */
	public synchronized void startDataSync(boolean resume) {
		syncing = true;
		if (!resume) {
			handledBroadcastIds.clear();
			scanResults.clear();
		}
		for (LsDeviceInfo device : deviceList) {
			if (!connections.containsKey(device.getMacAddress().toUpperCase())) {
				DeviceScanner.getInstance().setScanTarget(device.getMacAddress());
			}
		}
		DeviceScanner.getInstance().startScan(discoveryCallback);
	}

	/** Ends the sync: the scan stops and every session is disconnected. */
	public void stopDataSync() {
		dispatchStop(true);
	}

	/**
	 * Connects the device with the session its protocol needs, for the given purpose; the app's
	 * pushes to the device go through that session (UserInfoManager).
	 */
	public void connectDevice(LsDeviceInfo device, DeviceState state) {
		Queue steps = QueueFactory.createDataSyncQueue(device);
		BaseConnection session = steps == null ? null : createSession(device);
		if (session == null) {
			printLogMessage(getGeneralLogInfo(device.getMacAddress(), "no session for protocol " + device.getProtocolType(),
					LogEventType.Warning_Message, null, false));
			return;
		}
		handledBroadcastIds.add(device.getBroadcastID());
		// the sighting led to this connect: the device is connected again only once seen again
		scanResults.remove(device.getMacAddress().toUpperCase());
		session.setEventCallback(eventCallback);
		UserInfoManager.getInstance().addPushSession(session);
		connections.put(device.getMacAddress().toUpperCase(), session);
		sessions.add(session);
		session.connect(device.getMacAddress(), steps, state);
	}

	/** The session for the device's protocol; null for a protocol no session of the SDK speaks. */
	BaseConnection createSession(LsDeviceInfo device) {
		ProtocolType type = null;
		for (ProtocolType value : ProtocolType.values()) {
			if (value.name().equalsIgnoreCase(device.getProtocolType())) {
				type = value;
			}
		}
		if (type == null) {
			return null;
		}
		String mac = device.getMacAddress();
		switch (type) {
		case A2:
		case A3:
		case A3_1:
		case A3_3:
		case KITCHEN_PROTOCOL:
		case GENERIC_FAT:
		case BLOOD_PRESSURE_COMMAND_START_PROTOCOL:
			return new ProtocolConnection(mac, device, context);
		case STANDARD:
			return new BmpDeviceSession(mac, device, context);
		case A6:
			return new A6DeviceSession(mac, device, context);
		case A5:
		case WECHAT_PEDOMETER:
		case WECHAT_CALL_PEDOMETER:
			return new PedometerConnection(mac, device, context);
		case WECHAT_WEIGHT_SCALE:
		case WECHAT_GLUCOSE_METER:
			return new WeightScaleWorker(mac, device, context);
		default:
			return null;
		}
	}

	/** The session at work for the device (its MAC), or null. */
	public ProtocolHandler getProtocolHandler(String key) {
		return key == null ? null : connections.get(key.toUpperCase());
	}

	/** The bound device of this MAC when the scan has seen it, or null. */
	public LsDeviceInfo findDeviceByMac(String mac) {
		return mac == null ? null : scanResults.get(mac.toUpperCase());
	}

	/** Whether a device of this broadcast id was connected in this round. */
	public boolean isBroadcastIdHandled(String broadcastId) {
		return handledBroadcastIds.contains(broadcastId);
	}

	/** The device of this broadcast id may be connected again. */
	public void removeBroadcastId(String broadcastId) {
		handledBroadcastIds.remove(broadcastId);
	}

	/** Hands the incoming call to every pedometer session at work; the listener hears which took it. */
	public void pushCallMessage(PhoneStateMessage message) {
		BasePushMessage push = new BasePushMessage();
		push.setPushType(PacketProfile.PUSH_CALL_MESSAGE);
		push.setPhoneStateMessage(message);
		for (Map.Entry<String, BaseConnection> entry : connections.entrySet()) {
			if (entry.getValue() instanceof PedometerConnection) {
				push.setPushMacAddress(entry.getKey());
				entry.getValue().onPushMessage(push);
				callPushListener.onSuccess(entry.getKey());
			}
		}
	}

	/* The handler's dispatch (DeviceMessageHandler), on the main looper. */

	/** A bound device was seen by the scan: it is kept, and a device is picked to connect. */
	public void dispatchDeviceInfo(LsDeviceInfo device) {
		scanResults.put(device.getMacAddress().toUpperCase(), device);
		if (syncing) {
			discoveryCallback.onReady();
		}
	}

	/** A packet of measured data (hex), or a realtime value, reaches the app with its profile. */
	public void dispatchMessage(HandlerMessage message) {
		if (callback != null) {
			callback.onReceivePedometerMeasureData(message.getData(), message.getPacketType(), (String) message.getData());
		}
	}

	/**
	 * The link of a session changed; the app hears of it under the key the session gives (its MAC,
	 * or an A2/A3 device's broadcast id). A session whose link is down leaves the sessions at work.
	 */
	public void dispatchConnectState(String mac, DeviceConnectState state, ProtocolHandler session) {
		if (DeviceConnectState.DISCONNECTED == state && session != null) {
			connections.values().remove(session);
		}
		if (callback != null) {
			callback.onDeviceConnectStateChange(mac, state);
		}
	}

	/**
	 * The round of connects stops. Stopped by the app (all), the scan ends and every session of the
	 * round is disconnected; else, once no session is at work but connected bands (whose sessions
	 * stay), the scan looks for the devices left.
	 */
	public synchronized void dispatchStop(boolean all) {
		if (all) {
			syncing = false;
			DeviceScanner.getInstance().stopScan();
			for (BaseConnection session : sessions) {
				session.disconnect();
			}
			sessions.clear();
			connections.clear();
		} else if (syncing) {
			for (BaseConnection session : connections.values()) {
				if (!(session instanceof PedometerConnection && DeviceConnectState.CONNECTED_SUCCESS == session.getConnectState())) {
					return;
				}
			}
			startDataSync(true);
		}
	}

	/** A measurement a session parsed reaches the app; its profile is not known here. */
	public void dispatchResult(Object data) {
		if (callback != null) {
			callback.onReceivePedometerMeasureData(data, PacketProfile.UNKNOWN, null);
		}
	}

	/* What the sessions ask (001 and 004 alike). */

	/** The 004 worker registered under the tag (a device's upper-case address), or null. */
	public DeviceWorker getWorker(String tag) {
		return WorkerRegistry.getInstance().getWorker(tag);
	}

	/**
	 * Whether the app takes the device's data: its 004 worker has the app's callback, or this
	 * manager connected it. A session on a device nobody takes data from runs no handshake.
	 */
	public boolean isBound(String tag) {
		DeviceWorker worker = getWorker(tag);
		if (worker instanceof AbstractGattConnection && ((AbstractGattConnection) worker).getProtocolConfig() != null) {
			return true;
		}
		return getProtocolHandler(tag) != null;
	}

	/** Whether the app turned the device's call service on: its sessions then enable that service alone. */
	public boolean isCallServiceEnabled(String tag) {
		return tag != null && callKeys.contains(UuidFormatter.formatMacAddress(tag));
	}

	/**
	 * CALL_SERVICE: the app uses these devices' (MACs) call service alone. ALL: the app takes their
	 * data again, and their pedometer sessions enable the data characteristics again. Done on
	 * the handler (DataSyncTask).
	 */
	public void setGattServiceType(GattServiceType type, List<String> keys) {
		handler.post(new DataSyncTask(this, type, keys));
	}
}
