/*
 * Starts ActivityMain with different saved files and network and location states, and checks which
 * start-up dialog appears and what its buttons do. Agreement and phone number live in FileManager
 * files, so each test writes or deletes them before start(); dialogs are found by fragment tag
 * once the main looper has run.
 */
package com.calvavia.anyalltaxi.dhgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.widget.EditText;

import com.obmevik.util.FileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The agreement, phone number, network and GPS checks at start. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest extends AppTestBase {

	/**
	 * Builds and resumes the activity, then drains the main looper so dialogs shown during start
	 * are attached and can be found.
	 */
	private ActivityMain start() {
		ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	@Test
	public void agreementYesIsSavedAndNoEndsWithResult99() throws Exception {
		FileManager.writeObject(app, Const.FILE_NAME_PHONE_NUMBER, "01012345678");
		ActivityMain activity = start();
		DialogAgreement agreement = (DialogAgreement) activity.getSupportFragmentManager().findFragmentByTag("dialog");
		assertNotNull(agreement);
		agreement.getView().findViewById(R.id.bt_agreement_yes).performClick();
		// Yes stores the text agreement, the same value the phone-number test writes to skip this
		// dialog.
		assertEquals("agreement", FileManager.readObject(app, Const.FILE_NAME_AGREEMENT));

		// Deleting the file brings the dialog back on the next start, now for the No path.
		app.deleteFile(Const.FILE_NAME_AGREEMENT);
		activity = start();
		agreement = (DialogAgreement) activity.getSupportFragmentManager().findFragmentByTag("dialog");
		agreement.getView().findViewById(R.id.bt_agreement_no).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(99, shadowOf(activity).getResultCode());
	}

	@Test
	public void agreementShownAgainAfterTheScreenIsRebuiltCanBeAccepted() throws Exception {
		FileManager.writeObject(app, Const.FILE_NAME_PHONE_NUMBER, "01012345678");
		ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// The agreement is rebuilt from saved fragment state; its Yes must still save and dismiss
		// it on the new activity.
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		FragmentManager fragments = controller.get().getSupportFragmentManager();
		fragments.findFragmentByTag("dialog").getView().findViewById(R.id.bt_agreement_yes).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("agreement", FileManager.readObject(app, Const.FILE_NAME_AGREEMENT));
		assertNull(fragments.findFragmentByTag("dialog"));
	}

	@Test
	public void phoneNumberDialogRefusesABadNumberAndSavesAGoodOne() throws Exception {
		// With the agreement already saved, the phone-number dialog shows instead.
		FileManager.writeObject(app, Const.FILE_NAME_AGREEMENT, "agreement");
		ActivityMain activity = start();
		DialogPhoneNumber dialog = (DialogPhoneNumber) activity.getSupportFragmentManager().findFragmentByTag("phone_number");
		EditText number = (EditText) dialog.getView().findViewById(R.id.et_phone_number);

		// A number starting 02 is refused with the phone_number_error toast and the screen stays;
		// a 010 number is saved and the screen finishes after starting a fresh ActivityMain.
		number.setText("0212345678");
		dialog.getView().findViewById(R.id.bt_phone_number_ok).performClick();
		assertEquals(activity.getString(R.string.phone_number_error), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		number.setText("01098765432");
		dialog.getView().findViewById(R.id.bt_phone_number_ok).performClick();
		assertEquals("01098765432", FileManager.readObject(app, Const.FILE_NAME_PHONE_NUMBER));
		assertTrue(activity.isFinishing());
		assertEquals(ActivityMain.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void offlineShowsTheNetworkDialogAndNoFixShowsTheGpsDialog() throws Exception {
		agreeAndSavePhone("01012345678");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network makes the device look offline, and GPS is turned off; both dialogs
		// come up on the same start.
		shadowOf(cm).setActiveNetworkInfo(null);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		ActivityMain activity = start();
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("network"));
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("gps"));
	}
}
