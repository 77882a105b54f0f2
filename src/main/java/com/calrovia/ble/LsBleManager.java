package com.calrovia.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * The SDK's start: started with the app's context, it follows the state of the phone's
 * Bluetooth adapter for the sessions that read it.
 */
public class LsBleManager {

	/** Not known: the SDK is not started, or a state change came without a state. */
	public static final int STATE_RESET = 255;

	/** The adapter state, BluetoothAdapter.STATE_OFF .. STATE_TURNING_OFF, or STATE_RESET. */
	public static int currentBluetoothState = STATE_RESET;

	private static final LsBleManager INSTANCE = new LsBleManager();

	private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			currentBluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, STATE_RESET);
		}
	};

	public static LsBleManager getInstance() {
		return INSTANCE;
	}

	/** Starts the SDK: takes the adapter's state now and follows its changes. */
	public void initialize(Context context) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		currentBluetoothState = adapter == null ? STATE_RESET : adapter.getState();
		context.getApplicationContext().registerReceiver(stateReceiver,
				new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
	}
}
