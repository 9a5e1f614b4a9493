/*
 * Runs the checkout against the test backend, whose payment decision each test can set: from a
 * store's cart through validation, login or sign-up, the order summary and payment. Validation
 * posts the basket, and the tests check the order numbers that come back. The summary refuses
 * payment until a pickup hour, the terms and, for alcohol, the legal age are given, in that order.
 * Card payment goes through the payment page, whose redirect billingReturns replays, while a saved
 * card pays in one click straight to the order status. Refusals and a refused basket end on Home,
 * and back on the payment page returns to the catalogue.
 */
package com.dorvitor.g20.activities.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dorvitor.g20.R;
import com.dorvitor.g20.activities.account.CreateAccountActivity;
import com.dorvitor.g20.activities.account.LoginActivity;
import com.dorvitor.g20.activities.home.HomeActivity;
import com.dorvitor.g20.tools.SessionManager;
import com.sun.net.httpserver.HttpServer;

/** Checkout: validating the cart, the order summary, paying by card or in one click, leaving. */
public class CheckoutTest extends CheckoutBase {

	@Test
	public void validateLoggedOutLogsInAtTheCartThenPostsTheBasket() throws Exception {
		// the payment logos fail to download: the buttons keep a placeholder
		((HttpServer) field(backend, "mServer")).createContext("/img/payment/", ex -> {
			// A length of -1 sends the 404 with no body, and close ends the exchange.
			ex.sendResponseHeaders(404, -1);
			ex.close();
		});
		OrderingActivity o = cart(launch());
		validate(o);
		LoginActivity login = follow(o, LoginActivity.class);
		assertEquals(1006, login.getIntent().getIntExtra("calling-activity", -1));
		logIn(login);
		OrderSummaryActivity sum = next(login, OrderSummaryActivity.class);
		// Logging in posts the basket, which the backend numbers 1001.
		assertEquals(1001, SessionManager.curOrder.getIdorder());
		// The summary's text starts with the 29.95 € of the five coffees and ends with the pickup
		// store.
		assertTrue(text(sum, "Montant : 29.95 €").getText().toString().endsWith("Retrait au magasin Paris Bercy"));
		// The card button still gets a drawable even though its logo was refused.
		waitFor(() -> ((ImageButton) payButton(sum, 0)).getDrawable() != null);
	}

	@Test
	public void validateLoggedInPostsAtOnceAndAfterTheSessionEndsLogsInSilently() throws Exception {
		HomeActivity home = launch();
		logInFromHome(home, true);
		OrderingActivity o = cart(home);
		validate(o);
		OrderSummaryActivity sum = next(o, OrderSummaryActivity.class);
		sum.onBackPressed();
		// an hour later the session has ended; the token of "stay connected" remains
		SessionManager.sessionIdExpirationDate = new Date(System.currentTimeMillis() - 1);
		openCart(home);
		OrderingActivity again = follow(home, OrderingActivity.class);
		// a second tap while the login runs sends the basket once
		again.findViewById(R.id.validate_order_btn).performClick();
		validate(again);
		next(again, OrderSummaryActivity.class);
		// Gives a duplicate a second to arrive; none must have started.
		Thread.sleep(1000);
		idle();
		assertNull(shadowOf(again).getNextStartedActivity());
		// The silent login has set a new expiration in the future, and the basket got the next
		// number, 1002.
		assertTrue(new Date().before(SessionManager.sessionIdExpirationDate));
		assertEquals(1002, SessionManager.curOrder.getIdorder());
	}

	@Test
	public void signUpFromTheCartPostsTheBasket() {
		OrderingActivity o = cart(launch());
		validate(o);
		LoginActivity login = follow(o, LoginActivity.class);
		tap(login, R.id.create_account_btn);
		CreateAccountActivity create = follow(login, CreateAccountActivity.class);
		type(create, R.id.lastname, "Durand");
		type(create, R.id.firstname, "Paul");
		type(create, R.id.email, "paul@exemple.fr");
		type(create, R.id.password, "secret");
		type(create, R.id.confirm_password, "secret");
		tap(create, R.id.next_btn);
		tap(create, R.id.validate_btn);
		// The user is set only once the account creation has returned, hence the wait.
		waitFor(() -> SessionManager.curUser != null);
		assertEquals("Votre compte a bien été créé.", dialogText());
		answer(YES);
		next(create, OrderSummaryActivity.class);
		// The new account posts the basket as a login does, and gets 1001.
		assertEquals(1001, SessionManager.curOrder.getIdorder());
	}

