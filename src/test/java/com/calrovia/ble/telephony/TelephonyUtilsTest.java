/*
 * Checks that TelephonyUtils answers and ends calls through TelecomManager, with CallShadow
 * standing in for the telecom service. endCall turns a false result, a thrown exception, a missing
 * permission or a missing telephony binder into false and logs the cause under the tag
 * CalroviaBle. answerCall lets a SecurityException through. Each test starts from a ringing
 * incoming call, with ANSWER_PHONE_CALLS granted and the log cleared.
 */
package com.calrovia.ble.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowTelecomManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TelephonyUtilsTest.CallShadow.class)
public class TelephonyUtilsTest {

	/**
	 * The stock shadow's acceptRingingCall does nothing and its endCall always returns false. This one
	 * answers the ringing call, ends a call in progress, and checks ANSWER_PHONE_CALLS the way the
	 * telecom service does.
	 */
	@Implements(TelecomManager.class)
	public static class CallShadow extends ShadowTelecomManager {
		/**
		 * Static so a test can inject a failure into the next endCall; setUp clears it so it
		 * cannot leak into the next test.
		 */
		static RuntimeException endFailure;

		/**
		 * Throws unless the application currently holds ANSWER_PHONE_CALLS, so a permission denied
		 * mid-test takes effect on the next call.
		 */
		private static void enforcePermission() {
			if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.ANSWER_PHONE_CALLS)
					!= PackageManager.PERMISSION_GRANTED) {
				throw new SecurityException("ANSWER_PHONE_CALLS missing");
			}
		}

		@Implementation
		@Override
		protected void acceptRingingCall() {
			enforcePermission();
			// Answering when nothing rings changes no state.
			if (isRinging()) {
				silenceRinger();
				setIsInCall(true);
			}
		}

		@Implementation
		@Override
		public boolean endCall() {
			enforcePermission();
			if (endFailure != null) {
				throw endFailure;
			}
			// The result tells whether a call was in progress; the call state is cleared either
			// way.
			boolean ended = isInCall();
			setIsInCall(false);
			return ended;
		}
	}

	private Application app;
	private TelecomManager telecom;

	@Before
	public void setUp() {
		CallShadow.endFailure = null;
		app = RuntimeEnvironment.getApplication();
		telecom = app.getSystemService(TelecomManager.class);
		shadowOf(app).grantPermissions(Manifest.permission.ANSWER_PHONE_CALLS);
		// Registering an incoming call is what makes telecom report isRinging before each test.
		telecom.addNewIncomingCall(new PhoneAccountHandle(new ComponentName(app, "Sim"), "1"), new Bundle());
		// Clearing the log here lets each test read its own first message at index 0.
		ShadowLog.clear();
	}

	@Test
	public void answersThenEndsARingingCall() {
		assertTrue(telecom.isRinging());
		assertTrue(TelephonyUtils.answerCall(app));
		assertFalse(telecom.isRinging());
		assertTrue(telecom.isInCall());

		assertTrue(TelephonyUtils.endCall(app));
		assertFalse(telecom.isInCall());
	}

	@Test
	public void endCallReportsFalseWhenTelecomFailsOrThrows() {
		// telecom reports that nothing was ended (no call in progress)
		assertFalse(TelephonyUtils.endCall(app));
		assertEquals("telephony end call results=false", ShadowLog.getLogsForTag("CalroviaBle").get(0).msg);

		assertTrue(TelephonyUtils.answerCall(app));
		CallShadow.endFailure = new IllegalStateException("telecom down");
		assertFalse(TelephonyUtils.endCall(app));
		// The injected exception is thrown before the call state is cleared, so the call stays in
		// progress.
		assertTrue(telecom.isInCall());

		// without the permission endCall catches the SecurityException, answerCall lets it through
		shadowOf(app).denyPermissions(Manifest.permission.ANSWER_PHONE_CALLS);
		CallShadow.endFailure = null;
		ShadowLog.clear();
		assertFalse(TelephonyUtils.endCall(app));
		assertEquals("failed to hang up,has exception >>java.lang.SecurityException(false)",
				ShadowLog.getLogsForTag("CalroviaBle").get(0).msg);
		assertThrows(SecurityException.class, () -> TelephonyUtils.answerCall(app));
	}

	@Test
	public void withoutThePhoneBinderNothingReachesTelecom() {
		// With the telephony binder unavailable, answerCall returns false without reaching
		// telecom, so the call keeps ringing.
		ShadowServiceManager.setServiceAvailability(android.content.Context.TELEPHONY_SERVICE, false);
		assertFalse(TelephonyUtils.answerCall(app));
		assertTrue(telecom.isRinging());
		assertFalse(TelephonyUtils.endCall(app));
		assertEquals("failed to hang up,is null", ShadowLog.getLogsForTag("CalroviaBle").get(0).msg);
	}
}
