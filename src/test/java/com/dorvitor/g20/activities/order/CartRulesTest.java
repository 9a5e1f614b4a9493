/*
 * Builds three products from JSON, fills and empties a bare Cart with them, and checks after each
 * step the promotion amounts it keeps, its isPromoPresent flag and its total without promotions.
 * The products differ in np, dt and dp: the assertions put the amounts of the dt 1 products in
 * immediatePromoPrice and those of the dt 0 one in diferePromoPrice.
 */
package com.dorvitor.g20.activities.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import com.dorvitor.g20.AppTest;
import com.dorvitor.g20.data.Cart;
import com.dorvitor.g20.data.MenuNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/** The cart's promotion amounts: a step every np units, at most 10 steps, taken back on removal. */
public class CartRulesTest extends AppTest {

	/**
	 * Reads the JSON into a MenuNode with Jackson; a parse error fails the test through the thrown
	 * exception.
	 */
	private static MenuNode product(String json) throws Exception {
		return new ObjectMapper().readValue(json, MenuNode.class);
	}

	@Test
	public void promotionStepsUpToTenTakenBackOnRemoval() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		Cart cart = new Cart();
		MenuNode jam = product("{\"i\":1,\"n\":\"Confiture\",\"ty\":3,\"p\":289,\"isp\":1,\"np\":2,\"dt\":1,\"dp\":100}");
		MenuNode tuna = product("{\"i\":2,\"n\":\"Thon\",\"ty\":3,\"p\":329,\"isp\":1,\"np\":1,\"dt\":0,\"dp\":80}");
		MenuNode beer = product("{\"i\":3,\"n\":\"Bière\",\"ty\":3,\"p\":449,\"isp\":1,\"np\":3,\"dt\":1,\"dp\":449}");

		cart.addToCart(jam, ctx);
		assertEquals(0, cart.immediatePromoPrice);
		assertFalse(cart.isPromoPresent);
		for (int i = 0; i < 3; i++)
			cart.addToCart(jam, ctx);
		// Four jams with np 2 make two steps of dp 100: 2 × 100 = 200.
		assertEquals(200, cart.immediatePromoPrice);
		for (int i = 0; i < 12; i++)
			cart.addToCart(tuna, ctx);
		// Twelve tunas with np 1 would make twelve steps, but only ten count: 10 × 80 = 800.
		assertEquals(10 * 80, cart.diferePromoPrice);
		// getPrice sums p × quantity without the promotions: 1156 + 3948 = 5104.
		assertEquals(4 * 289 + 12 * 329, cart.getPrice());

		cart.removeFromCart(tuna);
		cart.removeFromCart(tuna);
		// Ten tunas left still make the ten counted steps, so the amount stays capped.
		assertEquals(10 * 80, cart.diferePromoPrice);
		cart.removeFromCart(tuna);
		// From ten tunas to nine, one step of 80 is taken back.
		assertEquals(9 * 80, cart.diferePromoPrice);
		while (tuna.getQty() > 0)
			cart.removeFromCart(tuna);
		assertEquals(0, cart.diferePromoPrice);

		// a step of jam is still won: it still shows, whatever else comes and goes
		cart.addToCart(beer, ctx);
		cart.removeFromCart(beer);
		cart.removeFromCart(jam);
		cart.removeFromCart(jam);
		// Two jams left make one step of 100.
		assertEquals(100, cart.immediatePromoPrice);
		assertTrue(cart.isPromoPresent);
		cart.removeFromCart(jam);
		assertEquals(0, cart.immediatePromoPrice);
		assertFalse(cart.isPromoPresent);
		assertEquals(289, cart.getPrice());
	}
}
