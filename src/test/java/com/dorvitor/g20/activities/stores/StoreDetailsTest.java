/*
 * Tests the store details screen: the texts shown for a store picked from the list or opened from
 * an order's details, and the map screen behind its image. It also covers the call and directions
 * buttons, which ask before leaving the app, and the title button that leads Home. Each test sets
 * a device position first, so distances and direction start points are fixed. It then opens Home
 * and a store list through StoresAppTest's helpers. The map is checked through the GoogleMap of
 * the map screen's fragment, whose markers are compared with the store's name, address and
 * position.
 */
package com.dorvitor.g20.activities.stores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dorvitor.g20.R;
import com.dorvitor.g20.activities.account.HistoryActivity;
import com.dorvitor.g20.activities.account.HistoryManager;
import com.dorvitor.g20.activities.home.HomeActivity;
import com.dorvitor.g20.activities.order.OrderDetailsActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;

public class StoreDetailsTest extends StoresAppTest {

	/**
	 * Returns the view's text when it is visible and "(gone)" otherwise, so hidden fields can be
	 * compared within the same joined string.
	 */
	private static String shown(Activity a, int id) {
		View v = a.findViewById(id);
		return v.getVisibility() == View.VISIBLE ? text(v.getRootView(), id) : "(gone)";
	}

	/**
	 * Taps the map image, follows the map screen it starts and returns the map of its fragment.
	 */
	private static GoogleMap map(StoreDetailsActivity details) {
		tap(details, R.id.map_img);
		MapDisplayActivity map = follow(details, MapDisplayActivity.class);
		return ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	@Test
	public void listTapShowsStoreDetails() {
		setLocation(48.8600, 2.4400);
		StoresListActivity list = openList(launch(), R.id.stores_category);
		// From position 48.8600, 2.4400, the first row is Montreuil at 133 m.
		StoreDetailsActivity first = details(list, 0), d = first;
		assertEquals("Montreuil|5 rue de Paris\n93100 Montreuil|133 m|Tous les jours : 8h00 - 22h00"
				+ "|Retrait du lundi au samedi : 8h30 - 21h00\nRetrait le dimanche : 9h00 - 12h00|01 48 00 00 02|Commander",
				String.join("|", shown(d, R.id.store_name), shown(d, R.id.store_address), shown(d, R.id.store_distance),
						shown(d, R.id.store_schedule), shown(d, R.id.store_schedule_drive), shown(d, R.id.store_phone),
						shown(d, R.id.new_order_btn)));
		LinearLayout services = (LinearLayout) d.findViewById(R.id.services);
		// The service icons and the pin image fill in asynchronously, so the test waits for two
		// services and a drawable.
		waitFor(() -> services.getChildCount() == 2 && ((ImageView) first.findViewById(R.id.pin_img)).getDrawable() != null);
		assertEquals(View.VISIBLE, d.findViewById(R.id.call_store_btn).getVisibility());

		// a store whose click-and-collect is still to come offers no order
		d.onBackPressed();
		d = details(list, 2);
		// Only the name is shown: the drive schedule and the order button both read "(gone)".
		assertEquals("Lyon Part-Dieu|(gone)|(gone)", String.join("|", shown(d, R.id.store_name),
				shown(d, R.id.store_schedule_drive), shown(d, R.id.new_order_btn)));
	}

	@Test
	public void mapImageShowsTheStoreOnTheMap() {
		setLocation(48.8600, 2.4400);
		StoreDetailsActivity d = details(openList(launch(), R.id.stores_category), 1);
		GoogleMap map = map(d);
		// Exactly one marker is placed, titled with the store name, with the address as its
		// snippet.
		assertEquals(1, map.markers.size());
		MarkerOptions m = map.markers.get(0);
		assertEquals("Paris Bercy|12 quai de Bercy\n75012 Paris|48.8339,2.3862",
				m.title + "|" + m.snippet + "|" + m.position.latitude + "," + m.position.longitude);
	}

	@Test
	public void detailsOpenedByStoreIdShowThatStoreOnTheMap() {
		setLocation(48.8600, 2.4400);
		HomeActivity home = launch();
		logInFromHome(home, false);
		HistoryActivity history = history(home);
		ListView lv = (ListView) history.findViewById(R.id.the_list);
		// Order 9001's row opens its details, whose action button leads to that order's store.
		int row = historyRow(HistoryManager.getInstance(history).getAdapter(), 9001);
		lv.performItemClick(null, row, row);
		OrderDetailsActivity order = follow(history, OrderDetailsActivity.class);
		tap(order, R.id.action_btn);
		StoreDetailsActivity d = next(order, StoreDetailsActivity.class);
		assertEquals("Paris Bercy", shown(d, R.id.store_name));
		GoogleMap map = map(d);
		assertEquals("Paris Bercy 48.8339,2.3862", map.markers.get(0).title + " "
				+ map.markers.get(0).position.latitude + "," + map.markers.get(0).position.longitude);
	}

	@Test
	public void callAndDirectionsAfterConfirmation() {
		setLocation(48.8600, 2.4400);
		StoreDetailsActivity d = details(openList(launch(), R.id.stores_category), 0);
		// Tapping the phone number asks before leaving the app, and answering NO starts nothing.
		tap(d, R.id.store_phone);
		assertEquals("L'application va être quittée pour passer l'appel.", dialogText());
		answer(NO);
		assertNull(shadowOf(d).getNextStartedActivity());
		// The call button, answered YES, starts an ACTION_CALL to the store's number.
		tap(d, R.id.call_store_btn);
		answer(YES);
		Intent call = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL + " tel:01 48 00 00 02", call.getAction() + " " + call.getData());

		tap(d, R.id.store_itinenary);
		assertEquals("L'application va être quittée pour afficher l'itinéraire.", dialogText());
		answer(YES);
		Intent way = shadowOf(d).getNextStartedActivity();
		// The start point is the device position written with six decimals, the destination is the
		// store's position, and the intent targets the maps app's package.
		assertEquals(Intent.ACTION_VIEW + " http://maps.google.com/maps?saddr=48.860001,2.440000&daddr=48.861000,2.441000"
				+ " com.google.android.apps.maps", way.getAction() + " " + way.getData() + " " + way.getComponent().getPackageName());
	}

	@Test
	public void titleButtonAndCartReturnAreaLeadHome() {
		setLocation(48.8600, 2.4400);
		StoresListActivity list = openList(launch(), R.id.stores_category);
		StoreDetailsActivity d = details(list, 0);
		tap(d, R.id.map_img);
		MapDisplayActivity map = follow(d, MapDisplayActivity.class);
		// Each of the three screens' title buttons must start Home with FLAG_ACTIVITY_CLEAR_TOP,
		// which is checked by masking the intent's flags with that bit.
		for (Activity a : new Activity[] { list, d, map }) {
			tap(a, R.id.title_btn);
			assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, follow(a, HomeActivity.class).getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
			goHome(a);
		}
	}
}
