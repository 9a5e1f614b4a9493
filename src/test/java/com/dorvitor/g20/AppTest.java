package com.dorvitor.g20;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dorvitor.g20.activities.home.AdsActivity;
import com.dorvitor.g20.activities.home.HomeActivity;
import com.dorvitor.stubs.backend.Backend;

/**
 * Base of the app's tests: the replacement backend runs beside the app, each test starts from a
 * fresh session, and helpers play the user's part (taps, waiting for answers, following the
 * activities that the app starts).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTest {

	protected Backend backend;

	@Before
	public void startBackend() throws Exception {
		resetStatics(com.dorvitor.g20.tools.SessionManager.class);
		resetStatics(com.dorvitor.android.platform.SessionManager.class);
		backend = Backend.start(Backend.configuredPort());
	}

	@After
	public void stopBackend() {
		backend.stop();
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
			shadowOf(Looper.getMainLooper()).idle();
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

	/** Starts the activity that from asked for last, as Android would, and returns it. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null)
			throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
		if (!intent.getComponent().getClassName().equals(expected.getName()))
			throw new AssertionError("started " + intent.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(expected, intent);
		return c.setup().get();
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
		shadowOf(Looper.getMainLooper()).idle();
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

	/** Taps a button of the dialog shown last (DialogInterface.BUTTON_POSITIVE, ...). */
	protected static void answer(int button) {
		dialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static final int YES = DialogInterface.BUTTON_POSITIVE;
	protected static final int NO = DialogInterface.BUTTON_NEGATIVE;
}
