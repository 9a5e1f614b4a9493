package com.dorvitor.g20.activities.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import com.dorvitor.android.dbpreferences.DBSharedPreferences;
import com.dorvitor.android.tools.Tools;
import com.dorvitor.g20.R;
import com.dorvitor.g20.activities.home.HomeActivity;
import com.dorvitor.g20.activities.order.OrderSummaryActivity;
import com.dorvitor.g20.activities.order.OrderingActivity;
import com.dorvitor.g20.tools.SessionManager;

/** Log in, silent autologin with the stored token, reset a forgotten password. */
public class LoginTest extends AccountTestBase {

	@Test
	public void logInFromHomeOpensTheAccount() {
		AccountActivity account = demoAccount();
		assertEquals(DEMO, SessionManager.curUser.login);
		assertEquals("Martin", SessionManager.curUser.lastname);
		assertNotNull(SessionManager.sessionId);
		// the answer that holds the session is not written to the device log
		assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains(SessionManager.sessionId)));
		// "stay connected" is ticked by default: the token is kept for the next start
		assertEquals(32, Tools.getAuthToken(account).length());
		assertEquals(DEMO, DBSharedPreferences.getInstance(account).getString("login", ""));
	}

	@Test
	public void formChecksAndWrongPassword() {
		HomeActivity home = launch();
		LoginActivity l = loginFromHome(home, "demo", DEMO_PWD);
		assertEquals(l.getString(R.string.err_login_inputs_invalid), shownText());
		answer(YES);
		type(l, R.id.login_id, DEMO);
		type(l, R.id.login_pwd, " ");
		tap(l, R.id.connect_btn);
		assertEquals(l.getString(R.string.err_login_inputs_invalid), shownText());
		answer(YES);
		type(l, R.id.login_pwd, "wrong");
		tap(l, R.id.connect_btn);
		waitForDialog(l.getString(R.string.err_login_mismatch));
		assertNull(SessionManager.curUser);
		assertTrue(!l.isFinishing());
	}

	/** The app starts again: the stored token opens a new session at Home, nothing typed. */
	@Test
	public void autologinAtHomeWithTheStoredToken() {
		demoAccount();
		String first = SessionManager.sessionId;
		SessionManager.sessionId = null;
		SessionManager.curUser = null;
		launch();
		waitFor(() -> SessionManager.curUser != null);
		assertEquals(DEMO, SessionManager.curUser.login);
		assertNotEquals(first, SessionManager.sessionId);
		assertTrue(!SessionManager.needLogin());
	}

	/** The session has expired (60 min) when the cart is validated: the token opens a new one, the cart goes. */
	@Test
	public void autologinWhenValidatingACart() {
		demoAccount();
		OrderingActivity o = cartAtFirstStore();
		String first = SessionManager.sessionId;
		SessionManager.sessionIdExpirationDate = new Date(System.currentTimeMillis() - 1000);
		tap(o, R.id.validate_order_btn);
		next(o, OrderSummaryActivity.class);
		assertNotEquals(first, SessionManager.sessionId);
	}

	/** 33001 (unknown token) and 33002 (its device logged out) clear the stored token silently. */
	@Test
	public void refusedTokensAreCleared() {
		AccountActivity account = demoAccount();
		String token = Tools.getAuthToken(account);
		tapBarButton(account, "mLogoutBtn"); // logout: the server forgets this device's connection
		waitFor(() -> account.isFinishing());
		for (String stored : new String[] { token, "0123456789abcdef0123456789abcdef" }) {
			DBSharedPreferences.getInstance(account).putString("AUTH_TOKEN", stored);
			HomeActivity home = launch();
			waitFor(() -> Tools.getAuthToken(home).isEmpty());
			assertNull(SessionManager.sessionId);
			assertNull(shownText());
		}
	}

	@Test
	public void resetPasswordFromTheLoginScreen() {
		HomeActivity home = launch();
		tap(home, R.id.account_category);
		LoginActivity l = follow(home, LoginActivity.class);
		tap(l, R.id.lost_password_btn);
		assertEquals(l.getString(R.string.err_login_empty), shownText());
		answer(YES);
		type(l, R.id.login_id, "inconnu@exemple.fr");
		tap(l, R.id.lost_password_btn);
		assertEquals(l.getString(R.string.reset_pwd_ask), shownText());
		answer(YES);
		waitForDialog(l.getString(R.string.err_login_unknown));
		answer(YES);
		type(l, R.id.login_id, DEMO);
		tap(l, R.id.lost_password_btn);
		answer(YES);
		waitForDialog(l.getString(R.string.reset_pwd_ok));
	}

	@Test
	public void resetPasswordFromTheProfileForm() {
		AccountActivity a = demoAccount();
		tap(a, R.id.lost_password_btn);
		assertEquals(a.getString(R.string.reset_pwd_ask), shownText());
		answer(YES);
		waitForDialog(a.getString(R.string.reset_pwd_ok));
	}
}
