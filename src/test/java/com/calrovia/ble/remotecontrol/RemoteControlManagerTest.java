/*
 * Checks that RemoteControlManager hands a button command to the caller's ReceiveDataCallback. The
 * command arrives as the data object, with profile REMOTE_CONTROL_COMMAND and null source data,
 * and it is delivered synchronously because no looper is run. An Unknown or null command produces
 * no callback, and a null callback raises no exception.
 */
package com.calrovia.ble.remotecontrol;

import static org.junit.Assert.assertEquals;

import com.calrovia.ble.ReceiveDataCallback;
import com.calrovia.ble.bean.constant.DataSyncingState;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.RemoteControlCmd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job f: a device button's command handed to the caller. */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlManagerTest {

	private final List<String> events = new ArrayList<String>();
	/**
	 * Only the measure-data callback matters here; the sync callback would show up as an
	 * unexpected "sync" entry.
	 */
	private final ReceiveDataCallback callback = new ReceiveDataCallback() {
		@Override
		public void onHistoryDataNotify(String mac, DataSyncingState state, int progress) {
			events.add("sync " + state);
		}

		@Override
		public void onReceivePedometerMeasureData(Object data, PacketProfile profile, String srcData) {
			events.add(data + " " + profile + " " + srcData);
		}
	};

	@Test
	public void aButtonCommandReachesTheCallerAsARemoteControlCommand() {
		RemoteControlManager.getInstance().handleRemoteControl(RemoteControlCmd.TakePictures, callback);
		RemoteControlManager.getInstance().handleRemoteControl(RemoteControlCmd.PhoneLocation, callback);
		// The command text is the enum constant's toString, which is why the entries read
		// "TakePictures ..." and "PhoneLocation ...".
		assertEquals(Arrays.asList("TakePictures REMOTE_CONTROL_COMMAND null", "PhoneLocation REMOTE_CONTROL_COMMAND null"), events);
	}

	@Test
	public void anUnknownOrMissingCommandIsDroppedAndAMissingCallbackIsNoFailure() {
		RemoteControlManager.getInstance().handleRemoteControl(RemoteControlCmd.Unknown, callback);
		RemoteControlManager.getInstance().handleRemoteControl(null, callback);
		// A valid command with no callback must return quietly; the assertion below then confirms
		// nothing was recorded.
		RemoteControlManager.getInstance().handleRemoteControl(RemoteControlCmd.PlayMusic, null);
		assertEquals(0, events.size());
	}
}
