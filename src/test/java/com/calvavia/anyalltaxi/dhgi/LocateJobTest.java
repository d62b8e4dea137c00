/*
 * Checks that one location fix on the main screen is enough to name the start, fill in its address
 * and log in to the call center. The second test blocks the service bind, which shows that the
 * place name does not wait for the service to connect.
 */
package com.calvavia.anyalltaxi.dhgi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A location fix leads to the centers, the login, the live-call ask and the start's name. */
@RunWith(RobolectricTestRunner.class)
public class LocateJobTest extends AppTestBase {

	@Test
	public void locationFixLogsInAndNamesTheStart() throws Exception {
		agreeAndSavePhone("01055550002");
		setDeviceLocation(LATITUDE, LONGITUDE);
		final ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		final TextView name = (TextView) activity.findViewById(R.id.tv_main_start_name);
		// The name and the login can arrive in either order, so the test waits for each one
		// separately.
		waitFor("the start's place name", () -> "서울특별시청".equals(name.getText().toString()));
		waitFor("the login", () -> loggedIn());
		assertEquals("서울특별시 중구 태평로1가 31", ((TextView) activity.findViewById(R.id.tv_main_start_address)).getText().toString());
	}

	@Test
	public void aFixBeforeTheServiceConnectsStillNamesTheStart() throws Exception {
		// Robolectric refuses the bind to MessengerService, so the service never connects. The
		// start must still be named from the location fix alone.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, MessengerService.class));
		agreeAndSavePhone("01055550003");
		setDeviceLocation(LATITUDE, LONGITUDE);
		final ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		final TextView name = (TextView) activity.findViewById(R.id.tv_main_start_name);
		waitFor("the start's place name", () -> "서울특별시청".equals(name.getText().toString()));
	}
}
