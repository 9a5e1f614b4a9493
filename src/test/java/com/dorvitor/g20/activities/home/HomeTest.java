/*
 * Robolectric tests of the Home screen and its splash, on the store helpers of StoresAppTest. They
 * check where each tile leads, that the action bar's title button opens Home, and the splash
 * timing: Home opens after 5 s or on a tap, and never after Back. Other tests cover the cart badge
 * once an order holds a product, the silent login with a stored token after the static session
 * fields are cleared, and the connectivity receiver, which is registered only while Home is
 * resumed.
 */
package com.dorvitor.g20.activities.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvitor.android.http.ConnectivityReceiver;
import com.dorvitor.g20.R;
import com.dorvitor.g20.activities.account.HistoryActivity;
import com.dorvitor.g20.activities.account.HistoryManager;
import com.dorvitor.g20.activities.account.LoginActivity;
import com.dorvitor.g20.activities.order.OrderingActivity;
import com.dorvitor.g20.activities.stores.StoresAppTest;
import com.dorvitor.g20.activities.stores.StoresListActivity;
import com.dorvitor.g20.data.MenuNode;
import com.dorvitor.g20.tools.SessionManager;

public class HomeTest extends StoresAppTest {

	@Test
	public void launcherOpensHomeWithFourTiles() {
		HomeActivity home = launch();
		String[] texts = new String[4];
		// ids[i] is expected to open opens[i]; the first two both open StoresListActivity and
		// differ only by the only_drive extra.
		int[] ids = { R.id.mycart_category, R.id.stores_category, R.id.history_category, R.id.account_category };
		Class<?>[] opens = { StoresListActivity.class, StoresListActivity.class, HistoryActivity.class, LoginActivity.class };
		for (int i = 0; i < 4; i++) {
			LinearLayout tile = (LinearLayout) home.findViewById(ids[i]);
			// The first child of each tile is its label.
			texts[i] = ((TextView) tile.getChildAt(0)).getText().toString();
			tap(home, ids[i]);
			Intent next = started(home, opens[i]);
			// only_drive is true for the cart tile (i == 0) and false for the stores tile (i ==
			// 1).
			if (i < 2)
				assertEquals(i == 0, next.getBooleanExtra("only_drive", false));
		}
		assertEquals("Mon drive|Magasins|Mes commandes|Mon compte", String.join("|", texts));
		// no paid order: no current order
		assertEquals(View.GONE, home.findViewById(R.id.cur_order_category).getVisibility());
	}

	/** The action bar's title button and the app's name are drawn, and a touch on the button opens Home. */
	@Test
	public void actionBarTitleLeadsHome() {
		HomeActivity home = launch();
		tap(home, R.id.stores_category);
		StoresListActivity list = follow(home, StoresListActivity.class);
		for (android.app.Activity a : new android.app.Activity[] { home, list }) {
			View title = (View) a.findViewById(R.id.title_btn).getParent();
			// Child 1 of the title button's parent is the app's name; a width above zero means it
			// was laid out.
			assertTrue(((ViewGroup) title).getChildAt(1).getWidth() > 0);
			touch(a, a.findViewById(R.id.title_btn));
			started(a, HomeActivity.class);
		}
	}

	@Test
	public void splashOpensHomeOnATapOrAfterFiveSeconds() {
		AdsActivity ads = Robolectric.buildActivity(AdsActivity.class).setup().get();
		assertNotNull(((ImageView) ads.findViewById(R.id.full_ad)).getDrawable());
		// At 4900 ms nothing has started; 100 ms more reaches 5000 ms and opens Home.
		ShadowLooper.idleMainLooper(4900, TimeUnit.MILLISECONDS);
		assertNull(shadowOf(ads).getNextStartedActivity());
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		follow(ads, HomeActivity.class);

		AdsActivity tapped = Robolectric.buildActivity(AdsActivity.class).setup().get();
		tap(tapped, R.id.full_ad);
		follow(tapped, HomeActivity.class);
		// After a tap, the 5 s delay running out does not open Home a second time.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertNull(shadowOf(tapped).getNextStartedActivity());

		// Back before the delay: the app is left, and Home does not open later
		org.robolectric.android.controller.ActivityController<AdsActivity> left = Robolectric.buildActivity(AdsActivity.class).setup();
		left.get().onBackPressed();
		assertTrue(left.get().isFinishing());
		// The splash is destroyed before the delay ends, so the pending opening of Home never
		// fires.
		left.pause().stop().destroy();
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertNull(shadowOf(left.get()).getNextStartedActivity());
	}

	/**
	 * Depth-first search in child order: the node itself if it is a product, otherwise the first
	 * product found under it, or null.
	 */
	private static MenuNode firstProduct(MenuNode n) {
		if (n.getType() == MenuNode.NODE_TYPE_PRODUCT)
			return n;
		for (int i = 0; i < n.getNbChildren(); i++) {
			MenuNode p = firstProduct(n.getMenuNode(i));
			if (p != null)
				return p;
		}
		return null;
	}

	@Test
	public void cartIconWithBadgeShowsWhenAnOrderExistsAndOpensTheCart() {
		setLocation(48.8600, 2.4400);
		HomeActivity home = launch();
		// With no order, the cart widget is kept invisible.
		assertEquals(View.INVISIBLE, ((View) cartWidget(home).getChildAt(0)).getVisibility());
		OrderingActivity o = newOrder(storeDetails(home, 2));
		// One product is put straight into the cart, so the badge below counts 1.
		SessionManager.curOrder.getCart().addToCart(firstProduct(SessionManager.curCatalog), o);
		tap(o, R.id.title_btn);
		home = follow(o, HomeActivity.class);

		ViewGroup cart = (ViewGroup) cartWidget(home).getChildAt(0);
		assertEquals(View.VISIBLE, cart.getVisibility());
		assertEquals("1", ((TextView) cart.getChildAt(1)).getText().toString());
		cart.getChildAt(0).performClick();
		Intent next = started(home, OrderingActivity.class);
		// The cart icon reopens ordering at store 2 with its cart shown.
		assertEquals(2, next.getIntExtra("store_id", -1));
		assertTrue(next.getBooleanExtra("show-cart", false));
	}

	@Test
	public void storedTokenLogsInSilentlyAndRefreshesHistory() throws Exception {
		logInFromHome(launch(), true);
		// the app starts again: a new process keeps only what is stored
		com.dorvitor.android.platform.SessionManager.sessionId = null;
		SessionManager.curUser = null;
		resetSingletons();
		HomeActivity home = launch();
		waitFor(() -> SessionManager.curUser != null);
		assertFalse(SessionManager.needLogin());
		assertEquals("Claire", SessionManager.curUser.firstname);
		// The silent login also refreshes the history, to the account's two orders.
		waitFor(() -> HistoryManager.getInstance(home).getAdapter().getDataCount() == 2);
	}

	@Test
	public void connectivityReceiverIsRegisteredWhileHomeIsShown() {
		HomeActivity home = launch();
		assertTrue(listening());
		// Pausing Home unregisters the receiver, and resuming registers it again.
		new Instrumentation().callActivityOnPause(home);
		assertFalse(listening());
		new Instrumentation().callActivityOnResume(home);
		assertTrue(listening());
	}

	/**
	 * True when any registered receiver for CONNECTIVITY_ACTION is a ConnectivityReceiver.
	 */
	private static boolean listening() {
		return shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(
				new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION)).stream()
				.anyMatch(r -> r instanceof ConnectivityReceiver);
	}
}
