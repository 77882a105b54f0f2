/*
 * Singleton that holds upgrade constants and checks an upgrade request before it is sent.
 * validateUpgradeRequest checks the MAC address, then that the file exists, then the file name
 * suffix. The first check that fails is logged and reported to the listener as UPGRADE_FAILURE
 * with a status code, and the method returns false. isLsfFile and isPedometerModel are separate
 * string checks on a file name and a model string.
 */
package com.calrovia.ble.upgrade;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;

import com.calrovia.ble.OnDeviceUpgradeListener;
import com.calrovia.ble.core.base.BleBaseManager;
import com.calrovia.ble.log.report.bean.LogInfo;
import com.calrovia.ble.report.LogEventType;
import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;

import java.io.File;

public final class UpgradeRequestChecker extends BleBaseManager {

	public static final String DEVICE_MODEL_PEDOMETER="4";
	public static final String []SUPPORT_BACKGROUND_UPGRADE_MODELS=new String[]{"415","417","418","422","428"};
	public static final int ENABLE_RECONNECT_COUNT=4;
	public static final int MAX_FRAME_FOR_EACH_CONNECTION_INTERVAL=6;
	public static final int CONNECT_TIMEOUT=120*1000;
	public static final String UPGRADE_FILE_NAME_SUFFIXS[] = { ".HEX", ".LSF", ".BIN" };

	private UpgradeRequestChecker() {
		super();
	}
	private static UpgradeRequestChecker instance = null;

	/**
	 * The instance is created on the first call, and every later call returns that same object.
	 */
	public static UpgradeRequestChecker getInstance() {
		if (instance == null) {
			instance = new UpgradeRequestChecker();
		}
		return instance;
	}

	@SuppressLint("DefaultLocale")
	public boolean isLsfFile(File file) {
		// A null file or an empty name returns false instead of throwing.
		if (file == null || file.getName() == null || file.getName().length() == 0) {
			return false;
		}
		// Upper-casing makes the match case-insensitive, so "fw.lsf" becomes "FW.LSF" and matches.
		if (file.getName().toUpperCase().endsWith(".LSF"))
			return true;
		return false;
	}

	public boolean isPedometerModel(String deviceModel) {
		if (deviceModel == null || deviceModel.length() == 0) {
			return false;
		}
		// Any model that begins with "4" matches, so "415" and "4" both return true.
		if (deviceModel.startsWith(DEVICE_MODEL_PEDOMETER))// 计步器设备
			return true;
		return false;
	}

	@SuppressLint("DefaultLocale")
	public boolean validateUpgradeRequest(String macAddress, File file, OnDeviceUpgradeListener listener) {
		
		
		boolean result=true;
		// The do/while(false) body runs once, and each failure returns straight from inside it.
		do 
		{
			// 检验设备mac地址
			boolean isValid = BluetoothAdapter.checkBluetoothAddress(macAddress);
			// An invalid address is reported with status code 1, while both file checks below use
			// 2.
			if (!isValid) {
				LogInfo logMessage=this.getGeneralLogInfo(null, "failed to send upgrade request,mac address is invalid..."+macAddress, LogEventType.Upgrade_Message, null, false);
				this.printLogMessage(logMessage);
				listener.onDeviceUpdradeStateChange(macAddress, DeviceUpgradeStatus.UPGRADE_FAILURE, 1);
				return false;
			}
			// 检验文件合法性
			if (file == null || !file.isFile() || !file.exists()) {
				LogInfo logMessage=this.getGeneralLogInfo(null, "failed to send upgrade request,upgrade file is invalid...", LogEventType.Upgrade_Message, null, false);
				this.printLogMessage(logMessage);
				listener.onDeviceUpdradeStateChange(macAddress, DeviceUpgradeStatus.UPGRADE_FAILURE, 2);
				return false;
			}
			String fileName = file.getName().toUpperCase();
			
			boolean isValidSuffix=false;
			// The name was upper-cased above, so "app.bin" becomes "APP.BIN" and matches ".BIN",
			// while "app.zip" matches nothing and is rejected.
			for(String suffix:UPGRADE_FILE_NAME_SUFFIXS)
			{
				if(fileName.endsWith(suffix))
				{
					isValidSuffix=true;
					break;
				}
			}
			if(!isValidSuffix)
			{
				LogInfo logMessage=this.getGeneralLogInfo(null, "failed to send upgrade request,file name is invalid..."+fileName, LogEventType.Upgrade_Message, null, false);
				this.printLogMessage(logMessage);
				listener.onDeviceUpdradeStateChange(macAddress, DeviceUpgradeStatus.UPGRADE_FAILURE, 2);
				return false;
			}
		} while (false);
		
		
		// Every failure has already returned, so this line is reached only with result still true.
		return result;
	}

	
}
