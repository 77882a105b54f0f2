/*
 * Holds reporting settings: a permission flag, the file path, the user name and the app version.
 * The permission flag is copied into saveErrorReport and saveActionReport by both the constructor
 * and setSdkPermission, so those two always match it after either call. The automatic-upload flags
 * and saveStatisticReport start false, and nothing in this class changes them.
 */
package com.calrovia.ble.report;

public class BleReportProfiles {
	private boolean sdkPermission;
	private boolean automaticUploadErrorReport = false;
	private boolean automaticUploadActionReport = false;
	private boolean automaticUploadStatisticReport = false;

	private boolean saveErrorReport = false;
	private boolean saveActionReport = false;
	private boolean saveStatisticReport = false;

	private String filePath;
	private String userName;

	private String appVersion;

	public BleReportProfiles(boolean sdkPermission)
	{
		this.sdkPermission = sdkPermission;
		saveErrorReport = sdkPermission;
		saveActionReport = sdkPermission;
		
	}
	public String getFilePath() {
		return filePath;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}



	public String getAppVersion() {
		return appVersion;
	}
	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}
	/**
	 * This reflects the latest permission set through the constructor or setSdkPermission, since
	 * there is no separate setter for it.
	 */
	public boolean isSaveActionReport() {
		return saveActionReport;
	}

	public boolean isSdkPermission() {
		return sdkPermission;
	}
	/**
	 * Changing the permission overwrites both save flags, turning error and action saving on or
	 * off together.
	 */
	public void setSdkPermission(boolean sdkPermission) {
		this.sdkPermission = sdkPermission;
		saveActionReport = sdkPermission;
		saveErrorReport = sdkPermission;
	}
	@Override
	public String toString() {
		return "BleReportProfiles [sdkPermission=" + sdkPermission
				+ ", automaticUploadErrorReport=" + automaticUploadErrorReport
				+ ", automaticUploadActionReport="
				+ automaticUploadActionReport
				+ ", automaticUploadStatisticReport="
				+ automaticUploadStatisticReport + ", saveErrorReport="
				+ saveErrorReport + ", saveActionReport=" + saveActionReport
				+ ", saveStatisticReport=" + saveStatisticReport
				+ ", filePath=" + filePath + ", userName=" + userName
				+ ", appVersion=" + appVersion + "]";
	}

	
}
