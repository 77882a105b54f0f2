/*
 * Describes one phone call event: the contact name, the calling number, a PhoneState value and the
 * call time. The time defaults to the clock reading when the object is created. The name, number
 * and state accessors are synchronized on the instance, but the call time accessors are not.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.bean.constant.PhoneState;

public class PhoneStateMessage {
	/**
	 * 
	 * <b>中文描述</b>：联系人姓名<br>
	 *  <b>English</b> : Contact name<br>
	 */
	private String contactsName;
	/**
	 * 
	 * <b>中文描述</b>：来电号码<br>
	 *  <b>English</b> : Incoming calls<br>
	 */
	private String callNumber;
	/**
	 * 
	 * <b>中文描述</b>：电话状态<br>
	 *  <b>English</b> :Phone status<br>
	 */
	private PhoneState phoneState;
	/**
	 * 
	 * <b>中文描述</b>：来电时刻<br>
	 *  <b>English</b> : Incoming call time<br>
	 */
	private long callerTime=System.currentTimeMillis();
	/**
	 * Holds creation time in epoch milliseconds unless setCallerTime replaces it.
	 */
	public long getCallerTime() {
		return callerTime;
	}
	public void setCallerTime(long callerTime) {
		this.callerTime = callerTime;
	}
	public synchronized String getContactsName() {
		return contactsName;
	}
	public synchronized void setContactsName(String contactsName) {
		this.contactsName = contactsName;
	}
	public synchronized String getCallNumber() {
		return callNumber;
	}
	public synchronized void setCallNumber(String callNumber) {
		this.callNumber = callNumber;
	}
	/**
	 * Null until setPhoneState is called, and toString then prints null.
	 */
	public synchronized PhoneState getPhoneState() {
		return phoneState;
	}
	public synchronized void setPhoneState(PhoneState phoneState) {
		this.phoneState = phoneState;
	}
	@Override
	public String toString() {
		return "PhoneStateMessage [contactsName=" + contactsName
				+ ", callNumber=" + callNumber + ", phoneState=" + phoneState
				+ ", callerTime=" + callerTime + "]";
	}
	
	
}
