/*
 * Tracks one device's GATT connection attempt, classifies how it ended and raises a
 * connect-exception callback for notable outcomes. startConnection must run first, because state
 * changes are ignored while no live record exists. Each state change other than a successful
 * connect stamps a result on the live record, copies it and passes the copy to
 * analyzeConnectionRecord. That method either resets a short queue of earlier disconnects or
 * appends to it, then picks a ConnectExceptionType. dispatchException hands the type, the record
 * and the device info to the callback given at construction.
 */
package com.calrovia.ble.gatt;

import android.bluetooth.BluetoothGatt;

import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.constant.TimePeriod;
import com.calrovia.ble.core.base.BleBaseManager;
import com.calrovia.ble.report.LogEventType;
import com.calrovia.ble.core.gatt.record.ConnectExceptionType;
import com.calrovia.ble.core.gatt.record.ConnectionRecord;
import com.calrovia.ble.core.gatt.record.ConnectionRecordQueue;
import com.calrovia.ble.core.gatt.record.ConnectionResult;
import com.calrovia.ble.core.scan.ScanResultCache;
import com.calrovia.ble.protocol.handler.ProtocolHandler;
import com.calrovia.ble.connection.session.PedometerConnection;
import com.calrovia.ble.state.BleStateManager;
import com.calrovia.ble.sleep.UuidFormatter;

public class GattConnectionMonitor extends BleBaseManager {
	
	/**
	 * Stays null when the monitor is built with null device info, so every record it creates then
	 * carries a null address.
	 */
	private String macAddress;
	
	private LsDeviceInfo deviceInfo;
	
	private ConnectExceptionCallback callback;
	
	/**
	 * Live record for the current attempt; it is null until startConnection runs, and while it is
	 * null onConnectionStateChanged does nothing.
	 */
	private ConnectionRecord connectionRecord;
	
	/**
	 * Collects up to three disconnects that matched no other rule; it is replaced by an empty
	 * queue whenever a reset branch in analyzeConnectionRecord fires.
	 */
	private ConnectionRecordQueue recordQueue;
	
	private ProtocolHandler protocolHandler;
	
	public GattConnectionMonitor(LsDeviceInfo lsDeviceInfo,ProtocolHandler paramProtocolHandler , ConnectExceptionCallback callback)
	{
		this.protocolHandler = paramProtocolHandler;
		this.deviceInfo = lsDeviceInfo;
		this.callback = callback;
		this.connectionRecord = null;
		this.recordQueue = new ConnectionRecordQueue();
		if(lsDeviceInfo!=null)
		{
			this.macAddress = lsDeviceInfo.getMacAddress();
		}
	}
	
	public void startConnection(BluetoothGatt mBluetoothGatt)
	{
		long currentTime = System.currentTimeMillis();
		// Each call replaces the previous record, so a new attempt discards the old timestamps; a
		// connected time of 0 means "never connected" to the classifier.
		connectionRecord = new ConnectionRecord(macAddress);
		connectionRecord.setConnectStartTime(currentTime);
		connectionRecord.setConnectResult(ConnectionResult.UNKNOWN);
		connectionRecord.setConnectedTime(0L);
		connectionRecord.setGatt(mBluetoothGatt);
	}
	

	
	/**
	 * Only a PedometerConnection handler with a started record gets past the two guards. Success
	 * plus the connected state just stamps the connect time; any other combination is classified
	 * and analyzed.
	 */
	public void onConnectionStateChanged( BluetoothGatt gatt, int g_status, int new_state )
	{
		if(!this.isSupported())
		{
			return;
		}
		if(connectionRecord==null)
		{
			return;
		}
		// 0: GATT_SUCCESS, 2: STATE_CONNECTED
		if(0==g_status && 2==new_state)
		{
			connectionRecord.setConnectedTime(System.currentTimeMillis());
			// The result stays UNKNOWN on connect, and nothing is analyzed until the link changes
			// again.
			connectionRecord.setConnectResult(ConnectionResult.UNKNOWN);
			return;
		}
		// The period runs from the connect start to now, not from the moment the link connected.
		TimePeriod period = UuidFormatter.getTimePeriod(connectionRecord.getConnectStartTime(), System.currentTimeMillis());
		// 257: GATT_FAILURE
		if(257==g_status)
		{
			// On a GATT failure the live record keeps its earlier disconnect time and period; only
			// the result changes.
			connectionRecord.setConnectResult(ConnectionResult.CONNECTION_ERROR);
		}
		else
		{
			connectionRecord.setDisconnectTime(System.currentTimeMillis());
			connectionRecord.setTimePeriod(period);
			// A connected time of 0 means no successful connect was seen, for example a failure
			// status arriving straight after startConnection, so the attempt counts as
			// CONNECT_FAILURE.
			if(connectionRecord.getConnectedTime()==0L)
			{
				connectionRecord.setConnectResult(ConnectionResult.CONNECT_FAILURE);
			}
			else if(TimePeriod.PERIOD_MAX==period)
			{
				connectionRecord.setConnectResult(ConnectionResult.CONNECTION_SUCCESS);
			}
			else if(TimePeriod.PERIOD_600==period)
			{
				connectionRecord.setConnectResult(ConnectionResult.SHORT_DISCONNECT);
			}
			else
			{
				connectionRecord.setConnectResult(ConnectionResult.INSTANT_DISCONNECT);
			}
		}
		// A separate copy is analyzed so that later updates to the live record cannot alter it; it
		// carries only the result, the period, the start time and the disconnect time.
		ConnectionRecord record = new ConnectionRecord(macAddress);
		record.setConnectResult(connectionRecord.getConnectResult());
		record.setTimePeriod(period);
		record.setDisconnectTime(System.currentTimeMillis());
		record.setConnectStartTime(connectionRecord.getConnectStartTime());
		this.analyzeConnectionRecord(record);
	}
	
