/*
 * Drives the place screen, the map screen and the main screen together and checks which result
 * code each way of choosing a place returns and what the main screen then shows. Results are
 * carried back by hand: open starts a child screen from the intent its parent asked for, and back
 * gives the finished child's result to the parent. Map and search downloads run as async tasks.
 * hold collects them and fetch runs them later, so a test can tap rows or leave a screen while
 * downloads are still outstanding. Recent places are read straight from start.dat and end.dat
 * through names.
 */
package com.calvavia.anyalltaxi.dhgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.obmevik.map.Place;
import com.obmevik.util.FileManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.CallCenterStub;

/** A start or an end chosen by search, from the recent places or on the map. */
@RunWith(RobolectricTestRunner.class)
public class PlaceJobsTest extends AppTestBase {

	@Test
	public void searchedStartAndEndShowOnTheMainScreen() throws Exception {
		final ActivityMain main = startMain("01055550031");
		ActivityPlace place = open(main, R.id.layout_main_start, ActivityPlace.class);
		ListView list = search(place, "덕수궁");
		final View row = list.getChildAt(0);
		// Tapping a row opens its static map. The right-hand button on the row is what picks the
		// place.
		list.performItemClick(row, 0, 0);
		waitFor("the row's static map", () -> ((ImageView) row.findViewById(R.id.iv_history_static_map_center)).getDrawable() instanceof BitmapDrawable);
		assertEquals(View.VISIBLE, row.findViewById(R.id.layout_history_static_map).getVisibility());
		row.findViewById(R.id.bt_history_row_right).performClick();
		// Picking a searched row returns result code 2.
		assertEquals(2, shadowOf(place).getResultCode());
		final ImageView startMap = (ImageView) main.findViewById(R.id.iv_main_start_static_map);
		// The old drawable is kept so the test can wait for a different one to replace it.
		final Object oldMap = startMap.getDrawable();
		back(main, place);
		assertEquals("덕수궁", text(main, R.id.tv_main_start_name));
		assertEquals("서울특별시 중구 정동 5-1", text(main, R.id.tv_main_start_address));
		waitFor("the start's new static map", () -> startMap.getDrawable() != oldMap);

		place = open(main, R.id.layout_main_end, ActivityPlace.class);
		// The GPS button is hidden when the screen is opened for the end.
		assertEquals(View.GONE, place.findViewById(R.id.bt_place_set_gps).getVisibility());
		search(place, "서울역").getChildAt(0).findViewById(R.id.bt_history_row_right).performClick();
		back(main, place);
		assertEquals("서울역", text(main, R.id.tv_main_end_name));
		waitFor("the end's static map", () -> main.findViewById(R.id.layout_main_end_static_map).getVisibility() == View.VISIBLE);
		assertTrue(((ImageView) main.findViewById(R.id.iv_main_end_static_map_center)).getDrawable() instanceof BitmapDrawable);
		// The call button is enabled only after both the start and the end are set.
		assertTrue(main.findViewById(R.id.bt_main_call).isEnabled());
	}

