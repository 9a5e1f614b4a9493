package com.dorvitor.g20;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvitor.g20.activities.account.AccountActivity;
import com.dorvitor.g20.activities.account.CreateAccountActivity;
import com.dorvitor.g20.activities.account.HistoryActivity;
import com.dorvitor.g20.activities.account.HistoryAdapter;
import com.dorvitor.g20.activities.account.HistoryManager;
import com.dorvitor.g20.activities.account.LoginActivity;
import com.dorvitor.g20.activities.home.AdsActivity;
import com.dorvitor.g20.activities.home.HomeActivity;
import com.dorvitor.g20.activities.order.NodeCategoryFragment;
import com.dorvitor.g20.activities.order.OrderingActivity;
import com.dorvitor.g20.activities.stores.StoreAdapter;
import com.dorvitor.g20.activities.stores.StoreDetailsActivity;
import com.dorvitor.g20.activities.stores.StoreManager;
import com.dorvitor.g20.activities.stores.StoresListActivity;
import com.dorvitor.g20.tools.CartToggleButton;
import com.dorvitor.stubs.backend.Backend;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * Base of the app's tests: the replacement backend runs beside the app, each test starts from a
 * fresh session with the app's statics as a new process has them, and helpers play the user's part
 * (taps, waiting for answers, following the activities that the app starts, logging in, the way to a
 * store's ordering screen).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTest {

	protected Backend backend;

	@Before
	public void startBackend() throws Exception {
		resetStatics(com.dorvitor.g20.tools.SessionManager.class);
		resetStatics(com.dorvitor.android.platform.SessionManager.class);
		// the sign-up's and the account's profiles, cleared when their screens are destroyed, which
		// tests do not do
		CreateAccountActivity.user = null;
		AccountActivity.mEditingProfile = null;
		resetSingletons();
		backend = Backend.start(Backend.configuredPort());
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	/** Empties the store and history singletons, as in a fresh process. */
	protected static void resetSingletons() throws Exception {
		for (Class<?> c : new Class<?>[] { StoreManager.class, HistoryManager.class }) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/** Sets the static fields of a class back to the values its initialiser gives them. */
	private static void resetStatics(Class<?> cls) throws Exception {
		// field values as a fresh class would have them: those of a copy of the class
		Class<?> fresh = new ClassLoader(cls.getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (!name.equals(cls.getName()))
					return super.loadClass(name, resolve);
				try (java.io.InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
					byte[] b = in.readAllBytes();
					return defineClass(name, b, 0, b.length);
				} catch (java.io.IOException e) {
					throw new ClassNotFoundException(name, e);
				}
			}
		}.loadClass(cls.getName());
		for (Field f : cls.getDeclaredFields()) {
			int m = f.getModifiers();
			if (!Modifier.isStatic(m) || Modifier.isFinal(m))
				continue;
			f.setAccessible(true);
			Field ff = fresh.getDeclaredField(f.getName());
			ff.setAccessible(true);
			f.set(null, ff.get(null));
		}
	}

	/** Runs the main looper until cond holds, while the app's background requests go on. */
	protected static void waitFor(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			idle();
			if (cond.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Runs the main looper's due tasks. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The activity that from asked for last, checked, without starting it. */
	protected static Intent started(Activity from, Class<?> cls) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i == null ? null : i.getComponent().getClassName());
		return i;
	}

	/** Starts the activity that from asked for last, as Android would, and returns it. */
	protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
		return Robolectric.buildActivity(expected, started(from, expected)).setup().get();
	}

	/** Waits for the activity that from starts after an answer, and starts it. */
	protected static <T extends Activity> T next(Activity from, Class<T> cls) {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		return follow(from, cls);
	}

	/** The app from its launcher: the splash, then Home after the splash's delay. */
	protected HomeActivity launch() {
		AdsActivity ads = Robolectric.buildActivity(AdsActivity.class).setup().get();
		ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
		return follow(ads, HomeActivity.class);
	}

	protected static void tap(Activity a, int id) {
		View v = a.findViewById(id);
		if (v == null)
			throw new AssertionError("no view " + id);
		v.performClick();
		idle();
	}

	/** A finger's tap at the middle of the view, through the window as the screen hands it on. */
	protected static void touch(Activity a, View v) {
		idle();
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	protected static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Puts the device at this place, as its location provider would. */
	protected static void setLocation(double lat, double lng) {
		Context ctx = RuntimeEnvironment.getApplication();
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(l);
	}

	/** Takes the device off the network, or puts it back. */
	protected static void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** The dialog shown last, which the test then answers; fails when none is showing. */
	protected static AlertDialog dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (d == null || !d.isShowing())
			throw new AssertionError("no dialog is showing");
		return d;
	}

	/** The message of the dialog shown last. */
	protected static String dialogText() {
		return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
	}

	/** The message of the last alert dialog still showing, or null (progress dialogs are skipped). */
	protected static String shownText() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (d == null || !d.isShowing() || d instanceof ProgressDialog)
			return null;
		TextView t = (TextView) d.findViewById(android.R.id.message);
		return t == null ? null : t.getText().toString();
	}

	/** Waits for a dialog with this message. */
	protected static void waitForDialog(String message) {
		waitFor(() -> message.equals(shownText()));
	}

	/** Taps a button of the dialog shown last (DialogInterface.BUTTON_POSITIVE, ...). */
	protected static void answer(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	protected static final int YES = DialogInterface.BUTTON_POSITIVE;
	protected static final int NO = DialogInterface.BUTTON_NEGATIVE;

	/** The cart widget of the activity's action bar (its cart, info and logout buttons). */
	protected static CartToggleButton cartWidget(Activity a) {
		CartToggleButton w = find(a.getWindow().getDecorView());
		if (w == null)
			throw new AssertionError("no cart widget");
		return w;
	}

	private static CartToggleButton find(View v) {
		if (v instanceof CartToggleButton)
			return (CartToggleButton) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				CartToggleButton w = find(((ViewGroup) v).getChildAt(i));
				if (w != null)
					return w;
			}
		return null;
	}

	/** The cart icon of the action bar: the cart over the catalogue. */
	protected static void openCart(Activity a) {
		idle();
		cartWidget(a).findViewById(250).performClick();
		idle();
	}

	/** Home again, through the action bar's centre ("return") area. */
	protected static HomeActivity goHome(Activity a) {
		cartWidget(a).getChildAt(1).performClick();
		return follow(a, HomeActivity.class);
	}

	protected static final String DEMO = "demo@exemple.fr";
	protected static final String DEMO_PWD = "demo1234";

	/** Fills the login form with the demo account, sends it and waits for the screen to close. */
	protected static LoginActivity logIn(LoginActivity l) {
		type(l, R.id.login_id, DEMO);
		type(l, R.id.login_pwd, DEMO_PWD);
		tap(l, R.id.connect_btn);
		waitFor(() -> l.isFinishing());
		return l;
	}

	/**
	 * Home → "Mon compte" → the login screen, where the demo account logs in, "stay connected"
	 * ticked or not, → its account (checked, not started).
	 */
	protected static void logInFromHome(HomeActivity home, boolean stay) {
		tap(home, R.id.account_category);
		LoginActivity login = follow(home, LoginActivity.class);
		((CheckBox) login.findViewById(R.id.stay_connected_btn)).setChecked(stay);
		logIn(login);
		started(login, AccountActivity.class);
	}

	/** Home → "Mes commandes": the history, loaded. */
	protected static HistoryActivity history(HomeActivity home) {
		tap(home, R.id.history_category);
		HistoryActivity h = follow(home, HistoryActivity.class);
		waitFor(() -> HistoryManager.getInstance(h).getAdapter().getDataCount() > 0);
		return h;
	}

	/** The history row of the order. */
	protected static int historyRow(HistoryAdapter rows, int idorder) {
		int pos = 1;
		while (rows.getItem(pos).getIdorder() != idorder)
			pos++;
		return pos;
	}

	/** The last ordering screen reached, with its controller to pause and resume it. */
	protected ActivityController<OrderingActivity> ordering;

	/** From Home: "Mon drive", the click-and-collect store list, then this store's details. */
	protected static StoreDetailsActivity storeDetails(HomeActivity home, int storeId) {
		tap(home, R.id.mycart_category);
		return pickStore(follow(home, StoresListActivity.class), storeId);
	}

	protected static StoreDetailsActivity pickStore(StoresListActivity list, int storeId) {
		ListView lv = (ListView) list.findViewById(R.id.stores_list);
		waitFor(() -> lv.getAdapter().getCount() > 0);
		StoreAdapter a = (StoreAdapter) lv.getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			if (a.getStore(i).id == storeId)
				lv.performItemClick(null, i, i);
		return follow(list, StoreDetailsActivity.class);
	}

	/** The store's new-order button: the ordering screen, once its catalogue is shown. */
	protected OrderingActivity newOrder(StoreDetailsActivity details) {
		tap(details, R.id.new_order_btn);
		OrderingActivity o = startOrdering(details);
		waitFor(() -> shown(o) instanceof NodeCategoryFragment);
		return o;
	}

	/** Builds the ordering screen the activity asked for (as follow does) and keeps its controller. */
	protected OrderingActivity startOrdering(Activity from) {
		ordering = Robolectric.buildActivity(OrderingActivity.class, started(from, OrderingActivity.class)).setup();
		return ordering.get();
	}

	/** From the launcher to the catalogue of this store. */
	protected OrderingActivity order(int storeId) {
		return newOrder(storeDetails(launch(), storeId));
	}

	/** The backend's stores, to change them while the app runs. */
	@SuppressWarnings("unchecked")
	protected Map<Integer, JsonNode> backendStores() throws Exception {
		return (Map<Integer, JsonNode>) backendState("mStores");
	}

	protected Object backendState(String name) throws Exception {
		return field(field(backend, "mShop"), name);
	}

	protected static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The fragment shown in the ordering screen. */
	protected static Fragment shown(OrderingActivity o) {
		idle();
		return o.getSupportFragmentManager().findFragmentById(R.id.content_container);
	}
}
