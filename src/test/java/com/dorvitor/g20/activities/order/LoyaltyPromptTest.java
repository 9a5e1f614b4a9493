/*
 * Drives the ordering screen through the prompt shown when a promotion product is added while no
 * loyalty card is known, checking the three answers: dismissing, refusing and accepting. Each test
 * taps the add button of the tuna row, answers the dialog and reads the outcome back from the cart
 * quantity and SessionManager's static fields. Accepting hands control to the login and account
 * screens. The add only reaches the cart when the ordering activity is restarted and resumed after
 * that flow ends. The last test logs in from Home first, so accepting opens the account screen
 * directly.
 */
package com.dorvitor.g20.activities.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import android.view.View;

import com.dorvitor.g20.R;
import com.dorvitor.g20.activities.account.AccountActivity;
import com.dorvitor.g20.activities.account.LoginActivity;
import com.dorvitor.g20.activities.home.HomeActivity;
import com.dorvitor.g20.tools.SessionManager;

/**
 * Job 5 and the cart's promotion amounts (job 9): adding a "porteur" promotion product without a
 * loyalty card asks for one first.
 */
public class LoyaltyPromptTest extends OrderTestBase {

	private static final String TUNA = "Thon au naturel";

	/**
	 * Opens an order at store 1 and browses to the list that holds the tuna, the starting point of
	 * both logged-out tests.
	 */
	private OrderingActivity tins() {
		OrderingActivity o = order(1);
		browse(o, "ÉPICERIE", "Pâtes et conserves");
		return o;
	}

	@Test
	public void dismissedAddsNothingNoThanksAddsWithoutAskingAgain() {
		OrderingActivity o = tins();
		tapInRow(o, TUNA, R.id.product_add);
		assertEquals(o.getString(R.string.promo_create_card_pop_up_message), dialogText());
		// Cancelling the dialog, unlike answering NO, must add nothing, so the quantity stays 0.
		dialog().cancel();
		idle();
		assertEquals(0, qty(TUNA));

		tapInRow(o, TUNA, R.id.product_add);
		answer(NO);
		assertEquals(1, qty(TUNA));
		assertFalse(SessionManager.wantPromo);
		// Counts the dialogs shown so far. Once NO has set wantPromo to false, the next tap must
		// add without opening another dialog, taking the quantity from 1 to 2.
		int dialogs = ShadowDialog.getShownDialogs().size();
		tapInRow(o, TUNA, R.id.product_add);
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		assertEquals(2, qty(TUNA));
	}

	@Test
	public void yesWithoutUserLogsInTakesTheCardAndAddsOnReturn() {
		OrderingActivity o = tins();
		tapInRow(o, TUNA, R.id.product_add);
		answer(YES);
		// The ordering activity is paused and stopped as the app leaves it, so that
		// restart().resume() below can replay the return to it.
		ordering.pause().stop();
		LoginActivity login = follow(o, LoginActivity.class);
		assertEquals(1015, login.getIntent().getIntExtra("calling-activity", 0));
		// The add is held back while the user goes through login, so the cart still has no tuna.
		assertEquals(0, qty(TUNA));

		// no card yet: the account opens in promotion mode
		logIn(login);
		AccountActivity account = follow(login, AccountActivity.class);
		assertTrue(account.isPromotion());
		answer(YES);
		type(account, R.id.loyalty_card, "2912345678901");
		tap(account, R.id.next_btn);
		waitForDialog(account.getString(R.string.edition_account_ok));
		answer(YES);
		assertTrue(account.isFinishing());

		// Coming back to the ordering screen is what performs the held add, giving a quantity of
		// 1.
		ordering.restart().resume();
		assertEquals(1, qty(TUNA));

		// a card: promotions count, deferred (coupon, not this store's card) and immediate
		o.onBackPressed();
		o.onBackPressed();
		browse(o, "BOISSONS", "Vins et bières");
		for (int i = 0; i < 3; i++)
			tapInRow(o, "Bière blonde", R.id.product_add);
		openCart(o);
		// The expected total is 3.29 + 2 × 4.49 = 12.27 €. The cart also shows 4.49 € as the
		// immediate promotion and 0.80 € as the deferred one, labelled as a coupon.
		assertEquals(String.format("%.2f €", 3.29f + 2 * 4.49f), text(o, R.id.total_price));
		assertEquals(View.VISIBLE, view(o, R.id.total_won_money).getVisibility());
		assertEquals(o.getString(R.string.cart_total_won_money_coupon), text(o, R.id.total_won_lbl));
		assertEquals(String.format("%.2f", 0.8f) + " €", text(o, R.id.total_won_price));
		assertEquals(String.format("%.2f", 4.49f) + " €", text(o, R.id.total_promo_price));
		// The tuna row's brand line carries its own deferred amount, +0.80 €, followed by the
		// coupon label.
		assertEquals(String.format("+%.2f € ", 0.8f) + o.getString(R.string.cart_single_product_promo_coupon),
				rowText(o, TUNA, R.id.product_brand));
	}

	@Test
	public void yesWithUserOpensTheAccountAndBackDropsTheAdd() {
		HomeActivity home = launch();
		// The user is logged in before the order starts, so accepting the prompt skips the login
		// screen.
		logInFromHome(home, true);
		OrderingActivity o = newOrder(storeDetails(home, 1));
		browse(o, "ÉPICERIE", "Pâtes et conserves");
		tapInRow(o, TUNA, R.id.product_add);
		answer(YES);
		ordering.pause().stop();
		AccountActivity account = follow(o, AccountActivity.class);
		assertTrue(account.isPromotion());
		answer(YES);
		// Leaving the account screen with back instead of saving must drop the pending add:
		// promoAddRun is cleared and the cart has no tuna on return.
		account.onBackPressed();
		ordering.restart().resume();
		assertNull(SessionManager.promoAddRun);
		assertEquals(0, qty(TUNA));
	}
}
