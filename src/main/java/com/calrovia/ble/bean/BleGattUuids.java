/*
 * Holds the Bluetooth Low Energy identifiers used to find GATT services and characteristics for
 * several kinds of health device, plus single-byte command codes grouped under the pedometer
 * section. Every UUID is a 16-bit short value inside the Bluetooth base UUID form
 * 0000xxxx-0000-1000-8000-00805f9b34fb, parsed by UUID.fromString when the class is first loaded.
 * There is no state or behaviour beyond these static finals, so callers read them directly and no
 * call order applies.
 */
package com.calrovia.ble.bean;

import java.util.UUID;

/**
 * Only static fields, so no instance carries data. A string that UUID.fromString rejects throws
 * IllegalArgumentException during static initialisation, which surfaces as
 * ExceptionInInitializerError on first use of any constant here. A typo in one value therefore
 * makes every constant unreachable.
 */
public class BleGattUuids {
	/**
	 * Standard Client Characteristic Configuration descriptor (0x2902). A central writes it to
	 * switch notifications or indications on for a characteristic, so it serves every notifying or
	 * indicating characteristic below.
	 */
	public final static UUID DESCRIPTOR_UUID=UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	public final static UUID WRITE_WIFI_SSID_PASSWORD =UUID.fromString("00008ab1-0000-1000-8000-00805f9b34fb");
	/************************************************体脂秤某些设备开启通道相关设置******************************************************/
	public final static UUID WEIGHT_SCALE_SERVICE_UUID = UUID.fromString("00007802-0000-1000-8000-00805f9b34fb");// 测量服务
	/**
	 * The groups share a layout in their values: service 0x780N goes with characteristics 0x8AN0
	 * (feature), 0x8AN1 and 0x8AN2. For example, the scale service 0x7802 goes with 0x8A20–0x8A23,
	 * and blood pressure 0x7809 goes with 0x8A90–0x8A92.
	 */
	public final static UUID WEIGHT_SCLAE_MEASUREMENT_CHARACTERISTIC_UUID = UUID.fromString("00008a21-0000-1000-8000-00805f9b34fb");// 测量通道
	public final static UUID WEIGHT_SCLAE_APPEND_MEASUREMENT_CHARACTERISTIC_UUID = UUID.fromString("00008a22-0000-1000-8000-00805f9b34fb");// 测量通道
	public final static UUID INTERMEDIATE_WEIGHT_SCLAE_MEASUREMENT_CHARACTERISTIC_UUID = UUID.fromString("00008a23-0000-1000-8000-00805f9b34fb");// 测量通道
	public final static UUID WEIGHT_SCLAE_FEATURE_CHARACTERISTIC_UUID = UUID.fromString("00008a20-0000-1000-8000-00805f9b34fb");// 功能通道
	
	/************************************************血压计某些设备开启通道相关设置******************************************************/
	public final static UUID BLOOD_PRESSURE_SERVICE_UUID = UUID.fromString("00007809-0000-1000-8000-00805f9b34fb");// 测量服务
	public final static UUID BLOOD_PRESSURE_MEASUREMENT_CHARACTERISTIC_UUID = UUID.fromString("00008a91-0000-1000-8000-00805f9b34fb");// 测量通道
	public final static UUID INTERMEDIATE_CUFF_PRESSURE_CHARACTERISTIC_UUID = UUID.fromString("00008a92-0000-1000-8000-00805f9b34fb");// 测量通道
	public final static UUID BLOOD_PRESSURE_FEATURE_CHARACTERISTIC_UUID = UUID.fromString("00008a90-0000-1000-8000-00805f9b34fb");// 功能通道
	
