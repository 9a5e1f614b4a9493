package com.dorvitor.g20.activities.account;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvitor.g20.AppTest;
import com.dorvitor.g20.R;
import com.dorvitor.g20.activities.home.HomeActivity;
import com.dorvitor.g20.activities.order.OrderingActivity;
import com.dorvitor.g20.tools.CartToggleButton;

/**
 * Helpers of the account and history tests: the login form filled from Home, the sign-up form,
 * finding and tapping what the screens show, a cart at the first store.
 */
public abstract class AccountTestBase extends AppTest {

	/** Home's account tile, then the login form filled and sent. */
	protected LoginActivity loginFromHome(HomeActivity home, String login, String pwd) {
		home.findViewById(R.id.account_category).performClick();
		LoginActivity l = follow(home, LoginActivity.class);
		type(l, R.id.login_id, login);
		type(l, R.id.login_pwd, pwd);
		tap(l, R.id.connect_btn);
		return l;
	}

	protected static void fillSignUpForm(CreateAccountActivity c, String email) {
		type(c, R.id.lastname, "Durand");
		type(c, R.id.firstname, "Paul");
		type(c, R.id.phone_number, "0698765432");
		type(c, R.id.zip, "75011");
		type(c, R.id.email, email);
		type(c, R.id.password, "secret1");
		type(c, R.id.confirm_password, "secret1");
	}

	/** A new account (paul@exemple.fr) made from the login screen with only its form filled. */
	protected void signUpQuickly() {
		LoginActivity l = loginFromHome(launch(), "", "");
		answer(YES);
		tap(l, R.id.create_account_btn);
		CreateAccountActivity c = follow(l, CreateAccountActivity.class);
		fillSignUpForm(c, "paul@exemple.fr");
		tap(c, R.id.next_btn);
		tap(c, R.id.validate_btn);
		waitFor(() -> shownText() != null);
		answer(YES);
	}

	/** Logs in with the demo account from Home and opens the account screen it leads to. */
	protected AccountActivity demoAccount() {
		LoginActivity l = loginFromHome(launch(), DEMO, DEMO_PWD);
		waitFor(() -> l.isFinishing());
		return follow(l, AccountActivity.class);
	}

	/** The first view under root whose text starts with this one (case ignored), or null. */
	protected static View findText(View root, String text) {
		if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().regionMatches(true, 0, text, 0, text.length()))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = findText(((ViewGroup) root).getChildAt(i), text);
				if (v != null)
					return v;
			}
		return null;
	}

	/** Clicks the view showing this text, or the first clickable view holding it. */
	protected static void tapText(Activity a, String text) {
		View v = findText(a.getWindow().getDecorView(), text);
		if (v == null)
			throw new AssertionError("no view shows " + text);
		while (!v.isClickable() && v.getParent() instanceof View)
			v = (View) v.getParent();
		v.performClick();
		idle();
	}

	/** Clicks a row of a list, as a tap on it would. */
	protected static void tapRow(ListView lv, int pos) {
		lv.performItemClick(null, pos, lv.getAdapter().getItemId(pos));
		idle();
	}

	/** Taps a button of the action bar's CartToggleButton (mCartBtn, mLogoutBtn, ...). */
	protected static void tapBarButton(Activity a, String field) {
		try {
			java.lang.reflect.Field f = CartToggleButton.class.getDeclaredField(field);
			f.setAccessible(true);
			((View) f.get(a.findViewById(R.id.toggle_cart))).performClick();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		idle();
	}

	/** The row of a list that shows this text, as the list lays it out. */
	protected static View row(ListView lv, String text) {
		waitFor(() -> findText(lv, text) != null);
		View v = findText(lv, text);
		while (v.getParent() != lv)
			v = (View) v.getParent();
		return v;
	}

	/** A cart of 26.32 EUR at the first store (8 tins of tuna, its loyalty offer declined), shown. */
	protected OrderingActivity cartAtFirstStore() {
		OrderingActivity o = order(1);
		tapText(o, "PROMOTIONS");
		View add = row((ListView) o.findViewById(R.id.product_list), "Thon au naturel").findViewById(R.id.product_add);
		add.performClick();
		answer(NO); // no loyalty card: the product is added all the same
		for (int i = 0; i < 7; i++)
			add.performClick();
		tapBarButton(o, "mCartBtn");
		return o;
	}

	/** The cart's validate button without a session: the login screen that it opens. */
	protected LoginActivity loginFromCart() {
		OrderingActivity o = cartAtFirstStore();
		tap(o, R.id.validate_order_btn);
		LoginActivity l = follow(o, LoginActivity.class);
		assertEquals(1006, l.getIntent().getIntExtra("calling-activity", 0));
		return l;
	}
}