	@Test
	public void emptyKeywordOnlyHintsVoiceSearchesAndCurrentPositionReturns1() throws Exception {
		final ActivityMain main = startMain("01055550032");
		final ActivityPlace place = open(main, R.id.layout_main_start, ActivityPlace.class);
		// With the keyword empty, the search shows only a hint toast, and the result list stays
		// hidden.
		place.findViewById(R.id.bt_search_search).performClick();
		assertEquals(place.getString(R.string.search_hint), ShadowToast.getTextOfLatestToast());
		assertTrue(place.getSupportFragmentManager().findFragmentById(R.id.fragment_place_list_search).isHidden());
		((EditText) place.findViewById(R.id.et_search_place)).setText("없는장소");
		place.findViewById(R.id.bt_search_search).performClick();
		// A keyword with no matches shows the no-result text instead of rows.
		waitFor("the no-result text", () -> place.findViewById(R.id.tv_list_search).getVisibility() == View.VISIBLE);

		place.findViewById(R.id.bt_search_mike).performClick();
		Intent voice = shadowOf(place).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.getAction());
		ArrayList<String> said = new ArrayList<String>(Arrays.asList("덕수궁"));
		// The recognized words are given back as if from the speech screen. The first word becomes
		// the keyword and starts a search.
		shadowOf(place).receiveResult(voice, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, said));
		final ListView list = (ListView) place.findViewById(R.id.list_search);
		waitFor("places for the spoken keyword", () -> list.getCount() > 0);
		assertEquals("덕수궁", text(place, R.id.et_search_place));
		list.getChildAt(0).findViewById(R.id.bt_history_row_right).performClick();
		back(main, place);
		assertEquals("덕수궁", text(main, R.id.tv_main_start_name));

		ActivityPlace again = open(main, R.id.layout_main_start, ActivityPlace.class);
		again.findViewById(R.id.bt_place_set_gps).performClick();
		// The GPS button returns result code 1, and the main screen then names the start from the
		// device's location again.
		assertEquals(1, shadowOf(again).getResultCode());
		back(main, again);
		waitFor("the device's place as the start", () -> "서울특별시청".equals(text(main, R.id.tv_main_start_name)));
	}

	@Test
	public void aRowsStaticMapOpensTheMapWhosePlaceComesBackThroughThePlaceScreen() throws Exception {
		ActivityMain main = startMain("01055550053");
		ActivityPlace place = open(main, R.id.layout_main_start, ActivityPlace.class);
		ListView list = search(place, "서울역");
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Clicking the row's map image opens the map screen for that row's place.
		ActivityMap map = open(place, R.id.iv_history_static_map_center, ActivityMap.class);
		assertEquals("서울역", text(map, R.id.tv_map_place_name));
		map.findViewById(R.id.bt_map_set).performClick();
		back(place, map);
		// The map's set button returns code 3 to the place screen, and the place screen returns 3
		// again to the main screen. The place is already saved as the newest start.
		assertEquals(3, shadowOf(place).getResultCode());
		assertEquals(Arrays.asList("서울역"), names("start.dat"));
		back(main, place);
		assertEquals("서울역", text(main, R.id.tv_main_start_name));
	}

	@Test
	public void recentPlacesAreKeptNewestFirstMovedUpCappedAt15AndDeletedInSetMode() throws Exception {
		// The history begins full, with 장소1 to 장소15 in that order.
		seedStartHistory(15);
		ActivityMain main = startMain("01055550041");
		ActivityPlace place = open(main, R.id.layout_main_start, ActivityPlace.class);
		ListView history = (ListView) place.findViewById(R.id.list_history);
		assertEquals(15, history.getCount());
		history.getChildAt(2).findViewById(R.id.bt_history_row_right).performClick();
		back(main, place);
		assertEquals("장소3", text(main, R.id.tv_main_start_name));
		// Picking row 2 moves 장소3 to the front, and the others keep their order.
		assertEquals(Arrays.asList("장소3", "장소1", "장소2", "장소4"), names("start.dat").subList(0, 4));

		place = open(main, R.id.layout_main_start, ActivityPlace.class);
		search(place, "덕수궁").getChildAt(0).findViewById(R.id.bt_history_row_right).performClick();
		List<String> names = names("start.dat");
		assertEquals(15, names.size());
		assertEquals(Arrays.asList("덕수궁", "장소3"), names.subList(0, 2));
		// Adding 덕수궁 to a full list drops the oldest entry, 장소15. That leaves 덕수궁, 장소3, 장소1, 장소2
		// and 장소4 to 장소14, which is still 15 places.
		assertEquals("장소14", names.get(14));

		place = open(main, R.id.layout_main_start, ActivityPlace.class);
		// In set mode the right-hand button deletes the row instead of picking it, so the screen
		// stays open.
		place.findViewById(R.id.bt_place_top_set).performClick();
		((ListView) place.findViewById(R.id.list_history)).getChildAt(0).findViewById(R.id.bt_history_row_right).performClick();
		assertFalse(place.isFinishing());
		assertEquals(names.subList(1, 15), names("start.dat"));
	}

	@Test
	public void endHistoryStartsEmptyAndDeletingItsLastPlaceLeavesSetMode() throws Exception {
		ActivityMain main = startMain("01055550042");
		ActivityPlace place = open(main, R.id.layout_main_end, ActivityPlace.class);
		// An empty end history hides the set button and shows the empty-list text.
		assertEquals(View.GONE, place.findViewById(R.id.bt_place_top_set).getVisibility());
		assertEquals(View.VISIBLE, place.findViewById(R.id.tv_list_history).getVisibility());
		search(place, "서울역").getChildAt(0).findViewById(R.id.bt_history_row_right).performClick();
		assertEquals(Arrays.asList("서울역"), names("end.dat"));

		place = open(main, R.id.layout_main_end, ActivityPlace.class);
		place.findViewById(R.id.bt_place_top_set).performClick();
		// Idling the main looper lets the fragment hide run before the test checks it.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(place.getSupportFragmentManager().findFragmentById(R.id.fragment_search).isHidden());
		((ListView) place.findViewById(R.id.list_history)).getChildAt(0).findViewById(R.id.bt_history_row_right).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, names("end.dat").size());
		// Deleting the last place ends set mode: the search fragment shows again and the set
		// button is hidden.
		assertFalse(place.getSupportFragmentManager().findFragmentById(R.id.fragment_search).isHidden());
		assertEquals(View.GONE, place.findViewById(R.id.bt_place_top_set).getVisibility());
		assertEquals(View.VISIBLE, place.findViewById(R.id.tv_list_history).getVisibility());
	}

	@Test
	public void historyMapsLandOnTheirOwnRowsAfterADeleteAndAfterTheScreenIsLeft() throws Exception {
		seedStartHistory(3);
		ActivityController<ActivityPlace> screen = placeScreen();
		ListView history = (ListView) screen.get().findViewById(R.id.list_history);
		// With 3 rows, the last row ends up open.
		tapTwoRowsBeforeTheirMapsCome(history, 2);

		// The open last row moves up when the first is deleted; a tap on another row then closes it.
		screen.get().findViewById(R.id.bt_place_top_set).performClick();
		history.getChildAt(0).findViewById(R.id.bt_history_row_right).performClick();
		// The delete has to settle before the next tap, so the tap lands on the list as it is
		// after the delete.
		shadowOf(Looper.getMainLooper()).idle();
		List<Runnable> held = hold();
		Place tapped = click(history, 0);
		// The screen is destroyed while the map download is still held. The download's result must
		// still reach the tapped Place.
		screen.pause().stop().destroy();
		fetch(held);
		assertNotNull("the map that came after the screen was left", tapped.getStaticMap());
	}

	@Test
	public void searchMapsLandOnTheirOwnRowsAFailedOneIsFetchedAgainAndANewSearchStartsUnselected() throws Exception {
		ActivityController<ActivityPlace> screen = placeScreen();
		final ListView list = search(screen.get(), "서울");
		// Rows 0 and 1 are tapped before their maps arrive.
		tapTwoRowsBeforeTheirMapsCome(list, 1);

		String host = System.getProperty("obmevik.map.host");
		System.setProperty("obmevik.map.host", "offline:"); // no network: the download fails
		try {
			List<Runnable> held = hold();
			click(list, 2);
			// The download for row 2 fails while the host is set to offline.
			fetch(held);
		} finally {
			System.setProperty("obmevik.map.host", host);
		}
		List<Runnable> held = hold();
		Place third = click(list, 2);
		// Tapping row 2 a second time starts a new download, and this one fills in the map.
		fetch(held);
		assertNotNull("the map fetched again", third.getStaticMap());

		// Fewer places than the row selected before; one is tapped and the screen left while it loads.
		((EditText) screen.get().findViewById(R.id.et_search_place)).setText("서울역");
		screen.get().findViewById(R.id.bt_search_search).performClick();
		// The new search has 2 rows, fewer than the 3 rows of the row selected before. The test
		// shows that the old selection does not carry over.
		waitFor("the two places for 서울역", () -> list.getCount() == 2);
		held = hold();
		Place tapped = click(list, 0);
		screen.pause().stop().destroy();
		fetch(held);
		assertNotNull("the map that came after the screen was left", tapped.getStaticMap());
	}

	/** Saves places 장소1 to 장소N, all at the device's location, as the start history. */
	private void seedStartHistory(int count) throws Exception {
		// Every place sits at the device's location, so their static maps all share one centre.
		JSONArray seed = new JSONArray();
		for (int i = 1; i <= count; i++) {
			seed.put(new JSONObject().put("name", "장소" + i).put("newAddress", "").put("address", "")
					.put("latitude", LATITUDE).put("longitude", LONGITUDE));
		}
		// The whole list is saved as one JSON string under "list", the same shape that names reads
		// back.
		FileManager.writeObject(app, "start.dat", new JSONObject().put("list", seed).toString());
	}

	/** Taps row 0, then another row before the first map comes: each map lands on its own row, and only the last is open. */
	private static void tapTwoRowsBeforeTheirMapsCome(ListView list, int other) {
		List<Runnable> held = hold();
		// The Place is kept so its map can be checked after the row views change.
		Place first = click(list, 0);
		click(list, other);
		fetch(held);
		assertNotNull("the first row's map", first.getStaticMap());
		// Only the row tapped last stays open, even though its map and the first row's map came
		// back in the order they were requested.
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.layout_history_static_map).getVisibility());
		assertEquals(View.VISIBLE, list.getChildAt(other).findViewById(R.id.layout_history_static_map).getVisibility());
	}

	private ActivityController<ActivityPlace> placeScreen() {
		// The place screen is built directly here, with no main screen behind it. It takes
		// requestCode 1 and a width and height in pixels for its static maps.
		return Robolectric.buildActivity(ActivityPlace.class, new Intent(app, ActivityPlace.class)
				.putExtra("requestCode", 1).putExtra("width", 270).putExtra("height", 1500)).setup();
	}

	private static Place click(ListView list, int row) {
		list.performItemClick(list.getChildAt(row), row, 0);
		// Returns the adapter's Place for the row, whose static map later assertions look at.
		return (Place) list.getItemAtPosition(row);
	}

	/** Holds the map downloads started from now on, so that the test chooses when they run. */
	private static List<Runnable> hold() {
		List<Runnable> held = new ArrayList<Runnable>();
		// From now on, AsyncTask work is added to the list instead of being run.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		return held;
	}

	/** Runs the held downloads in turn and delivers their results. */
	private static void fetch(List<Runnable> held) {
		// Ends the hold before running anything.
		ShadowPausedAsyncTask.overrideExecutor(null);
		for (Runnable download : held) {
			// Each held task runs on the test thread, in the order it was started.
			download.run();
		}
		// Idling the main looper delivers the finished tasks' results to their screens.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void draggedCentreIsNamedShowsNearbyTaxisAndIsSetWithAnAddedName() throws Exception {
		CallCenterStub.reset(); // every taxi free and at home, whatever calls other tests made
		ActivityMain main = startMain("01055550051");
		final ActivityMap map = open(main, R.id.iv_main_start_static_map, ActivityMap.class);
		final FragmentMap fragment = (FragmentMap) map.getSupportFragmentManager().findFragmentById(R.id.fragment_map);
		// Markers are compared by title after sorting, so the order they were added in does not
		// matter.
		waitFor("the taxis near the start", () -> taxis(fragment).equals(Arrays.asList("110001", "110002", "110003", "110004")));
		// Right and down at zoom 16: the centre moves west and north, onto 광화문.
		drag(fragment, 47, 570);
		waitFor("the centre's name", () -> "광화문".equals(text(map, R.id.tv_map_place_name)));
		// Moving the centre leaves 110003 out of the nearby taxis.
		waitFor("the taxis near the centre", () -> taxis(fragment).equals(Arrays.asList("110001", "110002", "110004")));
		addName(map, "정문");
		// An added name is joined to the place's name after a comma.
		assertEquals("광화문, 정문", text(map, R.id.tv_map_place_name));

		map.findViewById(R.id.bt_map_set).performClick();
		assertEquals(3, shadowOf(map).getResultCode());
		Place place = shadowOf(map).getResultIntent().getParcelableExtra("place");
		// The result holds the dragged centre's coordinates, not the start's.
		assertEquals(37.5760, place.getLatitude(), 0.0001);
		assertEquals(126.9769, place.getLongitude(), 0.0001);
		assertEquals("광화문, 정문", names("start.dat").get(0));
		back(main, map);
		assertEquals("광화문, 정문", text(main, R.id.tv_main_start_name));
	}

	@Test
	public void addedNameReplacesTheLastAFarCentreTakesItsAddressAndGpsReturns1() throws Exception {
		ActivityMain main = startMain("01055550052");
		final ActivityMap map = open(main, R.id.iv_main_start_static_map, ActivityMap.class);
		addName(map, "정문");
		addName(map, "후문");
		// A second added name replaces the first one instead of being appended.
		assertEquals("서울특별시청, 후문", text(map, R.id.tv_map_place_name));
		addName(map, "");
		// An empty added name removes the addition.
		assertEquals("서울특별시청", text(map, R.id.tv_map_place_name));

		// 1.8 km east: no place within 300 m, so the nearest lot-number address names the centre.
		drag((FragmentMap) map.getSupportFragmentManager().findFragmentById(R.id.fragment_map), -844, 0);
		waitFor("the address as the name", () -> "명동2가 1-19".equals(text(map, R.id.tv_map_place_name)));
		map.findViewById(R.id.bt_map_set_gps).performClick();
		// The map's GPS button returns result code 1.
		assertEquals(1, shadowOf(map).getResultCode());
	}

	@Test
	public void aFailedSearchCanBeRepeatedAndOneStillRunningWhenTheScreenCloses() throws Exception {
		final ActivityPlace place = placeScreen().get();
		String host = System.getProperty("obmevik.map.host");
		System.setProperty("obmevik.map.host", "offline:"); // no network: the search fails
		try {
			List<Runnable> held = hold();
			((EditText) place.findViewById(R.id.et_search_place)).setText("덕수궁");
			place.findViewById(R.id.bt_search_search).performClick();
			// The failed search's task runs and finishes before the host is set back.
			fetch(held);
		} finally {
			System.setProperty("obmevik.map.host", host);
		}
		// The same keyword searched again now fills the list.
		search(place, "덕수궁");

		// Results that come after the screen has stopped, or has been closed.
		ActivityController<ActivityPlace> left = placeScreen();
		ListView list = (ListView) left.get().findViewById(R.id.list_search);
		List<Runnable> held = hold();
		((EditText) left.get().findViewById(R.id.et_search_place)).setText("서울역");
		left.get().findViewById(R.id.bt_search_search).performClick();
		// The results come back while the screen is stopped, and they still fill its list.
		left.pause().stop();
		fetch(held);
		assertEquals(2, list.getCount());
		left.start().resume();
		held = hold();
		((EditText) left.get().findViewById(R.id.et_search_place)).setText("덕수궁");
		left.get().findViewById(R.id.bt_search_search).performClick();
		// This search's result comes back after the screen has been destroyed.
		left.pause().stop().destroy();
		fetch(held);
	}

	@Test
	public void mapDraggedBeforeItsServiceConnectsAndRebuiltWithTheNameDialogOpen() throws Exception {
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, MessengerService.class));
		// The map screen is built directly with requestCode 3 and the place it starts on. The
		// service bind is blocked, so the drag happens with no service connected.
		Intent intent = new Intent(app, ActivityMap.class).putExtra("requestCode", 3).putExtra("width", 1080).putExtra("height", 1800)
				.putExtra("place", new Place(0, 0, "서울특별시청", "", "", LATITUDE, LONGITUDE)).putExtra("addSearch", true);
		ActivityController<ActivityMap> controller = Robolectric.buildActivity(ActivityMap.class, intent).setup();
		final ActivityMap map = controller.get();
		drag((FragmentMap) map.getSupportFragmentManager().findFragmentById(R.id.fragment_map), 47, 570);
		waitFor("the centre's name", () -> "광화문".equals(text(map, R.id.tv_map_place_name)));

		map.findViewById(R.id.bt_map_place_name_add).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// recreate rebuilds the activity while the name dialog is open. The assertion then shows
		// that the dialog is not restored on the new instance.
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("place_name_add"));
	}

	private ActivityMain startMain(String phone) throws Exception {
		agreeAndSavePhone(phone);
		setDeviceLocation(LATITUDE, LONGITUDE);
		final ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		// Waiting for both the start's name and its static map means each test begins from a fully
		// loaded main screen.
		waitFor("the start's name and map", () -> "서울특별시청".equals(text(main, R.id.tv_main_start_name))
				&& main.findViewById(R.id.layout_main_start_static_map).getVisibility() == View.VISIBLE);
		return main;
	}

	/** Clicks the view that opens the screen and runs the screen on the intent it was started with. */
	private <T extends Activity> T open(Activity parent, int viewId, Class<T> screen) {
		parent.findViewById(viewId).performClick();
		// The child is built from the exact intent the parent started, extras included, after
		// checking which screen it targets.
		Intent intent = shadowOf(parent).getNextStartedActivityForResult().intent;
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Hands the finished screen's result back to the screen that opened it. */
	private void back(Activity parent, Activity screen) {
		assertTrue(screen.isFinishing());
		// Passing the child's own intent lets Robolectric match the result to the request that
		// started it.
		shadowOf(parent).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	private ListView search(Activity screen, String keyword) throws Exception {
		((EditText) screen.findViewById(R.id.et_search_place)).setText(keyword);
		screen.findViewById(R.id.bt_search_search).performClick();
		final ListView list = (ListView) screen.findViewById(R.id.list_search);
		waitFor("places for " + keyword, () -> list.getCount() > 0);
		return list;
	}

	private void drag(FragmentMap map, float dx, float dy) {
		View view = map.getView();
		// The gesture starts at the view's centre, in pixels.
		float x = view.getWidth() / 2, y = view.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		// Down, move and up are each 100 ms apart, and the up event comes at the moved point.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}

	private static List<String> taxis(FragmentMap map) {
		List<String> ids = new ArrayList<String>();
		for (Marker marker : map.mMapView.getMap().getMarkers()) {
			ids.add(marker.getTitle());
		}
		Collections.sort(ids);
		return ids;
	}

	private static void addName(ActivityMap map, String name) {
		map.findViewById(R.id.bt_map_place_name_add).performClick();
		// The dialog fragment is added on the main looper, so the looper has to run before the
		// fragment can be found by its tag.
		shadowOf(Looper.getMainLooper()).idle();
		View dialog = map.getSupportFragmentManager().findFragmentByTag("place_name_add").getView();
		((EditText) dialog.findViewById(R.id.et_place_name_add)).setText(name);
		dialog.findViewById(R.id.bt_place_name_add_ok).performClick();
		// Idling again lets the dialog close and the new name apply before the caller reads it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> names(String file) throws Exception {
		// Reads the saved JSON string and returns each entry's name in stored order, newest first.
		JSONArray list = new JSONObject((String) FileManager.readObject(app, file)).getJSONArray("list");
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.length(); i++) {
			names.add(list.getJSONObject(i).getString("name"));
		}
		return names;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