	/************************************************计步器或手环相关通道******************************************************/
	public final static UUID PEDOMETER_SERVICE_UUID = UUID.fromString("00007801-0000-1000-8000-00805f9b34fb");// 测量服务
	/**
	 * The same layout with N = 1: service 0x7801, feature 0x8A10, measurement 0x8A11.
	 */
	public final static UUID PEDOMETER_MEASUREMENT_CHARACTERISTIC_UUID = UUID.fromString("00008a11-0000-1000-8000-00805f9b34fb");// 测量通道
	public final static UUID PEDOMETER_FEATURE_CHARACTERISTIC_UUID = UUID.fromString("00008a10-0000-1000-8000-00805f9b34fb");// 功能通道
	/**
	 * A write and receive pair (0x8A81/0x8A82) declared in the same section as the command bytes
	 * that follow.
	 */
	public final static UUID DOWNLOAD_INFORMATION_OR_COMMAND_CHARACTERISTIC_UUID = UUID.fromString("00008a81-0000-1000-8000-00805f9b34fb");// 写数据通道
	public final static UUID UPLOAD_INFORMATION_OR_EVENT_CHARACTERISTIC_UUID = UUID.fromString("00008a82-0000-1000-8000-00805f9b34fb");// 收数据通道
	/**
	 * These bytes are compile-time constants, so Java copies their values into each class that
	 * reads them, and a change here reaches those classes only after they are recompiled. Every
	 * value is below 0x80, so each stays positive as a signed byte and the casts change nothing.
	 */
	public final static byte DOWNLOAD_INFORMATION_BROADCAST_ID_COMMAND = (byte) 0x21;                   //广播id
	public final static byte DOWNLOAD_INFORMATION_ENABLE_DISCONNECT_COMMAND = (byte) 0x22;              //断开连接
	/**
	 * The codes fall into runs by value: 0x01–0x09 for time, user and target settings, 0x20–0x22
	 * here, 0x40–0x44 for device settings and reminders, and 0x50–0x53 for confirmation, user
	 * numbers and pairing.
	 */
	public final static byte DOWNLOAD_INFORMATION_RESULT_COMMAND = (byte) 0x20;                         //返回结果
	public final static byte DOWNLOAD_INFORMATION_CURRENT_TIME_COMMAND = (byte) 0x01;                   //发送当前时间
	public final static byte DOWNLOAD_INFORMATION_UTC_COMMAND = (byte) 0x02;                   //发送时间差
	public final static byte DOWNLOAD_INFORMATION_USER_NAME_COMMAND = (byte) 0x03;                      //设置用户名
	public final static byte DOWNLOAD_INFORMATION_USER_MESSAGE_COMMAND = (byte) 0x04;                   //设置用户信息
	public final static byte DOWNLOAD_INFORMATION_CURRENT_STATE_COMMAND = (byte) 0x05;                  //当前状态
	public final static byte DOWNLOAD_INFORMATION_TARGET_STATE = (byte) 0x06;                           //目标状态
	public final static byte DOWNLOAD_INFORMATION_DAY_TARGET_COMMAND = (byte) 0x07;                     //日总目标
	public final static byte DOWNLOAD_INFORMATION_WEEK_TARGET_COMMAND = (byte) 0x08;                    //周总目标
	public final static byte DOWNLOAD_INFORMATION_DEVICE_NAME_COMMAND = (byte) 0x09;                    //设备名字
	public final static byte DOWNLOAD_INFORMATION_ALARM_CLOCK_COMMAND = (byte) 0x42;                    //闹钟
	public final static byte DOWNLOAD_INFORMATION_OPERATING_PRODUCT_COMMAND = (byte) 0x40;              //操作
	/**
	 * The subcommand values 0x00–0x03 overlap the command codes 0x01–0x03. For example, 0x02 is
	 * both the power-off subcommand and the UTC command, so the byte alone does not say which one
	 * is meant.
	 */
	public final static byte DOWNLOAD_INFORMATION_OPERATING_PRODUCT_FLIGHT_MODE_SUBCOMMAND = (byte) 0x03;                 //辅助设置-飞行模式
	public final static byte DOWNLOAD_INFORMATION_OPERATING_PRODUCT_POWER_OFF_SUBCOMMAND = (byte) 0x02;                 //辅助设置-关机
	public final static byte DOWNLOAD_INFORMATION_OPERATING_PRODUCT_DELETE_ALL_MEMORY_DATA_SUBCOMMAND = (byte) 0x01;     //删除数据
	public final static byte DOWNLOAD_INFORMATION_OPERATING_PRODUCT_INVALID_SUBCOMMAND = (byte) 0x00;                  //辅助设置-无操作
	public final static byte DOWNLOAD_INFORMATION_DISPLAY_AND_FUNCTION_COMMAND = (byte) 0x41;           //显示和功能设置
	public final static byte DOWNLOAD_INFORMATION_DRINKING_REMINDER_COMMAND = (byte) 0x43;              //饮水提醒
	public final static byte DOWNLOAD_INFORMATION_EXERCISE_REMINDER_COMMAND = (byte) 0x44;              //运动提醒
	public final static byte DOWNLOAD_INFORMATION_COMFIRM_INFORMATION_COMMAND = (byte) 0x50;            //确认信息
	public final static byte DOWNLOAD_INFORMATION_CLAIM_USER_NUMBER_IN_PRODUCT_COMMAND = (byte) 0x51;   //申请用户编号
	public final static byte DOWNLOAD_INFORMATION_CLAIM_USER_NUMBER_AND_SET_INFORMATION_IN_PRODUCT = (byte) 0x52;         //申请用户编号并设置信息
	public final static byte DOWNLOAD_INFORMATION_DELETE_PAIRED_INFORMATION_COMMAND= (byte) 0x53;//清除配对信息

