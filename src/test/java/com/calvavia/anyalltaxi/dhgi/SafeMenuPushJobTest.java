/*
 * Drives ActivitySafe, ActivityMenu and the push registration through real views under
 * Robolectric. ActivitySafe gets a CalvaviaCall built in safeIntent; its send-type and number-list
 * dialogs are found by fragment tag and clicked, sent intents are read back from the shadow, and
 * saved numbers from the safe file. ActivityMain opens the menu for a result, which is handed back
 * with receiveResult. For push, a spy Handler takes MessengerService's place in bindService to
 * capture the login packet.
 */
package com.calvavia.anyalltaxi.dhgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.TextView;

import com.obmevik.map.Place;
import com.obmevik.util.FileManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;

/** The safe-return message, the menu and the push registration. */
@RunWith(RobolectricTestRunner.class)
public class SafeMenuPushJobTest extends AppTestBase {

	/**
	 * Drains the main looper; showing or dismissing a dialog is a posted fragment transaction, so
	 * a lookup by tag right after a click would find nothing.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> savedNumbers() throws Exception {
		// Returns the numbers in stored order; the asserts below show the last used number first.
		JSONArray list = new JSONObject((String) FileManager.readObject(app, Const.FILE_NAME_SAFE)).getJSONArray("list");
		List<String> numbers = new ArrayList<String>();
		for (int i = 0; i < list.length(); i++) {
			numbers.add(list.getJSONObject(i).getString("number"));
		}
		return numbers;
	}

	/** The safe-return screen for a call taken at 서울특별시 중구 태평로1가 with the detail and the car. */
	private Intent safeIntent(String detail, String carNumber) {
		CalvaviaCall call = new CalvaviaCall();
		call.si = "서울특별시";
		call.gu = "중구";
		call.dong = "태평로1가";
		call.detail = detail;
		call.carNumber = carNumber;
		call.runDate = 1700000000;
		return new Intent(app, ActivitySafe.class).putExtra("requestCode", 13).putExtra("call", call);
	}

	/** Send, then SMS: the list of saved numbers opens. */
	private static void openNumberList(ActivitySafe safe) {
		safe.findViewById(R.id.bt_safe_send).performClick();
		// Lets the send-type dialog attach before it is looked up; the same holds after the SMS
		// click for the number list.
		idle();
		((DialogSafeType) safe.getSupportFragmentManager().findFragmentByTag("safe_type")).getView()
				.findViewById(R.id.bt_safe_type_sms).performClick();
		idle();
	}

	@Test
	public void safeMessageGoesBySmsToASavedOrPickedNumberAndByKakaoTalk() throws Exception {
		FileManager.writeObject(app, Const.FILE_NAME_SAFE, "{\"list\":[{\"name\":\"가\",\"number\":\"01011110001\"},"
				+ "{\"name\":\"나\",\"number\":\"01011110002\"},{\"name\":\"다\",\"number\":\"01011110003\"}]}");
		Place start = new Place(0, 0, "서울시청", "", "", LATITUDE, LONGITUDE);
		Intent intent = safeIntent("31(시청 정문)", "서울12가3456").putExtra("start", start).putExtra("end", start);
		ActivitySafe safe = Robolectric.buildActivity(ActivitySafe.class, intent).setup().get();
		String shown = ((TextView) safe.findViewById(R.id.tv_safe_contents)).getText().toString();
		// The detail '31(시청 정문)' breaks at its opening bracket onto a second line, and the car
		// number '서울12가3456' shows only its last four digits, spaced: '3 4 5 6'.
		assertTrue(shown, shown.startsWith("서울특별시 중구 태평로1가 31\n(시청 정문) 에서\n3 4 5 6 택시를 탔습니다.\n\n출발 시간 : "));
		// SMS and KakaoTalk both send the shown text under a header built from app_name.
		String message = "[" + safe.getString(R.string.app_name) + "-안심 귀가]\n" + shown;

		openNumberList(safe);
		DialogSafeSelect select = (DialogSafeSelect) safe.getSupportFragmentManager().findFragmentByTag("safe_select");
		// Sending to the third number moves it to the front; the other two keep their order.
		select.getView().findViewById(R.id.bt_safe_select_send_3).performClick();
		// The SMS app is started for a result, so it is read with getNextStartedActivityForResult
		// rather than getNextStartedActivity.
		Intent sms = shadowOf(safe).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("sms:01011110003", sms.getDataString());
		assertEquals(message, sms.getStringExtra("sms_body"));
		assertEquals(Arrays.asList("01011110003", "01011110001", "01011110002"), savedNumbers());

		// A picked contact goes first and the oldest of four numbers is dropped.
		select.getView().findViewById(R.id.bt_safe_select_phone_book).performClick();
		Intent pick = shadowOf(safe).getNextStartedActivityForResult().intent;
		Uri contact = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "7");
		// The resolver answers the contact's URI with a one-row cursor whose column 0 is the name
		// and every other column the number, so the pick yields 엄마 at 01044445555.
		shadowOf(safe.getContentResolver()).setCursor(contact, new BaseCursor() {
			@Override
			public boolean moveToFirst() {
				return true;
			}

			@Override
			public String getString(int column) {
				return column == 0 ? "엄마" : "01044445555";
			}

			@Override
			public void close() {
			}
		});
		// Returning the picker's result sends the SMS at once; putting the new number first makes
		// four, so 01011110002, last in the list, is dropped.
		shadowOf(safe).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
		assertEquals("sms:01044445555", shadowOf(safe).getNextStartedActivityForResult().intent.getDataString());
		assertEquals(Arrays.asList("01044445555", "01011110003", "01011110001"), savedNumbers());

