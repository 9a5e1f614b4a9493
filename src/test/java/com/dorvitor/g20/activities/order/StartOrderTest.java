/*
 * Checks how an order starts at a store. It covers the top categories shown, the menu copy kept
 * under StoreMenu_<store> in DBSharedPreferences with its cid, the popups for a closed or unknown
 * store, and the question asked when another store's cart is open. The menu test starts store 1
 * four times and compares the category row each time. The cid must stay the same until a product
 * price changes in the backend, after which a new cid must replace it. Backend data is edited in
 * place through backendStores() and backendProduct() between steps, so each later step sees the
 * change.
 */
package com.dorvitor.g20.activities.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvitor.android.dbpreferences.DBSharedPreferences;
import com.dorvitor.g20.R;
import com.dorvitor.g20.activities.home.HomeActivity;
import com.dorvitor.g20.activities.stores.StoreDetailsActivity;
import com.dorvitor.g20.activities.stores.StoresListActivity;
import com.dorvitor.g20.tools.SessionManager;
import com.fasterxml.jackson.databind.node.ObjectNode;

/** Job 1: starting an order at a store, and the menu cache by cid. */
public class StartOrderTest extends OrderTestBase {

	/**
	 * The top category labels in screen order, as categories() joins them.
	 */
	private static final String CATEGORIES = "PROMOTIONS|MES FAVORIS|ÉPICERIE|BOISSONS|PRODUITS FRAIS|FRUITS ET LÉGUMES";

	/**
	 * The category buttons sit in rows inside cat_btn_cont. Reads each row's buttons left to
	 * right, row after row, and joins their labels with '|'.
	 */
	private static String categories(OrderingActivity o) {
		List<String> names = new ArrayList<String>();
		ViewGroup lines = (ViewGroup) view(o, R.id.cat_btn_cont);
		for (int i = 0; i < lines.getChildCount(); i++)
			for (int j = 0; j < ((ViewGroup) lines.getChildAt(i)).getChildCount(); j++)
				names.add(((TextView) ((ViewGroup) lines.getChildAt(i)).getChildAt(j).findViewById(R.id.category_text))
						.getText().toString());
		return String.join("|", names);
	}

	@Test
	public void menuIsKeptByCidAndReplayedWhenUnchangedOrOffline() throws Exception {
		OrderingActivity o = order(1);
		assertEquals(CATEGORIES, categories(o));
		// 0 is the default when nothing is stored, so a non-zero cid shows the menu was kept for
		// store 1.
		int cid = DBSharedPreferences.getInstance(o).getInt("StoreMenu_1", 0);
		assertNotEquals(0, cid);

		// same store again, cart empty: the order starts over and get_menu sends the cid; the
		// backend answers the cid alone and the app replays its copy
		o = newOrder(storeDetails(goHome(o), 1));
		assertEquals(CATEGORIES, categories(o));
		// An unchanged cid shows the stored copy was reused rather than replaced.
		assertEquals(cid, DBSharedPreferences.getInstance(o).getInt("StoreMenu_1", 0));

		// offline: the copy is replayed
		StoreDetailsActivity details = storeDetails(goHome(o), 1);
		setOnline(false);
		o = newOrder(details);
		assertEquals(CATEGORIES, categories(o));

		// the catalogue changes: a new cid, whose answer replaces the copy
		setOnline(true);
		// Puts 319 as the price of product 210101 in store 1. The catalogue then differs, so the
		// next start must store a different cid and the water row must show 3.19 €.
		backendProduct(1, 210101).put("p", 319);
		o = newOrder(storeDetails(goHome(o), 1));
		assertNotEquals(cid, DBSharedPreferences.getInstance(o).getInt("StoreMenu_1", 0));
		browse(o, "BOISSONS", "Eaux et jus");
		assertEquals(String.format("%.2f €", 3.19f),
				rowText(o, "Eau minérale naturelle", R.id.product_price));
	}

	@Test
	public void closedOrUnknownStoreShowsItsPopupAndGoesBackToTheStores() throws Exception {
		StoreDetailsActivity details = storeDetails(launch(), 1);
		((ObjectNode) backendStores().get(1)).put("status", 0);
		tap(details, R.id.new_order_btn);
		OrderingActivity o = startOrdering(details);
		waitForDialog(o.getString(R.string.err_store_not_opened));
		answer(YES);
		StoresListActivity list = follow(o, StoresListActivity.class);
		waitFor(() -> ((ListView) list.findViewById(R.id.stores_list)).getAdapter().getCount() > 0);
		// the order stays open: its cart icon opens the ordering screen, which tells again
		openCart(list);
		waitForDialog(startOrdering(list).getString(R.string.err_store_not_opened));
		answer(YES);

		details = pickStore(list, 2);
		// Store 2 is removed from the backend after its details are open, so starting the order
		// gets the unknown-store answer.
		backendStores().remove(2);
		tap(details, R.id.new_order_btn);
		OrderingActivity o2 = startOrdering(details);
		waitForDialog(o2.getString(R.string.err_unknown_store));
		answer(YES);
		follow(o2, StoresListActivity.class);
	}

	@Test
	public void anotherStoreWithACartOpenAsksFirst() {
		OrderingActivity o = order(1);
		browse(o, "BOISSONS", "Eaux et jus");
		tapInRow(o, "Eau minérale naturelle", R.id.product_add);
		HomeActivity home = goHome(o);

		StoreDetailsActivity details = storeDetails(home, 2);
		tap(details, R.id.new_order_btn);
		assertEquals(o.getString(R.string.existing_cart_another_store), dialogText());
		// Answering NO keeps the first order: no activity starts and the water stays in the cart.
		answer(NO);
		assertNull(shadowOf(details).getNextStartedActivity());
		assertEquals(1, qty("Eau minérale naturelle"));

		tap(details, R.id.new_order_btn);
		// Answering YES starts a fresh order at store 2, so the cart badge reads 0.
		answer(YES);
		o = startOrdering(details);
		waitFor(() -> shown(ordering.get()) instanceof NodeCategoryFragment);
		assertEquals(2, SessionManager.curOrder.getIdstore());
		assertEquals("0", badge(o));
	}
}