	/*****************************************厨房秤*************************************************************/
	public final static UUID KITCHEN_SCALE_SERVICE_UUID = UUID.fromString("0000780a-0000-1000-8000-00805f9b34fb");// 测量服务
	/**
	 * The kitchen scale uses the shared layout with N = A: service 0x780A, feature 0x8AA0,
	 * measurement 0x8AA1 and 0x8AA2.
	 */
	public final static UUID KITCHEN_SCALE_MEASUREMENT_CHARACTERISTIC_UUID = UUID.fromString("00008aa1-0000-1000-8000-00805f9b34fb");// 测量通道
	public final static UUID KITCHEN_SCALE_INTERMEDIATE_CHARACTERISTIC_UUID = UUID.fromString("00008aa2-0000-1000-8000-00805f9b34fb");// 测量通道
	public final static UUID KITCHEN_SCALE_FEATURE_CHARACTERISTIC_UUID = UUID.fromString("00008aa0-0000-1000-8000-00805f9b34fb");// 功能通道

	//身高计测量通道UUID
	public final static UUID HEIGHT_SERVICE_UUID = UUID.fromString("00007803-0000-1000-8000-00805f9b34fb");// 测量服务
	/**
	 * The height group uses the shared layout with N = 3: service 0x7803 and characteristics
	 * 0x8A30–0x8A32.
	 */
	public final static UUID HEIGHT_SCLAE_MEASUREMENT_CHARACTERISTIC_UUID = UUID.fromString("00008a31-0000-1000-8000-00805f9b34fb");// 测量通道
	public final static UUID INTERMEDIATE_HEIGHT_SCLAE_MEASUREMENT_CHARACTERISTIC_UUID = UUID.fromString("00008a32-0000-1000-8000-00805f9b34fb");// 测量通道
	public final static UUID HEIGHT_SCLAE_FEATURE_CHARACTERISTIC_UUID = UUID.fromString("00008a30-0000-1000-8000-00805f9b34fb");// 功能通道
	/**
	 * The A3 service values (0x7892, 0x7889, and further down 0x7882, 0x78D2, 0x7899, 0x78B2)
	 * differ from the group services above. Matching a device on 0x7802 or 0x7809 therefore does
	 * not find these.
	 */
	public final static UUID FAT_SCALE_A3_SERVICE_UUID = UUID.fromString("00007892-0000-1000-8000-00805f9b34fb");
	public final static UUID BLOOD_PRESSURE_A3_SERVICE_UUID= UUID.fromString("00007889-0000-1000-8000-00805f9b34fb");
	//脂肪秤测量通道UUID
	public final static UUID WEIGHT_SCALE_MEASUREMENT_UUID = UUID.fromString("00008A24-0000-1000-8000-00805f9b34fb");
	/**
	 * UUID.fromString reads hex without regard to case, so "00008A22" parses to a UUID equal to
	 * WEIGHT_SCLAE_APPEND_MEASUREMENT_CHARACTERISTIC_UUID, and a map or comparison keyed by UUID
	 * treats the two as one. The measurement value on the line above, 0x8A24, comes right after
	 * the 0x8A20–0x8A23 run.
	 */
	public final static UUID WEIGHT_SCALE_APPEND_MEASUREMENT_UUID = UUID.fromString("00008A22-0000-1000-8000-00805f9b34fb");
	public final static UUID FAT_SCALE_A3_SALTER_SERVICE_UUID= UUID.fromString("00007882-0000-1000-8000-00805f9b34fb");

