/*
 * Outgoing device message that answers a sports-mode notification. The constructor fixes cmd to
 * the SPORTS_MODE_NOTIFY command value. getData encodes the held SportNotify and the phone GPS
 * status through CryptoUtil. Either part can be swapped by its setter before getData runs, and the
 * encoding uses the new value.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.PhoneGpsStatus;
import com.calrovia.ble.config2.CryptoUtil;

public class SportNotifyConfirm extends DeviceMessage {

	private SportNotify mSportNotify;
	private PhoneGpsStatus gpsStatus;

	/*
	 * * SportNotifyConfirm对象
	 * @param info
	 */
	public SportNotifyConfirm(SportNotify info, PhoneGpsStatus gpsStatus) {
		this.mSportNotify = info;
		this.gpsStatus = gpsStatus;
		this.cmd = PacketProfile.SPORTS_MODE_NOTIFY.getCommndValue();
	}

	public PhoneGpsStatus getGpsStatus() {
		return gpsStatus;
	}

	/*
	 * * gps状态
	 * @param gpsStatus
	 */
	public void setGpsStatus(PhoneGpsStatus gpsStatus) {
		this.gpsStatus = gpsStatus;
	}

	@Override
	public int getCmd() {
		return cmd;
	}

	public SportNotify getmSportNotify() {
		return mSportNotify;
	}

	/*
	 * *运动模式设备信息
	 * @param mSportNotify
	 */
	public void setmSportNotify(SportNotify mSportNotify) {
		this.mSportNotify = mSportNotify;
	}

	@Override
	public byte[] getData() {
		// Nothing is cached, so the bytes are rebuilt from the current fields on every call.
		return CryptoUtil.encodeSportNotify(mSportNotify, gpsStatus);
	}

	@Override
	public String toString() {
		return "SportNotifyConfirm [mSportNotify=" + mSportNotify + ", gpsStatus=" + gpsStatus + "]";
	}

}
