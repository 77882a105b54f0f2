/*
 * Singleton that turns GATT state changes and exception reports into Messages handled on its own
 * high-priority HandlerThread, and keeps one GattConnectionMonitor for each formatted MAC address.
 * Every entry point does nothing until setListener supplies a non-null listener, and does nothing
 * again once release has cleared the handler. onGattConnected creates or reuses a monitor and
 * starts its record. onGattStatusChanged packs an event into a map with arg1 set to 2, and
 * handleGattStatusMessage unpacks such a map into the matching monitor. Exception reports become
 * ExcepetionRecord messages with arg1 set to 1. Monitors report back through a
 * ConnectExceptionDispatcher built with this instance.
 */
package com.calrovia.ble.gatt;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.calrovia.ble.OnConnectExceptionListener;
import com.calrovia.ble.core.base.BleBaseManager;
import com.calrovia.ble.core.gatt.record.ConnectExceptionType;
import com.calrovia.ble.connection.session.PedometerConnection;
import com.calrovia.ble.protocol.handler.ProtocolHandler;
import com.calrovia.ble.bean.ExcepetionRecord;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.report.LogEventType;
import com.calrovia.ble.sleep.UuidFormatter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * 设备异常处理(运行在gatt线程，将异常信息发送到异常处理服务线程)
 *
 */
@SuppressLint("NewApi")
public final class GattExceptionHandler extends BleBaseManager
{
	/**
	 * Package-private listener; enabled mirrors whether it is set, and isReady checks both.
	 */
	OnConnectExceptionListener listener;
	boolean enabled;
	private Handler handler;
	private HandlerThread handlerThread;
	/**
	 * Holds a ConcurrentSkipListMap keyed by formatted address; nothing here removes entries, so a
	 * monitor lives as long as this singleton.
	 */
	private Map deviceSessions;
	private ConnectExceptionCallback sessionCallback;
	private static GattExceptionHandler instance;
	/**
	 * Lazy creation is synchronized so that concurrent first callers share one instance and one
	 * handler thread.
	 */
	public static synchronized GattExceptionHandler getInstance()
	{
		if(instance==null)
		{
			instance = new GattExceptionHandler();
		}
		return instance;
	}
	
	/**
	 * Passing null disables every entry point without stopping the handler thread.
	 */
	public void setListener(OnConnectExceptionListener listener)
	{
		this.listener = listener;
		if(listener==null)
		{
			enabled = false;
		}
		else
		{
			enabled = true;
		}
	}
	 

	
	private GattExceptionHandler()
	{
		this.listener = null;
		this.enabled = false;
    	sessionCallback = new ConnectExceptionDispatcher(this);
    	handlerThread = new HandlerThread("BluetoothExceptionHandler");
        // The thread must be started before getLooper, which waits until the thread's looper
        // exists.
        handlerThread.start();
        handler = new ExceptionMessageHandler(this , handlerThread.getLooper());
    	handlerThread.setPriority(Thread.MAX_PRIORITY);
    	deviceSessions = new ConcurrentSkipListMap<String,GattConnectionMonitor>();
	}
	
	
	@SuppressLint("NewApi")
	public void release()
	{
		 try {
		        if ( handlerThread != null ) {
		    		handlerThread.quitSafely();
		        	handlerThread = null;
		        	handler = null;
		        }
		    } catch ( Exception ex ) {
		        ex.printStackTrace();
		    }
	}
	

	public void onGattStatusChanged( BluetoothGatt gatt, int g_status, int new_state, ProtocolHandler protocolHandler )
	{
		/**
		 * 操作监听者非空
		 */
		if(!this.isReady())
		{
			return;
		}
		/**
		 * 非空判断
		 */
		Handler h = handler;
		if(gatt==null || protocolHandler==null || h==null)
		{
			return;
		}
		if(!(protocolHandler instanceof PedometerConnection))
		{
			return;
		}
		
		// These keys must match exactly the strings that handleGattStatusMessage reads back.
		Map statusMap = new HashMap();
		statusMap.put("Bluetooth Gatt", gatt);
		statusMap.put("Gatt Status", g_status);
		statusMap.put("Connect Status", new_state);
		statusMap.put("Protocol Handler", protocolHandler);
		/**
		 * send info via handler
		 */

    	Message msg = h.obtainMessage();
    	msg.obj = statusMap;
    	msg.arg1 = 2;/**2-->status change.1-->exception*/
    	h.sendMessage(msg);
	}
	
	/**
	 * 设备连接状态变更
	 */
	