	/**
	 * The standard Device Information service (0x180A). The characteristics after it are standard
	 * 16-bit entries of that service.
	 */
	public final static UUID DEVICEINFO_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
	public final static UUID DEVICEINFO_SERVICE_MANUFACTURER_CHARACTERISTIC_UUID= UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
	public final static UUID DEVICEINFO_SERVICE_MODEL_CHARACTERISTIC_UUID= UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
	public final static UUID DEVICEINFO_SERVICE_SERIAL_NUMBER_CHARACTERISTIC_UUID= UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
	public final static UUID DEVICEINFO_SERVICE_HARDWARE_REVISION_CHARACTERISTIC_UUID= UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
	public final static UUID DEVICEINFO_SERVICE_FIRMWARE_REVISION_CHARACTERISTIC_UUID= UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
	public final static UUID DEVICEINFO_SERVICE_SOFTWARE_REVISION_CHARACTERISTIC_UUID= UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
	public final static UUID DEVICEINFO_SERVICE_SYSTEM_ID_CHARACTERISTIC_UUID= UUID.fromString("00002a23-0000-1000-8000-00805f9b34fb");
	public final static UUID DEVICEINFO_SERVICE_PNP_ID_CHARACTERISTIC_UUID= UUID.fromString("00002a50-0000-1000-8000-00805f9b34fb");
	public final static UUID DEVICEINFO_SERVICE_UNKNOWN_CHARACTERISTIC_UUID= UUID.fromString("00002a2a-0000-1000-8000-00805f9b34fb");

	/**
	 * The standard Glucose service. In that standard, a context record (0x2A34) is tied to its
	 * measurement (0x2A18) by a shared sequence number, so the two arrive as separate values.
	 */
	public final static UUID GLUCOSE_SEVICE_UUID = UUID.fromString("00001808-0000-1000-8000-00805f9b34fb");
	public final static UUID GLUCOSE_MEASUREMENT_CHARACTERISTIC_UUID= UUID.fromString("00002a18-0000-1000-8000-00805f9b34fb");
	public final static UUID GLUCOSE_MEASUREMENT_CONTEXT_CHARACTERISTIC_UUID= UUID.fromString("00002a34-0000-1000-8000-00805f9b34fb");
	public final static UUID GLUCOSE_FEATURE_CHARACTERISTIC_UUID= UUID.fromString("00002a51-0000-1000-8000-00805f9b34fb");
	

	public final static UUID GENERIC_FAT_SCALE_SERVICE_UUID = UUID.fromString("000078a2-0000-1000-8000-00805f9b34fb");

	/**
	 * The A4 group uses service 0xA400 with write at 0xA401 and its other characteristic at
	 * 0xA402. The A5 group further down places its write at 0xA502 instead.
	 */
	public final static UUID PEDOMETER_SERVICE_UUID_A4 = UUID.fromString("0000A400-0000-1000-8000-00805f9b34fb");
	public final static UUID PEDOMETER_CHARACTERISTIC_UUID_A4 = UUID.fromString("0000A402-0000-1000-8000-00805f9b34fb");
	public final static UUID PEDOMETER_WRITE_CHARACTERISTIC_UUID_A4= UUID.fromString("0000A401-0000-1000-8000-00805f9b34fb");

	/**
	 * This service uses write 0xFEC7 and indicate 0xFEC8. Enabling its data therefore needs the
	 * indication bit (value 0x0002) written to DESCRIPTOR_UUID, not the notification bit (0x0001).
	 */
	public final static UUID PEDOMETER_SERVICE_UUID_WECHAT = UUID.fromString("0000FEE7-0000-1000-8000-00805f9b34fb");
	public final static UUID PEDOMETER_WECHAT_INDICATE_CHARACTERISTIC_UUID = UUID.fromString("0000FEC8-0000-1000-8000-00805f9b34fb");
	public final static UUID PEDOMETER_WECHAT_WRITE_CHARACTERISTIC_UUID= UUID.fromString("0000FEC7-0000-1000-8000-00805f9b34fb");

