/*
 * Robolectric tests that log in with the demo account from Home, edit the account screen and check
 * both the dialogs it shows and the static fields of SessionManager (curUser, sessionId). Each
 * test gets its AccountActivity from demoAccount, types into fields, saves with next_btn, then
 * waits for the dialog that the asynchronous save ends with and answers it. Errors found on the
 * device are read at once with shownText, while server answers need waitFor or waitForDialog. The
 * connectivity tests change what the app sees as online and send the system broadcast by hand, so
 * that the screen's receiver reacts.
 */
package com.dorvitor.g20.activities.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.app.ActionBar;
import android.widget.EditText;
import android.widget.ListView;

import com.dorvitor.android.tools.Tools;
import com.dorvitor.g20.R;
import com.dorvitor.g20.activities.home.HomeActivity;
import com.dorvitor.g20.activities.stores.StoreAdapter;
import com.dorvitor.g20.activities.stores.StoresListActivity;
import com.dorvitor.g20.tools.SessionManager;

/** The account screen: profile, favourite stores, opt-ins, log out, connectivity. */
public class AccountTest extends AccountTestBase {

	/**
	 * next_btn is the profile form's save button, so every edit test saves through this one tap.
	 */
	private static void save(AccountActivity a) {
		tap(a, R.id.next_btn);
	}

	@Test
	public void editAndSaveTheProfile() {
		AccountActivity a = demoAccount();
		assertEquals("Martin", ((EditText) a.findViewById(R.id.lastname)).getText().toString());
		type(a, R.id.lastname, "Dupont");
		save(a);
		// The save is answered asynchronously, so curUser is read only once the success dialog is
		// up; read earlier, it could still hold "Martin".
		waitForDialog(a.getString(R.string.edition_account_ok));
		assertEquals("Dupont", SessionManager.curUser.lastname);
	}

	/** A changed email needs the current password, checked by userCheckPass. */
	@Test
	public void changedEmailAsksForTheCurrentPassword() {
		AccountActivity a = demoAccount();
		type(a, R.id.email, "claire@exemple.fr");
		save(a);
		// Errors are joined one per line, each ending in "\n", so even a single error carries a
		// trailing newline.
		assertEquals(a.getString(R.string.err_pwd_empty_change_login) + "\n", shownText());
		// The error popup is dismissed before the form is typed into again.
		answer(YES);
		type(a, R.id.cur_password, "wrong");
		save(a);
		waitForDialog(a.getString(R.string.err_password_incorrect));
		answer(YES);
		// After the refused password the session still holds the old login, so nothing of the edit
		// was applied.
		assertEquals(DEMO, SessionManager.curUser.login);
		type(a, R.id.cur_password, DEMO_PWD);
		save(a);
		waitForDialog(a.getString(R.string.edition_account_ok));
		assertEquals("claire@exemple.fr", SessionManager.curUser.login);
	}

	/** A new password is checked by a login with the current one, then saved; it opens the next session. */
	@Test
	public void changedPasswordIsVerifiedThenSaved() {
		AccountActivity a = demoAccount();
		type(a, R.id.password, "nouveau1");
		type(a, R.id.confirm_password, "nouveau2");
		save(a);
		// The mismatch between "nouveau1" and "nouveau2" is read without any wait, so this check
		// runs on the device before any request is sent.
		assertEquals(a.getString(R.string.err_pwd_confirm) + "\n", shownText());
		answer(YES);
		type(a, R.id.confirm_password, "nouveau1");
		type(a, R.id.cur_password, "wrong");
		save(a);
		// A wrong current password gives err_cur_login_mismatch here, not the
		// err_password_incorrect of an email change, since it is checked by a login.
		waitForDialog(a.getString(R.string.err_cur_login_mismatch));
		answer(YES);
		type(a, R.id.cur_password, DEMO_PWD);
		save(a);
		waitForDialog(a.getString(R.string.edition_account_ok));
		// Logging out and then logging in from Home with "nouveau1" proves that the new password
		// was saved on the server side.
		tapBarButton(a, "mLogoutBtn");
		waitFor(() -> a.isFinishing());
		LoginActivity l = loginFromHome(launch(), DEMO, "nouveau1");
		waitFor(() -> l.isFinishing());
		follow(l, AccountActivity.class);
	}

