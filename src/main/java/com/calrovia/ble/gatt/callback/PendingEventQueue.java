package com.calrovia.ble.gatt.callback;

import android.os.Handler;

import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.core.base.BleBaseManager;
import com.calrovia.ble.gatt.info.GattMessage;

import java.util.LinkedList;

/**
 * The GATT operations of one link, in the order they are to run. The head, once sent, is the
 * current event: it stays until its callback removes it, and a TimeoutTask tells the listener when
 * that callback does not come in time.
 */
public class PendingEventQueue extends BleBaseManager {

	/** How long a sent operation may wait for its callback, in milliseconds. */
	static final long EVENT_TIMEOUT = 15 * 1000;

	final LinkedList<GattMessage> events = new LinkedList<GattMessage>();
	final EventListener listener;
	final String tag;
	GattMessage currentEvent;
	private final Handler handler;
	private final Runnable timeoutTask = new TimeoutTask(this);

	PendingEventQueue(String tag, Handler handler, EventListener listener) {
		this.tag = tag;
		this.handler = handler;
		this.listener = listener;
	}

	synchronized void add(GattMessage message) {
		events.add(message);
	}

	/** The head: the current event, or the next one to send. */
	synchronized GattMessage peek() {
		return events.peek();
	}

	synchronized GattMessage poll() {
		GattMessage message = events.poll();
		if (message != null && message == currentEvent) {
			stopTimer();
		}
		return message;
	}

	/**
	 * Makes the head the current event, timed from now; false when an event is already current
	 * or nothing is queued.
	 */
	synchronized boolean startHead() {
		if (currentEvent != null || events.isEmpty()) {
			return false;
		}
		currentEvent = events.peek();
		handler.removeCallbacks(timeoutTask);
		handler.postDelayed(timeoutTask, EVENT_TIMEOUT);
		return true;
	}

	/**
	 * The message is done with: it leaves the queue. When it was the current event, its timer
	 * stops and the listener hears that it was answered.
	 */
	public void remove(GattMessage message) {
		boolean answered;
		synchronized (this) {
			if (message == null || !events.remove(message)) {
				return;
			}
			answered = message == currentEvent;
			if (answered) {
				stopTimer();
			}
		}
		if (answered) {
			listener.onEventResult(message, true);
		}
	}

	/** Drops the message without an answer (it timed out or could not be sent). */
	synchronized void drop(GattMessage message) {
		events.remove(message);
		if (message == currentEvent) {
			stopTimer();
		}
	}

	/** Puts the message back at the head, to be sent again as a new current event. */
	synchronized void requeue(GattMessage message) {
		drop(message);
		events.addFirst(message);
	}

	/** Forgets every queued event and the timer of the current one. */
	public synchronized void clear() {
		events.clear();
		stopTimer();
	}

	/** Whether a queued event (sent or not) has this action. */
	public synchronized boolean contains(CharacteristicStatus action) {
		for (GattMessage message : events) {
			if (message.getAction() == action) {
				return true;
			}
		}
		return false;
	}

	private void stopTimer() {
		currentEvent = null;
		handler.removeCallbacks(timeoutTask);
	}
}