	@Test
	public void theMinimumAmountIs25Euros() {
		HomeActivity home = launch();
		logInFromHome(home, true);
		OrderingActivity o = newOrder(storeDetails(home, 1));
		add(o, "Épicerie", "Petit-déjeuner", "Café moulu", 4);
		add(o, "Épicerie", "Petit-déjeuner", "Miel", 1);
		add(o, "Épicerie", "Pâtes et conserves", "Penne", 4);
		openCart(o);
		validate(o);
		// Four ground coffees, a honey and four penne stay under 25 €, so validation only shows
		// this message and starts nothing.
		assertEquals("Le montant minimum de commande (25 €) n'est pas atteint.", dialogText());
		assertNull(shadowOf(o).getNextStartedActivity());
		answer(YES);
		o.onBackPressed();
		add(o, "Épicerie", "Pâtes et conserves", "Penne", 1);
		openCart(o);
		// One more penne brings the total to exactly 25.00 €, which is enough: the minimum counts
		// as reached.
		assertEquals("25.00 €", ((TextView) o.findViewById(R.id.total_price)).getText().toString());
		validate(o);
		next(o, OrderSummaryActivity.class);
	}

	@Test
	public void basketRefusedByTheServerShowsItsPopupThenHome() {
		HomeActivity home = launch();
		logInFromHome(home, true);
		OrderingActivity o = cart(home);
		// the store's catalogue changed since the menu was loaded: a product it no longer sells...
		SessionManager.curOrder.getCart().products.get(0).setId(1);
		validate(o);
		waitForDialog("Votre panier n'est pas valide.");
		answer(YES);
		// Each refusal ends on Home once its dialog is answered.
		started(o, HomeActivity.class);
		// ...or a cart over the maximum amount
		SessionManager.curOrder.getCart().products.get(0).setId(100102);
		SessionManager.curOrder.getCart().products.get(0).setQty(50);
		validate(o);
		waitForDialog("Le montant maximum du panier est dépassé.");
		answer(YES);
		started(o, HomeActivity.class);
	}

	@Test
	public void summaryShowsTheOrderAndChecksHourTermsAndAgeInThatOrder() {
		HomeActivity home = launch();
		logInFromHome(home, true);
		OrderingActivity o = newOrder(storeDetails(home, 1));
		add(o, "Boissons", "Vins et bières", "Bordeaux", 1);
		add(o, "Boissons", "Vins et bières", "Champagne", 1);
		openCart(o);
		validate(o);
		OrderSummaryActivity sum = next(o, OrderSummaryActivity.class);
		// One Bordeaux and one champagne come to 29.85 €.
		assertEquals("Montant : 29.85 €\nRetrait au magasin Paris Bercy",
				((TextView) sum.findViewById(R.id.recap_store)).getText().toString());
		ImageButton card = (ImageButton) payButton(sum, 0);
		// Without a saved card only the card button is shown, and the alcohol brings the legal-age
		// checkbox.
		assertEquals(1, ((ViewGroup) sum.findViewById(R.id.order_btn_cont)).getChildCount());
		waitFor(() -> card.getDrawable() != null);
		assertTrue(sum.findViewById(R.id.legal_age_checkbox).isShown());

		card.performClick();
		assertEquals("Veuillez choisir un créneau de retrait.", dialogText());
		answer(YES);
		// Picks the second hour of the popup; the field shows it as a day, a date and a time
		// range.
		String hour = pickHour(sum, 1);
		assertEquals(hour, ((EditText) sum.findViewById(R.id.take_input)).getText().toString());
		assertTrue(hour.matches("[A-Z][a-z]+ \\d\\d/\\d\\d de \\d\\dh\\d\\d à \\d\\dh\\d\\d"));
		card.performClick();
		assertEquals("Vous devez accepter les conditions générales de vente.", dialogText());
		answer(YES);
		// Tapping the text of the terms opens them without ticking the box, since one tap on the
		// box then passes the terms check.
		tap(sum, R.id.conditions_text);
		TORActivity tor = follow(sum, TORActivity.class);
		text(tor, "Conditions générales de vente");
		tap(sum, R.id.conditions_checkbox);
		card.performClick();
		// The age is checked only once the hour and the terms are given.
		assertEquals("Vous devez certifier être majeur pour commander des boissons alcoolisées.", dialogText());
		answer(YES);
		tap(sum, R.id.legal_age_checkbox);
		card.performClick();
		next(sum, OrderPayBoxActivity.class);
	}

