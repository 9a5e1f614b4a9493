/*
 * Browses store 1's catalogue from its category tiles down to product rows and a product's
 * details. It checks the rows shown, the two labels of the filter button, the image and web page
 * loaded, and the promotion legend. Two more tests spoil the stored copy of the catalogue in the
 * requests cache folder, one by writing over it and one by putting a folder in its place, and
 * check that the catalogue still shows.
 */
package com.dorvitor.g20.activities.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.dorvitor.android.dbpreferences.DBSharedPreferences;
import com.dorvitor.android.tools.Storage;
import com.dorvitor.android.tools.Tools;
import com.dorvitor.g20.R;

/** Jobs 2 and 3: the catalogue, its filter, and a product's details with the promotion legend. */
public class CatalogueTest extends OrderTestBase {

	@Test
	public void categoriesSubCategoriesAndTheFilter() {
		OrderingActivity o = order(1);
		tapText(o, "BOISSONS");
		assertEquals("Eaux et jus|Vins et bières", rows(o));
		// At the sub-category level the filter button is hidden, and the header shows the
		// category's name rather than the tile's upper-case label.
		assertEquals(View.GONE, view(o, R.id.filter_bt).getVisibility());
		assertEquals("Boissons", text(o, R.id.header));

		tapRow(o, "Vins et bières");
		assertEquals("Bordeaux rouge AOC|Champagne brut|Bière blonde", rows(o));
		// Filtering on "Bières" keeps the one matching row and turns the button into cancel, which
		// brings back all rows and the filter label.
		filter(o, "Bières");
		assertEquals("Bière blonde", rows(o));
		assertEquals(o.getString(R.string.cancel_lbl), text(o, R.id.filter_bt));
		view(o, R.id.filter_bt).performClick();
		assertEquals("Bordeaux rouge AOC|Champagne brut|Bière blonde", rows(o));
		assertEquals(o.getString(R.string.filter_lbl), text(o, R.id.filter_bt));

		o.onBackPressed();
		o.onBackPressed();
		// Two backs, one per level, bring back the category tiles.
		assertTrue(shown(o) instanceof NodeCategoryFragment);

		// a rotation, the filter open, builds the screen again, with the catalogue
		tapText(o, "BOISSONS");
		tapRow(o, "Vins et bières");
		view(o, R.id.filter_bt).performClick();
		idle();
		// recreate destroys o, so the new instance is read through ordering.get() until its
		// category fragment shows.
		ordering.recreate();
		waitFor(() -> shown(ordering.get()) instanceof NodeCategoryFragment);
	}

	@Test
	public void productDetailsWithItsPageInfoAndPromotionLegend() {
		OrderingActivity o = order(1);
		browse(o, "ÉPICERIE", "Petit-déjeuner");
		assertEquals("Café moulu pur arabica|Café en grains|Confiture de fraises|Miel de fleurs", rows(o));
		tapRow(o, "Confiture de fraises");
		assertEquals("Confiture de fraises - Les Vergers - 370 g", details(o));
		waitFor(() -> ((ImageView) view(o, R.id.product_img)).getDrawable() != null);
		assertEquals(String.format("%.2f €", 2.89f), text(o, R.id.product_price));
		// The unit price follows from the 370 g: 2.89 / 0.370 ≈ 7.81 € per kg.
		assertEquals(String.format("%.2f €/kg", 7.81f), text(o, R.id.product_unitprice));
		assertTrue(text(o, R.id.product_info).startsWith("Préparée avec 55 g de fruits"));
		assertTrue(text(o, R.id.product_info).endsWith("dans la limite des stocks disponibles."));

		WebView web = (WebView) view(o, R.id.product_web);
		String base = com.dorvitor.g20.tools.SessionManager.imgBaseUrls.get(4);
		// The web view first loads f/1/100201 under the image base URL; the info button switches
		// it to b/1/100201 and swaps its own label.
		assertEquals(base + "f/1/100201", shadowOf(web).getLastLoadedUrl());
		assertEquals(o.getString(R.string.show_product_info), text(o, R.id.info_button));
		view(o, R.id.info_button).performClick();
		assertEquals(base + "b/1/100201", shadowOf(web).getLastLoadedUrl());
		assertEquals(o.getString(R.string.show_product_photo), text(o, R.id.info_button));

		assertEquals(View.VISIBLE, view(o, R.id.promo_icon).getVisibility());
		view(o, R.id.promo_icon).performClick();
		assertTrue(shown(o) instanceof PromoLegendFragment);
		o.onBackPressed();
		// Back from the legend returns to the same product's details.
		assertEquals("Confiture de fraises - Les Vergers - 370 g", details(o));

		// the badge of a list row opens the legend too
		o.onBackPressed();
		tapInRow(o, "Confiture de fraises", R.id.promo_icon);
		assertTrue(shown(o) instanceof PromoLegendFragment);
	}

	/** The stored catalogue can no longer be read when the app starts again: it is asked for whole. */
	@Test
	public void anUnreadableStoredCatalogueIsFetchedAgain() throws Exception {
		OrderingActivity o = order(1);
		// Overwrites the stored catalogue with a single byte that can't be parsed, then stops and
		// starts the backend before ordering again.
		Tools.writeToFile(o, Storage.getCacheSubFolder(o, "requests").getPath(), "StoreMenu_1.json", "x");
		stopBackend();
		startBackend();
		o = order(1);
		tapText(o, "BOISSONS");
		assertEquals("Eaux et jus|Vins et bières", rows(o));
	}

	/** The catalogue can't be stored (the place is taken): it is shown, and claimed stored for no cid. */
	@Test
	public void aCatalogueThatCannotBeStoredIsShownAndNotClaimedStored() throws Exception {
		new File(Storage.getCacheSubFolder(org.robolectric.RuntimeEnvironment.getApplication(), "requests"), "StoreMenu_1.json").mkdir();
		OrderingActivity o = order(1);
		tapText(o, "BOISSONS");
		assertEquals("Eaux et jus|Vins et bières", rows(o));
		// Since the write failed, the StoreMenu_1 preference keeps its default of 0.
		assertEquals(0, DBSharedPreferences.getInstance(o).getInt("StoreMenu_1", 0));
	}
}