	/** A store picked in the click-and-collect list is saved at once and heads the store lists. */
	@Test
	public void favouriteStorePickedAndSaved() {
		AccountActivity a = demoAccount();
		// Tab 1 holds the favourite stores and the opt-ins; idle lets its views be built before
		// they are read.
		a.getSupportActionBar().getTabAt(1).select();
		idle();
		assertEquals("Paris Bercy", ((EditText) a.findViewById(R.id.fav_store_1)).getText().toString());
		assertEquals("Montreuil", ((EditText) a.findViewById(R.id.fav_store_2)).getText().toString());
		tap(a, R.id.fav_store_1);
		// The pick intent is only peeked, so follow can still open the list from it, and it is
		// kept to route the result back.
		Intent pick = shadowOf(a).peekNextStartedActivityForResult().intent;
		StoresListActivity list = follow(a, StoresListActivity.class);
		ListView lv = (ListView) list.findViewById(R.id.stores_list);
		tapRow(lv, lv.getPositionForView(row(lv, "Montreuil")));
		assertTrue(list.isFinishing());
		// Robolectric hands no result from one activity to another by itself, so the list's result
		// code and intent are delivered by hand.
		shadowOf(a).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertEquals("Montreuil", ((EditText) a.findViewById(R.id.fav_store_1)).getText().toString());
		// The field changes at once, but curUser only once the save is answered, hence the wait.
		waitFor(() -> "Montreuil".equals(SessionManager.curUser.getFavStoreName()));

		// With a location set, the full list has a position to sort by; the favourite is still
		// expected at row 0.
		setLocation(48.8566, 2.3522);
		HomeActivity home = launch();
		tap(home, R.id.stores_category);
		StoresListActivity all = follow(home, StoresListActivity.class);
		ListView rows = (ListView) all.findViewById(R.id.stores_list);
		// The store rows load asynchronously, so the adapter is empty at first.
		waitFor(() -> rows.getAdapter().getCount() > 0);
		assertEquals("Montreuil", ((StoreAdapter) rows.getAdapter()).getStore(0).name);
	}

	/** An opt-in change goes out 2 s after the last tap, with update_account. */
	@Test
	public void optInSentAfterItsDelay() {
		AccountActivity a = demoAccount();
		a.getSupportActionBar().getTabAt(1).select();
		idle();
		assertFalse(SessionManager.curUser.isOptInSMS());
		tap(a, R.id.opt_in_sms_btn);
		// One second after the tap the change has not gone out; one more second reaches the 2 s
		// delay, and waitFor covers the request.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(SessionManager.curUser.isOptInSMS());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		waitFor(() -> SessionManager.curUser.isOptInSMS());
		// The mail opt-in stays on, so the update keeps the opt-in that was not tapped.
		assertTrue(SessionManager.curUser.isOptInMail());
		// the session keeps its own profile: a refused new e-mail stays out of it
		a.getSupportActionBar().getTabAt(0).select();
		idle();
		type(a, R.id.email, "claire@exemple.fr");
		type(a, R.id.cur_password, "wrong");
		save(a);
		waitForDialog(a.getString(R.string.err_password_incorrect));
		assertEquals(DEMO, SessionManager.curUser.login);
	}

	@Test
	public void logOutClearsTheSession() {
		AccountActivity a = demoAccount();
		tapBarButton(a, "mLogoutBtn");
		waitFor(() -> a.isFinishing());
		// Logout clears all three static fields and the stored token; getAuthToken then gives an
		// empty string, not null.
		assertNull(SessionManager.sessionId);
		assertNull(SessionManager.curUser);
		assertNull(AccountActivity.mEditingProfile);
		assertEquals("", Tools.getAuthToken(a));
		// the account tile asks for a login again, the last one filled in
		HomeActivity home = launch();
		tap(home, R.id.account_category);
		LoginActivity l = follow(home, LoginActivity.class);
		// The login form opens with the last login used, DEMO, already filled in.
		assertEquals(DEMO, ((EditText) l.findViewById(R.id.login_id)).getText().toString());
	}

	/**
	 * setOnline only changes what a connectivity check returns; the broadcast is what reaches the
	 * registered receivers, and idle runs them.
	 */
	private static void setConnected(boolean online) {
		setOnline(online);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
	}

	/**
	 * Each tab keeps its enabled state as a Boolean tag, and both tabs must carry the expected
	 * value.
	 */
	private static boolean tabsEnabled(Activity a, boolean enabled) {
		ActionBar bar = ((AccountActivity) a).getSupportActionBar();
		return Boolean.valueOf(enabled).equals(bar.getTabAt(0).getTag()) && Boolean.valueOf(enabled).equals(bar.getTabAt(1).getTag());
	}

	@Test
	public void tabsFollowConnectivity() {
		AccountActivity a = demoAccount();
		assertTrue(tabsEnabled(a, true));
		setConnected(false);
		assertTrue(tabsEnabled(a, false));
		assertEquals(a.getString(R.string.err_no_connectivity), shownText());
		answer(YES);
		a.getSupportActionBar().getTabAt(1).select();
		idle();
		// Selecting a tab while offline shows the same popup again.
		assertEquals(a.getString(R.string.err_no_connectivity), shownText());
		answer(YES);
		setConnected(true);
		assertTrue(tabsEnabled(a, true));
		// Once back online no popup is left showing.
		assertNull(shownText());
	}
}