	/**
	 * Success and short disconnects reset the queue and report an abnormal disconnect. Connect
	 * failures reset it and report with or without a cached scan result. GATT errors report
	 * resource blocking and leave the queue as it is.
	 */
	private void analyzeConnectionRecord(ConnectionRecord record)
	{
		try {
			if(record==null)
			{
				return;
			}
			if(ConnectionResult.CONNECTION_SUCCESS==record.getConnectResult()
					|| ConnectionResult.SHORT_DISCONNECT==record.getConnectResult())
			{
				recordQueue = new ConnectionRecordQueue();
				this.dispatchException(ConnectExceptionType.ABNORMAL_DISCONNECTED, record);
				return;
			}
			if(ConnectionResult.CONNECT_FAILURE==record.getConnectResult())
			{
				recordQueue = new ConnectionRecordQueue();
				if(ScanResultCache.getInstance().getScanResult(macAddress)!=null)
				{
					this.dispatchException(ConnectExceptionType.CONNECT_FAILURE_WITH_SCAN_RESULT, record);
					return;
				}
				this.dispatchException(ConnectExceptionType.CONNECT_FAILURE_WITHOUT_SCAN_RESULT, record);
				return;
			}
			if(ConnectionResult.CONNECTION_ERROR==record.getConnectResult())
			{
				this.dispatchException(ConnectExceptionType.GATT_RESOURCE_BLOCKING, record);
				return;
			}
			// Only instant disconnects reach this point; the first three are queued without any
			// callback, and the fourth triggers the span check below.
			if(recordQueue.size()<3)
			{
				recordQueue.add(record);
				return;
			}
			ConnectionRecord firstRecord = (ConnectionRecord)recordQueue.get(0);
			ConnectionRecord peekedRecord = (ConnectionRecord)recordQueue.peek();
			// The span runs from the start of the record at index 0 to the disconnect time of the
			// record that peek returns.
			TimePeriod period = UuidFormatter.getTimePeriod(firstRecord.getConnectStartTime(), peekedRecord.getDisconnectTime());
			// Three or more instant drops inside a span shorter than PERIOD_MAX count as frequent
			// disconnection.
			if(TimePeriod.PERIOD_MAX!=period)
			{
				recordQueue = new ConnectionRecordQueue();
				this.dispatchException(ConnectExceptionType.FREQUENTLY_DISCONNECTED, record);
				return;
			}
			// When the span is PERIOD_MAX, the queue is reset and the disconnect is reported as
			// abnormal.
			if(period!=null && period!=TimePeriod.UNKNOWN)
			{
				recordQueue = new ConnectionRecordQueue();
				this.dispatchException(ConnectExceptionType.ABNORMAL_DISCONNECTED, record);
				return;
			}
			recordQueue.add(record);
		} catch (Exception e) {
			e.printStackTrace();
			printLogMessage(getGeneralLogInfo(null, "failed to analyze gatt action,exception="+e.toString(), LogEventType.Warning_Message, null, true));
		}
	}
	
	/**
	 * Only PedometerConnection handlers are monitored, and each rejection writes a warning log
	 * entry.
	 */
	private boolean isSupported()
	{
		if(protocolHandler!=null && protocolHandler instanceof PedometerConnection)
		{
			return true;
		}
		printLogMessage(getGeneralLogInfo(null, "failed to callback exception event,unsupported="+protocolHandler, LogEventType.Warning_Message, null, true));
		return false;
	}
	
	private void dispatchException(ConnectExceptionType exceptionType, ConnectionRecord record)
	{
		if(callback==null)
		{
			return;
		}
		// Abnormal disconnects that happen while the handler is inactive or Bluetooth is off
		// produce no callback; other exception types are always forwarded.
		if(ConnectExceptionType.ABNORMAL_DISCONNECTED==exceptionType
				&& (!protocolHandler.isActive() || !BleStateManager.getInstance().isBluetoothEnabled()))
		{
			return;
		}
		callback.onConnectException(exceptionType, record, deviceInfo);
	}

}
