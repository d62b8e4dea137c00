/*
 * Job tests for calling a taxi. Each test starts ActivityMain with saved first-run data and a GPS
 * fix, waits for the login, and registers a Messenger with MessengerService to watch the 23
 * packets. Screens that ActivityMain starts for result are replayed by hand. started() builds the
 * next screen with ActivityMain paused. endOf() waits for it to finish, checks its result code and
 * hands the result back to ActivityMain, which then opens the following screen. CallCenterStub is
 * reset before each test, so no test depends on what an earlier one left in it.
 */
package com.calvavia.anyalltaxi.dhgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import stubs.CallCenterStub;

/** Call a taxi (ActivityCall) and wait for it (ActivityCallSuccess), as ActivityMain opens them. */
@RunWith(RobolectricTestRunner.class)
public class CallJobTest extends AppTestBase {
	/**
	 * startMain sets this controller and every other helper reads it, so startMain must run first
	 * in each test.
	 */
	private ActivityController<ActivityMain> main;
	/** The call counts of the 23 packets the center sends, as a screen registered with the service gets them. */
	private final List<Short> liveCalls = new ArrayList<Short>();
	/** Whether a 23 packet has said the ride started (result 2, after code, packetSize, count and id). */
	private boolean rideStarted;

	@Before
	public void freeTheTaxis() {
		// JUnit runs the superclass's @Before first, so the service is already bound when the stub
		// is reset.
		CallCenterStub.reset();
	}

