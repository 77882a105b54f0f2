/*
 * Carries a pairing-confirmation state together with a user number. The state is set at
 * construction and can be replaced later.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.bean.constant.PairedConfirmState;

public class PairedConfirmInfo  {
	
	private PairedConfirmState confirmState;

	/**
	 * Stays 0 until setUserNumber is called, because the constructor takes only the state.
	 */
	private int userNumber;

	public PairedConfirmInfo(PairedConfirmState confirmState) {
		super();
		this.confirmState = confirmState;
	}

	public PairedConfirmState getConfirmState() {
		return confirmState;
	}

	public void setConfirmState(PairedConfirmState confirmState) {
		this.confirmState = confirmState;
	}

	public int getUserNumber() {
		return userNumber;
	}

	public void setUserNumber(int userNumber) {
		this.userNumber = userNumber;
	}

	@Override
	public String toString() {
		return "PairedConfirmInfo [confirmState=" + confirmState + ", userNumber=" + userNumber + "]";
	}
	
	
	
	

}
