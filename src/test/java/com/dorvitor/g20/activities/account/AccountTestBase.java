package com.dorvitor.g20.activities.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

import org.junit.Before;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowAlertDialog;

import com.dorvitor.g20.AppTest;
import com.dorvitor.g20.R;
import com.dorvitor.g20.activities.home.HomeActivity;
import com.dorvitor.g20.activities.order.OrderingActivity;
import com.dorvitor.g20.activities.stores.StoreDetailsActivity;
import com.dorvitor.g20.activities.stores.StoreManager;
import com.dorvitor.g20.activities.stores.StoresListActivity;
import com.dorvitor.g20.tools.CartToggleButton;
import com.dorvitor.g20.tools.SessionManager;

/**
 * Helpers of the account and history tests: typing into the screens' fields, logging in with the
 * demo account, waiting for the popups the answers bring.
 */
public abstract class AccountTestBase extends AppTest {

	/**
	 * The app's own statics of this area, as a new process has them: the sign-up's and the
	 * account's profiles (cleared when their screens are destroyed, which tests do not do) and the
	 * history and store singletons.
	 */
	@Before
	public void resetAccountStatics() throws Exception {
		CreateAccountActivity.user = null;
		AccountActivity.mEditingProfile = null;
		for (Class<?> c : new Class<?>[] { HistoryManager.class, StoreManager.class }) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	protected static final String DEMO = "demo@exemple.fr";
	protected static final String DEMO_PWD = "demo1234";

	protected static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	protected static void type(Activity a, int id, String text) {
		type(a.getWindow().getDecorView(), id, text);
	}

	/** Home's account tile, then the login form filled and sent. */
	protected LoginActivity loginFromHome(HomeActivity home, String login, String pwd) {
		home.findViewById(R.id.account_category).performClick();
		LoginActivity l = follow(home, LoginActivity.class);
		type(l, R.id.login_id, login);
		type(l, R.id.login_pwd, pwd);
		tap(l, R.id.connect_btn);
		return l;
	}

	/** Fills the login form with the demo account, sends it and waits for the screen to close. */
	protected static LoginActivity logIn(LoginActivity l) {
		type(l, R.id.login_id, DEMO);
		type(l, R.id.login_pwd, DEMO_PWD);
		tap(l, R.id.connect_btn);
		waitFor(() -> l.isFinishing());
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
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks a row of a list, as a tap on it would. */
	protected static void tapRow(ListView lv, int pos) {
		lv.performItemClick(null, pos, lv.getAdapter().getItemId(pos));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a button of the action bar's CartToggleButton (mBtn the cart, mBtn4 logout, ...). */
	protected static void tapBarButton(Activity a, String field) {
		try {
			java.lang.reflect.Field f = CartToggleButton.class.getDeclaredField(field);
			f.setAccessible(true);
			((View) f.get(a.findViewById(R.id.toggle_cart))).performClick();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The row of a list that shows this text, as the list lays it out. */
	protected static View row(ListView lv, String text) {
		waitFor(() -> findText(lv, text) != null);
		View v = findText(lv, text);
		while (v.getParent() != lv)
			v = (View) v.getParent();
		return v;
	}

	/** Home's "my cart" tile, the first click-and-collect store, its new-order button: the store's catalogue. */
	protected OrderingActivity openFirstStore(HomeActivity home) {
		tap(home, R.id.mycart_category);
		StoresListActivity list = follow(home, StoresListActivity.class);
		ListView lv = (ListView) list.findViewById(R.id.stores_list);
		waitFor(() -> lv.getAdapter().getCount() > 0);
		tapRow(lv, 0);
		StoreDetailsActivity details = follow(list, StoreDetailsActivity.class);
		tap(details, R.id.new_order_btn);
		OrderingActivity o = follow(details, OrderingActivity.class);
		waitFor(() -> SessionManager.curCatalog != null && o.mCatalogFrag != null && o.mCatalogFrag.getView() != null);
		return o;
	}

	/** A cart of 26.32 EUR at the first store (8 tins of tuna, its loyalty offer declined), shown. */
	protected OrderingActivity cartAtFirstStore() {
		OrderingActivity o = openFirstStore(launch());
		tapText(o, "PROMOTIONS");
		View add = row((ListView) o.findViewById(R.id.product_list), "Thon au naturel").findViewById(R.id.product_add);
		add.performClick();
		answer(NO); // no loyalty card: the product is added all the same
		for (int i = 0; i < 7; i++)
			add.performClick();
		tapBarButton(o, "mBtn");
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

	/** The message of the last alert dialog still showing, or null (progress dialogs are skipped). */
	protected static String shownText() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (d == null || !d.isShowing() || d instanceof android.app.ProgressDialog)
			return null;
		TextView t = (TextView) d.findViewById(android.R.id.message);
		return t == null ? null : t.getText().toString();
	}

	/** Waits for a dialog with this message. */
	protected static void waitForText(String msg) {
		waitFor(() -> msg.equals(shownText()));
	}
}
