package com.dorvitor.g20.activities.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import android.content.Intent;

import com.dorvitor.g20.activities.order.OrderSummaryActivity;
import com.dorvitor.g20.activities.order.OrderingActivity;

/**
 * Where the login screen leads, by the calling-activity its caller gave it (1015, promotion, is
 * LoyaltyTest's start; any other caller, the account, is LoginTest's).
 */
public class LoginContinuationTest extends AccountTestBase {

	@Test
	public void favouriteProductsLeadBackToTheFavourites() {
		OrderingActivity o = openFirstStore(launch());
		tapText(o, "MES FAVORIS");
		LoginActivity l = follow(o, LoginActivity.class);
		assertEquals(1013, l.getIntent().getIntExtra("calling-activity", 0));
		Intent next = shadowOf(logIn(l)).getNextStartedActivity();
		assertEquals(OrderingActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("favorite", false));
	}

	@Test
	public void basketIsPostedAfterTheLogin() {
		LoginActivity l = logIn(loginFromCart());
		waitFor(() -> shadowOf(l).peekNextStartedActivity() != null);
		follow(l, OrderSummaryActivity.class);
	}
}
