package com.dorvitor.g20.activities.order;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvitor.g20.AppTest;
import com.dorvitor.g20.R;
import com.dorvitor.g20.data.MenuNode;
import com.dorvitor.g20.tools.SessionManager;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Base of the ordering tests: helpers to find and tap what the ordering screen shows (the way to it
 * is AppTest's).
 */
public abstract class OrderTestBase extends AppTest {

	protected static void tapSearch(OrderingActivity o) {
		((ViewGroup) cartWidget(o).getChildAt(0)).getChildAt(2).performClick();
		idle();
	}

	/** The count on the cart icon. */
	protected static String badge(OrderingActivity o) {
		return ((TextView) ((ViewGroup) cartWidget(o).getChildAt(0)).getChildAt(1)).getText().toString();
	}

	/** Lets the fly-to-cart animation end (500 ms). */
	protected static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	protected static View view(OrderingActivity o, int id) {
		return shown(o).getView().findViewById(id);
	}

	protected static String text(OrderingActivity o, int id) {
		return ((TextView) view(o, id)).getText().toString();
	}

	/** The product list of the shown fragment (products, search results or cart lines). */
	protected static ListView list(OrderingActivity o) {
		for (int id : new int[] { R.id.product_list, R.id.search_results, R.id.cart_list })
			if (view(o, id) != null)
				return (ListView) view(o, id);
		return null;
	}

	/** Names of the rows of the shown list, joined with '|'. */
	protected static String rows(OrderingActivity o) {
		ListView lv = list(o);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			names.add(((MenuNode) lv.getAdapter().getItem(i)).getName());
		return String.join("|", names);
	}

	private static int pos(ListView lv, String name) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (((MenuNode) lv.getAdapter().getItem(i)).getName().equals(name))
				return i;
		throw new AssertionError("no row " + name);
	}

	/** Taps the row of this product or sub-category. */
	protected static void tapRow(OrderingActivity o, String name) {
		ListView lv = list(o);
		lv.performItemClick(null, pos(lv, name), pos(lv, name));
		idle();
	}

	/** The shown row of this product. */
	protected static View row(OrderingActivity o, String name) {
		ListView lv = list(o);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		return lv.getChildAt(pos(lv, name) - lv.getFirstVisiblePosition());
	}

	/** A text of this product's row. */
	protected static String rowText(OrderingActivity o, String name, int id) {
		return ((TextView) row(o, name).findViewById(id)).getText().toString();
	}

	/** Taps a button of this product's row. */
	protected static void tapInRow(OrderingActivity o, String name, int id) {
		row(o, name).findViewById(id).performClick();
		idle();
	}

	/** The product shown by the details screen. */
	protected static String details(OrderingActivity o) {
		return shown(o) instanceof ProductPortraitDetailsFragment ? text(o, R.id.product_name) : null;
	}

	/** Taps the clickable view that holds this text. */
	protected static void tapText(Activity a, String text) {
		View v = findText(a.getWindow().getDecorView(), text);
		if (v == null)
			throw new AssertionError("no text " + text);
		while (!v.hasOnClickListeners())
			v = (View) v.getParent();
		v.performClick();
		idle();
	}

	private static View findText(View v, String text) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = findText(((ViewGroup) v).getChildAt(i), text);
				if (f != null)
					return f;
			}
		return null;
	}

	/** Opens the filter of the shown list and picks this entry. */
	protected static void filter(OrderingActivity o, String entry) {
		view(o, R.id.filter_bt).performClick();
		idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] items = shadowOf(d).getItems();
		for (int i = 0; i < items.length; i++)
			if (items[i].toString().equals(entry))
				shadowOf(d).clickOnItem(i);
		idle();
	}

	/** Goes to the list of a top category, then of its sub-category. */
	protected static void browse(OrderingActivity o, String category, String sub) {
		tapText(o, category);
		tapRow(o, sub);
	}

	/** Number of this product in the cart. */
	protected static int qty(String name) {
		int n = 0;
		for (MenuNode p : SessionManager.curOrder.getCart().products)
			if (p.getName().equals(name))
				n += p.getQty();
		return n;
	}

	/** A product as the backend sells it in a store, to change it while the app runs. */
	@SuppressWarnings("unchecked")
	protected ObjectNode backendProduct(int store, int id) throws Exception {
		return ((Map<Integer, Map<Integer, ObjectNode>>) backendState("mProducts")).get(store).get(id);
	}
}