	public final static UUID BLOOD_PRESSURE_SERVICE_UUID_COMMAND_START= UUID.fromString("000078E9-0000-1000-8000-00805f9b34fb");
	public final static UUID FAT_SCALE_A3_PHILIPS_SERVICE_UUID = UUID.fromString("000078D2-0000-1000-8000-00805f9b34fb");
	public final static UUID BLOOD_PRESSURE_A3_PHILIPS_SERVICE_UUID = UUID.fromString("00007899-0000-1000-8000-00805f9b34fb");
	public final static UUID FAT_SCALE_2_A3_PHILIPS_SERVICE_UUID = UUID.fromString("000078B2-0000-1000-8000-00805f9b34fb");

	/**
	 * Pedometer and upgrade characteristics known in the tree only by their short names: "FCC8"
	 * (the voltage read), "A701" (the upgrade indication), "1531" (the DFU control point). The
	 * others take the next free value of their group: service 0xFCC0 for FCC8, A502 beside the A5
	 * notify "A501", A702 beside A701, 1532 beside 1531, A600 for the A6 characteristics A640/A641.
	 */
	public final static UUID PEDOMETER_ANCS_SERVICE_UUID = UUID.fromString("0000FCC0-0000-1000-8000-00805f9b34fb");
	public final static UUID PEDOMETER_ANCS_READ_CHARACTERISTIC_UUID = UUID.fromString("0000FCC8-0000-1000-8000-00805f9b34fb");
	public final static UUID PEDOMETER_A5_WRITE_CHARACTERISTIC_UUID = UUID.fromString("0000A502-0000-1000-8000-00805f9b34fb");
	public final static UUID APOLLO_DEVICE_DFU_INDICATE_UUID = UUID.fromString("0000A701-0000-1000-8000-00805f9b34fb");
	public final static UUID APOLLO_DEVICE_DFU_WRITE_WITHOUT_RESPONSE_UUID = UUID.fromString("0000A702-0000-1000-8000-00805f9b34fb");
	public final static UUID DEVICE_DFU_CONTROL_POINT_UUID = UUID.fromString("00001531-0000-1000-8000-00805f9b34fb");
	public final static UUID DEVICE_DFU_PACKET_UUID = UUID.fromString("00001532-0000-1000-8000-00805f9b34fb");
	public final static UUID DEVICE_SERVICE_UUID_A6 = UUID.fromString("0000A600-0000-1000-8000-00805f9b34fb");

	/** The DFU service of a device in its bootloader, 1530 beside its control point 1531 and packet 1532. */
	public final static UUID DEVICE_DFU_SERVICE_UUID = UUID.fromString("00001530-0000-1000-8000-00805f9b34fb");

	/**
	 * The A5 pedometer service (A500, beside its notify "A501" and write A502), the ANCS write
	 * characteristic (FCC1, next to FCC0), and the Bluetooth heart-rate service and measurement.
	 */
	public final static UUID PEDOMETER_SERVICE_UUID_A5 = UUID.fromString("0000A500-0000-1000-8000-00805f9b34fb");
	public final static UUID PEDOMETER_ANCS_WRITE_CHARACTERISTIC_UUID = UUID.fromString("0000FCC1-0000-1000-8000-00805f9b34fb");
	public final static UUID STANDARD_HEART_RATE_SERVICE_UUID = UUID.fromString("0000180D-0000-1000-8000-00805f9b34fb");
	/**
	 * The standard Heart Rate Measurement characteristic, which is sent by notification. It is
	 * enabled by writing 0x0001 to its DESCRIPTOR_UUID descriptor.
	 */
	public final static UUID STANDARD_HEART_RATE_MEASUREMENT_UUID = UUID.fromString("00002A37-0000-1000-8000-00805f9b34fb");

	/**
	 * The A6 scale's characteristics in its service A600: commands to A601 and ACKs to A602 (the
	 * next free values of the service), the voltage read A640 and the feature read A641, as the
	 * sessions name them.
	 */
	public final static UUID DEVICE_A6_WRITE_DATA_UUID = UUID.fromString("0000A601-0000-1000-8000-00805f9b34fb");
	public final static UUID DEVICE_A6_WRITE_ACK_UUID = UUID.fromString("0000A602-0000-1000-8000-00805f9b34fb");
	public final static UUID DEVICE_A6_INFO_VOLTAGE_CHARACTERISTIC_UUID = UUID.fromString("0000A640-0000-1000-8000-00805f9b34fb");
	public final static UUID DEVICE_A6_INFO_FEATURE_CHARACTERISTIC_UUID = UUID.fromString("0000A641-0000-1000-8000-00805f9b34fb");
}