	@Test
	public void payByCardRefusedShowsThePaymentErrorThenHome() throws Exception {
		List<Integer> charged = new ArrayList<Integer>();
		// Records the amount of each payment asked for and refuses it.
		backend.setPaymentDecision(p -> {
			charged.add(p.amount);
			return false;
		});
		OrderSummaryActivity sum = summary(launch());
		pay(sum, 0);
		OrderPayBoxActivity paybox = next(sum, OrderPayBoxActivity.class);
		// The summary finishes once the payment page starts.
		assertTrue(sum.isFinishing());
		billingReturns(paybox);
		waitForDialog("Le paiement a échoué.");
		// One charge of 2995 cents, the 29.95 € of the cart.
		assertEquals("[2995]", charged.toString());
		answer(YES);
		started(paybox, HomeActivity.class);
		// The refused order stays the session's current one.
		assertEquals(1001, SessionManager.curOrder.getIdorder());
	}

	@Test
	public void payByCardPaidEndsOnTheOrderStatus() throws Exception {
		OrderFinishedActivity fin = paidOrder(launch());
		assertEquals("Votre commande n° 1001 est confirmée.",
				((TextView) fin.findViewById(R.id.order_description)).getText().toString());
		assertEquals("Votre commande est en cours de préparation.",
				((TextView) fin.findViewById(R.id.command_ready)).getText().toString());
		// A paid order is no longer the session's current one.
		assertNull(SessionManager.curOrder);
		fin.onBackPressed();
		started(fin, HomeActivity.class);
	}

	@Test
	public void oneClickWithTheSavedCardPaysWithoutThePaymentPage() throws Exception {
		// the card payment is accepted, the first one-click refused, the second accepted
		List<String> asked = new ArrayList<String>();
		// Only the second payment asked for is refused, since asked.size() is 2 at that point.
		backend.setPaymentDecision(p -> {
			asked.add(p.oneClick ? "one-click" : "card");
			return asked.size() != 2;
		});
		HomeActivity home = launch();
		logInFromHome(home, true);
		OrderingActivity o = cart(home);
		validate(o);
		OrderSummaryActivity sum = next(o, OrderSummaryActivity.class);
		// Asks to save the card, so the next summary has a second, one-click button.
		tap(sum, R.id.memorize_card_checkbox);
		pay(sum, 0);
		OrderPayBoxActivity paybox = next(sum, OrderPayBoxActivity.class);
		billingReturns(paybox);
		OrderFinishedActivity fin = next(paybox, OrderFinishedActivity.class);
		fin.onBackPressed();
		started(fin, HomeActivity.class);

		o = cart(home);
		validate(o);
		sum = next(o, OrderSummaryActivity.class);
		assertEquals(2, ((ViewGroup) sum.findViewById(R.id.order_btn_cont)).getChildCount());
		// The one-click button pays without the payment page; when refused, it ends on Home.
		pay(sum, 1);
		waitForDialog("Le paiement a échoué.");
		answer(YES);
		started(sum, HomeActivity.class);

		// Opening the cart from Home gives back the same cart for a third validation.
		openCart(home);
		o = follow(home, OrderingActivity.class);
		validate(o);
		sum = next(o, OrderSummaryActivity.class);
		pay(sum, 1);
		fin = next(sum, OrderFinishedActivity.class);
		assertEquals("Votre commande n° 1003 est confirmée.",
				((TextView) fin.findViewById(R.id.order_description)).getText().toString());
		// The third validation is numbered 1003; the payments asked for were the card, then two
		// one-clicks.
		assertEquals("[card, one-click, one-click]", asked.toString());
	}

	@Test
	public void backOnThePaymentPageAsksThenReturnsToTheCatalogue() throws Exception {
		OrderSummaryActivity sum = summary(launch());
		pay(sum, 0);
		OrderPayBoxActivity paybox = next(sum, OrderPayBoxActivity.class);
		paybox.onBackPressed();
		assertEquals("Voulez-vous vraiment annuler le paiement ?", dialogText());
		answer(YES);
		// Yes cancels the payment and goes back to store 1's ordering screen, with the five
		// products still in the order.
		OrderingActivity o = follow(paybox, OrderingActivity.class);
		assertEquals(1, o.getIntent().getIntExtra("store_id", -1));
		assertEquals(5, SessionManager.curOrder.getNbProducts());
		text(o, "ÉPICERIE");
	}
}
