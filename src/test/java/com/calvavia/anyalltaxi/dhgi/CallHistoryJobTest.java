/*
 * Drives ActivityCallHistory as a user would. Calls are saved through the service under a fresh
 * phone number, and the history is opened from ActivityMenu's button. The tests then watch the
 * wrapped adapter grow as pages arrive and the footer disappear once every row is shown.
 */
package com.calvavia.anyalltaxi.dhgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Past calls in pages of 10 with "more"; a row's button calls that call's driver. */
@RunWith(RobolectricTestRunner.class)
public class CallHistoryJobTest extends AppTestBase {

	/** Calls where taxi 110007 (01089017890, taxis.tsv) waits. */
	private void saveCalls(String phone, int count) throws Exception {
		for (int i = 0; i < count; i++) {
			// Every call is saved at the same point with the same fixed place fields from
			// saveCall.
			saveCall(phone, 37.4979, 127.0276);
			// Each save waits for the client channel to be connected before the next one is sent.
			waitFor("the connection", () -> service.client.isChannelConnected());
		}
	}

	/** Opens the history as ActivityMenu does, for the phone ActivityMain sets at start. */
	private ListView openHistory(String phone) throws Exception {
		CalvaviaCustomer.getInstance().setPhoneNumber(phone);
		ActivityMenu menu = Robolectric.buildActivity(ActivityMenu.class).setup().get();
		menu.findViewById(R.id.bt_menu_history).performClick();
		// The intent ActivityMenu recorded is replayed into a real ActivityCallHistory, so the
		// screen gets the extras the menu gave it.
		return (ListView) Robolectric.buildActivity(ActivityCallHistory.class,
				shadowOf(menu).getNextStartedActivityForResult().intent).setup().get().findViewById(R.id.list_call_history);
	}

	@Test
	public void historyComesInPagesOfTenAndARowCallsItsDriver() throws Exception {
		// 24 calls give two full pages of 10 and a last page of 4.
		saveCalls("01055550010", 24);
		// The live-call ask dispatches the newest call.
		send(23, "01055550010");
		ListView list = openHistory("01055550010");
		// The list wraps its rows with a header and footer adapter, so rows are counted on the
		// wrapped adapter.
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		View more = list.findViewById(R.id.bt_call_history_more);
		waitFor("the first page", () -> rows.getCount() == 10);
		more.performClick();
		waitFor("the second page", () -> rows.getCount() == 20);
		// The second page came back full, so the footer that offers more stays.
		assertEquals(1, list.getFooterViewsCount());
		more.performClick();
		waitFor("the last page", () -> rows.getCount() == 24);
		// The short last page of 4 removes the footer.
		assertEquals(0, list.getFooterViewsCount());

		// The bracketed name of the detail moves to the first line: "강남대로 396 (강남역)" is shown as
		// "강남역", then the address without the brackets.
		View row = rows.getView(0, null, list);
		String place = ((TextView) row.findViewById(R.id.tv_call_history_place)).getText().toString();
		assertTrue(place, place.contains("강남역\n서울특별시 강남구 역삼동 강남대로 396"));
		row.findViewById(R.id.bt_call_history_call).performClick();
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:01089017890", call.getDataString());

		// Exactly one page: no "more".
		saveCalls("01055550011", 10);
		ListView one = openHistory("01055550011");
		waitFor("the only page", () -> ((HeaderViewListAdapter) one.getAdapter()).getWrappedAdapter().getCount() == 10);
		// Ten rows equal the page size, yet the footer goes because nothing follows them.
		assertEquals(0, one.getFooterViewsCount());
	}

	/** A detail with ")" but no "(" keeps its row and the rows after it; a row with no call draws. */
	@Test
	public void anUnpairedBracketKeepsTheRowsAndARowWithNoCallDraws() throws Exception {
		saveCalls("01055550013", 1);
		// This call has zero coordinates, and its detail has a ")" with no "(".
		send(22, "01055550013", "0", "0", "0237004000", "4", "강남콜센터", "서울특별시", "강남구", "역삼동", "강남대로 396) 앞",
				"0", "0", "0", "0", "0", "0", "0");
		ListView list = openHistory("01055550013");
		CallHistoryAdapter rows = (CallHistoryAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		waitFor("both rows", () -> rows.getCount() == 2);
		String both = rows.getItem(0).history + rows.getItem(1).history;
		assertTrue(both, both.contains("역삼동 강남대로 396) 앞"));
		// A null item is added so that getView has to draw a row with no call behind it.
		rows.add(null);
		assertNotNull(rows.getView(2, null, list));
	}
}
