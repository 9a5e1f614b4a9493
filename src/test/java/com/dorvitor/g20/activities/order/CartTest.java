/*
 * Drives the ordering activity of store 1 through its helpers: browsing to a sub-category, tapping
 * a row's add and remove buttons or those of the details screen, then opening the cart. Each
 * action is checked on the product's quantity, the cart badge, the total and the session's current
 * order. A removal on the cart screen or a cancellation that would empty the cart waits for a yes
 * in a dialog.
 */
package com.dorvitor.g20.activities.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dorvitor.g20.R;
import com.dorvitor.g20.tools.SessionManager;

/** Jobs 4 and 9: adding and removing products, the cart's limits, the cart screen. */
public class CartTest extends OrderTestBase {

	@Test
	public void addAndRemoveFromTheListTheDetailsAndTheCart() {
		OrderingActivity o = order(1);
		browse(o, "BOISSONS", "Eaux et jus");
		// the product's picture flies to the cart (a copy over the screen, gone when it lands)
		List<String> flights = new ArrayList<String>();
		((ViewGroup) o.getWindow().getDecorView()).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			public void onChildViewAdded(View parent, View child) {
				flights.add("+" + child.getClass().getSimpleName());
			}

			public void onChildViewRemoved(View parent, View child) {
				flights.add("-" + child.getClass().getSimpleName());
			}
		});
		tapInRow(o, "Eau minérale naturelle", R.id.product_add);
		settle();
		// Only after settle has the animation ended and the copy been removed.
		assertEquals("[+ImageView, -ImageView]", flights.toString());
		assertEquals("1", badge(o));
		assertEquals("1", rowText(o, "Eau minérale naturelle", R.id.product_qty));

		// The details screen shows the same quantity as the row, and its buttons change the cart
		// just as the row's buttons do.
		tapRow(o, "Eau minérale naturelle");
		assertEquals("1", text(o, R.id.product_qty));
		view(o, R.id.product_add).performClick();
		settle();
		assertEquals("2", text(o, R.id.product_qty));
		assertEquals("2", badge(o));
		view(o, R.id.product_del).performClick();
		assertEquals("1", text(o, R.id.product_qty));
		assertEquals("1", badge(o));
		o.onBackPressed();
		tapInRow(o, "Jus d'orange pressée", R.id.product_add);
		// On the list, a del on a quantity of one removes the product at once, with no dialog to
		// answer.
		tapInRow(o, "Eau minérale naturelle", R.id.product_del);
		assertEquals(0, qty("Eau minérale naturelle"));
		settle();

		openCart(o);
		assertTrue(shown(o) instanceof CartFragment);
		// Only the orange juice is left: one at 2.59, then two at 2 × 2.59 = 5.18.
		assertEquals(String.format("%.2f €", 2.59f), text(o, R.id.total_price));
		tapInRow(o, "Jus d'orange pressée", R.id.product_add);
		assertEquals(String.format("%.2f €", 5.18f), text(o, R.id.total_price));
		assertEquals("2", badge(o));
		tapInRow(o, "Jus d'orange pressée", R.id.product_del);
		tapInRow(o, "Jus d'orange pressée", R.id.product_del);
		// the last one goes only after confirmation
		assertEquals(o.getString(R.string.remove_last_product_popup_message), dialogText());
		answer(YES);
		assertEquals(0, SessionManager.curOrder.getNbProducts());
		assertEquals(View.VISIBLE, view(o, R.id.empty).getVisibility());
		assertEquals("0", badge(o));
	}

	@Test
	public void theCartRefusesOverItsMaximumWeightAndAmount() {
		OrderingActivity o = order(1);
		browse(o, "PRODUITS FRAIS", "Crèmerie");
		for (int i = 0; i < 8; i++)
			tapInRow(o, "Comté 18 mois à la coupe", R.id.product_add);
		assertEquals(8, qty("Comté 18 mois à la coupe"));
		// 9 x 250 g is over the product's 2000 g
		tapInRow(o, "Comté 18 mois à la coupe", R.id.product_add);
		assertEquals(o.getString(R.string.cart_max_weight_exceeded), dialogText());
		answer(YES);
		// Answering the dialog leaves the quantity at 8.
		assertEquals(8, qty("Comté 18 mois à la coupe"));

		o.onBackPressed();
		o.onBackPressed();
		browse(o, "BOISSONS", "Vins et bières");
		for (int i = 0; i < 9; i++)
			tapInRow(o, "Champagne brut", R.id.product_add);
		// 3600 is the eight Comté already in the cart; 3600 + 20610 = 24210, that is 242.10 €, so
		// another 22.90 would pass 250.00 €.
		assertEquals(3600 + 9 * 2290, SessionManager.curOrder.getPrice());
		// one more is over 250.00 €
		tapInRow(o, "Champagne brut", R.id.product_add);
		assertEquals(o.getString(R.string.cart_max_amount_exceeded), dialogText());
		assertEquals(9, qty("Champagne brut"));
		settle();
		// 8 Comté and 9 champagnes: the badge counts units, 17.
		assertEquals("17", badge(o));
	}

	@Test
	public void cartInfoPopupAndEmptyingAfterConfirmation() {
		OrderingActivity o = order(1);
		browse(o, "FRUITS ET LÉGUMES", "Fruits");
		tapInRow(o, "Bananes", R.id.product_add);
		openCart(o);
		ListView lines = (ListView) view(o, R.id.cart_list);
		assertEquals(1, lines.getAdapter().getCount());
		// no loyalty card: no promotion amounts
		assertEquals(View.GONE, view(o, R.id.total_won_money).getVisibility());
		assertEquals(View.GONE, view(o, R.id.total_promo_cont).getVisibility());
		view(o, R.id.info_bt_promo).performClick();
		assertEquals(o.getString(R.string.promo_info_popup_text), dialogText());
		answer(YES);

		// No keeps the one product; yes drops the session's order and ends the activity.
		view(o, R.id.cancel_order_btn).performClick();
		assertEquals(o.getString(R.string.cancel_cart), dialogText());
		answer(NO);
		assertEquals(1, SessionManager.curOrder.getNbProducts());
		view(o, R.id.cancel_order_btn).performClick();
		answer(YES);
		assertEquals(null, SessionManager.curOrder);
		assertTrue(o.isFinishing());
	}
}
