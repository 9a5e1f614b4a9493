/*
 * Tests of sign-up on CreateAccountActivity, which is opened from the login screen's create
 * button. The first step checks the profile form when next_btn is tapped; only when every check
 * passes does the second step appear, with validate_btn, the favourite store and the opt-ins.
 * Validate sends the creation, and its creation_ok dialog leads on to AccountActivity or, when the
 * user came from a cart, to the order summary. Form errors show at once as one popup line each,
 * while refusals from the server are awaited and either return to the form or leave no user.
 */
package com.dorvitor.g20.activities.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.dorvitor.g20.R;
import com.dorvitor.g20.activities.order.OrderSummaryActivity;
import com.dorvitor.g20.activities.stores.StoresListActivity;
import com.dorvitor.g20.tools.SessionManager;

/** Sign-up in two steps: the profile form, then the favourite store and the opt-ins. */
public class CreateAccountTest extends AccountTestBase {

	/**
	 * The create button of a login screen, then the sign-up activity that it starts.
	 */
	private static CreateAccountActivity signUp(LoginActivity l) {
		tap(l, R.id.create_account_btn);
		return follow(l, CreateAccountActivity.class);
	}

	/** The form's step, then the favourites' step (a second there), where validate sends create_account. */
	private static void toFavourites(CreateAccountActivity c) {
		tap(c, R.id.next_btn);
		// validate_btn only exists once the second step is built; formChecks uses its absence to
		// show that failed checks keep the first step.
		assertNotNull(c.findViewById(R.id.validate_btn));
		assertFalse(c.findViewById(R.id.lastname).isShown());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // "next" takes taps again a second after
	}

	@Test
	public void createAnAccountFromTheLoginScreen() {
		LoginActivity l = loginFromHome(launch(), "", "");
		answer(YES); // nothing typed: the login form's popup
		CreateAccountActivity c = signUp(l);
		fillSignUpForm(c, "paul@exemple.fr");
		toFavourites(c);
		tap(c, R.id.fav_store_1);
		// The pick intent is peeked so that follow can still open the list, and it is kept to hand
		// the list's result back by hand.
		Intent pick = shadowOf(c).peekNextStartedActivityForResult().intent;
		StoresListActivity list = follow(c, StoresListActivity.class);
		ListView lv = (ListView) list.findViewById(R.id.stores_list);
		tapRow(lv, lv.getPositionForView(row(lv, "Montreuil")));
		shadowOf(c).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertEquals("Montreuil", ((EditText) c.findViewById(R.id.fav_store_1)).getText().toString());
		tap(c, R.id.opt_in_mail_btn);
		tap(c, R.id.validate_btn);
		// Creating the account also logs in, so sessionId is set and curUser holds the new profile
		// once this dialog is answered.
		waitForDialog(c.getString(R.string.creation_ok));
		answer(YES);
		assertTrue(c.isFinishing());
		AccountActivity a = follow(c, AccountActivity.class);
		assertEquals("Durand", ((EditText) a.findViewById(R.id.lastname)).getText().toString());
		assertEquals("paul@exemple.fr", SessionManager.curUser.login);
		assertEquals("Montreuil", SessionManager.curUser.getFavStoreName());
		assertTrue(SessionManager.curUser.isOptInMail());
		assertNotNull(SessionManager.sessionId);
	}

	@Test
	public void formChecks() {
		// The login with an empty password raises a popup, which is answered once the sign-up
		// screen is open.
		CreateAccountActivity c = signUp(loginFromHome(launch(), DEMO, ""));
		answer(YES);
		// An empty form gives four errors, in this order: lastname, firstname, email, password;
		// the empty phone and zip raise none.
		tap(c, R.id.next_btn);
		assertEquals(String.join("\n", c.getString(R.string.err_lastname_empty), c.getString(R.string.err_firstname_empty),
				c.getString(R.string.err_email_incorrect), c.getString(R.string.err_pwd_empty)) + "\n", shownText());
		answer(YES);
		fillSignUpForm(c, "paul@exemple");
		type(c, R.id.lastname, "D");
		tap(c, R.id.next_btn);
		assertEquals(c.getString(R.string.err_lastname_empty) + "\n" + c.getString(R.string.err_email_incorrect) + "\n", shownText());
		answer(YES);
		fillSignUpForm(c, "paul@exemple.fr");
		type(c, R.id.confirm_password, "secret2");
		tap(c, R.id.next_btn);
		assertEquals(c.getString(R.string.err_pwd_confirm) + "\n", shownText());
		answer(YES);
		type(c, R.id.confirm_password, "secret1");
		// The three-digit zip "750" is refused, while the five-digit "75011" of fillSignUpForm
		// passes.
		type(c, R.id.zip, "750");
		tap(c, R.id.next_btn);
		assertEquals(c.getString(R.string.err_zip_incorrect) + "\n", shownText());
		answer(YES);
		// After every failed check the second step never appeared.
		assertNull(c.findViewById(R.id.validate_btn));
	}

	/** 32501: the email has an account already; back to the form. 34010: a card number the server refuses. */
	@Test
	public void refusedCreations() {
		CreateAccountActivity c = signUp(loginFromHome(launch(), "", ""));
		answer(YES);
		// DEMO already has an account, so the server refuses it and the form comes back with what
		// was typed.
		fillSignUpForm(c, DEMO);
		toFavourites(c);
		tap(c, R.id.validate_btn);
		waitForDialog(c.getString(R.string.creation_account_exists));
		answer(YES);
		assertEquals("Durand", ((EditText) c.findViewById(R.id.lastname)).getText().toString());
		assertTrue(c.findViewById(R.id.lastname).isShown());
		assertNull(c.findViewById(R.id.validate_btn));
		fillSignUpForm(c, "paul@exemple.fr"); // the passwords are to be typed again
		type(c, R.id.loyalty_card, "12345");
		toFavourites(c);
		tap(c, R.id.validate_btn);
		waitForDialog(c.getString(R.string.err_invalid_loyalty_num));
		// A refused card number leaves no user in the session.
		assertNull(SessionManager.curUser);
	}

	/** Asked to log in to validate a cart, the user signs up instead: the basket is posted then. */
	@Test
	public void createAnAccountToValidateACart() {
		// Started from the cart's login, the sign-up ends on the order summary instead of the
		// account screen.
		CreateAccountActivity c = signUp(loginFromCart());
		fillSignUpForm(c, "paul@exemple.fr");
		toFavourites(c);
		tap(c, R.id.validate_btn);
		waitForDialog(c.getString(R.string.creation_ok));
		answer(YES);
		next(c, OrderSummaryActivity.class);
	}
}
