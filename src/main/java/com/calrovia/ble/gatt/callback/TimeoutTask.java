/*
 * A Runnable that checks a PendingEventQueue when run; if events remain and both a listener and a
 * current event exist, it logs a warning and reports that event as timed out.
 */
package com.calrovia.ble.gatt.callback;

import com.calrovia.ble.report.LogEventType;

/**
 * 超时检查Runnable对象
 */
class TimeoutTask implements Runnable{
	
	/**EventQueue*/
	final PendingEventQueue owner;
	
	/**
	 * 构造方法
	 * @param queue
	 */
	TimeoutTask(PendingEventQueue queue){
		owner=queue;
	}
	
	/**
	 * run
	 */
	@Override
	public void run() {
		// A null or empty event list means nothing is pending, so the task does nothing.
		if(owner.events==null || owner.events.size()==0){
			return;
		}
		//监听事件
		if(owner.listener!=null && owner.currentEvent!=null){
			String message="this event timeout >> "+owner.currentEvent.toString();
			owner.printLogMessage(owner.getGeneralLogInfo(owner.tag, message, LogEventType.Warning_Message, null, true));
			//事件超时通知
			owner.listener.onEventTimeout(owner.currentEvent);
		}
	}
}
