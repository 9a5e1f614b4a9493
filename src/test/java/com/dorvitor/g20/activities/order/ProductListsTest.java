/*
 * Exercises three lists of the ordering screen: the promotions of store 1, the favourites that
 * need a login first, and the product search with its no-result, offline and closed-store
 * outcomes. Each test opens an order at store 1 and moves through the screen with OrderTestBase's
 * helpers. It then compares the row names, joined with '|', to the expected catalogue order. Lists
 * load asynchronously, so each one is waited on until its adapter has rows before it is read. A
 * search is run by setting the search field's text and firing the search editor action.
 */
package com.dorvitor.g20.activities.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.dorvitor.g20.R;
import com.dorvitor.g20.activities.account.LoginActivity;
import com.dorvitor.g20.activities.stores.StoresListActivity;
import com.dorvitor.g20.tools.SessionManager;
import com.fasterxml.jackson.databind.node.ObjectNode;

/** Jobs 6, 7 and 8: the promotions, the favourite products and the product search. */
public class ProductListsTest extends OrderTestBase {

	@Test
	public void promotionsFilterDetailsAndLegend() {
		OrderingActivity o = order(1);
		tapText(o, "PROMOTIONS");
		// The promotion rows come from the backend, so the list is read only once it has rows.
		waitFor(() -> list(o).getAdapter().getCount() > 0);
		assertEquals("Confiture de fraises|Thon au naturel|Bière blonde", rows(o));
		// Filtering on drinks keeps only the beer out of the three promotions.
		filter(o, "Boissons");
		assertEquals("Bière blonde", rows(o));
		tapRow(o, "Bière blonde");
		assertEquals("Bière blonde - Brasserie du Nord - 6 x 25 cl", details(o));
		// Back from the details returns to the list, where the row's promotion icon opens the
		// legend fragment.
		o.onBackPressed();
		tapInRow(o, "Confiture de fraises", R.id.promo_icon);
		assertTrue(shown(o) instanceof PromoLegendFragment);
	}

	@Test
	public void favouritesAfterLoginFilterAndDetails() {
		OrderingActivity o = order(1);
		tapText(o, "MES FAVORIS");
		// Without a login, the favourites open the login screen with the caller code the test
		// expects, and the ordering screen finishes.
		LoginActivity login = follow(o, LoginActivity.class);
		assertEquals(1013, login.getIntent().getIntExtra("calling-activity", 0));
		assertTrue(o.isFinishing());
		logIn(login);

		// After the login the ordering screen starts again and shows the favourites fragment
		// directly.
		OrderingActivity fav = startOrdering(login);
		waitFor(() -> shown(fav) instanceof NodeFavoriteFragment && list(fav).getAdapter().getCount() > 0);
		assertEquals("Café moulu pur arabica|Confiture de fraises|Miel de fleurs|Spaghetti"
				+ "|Jus d'orange pressée|Champagne brut|Yaourt nature|Comté 18 mois à la coupe|Pommes Golden", rows(fav));
		filter(fav, "Boissons");
		assertEquals("Jus d'orange pressée|Champagne brut", rows(fav));
		tapRow(fav, "Champagne brut");
		assertEquals("Champagne brut - Maison Lherbier - 75 cl", details(fav));
		fav.onBackPressed();
		tapInRow(fav, "Champagne brut", R.id.product_add);
		assertEquals(1, qty("Champagne brut"));
	}

	/**
	 * Types the term and fires the search action, as the keyboard's search key would. It does not
	 * wait for the answer; callers wait on the list or a dialog.
	 */
	private static void search(OrderingActivity o, String term) {
		EditText input = (EditText) view(o, R.id.search_input);
		input.setText(term);
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	/** A product added from the search leaves the cart when the catalogue's list takes it out. */
	@Test
	public void searchAddedProductRemovedFromTheCatalogue() {
		OrderingActivity o = order(1);
		tapSearch(o);
		search(o, "café");
		waitFor(() -> list(o).getAdapter().getCount() > 0);
		tapInRow(o, "Café en grains", R.id.product_add);
		o.onBackPressed();
		browse(o, "ÉPICERIE", "Petit-déjeuner");
		// The add came from the search list and the delete from the category list, so both must
		// act on the same cart line. A single delete of that one unit leaves no product.
		tapInRow(o, "Café en grains", R.id.product_del);
		assertEquals(0, SessionManager.curOrder.getCart().products.size());
	}

	@Test
	public void searchResultsDetailsNoResultAndError() throws Exception {
		OrderingActivity o = order(1);
		tapSearch(o);
		assertTrue(shown(o) instanceof SearchProductFragment);
		search(o, "café");
		waitFor(() -> list(o).getAdapter().getCount() > 0);
		assertEquals("Café moulu pur arabica|Café en grains", rows(o));
		assertEquals(View.VISIBLE, view(o, R.id.list_search_layout).getVisibility());
		tapRow(o, "Café en grains");
		assertEquals("Café en grains - Terre Brune - 500 g", details(o));
		o.onBackPressed();

		// A term with no match gives a popup instead of an empty list, and answering it brings the
		// search hint back.
		search(o, "caviar");
		waitForDialog(o.getString(R.string.search_no_product_found));
		answer(YES);
		assertEquals(View.VISIBLE, view(o, R.id.search_hint).getVisibility());

		// offline: the generic popup, the search stays
		setOnline(false);
		search(o, "café");
		assertEquals(o.getString(R.string.err_no_connectivity), dialogText());
		answer(YES);
		assertTrue(shown(o) instanceof SearchProductFragment);
		setOnline(true);

		// the store stops taking orders: the search says so, then goes back to the stores
		((ObjectNode) backendStores().get(1)).put("status", 0);
		search(o, "café");
		waitForDialog(o.getString(R.string.err_store_not_opened));
		answer(YES);
		follow(o, StoresListActivity.class);
	}
}
