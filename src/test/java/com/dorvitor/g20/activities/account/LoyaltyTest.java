/*
 * Tests of the loyalty card asked for by a promotion. promotionMode orders at store 1, adds the
 * tuna from the PROMOTIONS tab and accepts the card popup, which opens the login with
 * calling-activity 1015. After the login, the account screen is in promotion mode and its
 * invitation popup is dismissed. Each test then starts from that screen and enters a card, gives
 * the promotion up, requests a card, or requests one once the stub backend has restarted.
 */
package com.dorvitor.g20.activities.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import android.view.View;
import android.widget.ListView;

import com.dorvitor.g20.R;
import com.dorvitor.g20.activities.order.OrderingActivity;
import com.dorvitor.g20.tools.SessionManager;
import com.dorvitor.stubs.backend.Backend;

/**
 * The loyalty card in promotion mode: a promotion that needs a card, added at a store without a
 * session, leads through the login (calling-activity 1015) to the account screen in that mode.
 */
public class LoyaltyTest extends AccountTestBase {

	/**
	 * Shared start of every test here; it returns the account screen with no popup left open.
	 */
	private AccountActivity promotionMode() {
		OrderingActivity o = order(1);
		tapText(o, "PROMOTIONS");
		ListView lv = (ListView) o.findViewById(R.id.product_list);
		row(lv, "Thon au naturel").findViewById(R.id.product_add).performClick();
		waitForDialog(o.getString(R.string.promo_create_card_pop_up_message));
		answer(YES);
		LoginActivity l = follow(o, LoginActivity.class);
		assertEquals(1015, l.getIntent().getIntExtra("calling-activity", 0));
		AccountActivity a = follow(logIn(l), AccountActivity.class);
		assertTrue(a.isPromotion());
		assertEquals(a.getString(R.string.promo_popup_invite_user), shownText());
		answer(YES);
		return a;
	}

	/** A card the server refuses (34010) is reported as such, the tabs stay enabled; a good one is saved. */
	@Test
	public void enterACardAndSaveIt() {
		AccountActivity a = promotionMode();
		// "12345" is sent and refused by the server, so the test waits for the dialog, and the
		// tabs' tags stay TRUE while it shows.
		type(a, R.id.loyalty_card, "12345");
		tap(a, R.id.next_btn);
		waitForDialog(a.getString(R.string.err_invalid_loyalty_num));
		assertEquals(Boolean.TRUE, a.getSupportActionBar().getTabAt(0).getTag());
		assertEquals(Boolean.TRUE, a.getSupportActionBar().getTabAt(1).getTag());
		answer(YES);
		// The 13-digit "2901234567890" is accepted; answering the success dialog closes the
		// screen.
		type(a, R.id.loyalty_card, "2901234567890");
		tap(a, R.id.next_btn);
		waitForDialog(a.getString(R.string.edition_account_ok));
		answer(YES);
		assertTrue(a.isFinishing());
		assertTrue(SessionManager.curUser.isLoyaltyOK());
	}

	@Test
	public void giveUpThePromotion() {
		AccountActivity a = promotionMode();
		// "1234" is refused on the device: its popup is read without waiting, and answering it
		// gives up the promotion.
		type(a, R.id.loyalty_card, "1234");
		tap(a, R.id.next_btn);
		assertEquals(a.getString(R.string.promo_error_loyalty_invalid), shownText());
		answer(YES);
		assertFalse(SessionManager.wantPromo);
		assertTrue(a.isFinishing());
	}

	@Test
	public void requestACard() {
		AccountActivity a = promotionMode();
		assertEquals(View.VISIBLE, a.findViewById(R.id.create_loyalty_button).getVisibility());
		tap(a, R.id.create_loyalty_button);
		assertEquals(a.getString(R.string.promo_create_card_pop_up), shownText());
		answer(YES);
		waitForDialog(a.getString(R.string.promo_create_card_pop_up_card_created));
		answer(YES);
		assertTrue(a.isFinishing());
		// The request is recorded on the user, together with the store of the current order.
		assertEquals(1, SessionManager.curUser.requested_loyalty);
		assertEquals(SessionManager.curOrder.getIdstore(), SessionManager.curUser.loyalty_store_id);
	}

	/** The server has forgotten the session (it restarted): get_loyalty_card answers 34002. */
	@Test
	public void requestRefusedWithAnExpiredSession() throws Exception {
		AccountActivity a = promotionMode();
		// A new stub backend on the same port knows no session, so the session the app holds is
		// refused with 34002.
		backend.stop();
		backend = Backend.start(Backend.configuredPort());
		tap(a, R.id.create_loyalty_button);
		answer(YES);
		waitForDialog(a.getString(R.string.promo_error_expired_session));
		answer(YES);
		// The screen stays open after the expired-session error.
		assertFalse(a.isFinishing());
	}
}
