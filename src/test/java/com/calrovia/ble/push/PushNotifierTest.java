/*
 * Checks how UserInfoManager sends a phone notification to a registered A6DeviceSession, resends
 * it when the device answers that the app's message failed, and relays device events to the app's
 * listener. The session is never connected, so each push is logged by the overriding session and
 * then refused with code 7. Both tests record every listener callback and pushed payload as text
 * in one ordered list. Comparing that list before and after idling the main looper shows which
 * steps run at once and which are posted.
 */
package com.calrovia.ble.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calrovia.ble.bean.AppMessage;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.constant.DeviceConfigInfoType;
import com.calrovia.ble.bean.constant.MessageType;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.callback.BleEventCallback;
import com.calrovia.ble.connection.session.A6DeviceSession;
import com.calrovia.ble.message.notify.PhoneMessage;
import com.calrovia.ble.push.setting.BasePushMessage;
import com.calrovia.ble.sleep.ByteFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Job d: phone notifications pushed to a device, failed ones again, and the results to the app. */
@RunWith(RobolectricTestRunner.class)
public class PushNotifierTest {

	private static final String MAC = "00:11:22:33:44:66";

	/**
	 * Entries are appended in arrival order, so assertions compare exact sequences.
	 */
	private final List<String> events = new ArrayList<String>();
	private UserInfoManager manager;
	private A6DeviceSession session;

	@Before
	public void setUp() {
		// Clears the singleton so each test builds a fresh manager with no listener, sessions or
		// retry counts carried over.
		ReflectionHelpers.setStaticField(UserInfoManager.class, "instance", null);
		manager = UserInfoManager.getInstance();
		manager.setPushListener(new BleEventCallback() {
			@Override
			public void onPacketProfileReceived(String mac, PacketProfile profile, int code) {
				events.add(mac + " " + profile + " " + code);
			}

			@Override
			public void onPacketProfileChanged(String mac, PacketProfile profile) {
				events.add(mac + " " + profile);
			}

			@Override
			public void onRawDataReceived(String mac, byte[] data, UUID sid, UUID cid, String cmdVersion) {
				events.add(mac + " " + ByteFormatter.toHexString(data) + " " + cmdVersion);
			}

			@Override
			public void onConfigObjectReceived(String mac, Object config, DeviceConfigInfoType type) {
				events.add(mac + " " + config);
			}
		});
		LsDeviceInfo info = new LsDeviceInfo();
		info.setMacAddress(MAC);
		info.setProtocolType("A6");
		// not connected: the session refuses each push with 7
		session = new A6DeviceSession(MAC, info, RuntimeEnvironment.getApplication()) {
			// Logs the payload before handing it on, so each attempt shows as a push line followed
			// by its refusal.
			@Override
			public void onPushMessage(BasePushMessage push) {
				events.add("push " + ByteFormatter.toHexString(push.getPushData()));
				super.onPushMessage(push);
			}
		};
		// Without this registration, sendPushMessage for MAC finds no session and is only reported
		// as refused.
		manager.addPushSession(session);
	}

	/**
	 * A false written flag is what the manager treats as a failure answer that may trigger a
	 * resend.
	 */
	private static AppMessage app(int appId, boolean written) {
		AppMessage message = new AppMessage();
		message.setAppId(appId);
		message.setType(MessageType.OTHER);
		message.setTitle("Hi");
		message.setWriteSuccess(written);
		return message;
	}

	@Test
	public void aFailedMessageIsPushedAgainUpToThreeTimesAndEachResultReachesTheApp() {
		PhoneMessage message = new PhoneMessage(app(5, false), 1);
		manager.sendPushMessage(MAC, message);
		// The refusal reaches the listener through a posted task, so it appears only after the
		// looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		// one chunk: [1, 15 bytes] + [04 00, app 0005, 1 unread, message id, title 2 "Hi", sum]
		int id = message.getId();
		// The message id is assigned by PhoneMessage, so the id field and the sum, 0xBD plus the
		// id in four hex digits, are built at run time.
		String push = "push 010F04000005" + "01" + String.format("%08X", id) + "00024869"
				+ String.format("%04X", 0xBD + id) + "000000";
		String refused = MAC + " PUSH_ANCS_MESSAGE 7";
		assertEquals(Arrays.asList(push, refused), events);

		// the device answers four times that app 5's message failed: three resends, then none
		for (int i = 0; i < 4; i++) {
			session.getPushCallback().onAppMessageReceived(MAC, app(5, false));
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The first two entries plus three resends of two entries each give 8; the fourth answer
		// adds nothing.
		assertEquals(8, events.size());
		assertEquals(Arrays.asList(push, refused, push, refused), events.subList(4, 8));
		// Retries are counted under the key mac + "#" + appId, and the key is removed once the
		// limit is reached.
		assertFalse(manager.retryCounts.containsKey(MAC + "#5"));
		// a later failure counts from zero again
		session.getPushCallback().onAppMessageReceived(MAC, app(5, false));
		// No idle is needed here: the push is logged synchronously, and only its refusal waits on
		// the looper.
		assertEquals(push, events.get(8));
	}

	@Test
	public void onlyAFailedAnswerOfAPushedMessageIsSentAgainAndTheOtherEventsReachTheApp() {
		// A written message is not resent, and app 7 was never pushed, so its failure is not
		// resent either.
		session.getPushCallback().onAppMessageReceived(MAC, app(6, true));
		session.getPushCallback().onAppMessageReceived(MAC, app(7, false));
		// An address with no registered session yields only a refusal line under that address and
		// no push line.
		manager.sendPushMessage("00:11:22:33:44:77", new PhoneMessage(app(8, false), 1));
		session.getPushCallback().onRawDataReceived(MAC, new byte[] {0x01, 0x02}, null, null, "2");
		session.getPushCallback().onPacketProfileChanged(MAC, PacketProfile.PUSH_CALL_MESSAGE);
		session.getPushCallback().onConfigObjectReceived(MAC, "config", DeviceConfigInfoType.CLEAR_USER_RECORDS);
		// Every forwarded event is posted to the main looper, so nothing arrives before it idles.
		assertEquals(0, events.size());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("00:11:22:33:44:77 PUSH_ANCS_MESSAGE 7", MAC + " 0102 2", MAC + " PUSH_CALL_MESSAGE",
				MAC + " config"), events);
		// A null listener makes later events drop silently instead of throwing; the count stays at
		// 4.
		manager.setPushListener(null);
		session.getPushCallback().onPacketProfileChanged(MAC, PacketProfile.PUSH_CALL_MESSAGE);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, events.size());
	}
}