	public void onGattConnected(LsDeviceInfo deviceInfo, BluetoothGatt gatt ,ProtocolHandler protocolHandler )
	{
		if(!this.isReady())
		{
			return;
		}
		if(deviceInfo==null || protocolHandler==null || !(protocolHandler instanceof PedometerConnection))
		{
			return;
		}
		String n_address = deviceInfo.getMacAddress();
		GattConnectionMonitor con_monitor = this.getDeviceSession(n_address, protocolHandler, deviceInfo);
		if(con_monitor!=null)
		{
			con_monitor.startConnection(gatt);
		}
	}
	
	
	/**
	 * 异常上报入口
	 * */
	public void reportException( ConnectExceptionType exception , LsDeviceInfo deviceInfo)
	{
		/**
		 * 操作监听者非空
		 */
		if(!this.isReady())
		{
			return;
		}
		/**
		 * 非空判断
		 */
		if(exception==null)
			return;
		String firmwareVersion = null;
		String modelNumber = null;
		// deviceInfo may be null here, and the record is then built with a null firmware version
		// and model number.
		if(deviceInfo!=null)
		{
			firmwareVersion = deviceInfo.getFirmwareVersion();
			modelNumber = deviceInfo.getModelNumber();
		}
		ExcepetionRecord acRecord = new ExcepetionRecord(exception.getValue(), firmwareVersion, modelNumber);
		Handler h = handler;
		if(h==null)
			return;

    	Message msg = h.obtainMessage();
    	msg.arg1 = 1;/**1-->exception.2-->status change*/
    	msg.obj = acRecord;
    	h.sendMessage(msg);

	}
	
	
	/**
	 * 上报异常
	 * */
	public void reportProtocolException( ConnectExceptionType exception , LsDeviceInfo deviceInfo,ProtocolHandler protocolHandler)
	{
		/**
		 * 操作监听者非空
		 */
		if(!this.isReady())
		{
			return;
		}
		/**
		 * 非空判断
		 */
		if(exception==null)
			return;


		if(deviceInfo==null || protocolHandler==null || !(protocolHandler instanceof PedometerConnection))
		{
			return;
		}

		/**
		 * report exception
		 */
		String firmwareVersion = null;
		String modelNumber = null;
		if(deviceInfo!=null)
		{
			firmwareVersion = deviceInfo.getFirmwareVersion();
			modelNumber = deviceInfo.getModelNumber();
		}
		ExcepetionRecord acRecord = new ExcepetionRecord(exception.getValue(), firmwareVersion, modelNumber);
		Handler h = handler;
		if(h==null)
			return;
		/**
		 * send info via handler
		 */
		Message msg = h.obtainMessage();
    	msg.arg1 = 1;/**1-->exception.2-->status change*/
    	msg.obj = acRecord;
    	h.sendMessage(msg);
	}
	
	
	
	
	
	private boolean isReady()
	{
		if(!enabled || listener==null)
		{
			return false;
		}
		if(handler==null)
		{
			return false;
		}
		return true;
	}
	
	
	/**
	 * Synchronized so that two callers for the same address cannot create two monitors. An
	 * existing monitor keeps the handler and device info it was created with, and later arguments
	 * are ignored.
	 */
	private synchronized GattConnectionMonitor getDeviceSession(String n_address, ProtocolHandler pro_handler, LsDeviceInfo deviceInfo )
	{
		if(TextUtils.isEmpty(n_address))
		{
			return null;
		}
		if(deviceSessions==null)
		{
			return null;
		}
		// The address is formatted before lookup so that keys from device info and from the GATT
		// device match.
		n_address = UuidFormatter.formatMacAddress(n_address);
		GattConnectionMonitor con_monitor = null;
		con_monitor = (GattConnectionMonitor)deviceSessions.get(n_address);
		if(con_monitor==null)
		{
			con_monitor = new GattConnectionMonitor(deviceInfo,pro_handler,sessionCallback);
			deviceSessions.put(n_address, con_monitor);
		}
		
		return con_monitor;
	}
	
	
	
	
	@SuppressLint("NewApi")
	void handleGattStatusMessage( Map info )
	{
		String log_text = "";
		if(info==null)
			return ;
		try{
			BluetoothGatt gatt = (BluetoothGatt)info.get("Bluetooth Gatt");
			if(gatt==null || gatt.getDevice()==null || gatt.getDevice().getAddress()==null )
			{
				printLogMessage(getAdvancedLogInfo(null, "failed to handle gatt status change,is null ? gatt="+gatt , LogEventType.Warning_Message ,  null, true));
				return;
			}
			String n_address = gatt.getDevice().getAddress();
			n_address = UuidFormatter.formatMacAddress(n_address);
			int g_status = (Integer)info.get("Gatt Status");
			int new_state = (Integer)info.get("Connect Status");
			ProtocolHandler protocolHandler = (ProtocolHandler)info.get("Protocol Handler");
			GattConnectionMonitor con_monitor = this.getDeviceSession(n_address, protocolHandler, protocolHandler.getDeviceInfo());
			if(con_monitor!=null)
			{
				con_monitor.onConnectionStateChanged(gatt, g_status, new_state);
			}
		}catch(Exception ecp)
		{
			printLogMessage(getGeneralLogInfo(null, "failed to analyze status change event,has exception..."+ecp.toString(), LogEventType.Program_Exception,  null, false));
			ecp.printStackTrace();
		}
	}
	
	
	
	
}
