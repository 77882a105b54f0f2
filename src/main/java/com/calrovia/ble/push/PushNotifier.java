/*
 * Turns BLE callbacks into Android handler messages for UserInfoManager: each callback except the
 * app-message one copies its arguments into a Bundle, tags message.arg1 with a code and sends it
 * to manager.handler, so the work is done wherever that handler runs. App-message results are
 * handled inline: the manager processes the app id, and failed writes are resent up to a retry
 * limit tracked per MAC and app id in manager.retryCounts. All callbacks are synchronized on this
 * notifier, so at most one of them runs at a time.
 */
package com.calrovia.ble.push;

import android.os.Bundle;
import android.os.Message;

import com.calrovia.ble.callback.BleEventCallback;
import com.calrovia.ble.bean.AppMessage;
import com.calrovia.ble.bean.constant.DeviceConfigInfoType;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.message.PhoneMessageManager;
import com.calrovia.ble.message.notify.PhoneMessage;

import java.util.Map;
import java.util.UUID;

/**
 * 蓝牙推送的回调处理类
 */
class PushNotifier extends BleEventCallback {

	/**
	 * Supplies the handler, the code and key constants, retryCounts and sendPushMessage; set once
	 * in the constructor.
	 */
	final UserInfoManager manager;

	PushNotifier(UserInfoManager manager) {
		this.manager = manager;
	}

	/** 通信数据接收 */
	@Override
	public synchronized void onRawDataReceived(String mac, byte[] data, UUID serviceUuid, UUID characteristicUuid,
			String cmdVersion) {
		// obtainMessage takes a pooled Message already aimed at this handler; arg1 is the code the
		// receiver dispatches on.
		Message message = manager.handler.obtainMessage();
		message.arg1 = manager.CODE_TWO;
		Bundle bundle = new Bundle();
		bundle.putString(manager.MAC_KEY, mac);
		bundle.putByteArray(manager.DATA_KEY, data);
		bundle.putString(manager.CMD_VERSION_KEY, cmdVersion);
		message.setData(bundle);
		manager.handler.sendMessage(message);
	}

	/** 指令处理结果（带错误码） */
	@Override
	public synchronized void onPacketProfileReceived(String mac, PacketProfile packetProfile, int resultStatus) {
		// The command value becomes lowercase hex without padding, e.g. 10 gives "a" and 0x1F
		// gives "1f".
		String pushCmd = Integer.toHexString(packetProfile.getCommndValue());
		Message message = manager.handler.obtainMessage();
		message.arg1 = manager.CODE_FOUR;
		Bundle bundle = new Bundle();
		bundle.putString(manager.MAC_KEY, mac);
		bundle.putString(manager.PUSH_CMD_KEY, pushCmd);
		bundle.putInt(manager.ERROR_CODE_KEY, resultStatus);
		message.setData(bundle);
		manager.handler.sendMessage(message);
	}

	/** 指令返回 */
	@Override
	public synchronized void onPacketProfileChanged(String mac, PacketProfile packetProfile) {
		String pushCmd = Integer.toHexString(packetProfile.getCommndValue());
		Message message = manager.handler.obtainMessage();
		message.arg1 = manager.CODE_THREE;
		Bundle bundle = new Bundle();
		bundle.putString(manager.MAC_KEY, mac);
		bundle.putString(manager.PUSH_CMD_KEY, pushCmd);
		message.setData(bundle);
		manager.handler.sendMessage(message);
	}

	/** ANCS手机消息推送 */
	@Override
	public synchronized void onAppMessageReceived(String macAddress, AppMessage message) {
		// This call comes before the success check, so it runs for every app message, whether the
		// write succeeded or failed.
		manager.processAppMessage(message.getAppId(), macAddress);

		if (message.isWriteSuccess()) {
			return;
		}
		// 按 MAC#appId 记录重试次数
		String key = macAddress + "#" + message.getAppId();
		// A missing key counts as zero retries.
		int num = manager.retryCounts.get(key) == null ? 0 : ((Integer) manager.retryCounts
				.get(key)).intValue();
		// Counts 0, 1 and 2 trigger a resend; at 3 the entry is removed, so a later failure for
		// the same key starts again from zero.
		if (num < manager.MAX_RETRY_COUNT) {
			// 写入失败后重试
			PhoneMessage phoneMessage = PhoneMessageManager.getInstance().getPhoneMessage(
					message.getAppId());
			manager.sendPushMessage(macAddress, phoneMessage);
			Map map = manager.retryCounts;
			// The incremented count is stored, so the next failure for this key sees one more.
			map.put(key, ++num);
		} else {
			manager.retryCounts.remove(key);
		}

	}

	/** 通用设置 设备对象的回调 */
	@Override
	public synchronized void onConfigObjectReceived(String mac, Object object, DeviceConfigInfoType deviceConfigInfoType) {
		// The command is always that of QUERY_DEVICE_CONFIG_INFO; the config object goes in
		// message.obj instead of the bundle, so it needs no Parcelable or Serializable form.
		String pushCmd = Integer.toHexString(PacketProfile.QUERY_DEVICE_CONFIG_INFO.getCommndValue());
		Message message = manager.handler.obtainMessage();
		message.arg1 = manager.CODE_FIVE;
		Bundle bundle = new Bundle();
		bundle.putString(manager.MAC_KEY, mac);
		bundle.putString(manager.PUSH_CMD_KEY, pushCmd);
		message.setData(bundle);
		message.obj = object;
		manager.handler.sendMessage(message);
	}

}
