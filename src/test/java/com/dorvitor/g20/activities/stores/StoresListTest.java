package com.dorvitor.g20.activities.stores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.dorvitor.g20.R;
import com.dorvitor.g20.activities.account.HistoryActivity;
import com.dorvitor.g20.activities.home.HomeActivity;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class StoresListTest extends StoresAppTest {

	@Test
	public void storesTileListsStoresByDistanceWebOrderFirst() {
		setLocation(48.8600, 2.4400);
		HomeActivity home = launch();
		StoresListActivity list = openList(home, R.id.stores_category);
		assertEquals(Arrays.asList("Montreuil -  Drive (133 m)", "Paris Bercy -  Drive (4.9 km)",
				"Lyon Part-Dieu -  Drive (390.1 km)", "Lille Centre (202.6 km)"), rows(list));
	}

	@Test
	public void loggedInUserSeesFavouriteStoreFirst() {
		setLocation(48.8600, 2.4400);
		HomeActivity home = launch();
		logInFromHome(home, false);
		StoresListActivity list = openList(home, R.id.stores_category);
		assertEquals(Arrays.asList("Paris Bercy -  Drive Mon magasin (4.9 km)", "Montreuil -  Drive (133 m)",
				"Lyon Part-Dieu -  Drive (390.1 km)", "Lille Centre (202.6 km)"), rows(list));
	}

	/** A favourite missing from the list (its click-and-collect stopped) takes no row: every listed store shows. */
	@Test
	public void favouriteOutsideTheListHidesNoStore() throws Exception {
		setLocation(48.8600, 2.4400);
		HomeActivity home = launch();
		logInFromHome(home, false);
		((ObjectNode) backendStores().get(1)).put("iswo", false);
		StoresListActivity list = openList(home, R.id.mycart_category);
		assertEquals(Arrays.asList("Montreuil -  Drive ouvert (133 m)", "Lyon Part-Dieu -  Drive bientôt (390.1 km)"), rows(list));
	}

	@Test
	public void withoutLocationOrNetworkAPopupLeadsBackHome() {
		HomeActivity home = launch();
		tap(home, R.id.stores_category);
		StoresListActivity list = follow(home, StoresListActivity.class);
		assertEquals("Impossible de vous localiser.", dialogText());
		answer(YES);
		follow(list, HomeActivity.class);

		setLocation(48.8600, 2.4400);
		setOnline(false);
		tap(home, R.id.stores_category);
		list = follow(home, StoresListActivity.class);
		assertEquals("Aucune connexion Internet.", dialogText());
		answer(YES);
		follow(list, HomeActivity.class);
	}

	@Test
	public void cartTileListsClickAndCollectStoresFromTheLocation() throws Exception {
		List<String> requests = recordRequests();
		setLocation(48.8600, 2.4400);
		HomeActivity home = launch();
		StoresListActivity list = openList(home, R.id.mycart_category);
		assertEquals(Arrays.asList("Montreuil -  Drive ouvert (133 m)", "Paris Bercy -  Drive ouvert (4.9 km)",
				"Lyon Part-Dieu -  Drive bientôt (390.1 km)"), rows(list));
		String sent = requests.stream().filter(r -> r.startsWith("/ws/get_stores")).findFirst().get();
		assertTrue(sent, sent.contains("\"coords\":\"48.860001,2.440000\"") && sent.contains("\"isweborder\":true"));
	}

	@Test
	public void historyNewOrderRowListsClickAndCollectStores() {
		setLocation(48.8600, 2.4400);
		HomeActivity home = launch();
		logInFromHome(home, false);
		tap(home, R.id.history_category);
		HistoryActivity history = follow(home, HistoryActivity.class);
		waitFor(() -> history.findViewById(R.id.the_button) != null);
		history.findViewById(R.id.the_button).performClick();
		StoresListActivity list = follow(history, StoresListActivity.class);
		waitFor(() -> list.mAdapter.getCount() > 0);
		assertEquals(3, rows(list).size());
	}

	@Test
	public void searchFieldSearchesStores() {
		setLocation(48.8600, 2.4400);
		HomeActivity home = launch();
		StoresListActivity list = openList(home, R.id.stores_category);
		EditText field = (EditText) list.findViewById(R.id.search_input);
		field.setText("  ");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("Veuillez saisir une ville ou un code postal.", dialogText());
		answer(YES);

		field.setText(" lille ");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> list.mAdapter.getCount() == 1);
		assertEquals(Arrays.asList("Lille Centre (202.6 km)"), rows(list));

		// click-and-collect lists search click-and-collect stores only
		list.onBackPressed();
		StoresListActivity drive = openList(home, R.id.mycart_category);
		field = (EditText) drive.findViewById(R.id.search_input);
		field.setText("lille");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> drive.mAdapter.getCount() == 0);
		field.setText("lyon");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> drive.mAdapter.getCount() == 1);
		assertEquals(Arrays.asList("Lyon Part-Dieu -  Drive bientôt (390.1 km)"), rows(drive));
	}
}
