package com.dorvitor.g20.activities.order;

import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorvitor.g20.AppTest;
import com.dorvitor.g20.R;
import com.dorvitor.g20.activities.account.LoginActivity;
import com.dorvitor.g20.activities.home.HomeActivity;

/**
 * The user's way to checkout: Home, the click-and-collect stores, a store, its catalogue, products
 * into the cart, the cart and its validate button.
 */
public abstract class CheckoutBase extends AppTest {

	/** Catalogue → category tile → sub-category row → "+" on the product's row, times times. */
	protected static void add(OrderingActivity o, String category, String sub, String product, int times) {
		tapText(o, category.toUpperCase());
		ListView subs = (ListView) o.findViewById(R.id.product_list);
		shadowOf(subs).populateItems();
		tapText(o, sub);
		ListView products = (ListView) o.findViewById(R.id.product_list);
		shadowOf(products).populateItems();
		View row = text(o, product);
		while (row.getParent() != products)
			row = (View) row.getParent();
		for (int i = 0; i < times; i++) {
			row.findViewById(R.id.product_add).performClick();
			idle();
		}
		o.onBackPressed();
		o.onBackPressed();
		idle();
	}

	/** The cart's validate button. */
	protected static void validate(OrderingActivity o) {
		tap(o, R.id.validate_order_btn);
	}

	/** Home → Paris Bercy's catalogue → 5 "Café en grains" (29.95 €) → the cart. */
	protected OrderingActivity cart(HomeActivity home) {
		OrderingActivity o = newOrder(storeDetails(home, 1));
		add(o, "Épicerie", "Petit-déjeuner", "Café en grains", 5);
		openCart(o);
		return o;
	}

	/** From Home to the order summary of that cart, logging in at its validation. */
	protected OrderSummaryActivity summary(HomeActivity home) {
		OrderingActivity o = cart(home);
		validate(o);
		LoginActivity login = follow(o, LoginActivity.class);
		logIn(login);
		return next(login, OrderSummaryActivity.class);
	}

	/** Picks the first hour, accepts the terms, taps the i-th payment method. */
	protected static void pay(OrderSummaryActivity sum, int i) {
		pickHour(sum, 0);
		tap(sum, R.id.conditions_checkbox);
		payButton(sum, i).performClick();
	}

	/** Pays that cart by card, the billing page accepting: the order status at the end of the tunnel. */
	protected OrderFinishedActivity paidOrder(HomeActivity home) throws Exception {
		backend.setPaymentDecision(p -> true);
		OrderSummaryActivity sum = summary(home);
		pay(sum, 0);
		OrderPayBoxActivity paybox = next(sum, OrderPayBoxActivity.class);
		billingReturns(paybox);
		return next(paybox, OrderFinishedActivity.class);
	}

	/** Taps the action bar's info icon. */
	protected static void tapInfo(Activity a) {
		idle();
		for (View v : views(cartWidget(a)))
			if (v instanceof ImageButton && v.isShown() && v.getParent() instanceof LinearLayout)
				v.performClick();
		idle();
	}

	/** Taps the pickup-hour field once the hours are in, and picks the hour at index i of the popup. */
	protected static String pickHour(OrderSummaryActivity sum, int i) {
		EditText take = (EditText) sum.findViewById(R.id.take_input);
		PopupWindow popup;
		long end = System.currentTimeMillis() + 15000;
		do {
			idle();
			long t = SystemClock.uptimeMillis();
			take.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
			take.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
			idle();
			popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		} while ((popup == null || !popup.isShowing()) && System.currentTimeMillis() < end);
		ListView hours = (ListView) popup.getContentView();
		shadowOf(hours).performItemClick(i);
		idle();
		return take.getText().toString();
	}

	/** The payment method buttons of the summary, in order. */
	protected static View payButton(OrderSummaryActivity sum, int i) {
		return ((ViewGroup) sum.findViewById(R.id.order_btn_cont)).getChildAt(i);
	}

	/**
	 * Plays the browser's part on the payment page that the activity loaded: fetches the page and
	 * hands its return URL to the activity's WebViewClient, as the page's redirection would.
	 */
	protected static void billingReturns(OrderPayBoxActivity paybox) throws Exception {
		WebView web = (WebView) paybox.findViewById(R.id.webview);
		String url = shadowOf(web).getLastLoadedUrl();
		String page;
		try (InputStream in = new URL(url).openStream()) {
			page = new String(in.readAllBytes(), "UTF-8");
		}
		Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
		m.find();
		shadowOf(web).getWebViewClient().onPageStarted(web, m.group(1).replace("&amp;", "&"), null);
	}

	protected static List<View> views(View root) {
		List<View> out = new ArrayList<View>();
		out.add(root);
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
			out.addAll(views(((ViewGroup) root).getChildAt(i)));
		return out;
	}

	/** The shown text view whose text starts with text. */
	protected static TextView text(Activity a, String text) {
		for (View v : views(a.getWindow().getDecorView()))
			if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().startsWith(text))
				return (TextView) v;
		throw new AssertionError("no text " + text);
	}

	/** Taps the shown text, as the user taps the button or tile that holds it. */
	protected static void tapText(Activity a, String text) {
		View v = text(a, text);
		while (!v.hasOnClickListeners() && !(v.getParent() instanceof ListView))
			v = (View) v.getParent();
		if (v.getParent() instanceof ListView) {
			ListView l = (ListView) v.getParent();
			shadowOf(l).performItemClick(l.getPositionForView(v));
		} else
			v.performClick();
		idle();
	}
}
