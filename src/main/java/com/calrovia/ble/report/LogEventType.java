/*
 * Names the kinds of reported events as plain constants with no codes, so each is identified only
 * by its name and its declaration order.
 */
package com.calrovia.ble.report;

/**
 * Types of the events the SDK reports through EventReporter.
 */
public enum LogEventType {
	App_Message,
	Warning_Message,
	Abnormal_Disconnect,
	Callback_Message,
	Close_Character,
	Connect_State_Change,
	Connect_Timeout,
	Discover_Service,
	Enable_Character,
	Gatt_Message,
	Operating_Msg,
	Pair_Results,
	Program_Exception,
	Read_Character,
	Receive_Data,
	Reconnect_Message,
	Release_Resources,
	Request_Disconnect,
	Write_Call_Msg,
	Write_No_Response,
	Write_Response,
	Write_Timeout,
	Cancel_Reconnect,
	Data_Parse,
	Upgrade_Message,
	/**
	 * DeviceScanner tags its log lines for scan start and scan stop with this type.
	 */
	Scan_Message,
	Scan_Timeout,
	Push_Message
}
