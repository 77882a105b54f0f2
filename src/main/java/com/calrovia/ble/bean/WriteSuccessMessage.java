/*
 * Carries the result of a successful write as a plain mutable holder: callers fill in the MAC
 * address, device id, member id and user-info type through setters and read them back through
 * getters, and nothing validates or links the fields.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.bean.constant.ProductUserInfoType;

/**
 * 入口写入回调结果实体类
 */
public class WriteSuccessMessage {
	
	        /**
	         * There is no constructor, so all four fields start null and each getter returns null
	         * until its setter has been called.
	         */
	        private String macAddress;
	        
	        private String deviceId;
	        
	        private String memberId;
	        
	        private ProductUserInfoType userInfoType;
	        
	        
	        
			public String getDeviceId() {
				return deviceId;
			}

			public String getMacAddress() {
				return macAddress;
			}

			public String getMemberId() {
				return memberId;
			}

			public ProductUserInfoType getUserInfoType() {
				return userInfoType;
			}

			public void setDeviceId(String deviceId) {
				this.deviceId = deviceId;
			}

			public void setMacAddress(String macAddress) {
				this.macAddress = macAddress;
			}

			public void setMemberId(String memberId) {
				this.memberId = memberId;
			}

			public void setUserInfoType(ProductUserInfoType userInfoType) {
				this.userInfoType = userInfoType;
			}

			@Override
			public String toString() {
				// Plain string concatenation, so unset fields print as the text null instead of
				// throwing.
				return "WriteSuccessMessage [macAddress=" + macAddress + ", deviceId=" + deviceId + ", memberId="
						+ memberId + ", userInfoType=" + userInfoType + "]";
			}

	
}
