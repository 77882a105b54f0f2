/*
 * A scan listener base whose result and stop hooks do nothing unless a subclass overrides them.
 */
package com.calrovia.ble.scan2;

import com.calrovia.ble.bean.BleScanResults;

public abstract class ScanCallback {
	
	public ScanCallback(){
		
	}
	
	public void onScanResults(BleScanResults bleScanResults){
		
	}
	
	public void onScanStopped(){
		
	}
}