		// Closing the number list brought the send-type choice back.
		idle();
		((DialogSafeType) safe.getSupportFragmentManager().findFragmentByTag("safe_type")).getView()
				.findViewById(R.id.bt_safe_type_kakao).performClick();
		Intent kakao = shadowOf(safe).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, kakao.getAction());
		// The KakaoTalk text is the SMS message plus a blank line and kakaolink_text, carried in
		// the text query parameter of the VIEW intent's URI.
		assertEquals(message + "\n\n" + safe.getString(R.string.kakaolink_text), kakao.getData().getQueryParameter("text"));
	}

	@Test
	public void aLoneClosingBracketStaysInTheAddressAndARebuiltNumberListCloses() throws Exception {
		ActivityController<ActivitySafe> controller = Robolectric.buildActivity(ActivitySafe.class, safeIntent("31)", "3456")).setup();
		String shown = ((TextView) controller.get().findViewById(R.id.tv_safe_contents)).getText().toString();
		// With no opening bracket there is no line break: '31)' stays whole after the dong, and a
		// bare '3456' is spaced the same way.
		assertTrue(shown, shown.startsWith("서울특별시 중구 태평로1가 31) 에서\n3 4 5 6 택시를 탔습니다."));

		openNumberList(controller.get());
		// The number list is open when the screen is rebuilt; once the posted work has run, no
		// safe_select fragment may be left.
		controller.recreate();
		idle();
		assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("safe_select"));
	}

	@Test
	public void menuSharesCallsTheCenterOpensHistoryAndRestartsMainOnANewNumber() throws Exception {
		agreeAndSavePhone("01012345678");
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();

		// Before the centers are known the menu has none to call.
		main.findViewById(R.id.bt_main_top_menu).performClick();
		ActivityMenu menu = Robolectric.buildActivity(ActivityMenu.class,
				shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		shadowOf(app).clearNextStartedActivities();
		menu.findViewById(R.id.bt_menu_call_center).performClick();
		assertNull(shadowOf(app).getNextStartedActivity());

		// Location lets the login happen; the menu opened after it carries a center whose
		// phone_number the dial must use.
		setDeviceLocation(LATITUDE, LONGITUDE);
		waitFor("login", () -> loggedIn());
		main.findViewById(R.id.bt_main_top_menu).performClick();
		Intent menuIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		menu = Robolectric.buildActivity(ActivityMenu.class, menuIntent).setup().get();

		menu.findViewById(R.id.bt_menu_share).performClick();
		Uri kakao = shadowOf(menu).getNextStartedActivity().getData();
		assertEquals("kakaolink", kakao.getScheme());
		assertEquals(menu.getString(R.string.app_name) + "를 추천합니다!!!\n\n" + menu.getString(R.string.kakaolink_text),
				kakao.getQueryParameter("text"));
		assertEquals(menu.getString(R.string.kakaolink_appbutton), kakao.getQueryParameter("appbutton"));

		menu.findViewById(R.id.bt_menu_call_center).performClick();
		Intent dial = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		// ACTION_CALL dials with no confirm screen; the number comes from the CalvaviaCenter
		// parcelled into the menu intent.
		assertEquals("tel:" + ((CalvaviaCenter) menuIntent.getParcelableExtra("center")).phone_number, dial.getDataString());

		menu.findViewById(R.id.bt_menu_history).performClick();
		assertEquals(ActivityCallHistory.class.getName(),
				shadowOf(menu).getNextStartedActivityForResult().intent.getComponent().getClassName());

		// The unchanged number only closes the dialog; a new one is saved and ends the menu with 100.
		menu.findViewById(R.id.bt_menu_phone_number).performClick();
		idle();
		DialogPhoneNumber dialog = (DialogPhoneNumber) menu.getSupportFragmentManager().findFragmentByTag("phone_number");
		dialog.getView().findViewById(R.id.bt_phone_number_ok).performClick();
		idle();
		assertFalse(menu.isFinishing());
		menu.findViewById(R.id.bt_menu_phone_number).performClick();
		idle();
		((EditText) dialog.getView().findViewById(R.id.et_phone_number)).setText("01087654321");
		dialog.getView().findViewById(R.id.bt_phone_number_ok).performClick();
		assertEquals("01087654321", FileManager.readObject(app, Const.FILE_NAME_PHONE_NUMBER));
		assertTrue(menu.isFinishing());
		assertEquals(100, shadowOf(menu).getResultCode());

		// Menu and main are built separately, so the menu's result is passed back by hand; on 100
		// main finishes and starts a new ActivityMain.
		shadowOf(main).receiveResult(menuIntent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
		assertTrue(main.isFinishing());
		assertEquals(ActivityMain.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pushRegistrationReachesTheCustomerAndTheLogin() throws Exception {
		agreeAndSavePhone("01033334444");
		// Sees the packets the screens hand to the MessengerService, and passes them on.
		final String[][] login = new String[1][];
		// The service's own Messenger, to which every spied message is forwarded so the login
		// still happens.
		final Messenger real = service.mMessenger;
		Handler spy = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Only a MSG_C_SEND_DATA message with arg1 21 is kept; the test reads its obj as a
				// string array and field 3 as the registration id.
				if (msg.what == MessengerService.MSG_C_SEND_DATA && msg.arg1 == 21) {
					login[0] = (String[]) msg.obj;
				}
				try {
					// Message.obtain(msg) forwards a copy, since msg belongs to the looper and is
					// recycled after handleMessage returns; sending msg itself would fail as still
					// in use.
					real.send(Message.obtain(msg));
				} catch (RemoteException e) {
					throw new RuntimeException(e);
				}
			}
		};
		// bindService for MessengerService now yields the spy's binder, so every packet a screen
		// sends passes through handleMessage first.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MessengerService.class),
				new ComponentName(app, MessengerService.class), new Messenger(spy).getBinder());
		Robolectric.buildActivity(ActivityMain.class).setup();

		// With no stored id the start registered, and GCMRegistrar.register here only starts this
		// intent with the new id; running onHandleIntent by hand delivers it as the push service
		// would.
		Intent registration = shadowOf(app).getNextStartedService();
		Robolectric.buildService(GCMIntentService.class, registration).get().onHandleIntent(registration);
		String id = registration.getStringExtra("registration_id");
		assertEquals(id, CalvaviaCustomer.getInstance().getGcmRegistrationId());
		setDeviceLocation(LATITUDE, LONGITUDE);
		waitFor("login", () -> login[0] != null);
		assertEquals(id, login[0][3]);

		// Once stored, the id is taken at start without registering again.
		CalvaviaCustomer.getInstance().setGcmRegistrationId("");
		// Cleared so the loop sees only services the second start launched; the id must come back
		// without GCMIntentService running again.
		shadowOf(app).clearStartedServices();
		Robolectric.buildActivity(ActivityMain.class).setup();
		for (Intent started : shadowOf(app).getAllStartedServices()) {
			assertNotEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		}
		assertEquals(id, CalvaviaCustomer.getInstance().getGcmRegistrationId());
	}
}
