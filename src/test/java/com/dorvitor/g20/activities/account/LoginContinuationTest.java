package com.dorvitor.g20.activities.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.dorvitor.g20.activities.order.OrderSummaryActivity;
import com.dorvitor.g20.activities.order.OrderingActivity;

/**
 * Where the login screen leads, by the calling-activity its caller gave it (1015, promotion, is
 * LoyaltyTest's start; any other caller, the account, is LoginTest's).
 */
public class LoginContinuationTest extends AccountTestBase {

	@Test
	public void favouriteProductsLeadBackToTheFavourites() {
		OrderingActivity o = order(1);
		tapText(o, "MES FAVORIS");
		LoginActivity l = follow(o, LoginActivity.class);
		assertEquals(1013, l.getIntent().getIntExtra("calling-activity", 0));
		assertTrue(started(logIn(l), OrderingActivity.class).getBooleanExtra("favorite", false));
	}

	@Test
	public void basketIsPostedAfterTheLogin() {
		next(logIn(loginFromCart()), OrderSummaryActivity.class);
	}
}
