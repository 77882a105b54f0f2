package com.calrovia.ble.config2;

/**◇
 * 蓝牙SDK配置常量类
 */
public interface BleConstants
{
    String[] UPGRADE_FILE_NAME_SUFFIXS = {".HEX", ".LSF", ".BIN"};  //支持的升级文件后缀名


    int ENABLE_RECONNECT_COUNT = 4;  //允许运行蓝牙重连的次数.


    /**
     * 120 * 1000 milliseconds is 120 seconds.
     */
    int CONNECT_TIMEOUT = 120*1000;  //连接超时时间，单位毫秒


    String DEVICE_MODEL_PEDOMETER = "4"; //设备型号-计步器

    String[] SUPPORT_BACKGROUND_UPGRADE_MODELS= {"415","417","418","422","428"};  //支持后台升级的计步器型号列表


    int MAX_FRAME_FOR_EACH_CONNECTION_INTERVAL=6;//一个连接间隔最大可发送的数据帧


    /**
     * This stays off by default because upgrade file data produces a very large log.
     */
    boolean LOG_ALL_UPGRADE_FILE_DATA_PERMISSION = false;   //写升级文件数据日志的开关，日志比较多，默认不开启

    /**
     * How long a connection may take from the link coming up until its characteristics are set
     * up; the same time as CONNECT_TIMEOUT.
     */
    int CONNECTION_REQUEST_TIME = CONNECT_TIMEOUT;

    int DISCOVER_SERVICE_TIMEOUT = 30*1000;  // service discovery timeout, in milliseconds

    int DEVICE_PAIR_TIME_OUT = 180*1000;  // pairing or configuration timeout, in milliseconds (180 s)
}
