/*
 * Base class for the Robolectric job tests. Once per class it starts MapServiceStub on the port of
 * the obmevik.map.host property and CallCenterStub on Const.PORT. Before each test it resets the
 * customer and binds a freshly created MessengerService, so the activities' bindService calls
 * reach it. Subclasses seed first-run files and the device location before building activities.
 * They send packets through the service and drive the main looper with waitFor until asynchronous
 * replies land.
 */
package com.calvavia.anyalltaxi.dhgi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;

import com.obmevik.util.FileManager;

import java.net.URI;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.CallCenterStub;
import stubs.MapServiceStub;

/**
 * Runs the app as a device would here: the stand-ins of stubs/ on this machine (the ports that
 * the pom's system properties name), the real MessengerService bound, and a device location.
 */
public abstract class AppTestBase {
	/** Seoul City Hall: taxis and places of the stand-ins lie around it. */
	static final double LATITUDE = 37.5663;
	static final double LONGITUDE = 126.9779;

	protected Application app;
	protected MessengerService service;

	@BeforeClass
	public static void startStandIns() throws Exception {
		// The port is read from the same property MapService uses, so the app's web calls reach
		// this stub.
		MapServiceStub.start(URI.create(System.getProperty("obmevik.map.host")).getPort());
		CallCenterStub.start(Const.PORT);
	}

	@Before
	public void bindMessengerService() {
		app = RuntimeEnvironment.getApplication();
		// The customer is a process-wide singleton: each test logs in anew.
		CalvaviaCustomer.getInstance().setId(0);
		// Zeroing both makes loggedIn false until this test's own login is answered.
		CalvaviaCustomer.getInstance().setRid(0);
		ServiceController<MessengerService> controller = Robolectric.buildService(MessengerService.class).create();
		service = controller.get();
		Intent intent = new Intent(app, MessengerService.class);
		// Robolectric returns this binder for any bindService with a matching intent, so every
		// screen talks to this one service instance.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, MessengerService.class), service.onBind(intent));
	}

	/** The login is answered (21) after the centers (25): the customer has an id and a center. */
	protected static boolean loggedIn() {
		// Both values are zeroed before each test, so true here means both answers came during
		// this test.
		return CalvaviaCustomer.getInstance().getId() != 0 && CalvaviaCustomer.getInstance().getRid() != 0;
	}

	/** Saves what the first-run checks ask for, so ActivityMain starts straight away. */
	protected void agreeAndSavePhone(String phone) throws Exception {
		FileManager.writeObject(app, Const.FILE_NAME_AGREEMENT, "agreement");
		FileManager.writeObject(app, Const.FILE_NAME_PHONE_NUMBER, phone);
	}

	/** Turns GPS on and gives the device a fix. */
	protected void setDeviceLocation(double latitude, double longitude) {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(location);
	}

	/** Sends a packet through the bound MessengerService as the screens do: what 11, the code in arg1, the fields in obj. */
	protected void send(int code, String... data) throws Exception {
		// For example, send(23, phone) puts 23 in arg1, 0 in arg2 and the one-element array in
		// obj.
		new Messenger(service.onBind(null)).send(Message.obtain(null, MessengerService.MSG_C_SEND_DATA, code, 0, data));
	}

	/** Saves a call at the point with the 17 fields of ActivityCall.saveCall. */
	protected void saveCall(String phone, double latitude, double longitude) throws Exception {
		// Every field is sent as a string. The coordinates go both as LatLonConverter strings and
		// as its integers, and the fixed center and address fields make every saved call show the
		// same place.
		send(22, phone, "0", "0", "0237004000", "4", "강남콜센터", "서울특별시", "강남구", "역삼동", "강남대로 396 (강남역)",
				LatLonConverter.getStringX(longitude), LatLonConverter.getStringY(latitude), "0", "0",
				"" + LatLonConverter.getIntegerX(longitude), "" + LatLonConverter.getIntegerY(latitude), "0");
	}

	/** Runs the main looper until the condition holds; sockets and web calls answer on other threads. */
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// The deadline is checked only after each try, so a condition that is already true returns
		// even after the deadline.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Idling runs every task posted to the main looper, so replies posted from other
			// threads are handled before the condition is tested.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			// The pause gives the socket and web threads time to post before the next idle.
			Thread.sleep(50);
		}
	}
}
