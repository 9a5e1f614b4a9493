/*
 * Covers what follows payment: the status screen opened from the history, the terms of use reached
 * from two info buttons, cancelling from the order details screen, and rebuilding the waiting
 * order from disk when the app starts offline. Orders come either from the backend's history
 * (9002) or from CheckoutBase's paidOrder (1001). The latter leaves a pending-order file that
 * pendingOrderFile() locates. Cancelling must delete that file and clear
 * SessionManager.waitingOrder, while the offline start must read it back into waitingOrder.
 * Started intents are read through Robolectric's shadow of the activity that starts them.
 */
package com.dorvitor.g20.activities.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.dorvitor.android.tools.Tools;
import com.dorvitor.g20.R;
import com.dorvitor.g20.activities.account.HistoryActivity;
import com.dorvitor.g20.activities.account.HistoryAdapter;
import com.dorvitor.g20.activities.account.HistoryManager;
import com.dorvitor.g20.activities.account.LoginActivity;
import com.dorvitor.g20.activities.account.TOUActivity;
import com.dorvitor.g20.activities.home.HomeActivity;
import com.dorvitor.g20.data.Order;
import com.dorvitor.g20.tools.SessionManager;

/** After payment: the order status, the terms of use, cancelling an order, the offline restore. */
public class OrderStatusTest extends CheckoutBase {

	/**
	 * Resolves the file with the app's own Tools.getFile, package name and
	 * Order.PENDING_ORDER_FILE, so a test can check whether it exists.
	 */
	private static File pendingOrderFile() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		return Tools.getFile(app, app.getPackageName(), Order.PENDING_ORDER_FILE);
	}

	@Test
	public void readyOrderStatusTextsTheStoreAndGivesDirections() {
		// Sets a device position near Paris; it later becomes the start point of the directions
		// link.
		setLocation(48.85, 2.35);
		HomeActivity home = launch();
		logInFromHome(home, true);
		HistoryActivity h = history(home);
		tapText(h, "Commande n° 9002");
		OrderFinishedActivity fin = follow(h, OrderFinishedActivity.class);
		assertEquals("Votre commande n° 9002 est confirmée.",
				((TextView) fin.findViewById(R.id.order_description)).getText().toString());
		assertEquals("Votre commande est prête au magasin Paris Bercy.",
				((TextView) fin.findViewById(R.id.order_status)).getText().toString());

		tap(fin, R.id.sms_btn);
		// The SMS intent is started asynchronously, so the test waits until one is queued before
		// taking it.
		waitFor(() -> shadowOf(fin).peekNextStartedActivity() != null);
		Intent sms = shadowOf(fin).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("sms:0644000001", sms.getDataString());
		assertEquals("Je suis arrivé pour retirer ma commande n° 9002.", sms.getStringExtra("sms_body"));

		tap(fin, R.id.direction_btn);
		waitFor(() -> shadowOf(fin).peekNextStartedActivity() != null);
		Intent way = shadowOf(fin).getNextStartedActivity();
		// The start coordinates come from the device position and are matched loosely, while the
		// destination is the store's fixed position, written with six decimals.
		assertTrue(way.getDataString().matches("http://maps.google.com/maps\\?saddr=48\\.8.*,2\\.3.*&daddr=48.833900,2.386200"));

		tapInfo(fin);
		text(follow(fin, TOUActivity.class), "Conditions générales d'utilisation");
	}

	@Test
	public void termsOfUseFromTheLoginScreensInfoButton() {
		HomeActivity home = launch();
		tap(home, R.id.account_category);
		LoginActivity login = follow(home, LoginActivity.class);
		tapInfo(login);
		text(follow(login, TOUActivity.class), "Conditions générales d'utilisation");
	}

	@Test
	public void cancelOrderAsTheDetailsScreenSendsItThenHome() throws Exception {
		HomeActivity home = launch();
		OrderFinishedActivity fin = paidOrder(home);
		// Back from the status screen leads Home, and the paid order's file must still exist at
		// that point.
		fin.onBackPressed();
		started(fin, HomeActivity.class);
		assertTrue(pendingOrderFile().exists());
		HistoryActivity h = history(home);
		HistoryAdapter rows = HistoryManager.getInstance(h).getAdapter();
		// Finds order 1001's row in the history adapter; its position is what the details screen
		// is opened with.
		int pos = historyRow(rows, 1001);
		// no button of the app sends it: the details screen of that order, as sendCancel sends it
		OrderDetailsActivity.callMe(h, pos);
		OrderDetailsActivity details = follow(h, OrderDetailsActivity.class);
		details.sendCancel();
		waitForDialog("Votre commande a bien été annulée.");
		// By the time the confirmation popup shows, both the in-memory waiting order and its file
		// are gone.
		assertNull(SessionManager.waitingOrder);
		assertFalse(pendingOrderFile().exists());
		answer(YES);
		waitFor(() -> shadowOf(details).peekNextStartedActivity() != null);
		started(details, HomeActivity.class);
		// Looks the row up again by order number, then checks that the order is now canceled and
		// no longer recallable.
		Order canceled = rows.getItem(historyRow(rows, 1001));
		assertTrue(canceled.getIsCanceled() && !canceled.getIsRecallable());
	}

	@Test
	public void offlineStartRestoresThePaidOrder() throws Exception {
		paidOrder(launch());
		// later the app starts again, with no network
		SessionManager.waitingOrder = null;
		setOnline(false);
		HomeActivity home = launch();
		Order o = SessionManager.waitingOrder;
		assertEquals(1001, o.getIdorder());
		assertEquals("Paris Bercy", o.getStorename());
		assertEquals(5, o.getCart().products.get(0).getQty());
		// The store name, the first product's quantity of 5 and the price must all come back from
		// the file.
		assertEquals(2995, o.getPrice());
		// Home shows it; a tap opens its status
		assertTrue(home.findViewById(R.id.cur_order_category).isShown());
		tap(home, R.id.cur_order_category);
		OrderFinishedActivity fin = follow(home, OrderFinishedActivity.class);
		assertEquals("Votre commande n° 1001 est confirmée.",
				((TextView) fin.findViewById(R.id.order_description)).getText().toString());
		assertTrue(((TextView) fin.findViewById(R.id.order_status)).getText().toString().endsWith("Paris Bercy."));
	}
}
