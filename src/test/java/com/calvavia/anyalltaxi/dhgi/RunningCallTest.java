/*
 * Logs in with a saved phone and location, plants a call for that phone with saveCall, and reads
 * which screen each ActivityMain start opens for a result; the second start, made while the first
 * is paused, must find the call dispatched.
 */
package com.calvavia.anyalltaxi.dhgi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** ActivityMain.checkCall: a waiting call (result 0) opens ActivityCall, a dispatched one (1) ActivityCallSuccess. */
@RunWith(RobolectricTestRunner.class)
public class RunningCallTest extends AppTestBase {

	/**
	 * Waits until the activity has started something for a result and returns its class name; the
	 * one-slot array lets the lambda pass the found intent out.
	 */
	private static String nextScreen(ActivityMain activity) throws Exception {
		IntentForResult[] started = new IntentForResult[1];
		waitFor("a call screen", () -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
		return started[0].intent.getComponent().getClassName();
	}

	@Test
	public void aCallOfThePhoneReopensItsScreen() throws Exception {
		String phone = "01055550023";
		agreeAndSavePhone(phone);
		setDeviceLocation(LATITUDE, LONGITUDE);
		ActivityController<ActivityMain> first = Robolectric.buildActivity(ActivityMain.class).setup();
		waitFor("the login", () -> loggedIn());
		// A saved call's state comes unasked, still waiting; it is where taxi 110008 (taxis.tsv) waits.
		saveCall(phone, 37.5133, 127.1001);
		assertEquals(ActivityCall.class.getName(), nextScreen(first.get()));

		// The call screen in front pauses the main screen; a new start finds the call and dispatches it.
		first.pause();
		ActivityMain second = Robolectric.buildActivity(ActivityMain.class).setup().get();
		assertEquals(ActivityCallSuccess.class.getName(), nextScreen(second));
	}
}
