package com.calrovia.ble.report;

/**
 * Events written to the action log. Codes of 0xF000 and above mark the names of 16 or more
 * characters, which take one tab less in a log line.
 */
public enum ActionEvent {
	Start_SDK(0x0001),
	Stop_Service(0x0002),
	Start_Scan(0x0003),
	Close_Gatt(0x0004),
	Data_Parse(0x0005),
	Gatt_Message(0x0006),
	App_Message(0x0007),
	Receive_Data(0x0008),
	Write_Response(0x0009),
	Write_Call_Msg(0x000A),
	Write_Push_Msg(0x000B),
	Start_Service(0x000C),
	Connect_Device(0x000D),
	Message_Remind(0x000E),
	Connect_State_Change(0xF001),
	Enable_Character(0xF002),
	Call_State_Changed(0xF003),
	Abnormal_Disconnect(0xF004),
	Cancel_Connection(0xF005);

	private final int code;

	private ActionEvent(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