	/** The call is saved with the start and dispatched to the nearest taxi; ActivityMain then opens ActivityCallSuccess. */
	@Test
	public void callGetsTheNearestTaxiAndOpensTheWaitingScreen() throws Exception {
		startMain("01055550006", LATITUDE, LONGITUDE);
		final TextView name = (TextView) main.get().findViewById(R.id.tv_main_start_name);
		// The detail asserted below carries this name, so the call is made only after the start's
		// name has arrived.
		waitFor("the start's name", () -> "서울특별시청".equals(name.getText().toString()));
		// Result code 10 is the one ActivityMain answers by opening ActivityCallSuccess; the
		// result intent carries the saved call as a Parcelable.
		CalvaviaCall call = endOf(call(), 10).getParcelableExtra("call");
		assertEquals(1, call.result);
		assertEquals("31 (서울특별시청)", call.detail);
		assertEquals("서울32사2345", call.carNumber);
		// The waiting screen was started for result with the same call id, which shows that
		// ActivityMain passed the returned call on.
		IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
		assertEquals(ActivityCallSuccess.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(call.id, ((CalvaviaCall) started.intent.getParcelableExtra("call")).id);
	}

	/** With no taxi near, DialogCallFailure offers a retry, which calls again; exit ends the screen. */
	@Test
	public void noTaxiNearOffersTheRetry() throws Exception {
		// This point is away from the base fix, where this test expects no taxi to be found.
		startMain("01055550016", 37.45, 127.13);
		ActivityCall screen = call().get();
		final FragmentManager fm = screen.getSupportFragmentManager();
		waitFor("DialogCallFailure", () -> fm.findFragmentByTag("call_failure") != null);
		((DialogFragment) fm.findFragmentByTag("call_failure")).getView().findViewById(R.id.bt_call_failure_retry).performClick();
		// Idling lets the retry click take effect, so the dialog is gone before the wait for its
		// return.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(fm.findFragmentByTag("call_failure"));
		// The retry sends the call again, and with still no taxi the dialog comes back.
		waitFor("DialogCallFailure after the retry", () -> fm.findFragmentByTag("call_failure") != null);
		((DialogFragment) fm.findFragmentByTag("call_failure")).getView().findViewById(R.id.bt_call_failure_exit).performClick();
		// Exit finishes ActivityCall at once, without another idle of the looper.
		assertTrue(screen.isFinishing());
	}

	/** Cancel asks first, then ends the call (28), while waiting for a taxi and after one is assigned. */
	@Test
	public void cancelAsksThenEndsTheCallOnBothScreens() throws Exception {
		startMain("01055550017", LATITUDE, LONGITUDE);
		ActivityController<ActivityCall> calling = call();
		// Waiting for a call count of 1 means the call exists at the center before it is
		// cancelled.
		waitFor("the saved call", () -> liveCalls.contains((short) 1));
		cancel(calling.get(), R.id.bt_call_top_cancel);
		// A cancel from ActivityCall ends that screen with RESULT_CANCELED.
		endOf(calling, Activity.RESULT_CANCELED);
		assertNoRunningCall();

		// A second call in the same test is assigned this time (result 10), so the cancel can be
		// tried from the waiting screen.
		endOf(call(), 10);
		ActivityController<ActivityCallSuccess> waiting = started(ActivityCallSuccess.class);
		cancel(waiting.get(), R.id.bt_call_success_top_cancel);
		// A cancel from ActivityCallSuccess ends that screen with result code 1.
		endOf(waiting, 1);
		assertNoRunningCall();
	}

	/** Rebuilt by the system, the waiting screen drops the chat that lost its list. */
	@Test
	public void aRebuiltWaitingScreenDropsTheChatThatLostItsList() throws Exception {
		startMain("01055550027", LATITUDE, LONGITUDE);
		endOf(call(), 10);
		ActivityController<ActivityCallSuccess> waiting = started(ActivityCallSuccess.class);
		// Opens the chat dialog; the idle that follows attaches it.
		waiting.get().findViewById(R.id.bt_call_success_message).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// recreate destroys and rebuilds the activity as after a configuration change, and the
		// fragment manager restores its fragments into the new instance.
		waiting.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(waiting.get().getSupportFragmentManager().findFragmentByTag("dialog"));
		// The rebuilt screen is torn down by hand, because endOf is not used in this test.
		waiting.pause().stop().destroy();
	}

	/** Driver and car, the car's approach, a chat and a call with the driver; the ride's start opens ActivitySafe. */
	@Test
	public void waitingScreenFollowsTheTaxiUntilTheRideStarts() throws Exception {
		startMain("01055550007", LATITUDE, LONGITUDE);
		endOf(call(), 10);
		ActivityController<ActivityCallSuccess> controller = started(ActivityCallSuccess.class);
		final ActivityCallSuccess screen = controller.get();
		final TextView time = (TextView) screen.findViewById(R.id.tv_call_success_time);
		// The arrival text stays empty until the first car position arrives.
		waitFor("the car's position", () -> time.getText().length() > 0);
		assertEquals("약 1분 후 도착 예정입니다.", time.getText().toString());
		assertEquals("이정훈 기사님", ((TextView) screen.findViewById(R.id.tv_call_success_driver_name)).getText().toString());
		assertEquals("검정색 K5 2345", ((TextView) screen.findViewById(R.id.tv_call_success_car_info)).getText().toString());
		// Checks that the driver's picture was set and decoded to a bitmap 32 pixels wide.
		assertEquals(32, ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.iv_input_picture)).getDrawable()).getBitmap().getWidth());
		FragmentMap map = (FragmentMap) screen.getSupportFragmentManager().findFragmentById(R.id.fragment_map_call_success);
		// The driver's marker is the second on the map, at index 1.
		assertEquals("기사님", map.mMapView.getMap().getMarkers().get(1).getTitle());

		screen.findViewById(R.id.bt_call_success_message).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The chat dialog is found by the tag "dialog", the same tag the rebuild test checks.
		DialogMessage dialog = (DialogMessage) screen.getSupportFragmentManager().findFragmentByTag("dialog");
		((EditText) dialog.getView().findViewById(R.id.et_message)).setText("어디쯤 오세요?");
		dialog.getView().findViewById(R.id.bt_message_ok).performClick();
		final ListView list = (ListView) dialog.getView().findViewById(R.id.list_message);
		// The two rows are the sent message and the reply, which quotes it back in double quotes
		// before its own words.
		waitFor("the driver's answer", () -> list.getAdapter().getCount() == 2);
		TextView answer = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tv_message);
		assertEquals("\"어디쯤 오세요?\" 네, 알겠습니다.", answer.getText().toString());

		screen.findViewById(R.id.bt_call_success_call).performClick();
		// Robolectric only records the ACTION_CALL intent, and no dialer runs.
		Intent dial = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:01034562345", dial.getDataString());
		// The dialer pauses the screen; the ride starts meanwhile, and the screen learns it on its return.
		controller.pause();
		// The handler registered in startMain sets rideStarted on the main looper, which waitFor
		// idles.
		waitFor("the ride's start", () -> rideStarted);
		controller.resume();

		// The car comes 300 m nearer every 10 s (a thread's sleep, not the looper's clock); in 300 m the ride starts.
		assertEquals(2, ((CalvaviaCall) endOf(controller, 11).getParcelableExtra("call")).result);
		// ActivityMain answers result 11 by opening ActivitySafe.
		assertEquals(ActivitySafe.class.getName(), shadowOf(main.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	/** Starts ActivityMain at the point, waits for the login and the call button, and listens to the center as a screen. */
	private void startMain(String phone, double latitude, double longitude) throws Exception {
		agreeAndSavePhone(phone);
		setDeviceLocation(latitude, longitude);
		// setup runs create, start and resume, so ActivityMain binds to the service at once.
		main = Robolectric.buildActivity(ActivityMain.class).setup();
		waitFor("the login and the call button", () -> loggedIn()
				&& main.get().findViewById(R.id.bt_main_call).isEnabled());
		// MSG_C_REGISTER with a replyTo makes the service forward the center's packets to this
		// Messenger, as it does for the screens.
		Message msg = Message.obtain(null, MessengerService.MSG_C_REGISTER);
		msg.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				// The screens read the same buffer: read it from its start, not from its reader index.
				ChannelBuffer buffer = (ChannelBuffer) m.obj;
				// The offsets follow from the field sizes: the code is byte 0, packetSize takes
				// bytes 1–2, the count is the short at 3–4 and the id takes bytes 5–8, so the
				// result byte is at 9.
				if (buffer.getByte(0) == 23) {
					liveCalls.add(buffer.getShort(3));
					// The |= keeps the flag set once seen, and a packet is read for a result only
					// when its count is above 0.
					rideStarted |= buffer.getShort(3) > 0 && buffer.getByte(9) == 2;
				}
			}
		});
		// This goes straight to mMessenger rather than through send(), because registration is its
		// own message type and not a packet.
		service.mMessenger.send(msg);
	}

	/** Clicks the call button and runs the ActivityCall that ActivityMain starts. */
	private ActivityController<ActivityCall> call() {
		// The click makes ActivityMain start ActivityCall for result, and started() picks that
		// intent up.
		main.get().findViewById(R.id.bt_main_call).performClick();
		return started(ActivityCall.class);
	}

	/** Runs the screen ActivityMain started for result, ActivityMain paused behind it. */
	private <T extends Activity> ActivityController<T> started(Class<T> cls) {
		// Each call consumes the next recorded start, so screens must be taken in the order
		// ActivityMain started them.
		IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
		assertEquals(cls.getName(), started.intent.getComponent().getClassName());
		// Pausing ActivityMain mirrors a device, where the started screen covers it.
		main.pause();
		return Robolectric.buildActivity(cls, started.intent).setup();
	}

	/** Waits for the screen to end with the result, closes it and hands the result to ActivityMain. */
	private Intent endOf(final ActivityController<? extends Activity> screen, int resultCode) throws Exception {
		// isFinishing turns true once the screen calls finish; waitFor idles the looper meanwhile
		// so the center's answers can reach it.
		waitFor("the end of " + screen.get().getLocalClassName(), () -> screen.get().isFinishing());
		assertEquals(resultCode, shadowOf(screen.get()).getResultCode());
		Intent data = shadowOf(screen.get()).getResultIntent();
		screen.pause().stop().destroy();
		// The result is delivered before ActivityMain resumes, the same order as on a device,
		// where onActivityResult comes before onResume.
		shadowOf(main.get()).receiveResult(screen.getIntent(), resultCode, data);
		main.resume();
		return data;
	}

	/** Clicks the screen's cancel button, which asks first (DialogCallCancelConfirm), and answers yes. */
	private void cancel(FragmentActivity screen, int button) {
		screen.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The first click only opens the confirmation, so the screen must still be open here.
		assertFalse(screen.isFinishing());
		DialogFragment confirm = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("call_cancel_confirm");
		confirm.getView().findViewById(R.id.bt_call_cancel_confirm_yes).performClick();
	}

	/** ActivityMain asks for the live call again (23): the center has none running. */
	private void assertNoRunningCall() throws Exception {
		// Clearing first makes the first entry that arrives the answer to this ask, not an older
		// packet.
		liveCalls.clear();
		main.get().getLiveCall();
		waitFor("the live call", () -> !liveCalls.isEmpty());
		// The cast unboxes the Short, so assertEquals compares two numbers rather than an Integer
		// with a Short.
		assertEquals(0, (short) liveCalls.get(0));
	}
}
