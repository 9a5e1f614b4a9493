/*
 * Tests of the order history shown by HistoryActivity through HistoryAdapter. The adapter puts the
 * new-order row first, then the recallable (running) orders, then the past ones, each group
 * keeping the order of the answer, and the first row of each group carries its separator label.
 * For the demo account the list settles at three rows: the new-order row, running order 9002 and
 * past order 9001. HistoryManager.getInstance keeps one adapter across activities, and its
 * getDataCount counts orders only, which lets the tests see that logout empties it and that going
 * offline keeps it.
 */
package com.dorvitor.g20.activities.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvitor.g20.R;
import com.dorvitor.g20.activities.home.HomeActivity;
import com.dorvitor.g20.activities.order.OrderDetailsActivity;
import com.dorvitor.g20.activities.order.OrderFinishedActivity;
import com.dorvitor.g20.activities.order.OrderingActivity;
import com.dorvitor.g20.activities.stores.StoreDetailsActivity;
import com.dorvitor.g20.activities.stores.StoresListActivity;
import com.dorvitor.g20.data.Order;
import com.dorvitor.g20.tools.SessionManager;

/** The order history (History tile) and its entries: a running order's status, a past one reordered. */
public class HistoryTest extends AccountTestBase {

	/** Logged in with the demo account, Home's history tile: the list once get_history answered. */
	private ListView demoHistory() {
		// The login comes first, so get_history is sent for the demo user.
		demoAccount();
		HistoryActivity h = history(launch());
		ListView lv = (ListView) h.findViewById(R.id.the_list);
		// 3 is the new-order row plus the two demo orders.
		waitFor(() -> lv.getAdapter().getCount() == 3);
		return lv;
	}

	@Test
	public void historyShowsRunningThenPastOrders() {
		ListView lv = demoHistory();
		// The adapter's count is known before layout; the child views only exist once the list has
		// laid them out.
		waitFor(() -> lv.getChildCount() == 3);
		View running = lv.getChildAt(1);
		assertEquals(lv.getContext().getString(R.string.running_orders), text(running, R.id.separator));
		assertEquals("Commande n° 9002", text(running, R.id.top_left_lbl));
		View past = lv.getChildAt(2);
		assertEquals(lv.getContext().getString(R.string.past_orders), text(past, R.id.separator));
		assertEquals("9001", text(past, R.id.top_right_lbl));
		assertEquals("Paris Bercy", text(past, R.id.bottom_left_lbl));
		// the new-order row: the click-and-collect stores
		lv.getChildAt(0).findViewById(R.id.the_button).performClick();
		follow((HistoryActivity) lv.getContext(), StoresListActivity.class);
	}

	/** get_history's orders split by recallable, each group in the order the answer gives. */
	@Test
	public void runningAndPastSplit() {
		HistoryAdapter adapter = new HistoryAdapter(launch());
		// Each pair is {id, recallable}, so 2 and 4 run and 1 and 3 are past; with the new-order
		// row that gives five rows, ordered 2, 4, 1, 3.
		int[][] orders = { { 1, 0 }, { 2, 1 }, { 3, 0 }, { 4, 1 } };
		for (int[] o : orders) {
			Order order = new Order();
			order.setIdorder(o[0]);
			order.setRecallable(o[1] == 1);
			adapter.addOrder(order);
		}
		assertEquals(5, adapter.getCount());
		assertEquals(2, adapter.getItem(1).getIdorder());
		assertEquals(4, adapter.getItem(2).getIdorder());
		assertEquals(1, adapter.getItem(3).getIdorder());
		assertEquals(3, adapter.getItem(4).getIdorder());
		// After clear two rows remain, the new-order row and a disabled one, the same count that
		// an empty history shows below.
		adapter.clear();
		assertEquals(2, adapter.getCount());
		assertEquals(false, adapter.isEnabled(1));
	}

	/** After logout the history tile shows none of the orders of the user who left. */
	@Test
	public void logoutEmptiesTheHistory() {
		demoHistory();
		HomeActivity home = launch();
		tap(home, R.id.account_category);
		AccountActivity a = follow(home, AccountActivity.class);
		tapBarButton(a, "mLogoutBtn");
		waitFor(() -> a.isFinishing());
		tap(home, R.id.history_category);
		HistoryActivity h = follow(home, HistoryActivity.class);
		// The shared adapter holds no order of the user who logged out.
		assertEquals(0, HistoryManager.getInstance(h).getAdapter().getDataCount());
	}

	/** Offline, the history stops loading and keeps the list it has. */
	@Test
	public void offlineHistoryStopsLoading() {
		demoHistory();
		// Offline before the screen opens again: no loading dialog is left up, and the two orders
		// loaded before are kept.
		setOnline(false);
		HistoryActivity h = history(launch());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(2, HistoryManager.getInstance(h).getAdapter().getDataCount());
	}

	@Test
	public void aNewAccountHasAnEmptyHistory() {
		signUpQuickly();
		HomeActivity home = launch();
		tap(home, R.id.history_category);
		HistoryActivity h = follow(home, HistoryActivity.class);
		ListView lv = (ListView) h.findViewById(R.id.the_list);
		waitFor(() -> findText(lv, h.getString(R.string.empty_history)) != null);
		// An empty history still has two rows: the new-order row and the empty_history message.
		assertEquals(2, lv.getAdapter().getCount());
	}

	@Test
	public void aRunningOrderOpensItsStatus() {
		ListView lv = demoHistory();
		HistoryActivity h = (HistoryActivity) lv.getContext();
		// Row 1 is running order 9002, which opens its status with the store's name.
		tapRow(lv, 1);
		OrderFinishedActivity f = follow(h, OrderFinishedActivity.class);
		assertEquals(f.getString(R.string.order_ready, "Paris Bercy"), ((TextView) f.findViewById(R.id.order_status)).getText().toString());
	}

	/** A past order's details, its reorder button: the store, its new order, get_order merged into the cart. */
	@Test
	public void aPastOrderIsReordered() {
		ListView lv = demoHistory();
		HistoryActivity h = (HistoryActivity) lv.getContext();
		// Row 2 is past order 9001.
		tapRow(lv, 2);
		OrderDetailsActivity d = follow(h, OrderDetailsActivity.class);
		assertTrue(((TextView) d.findViewById(R.id.header_label)).getText().toString().startsWith("Commande n° 9001 du "));
		tap(d, R.id.action_btn);
		StoreDetailsActivity store = next(d, StoreDetailsActivity.class);
		tap(store, R.id.new_order_btn);
		OrderingActivity o = follow(store, OrderingActivity.class);
		// The expected message is built from the same resources, with order number 9001.
		String added = String.format(o.getString(R.string.order_num_and_date_format), 9001, SessionManager.curOrder.getDateStr(o));
		waitForDialog(String.format(o.getString(R.string.order_added_msg), added));
		assertEquals(1, SessionManager.curOrder.getIdstore());
		// Order 9001's products, merged into the cart at store 1, give 4 product lines.
		assertEquals(4, SessionManager.curOrder.getCart().products.size());
	}
}
