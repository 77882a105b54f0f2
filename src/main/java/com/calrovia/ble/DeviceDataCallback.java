package com.calrovia.ble;

import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.WeightUserInfo;
import com.calrovia.ble.bean.constant.CallerServiceState;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.ProductUserInfoType;

/**
 * The app's receiver of what the data-sync manager's sessions report (callback2.DeviceManager):
 * besides the measurements and packets (onReceivePedometerMeasureData), the state of the link,
 * the device's information and its user settings.
 */
public interface DeviceDataCallback extends ReceiveDataCallback {

	/** The link to the device changed state. */
	void onDeviceConnectStateChange(String mac, DeviceConnectState state);

	/** The device's information (model, firmware, ...) was read. */
	void onReceiveDeviceInfo(LsDeviceInfo deviceInfo);

	/** The user setting of this kind was written to the device. */
	void onDeviceConfigInfoSettingSuccess(String mac, String deviceId, ProductUserInfoType type);

	/** The device's call service can take call messages, or can no longer. */
	void onCallerServiceStateChange(String mac, CallerServiceState state);

	/** The user info a scale holds, as it sent it. */
	void onReceiveUserInfo(WeightUserInfo userInfo);

	/** Another property a scale sent: the parsed value, its kind and, where kept, its bytes as hex. */
	void onWeightScaleInfoUpdate(Object property, PacketProfile type, String srcData);
}
