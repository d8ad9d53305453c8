package com.dalvotor.yellowpages;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dalvotor.yellowpages.manager.DataManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Runs the app under Robolectric against one stand-in server for the whole test JVM, and gives each
 * test a fresh database and fresh app singletons.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected static StubServer server;

	static {
		try {
			server = StubServer.start(0);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		System.setProperty("yellowpages.server", server.url());
	}

	@Before
	public void resetAppState() throws Exception {
		BaseApplication.dbUtils = null;
		BaseApplication.getDbUtils();
		setStatic(DataManager.class, "mManager", null);
		setStatic(DataManager.class, "mDbUtils", BaseApplication.getDbUtils());
	}

	protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** A fresh mainland mobile number, so tests never share an account on the server. */
	protected static String newMobile() {
		return "139" + String.format("%08d", new Random().nextInt(100000000));
	}

	/** Runs the main looper (and lets server calls finish) until the condition holds. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		ShadowLooper.idleMainLooper();
	}

	protected static void waitForToast(String text) {
		waitFor("toast " + text, () -> text.equals(latestToast()));
	}

	/** Waits until the activity starts another one and returns that intent. */
	protected static Intent waitForStarted(Activity activity, Class<? extends Activity> cls) {
		waitFor(cls.getSimpleName(), () -> {
			Intent next = shadowOf(activity).peekNextStartedActivity();
			return next != null && cls.getName().equals(next.getComponent().getClassName());
		});
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Starts the activity the intent names, as the system would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T launch(Intent intent) {
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	protected static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	protected static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	protected static void click(Activity a, int id) {
		View v = a.findViewById(id);
		assertTrue("view not clickable", v.performClick());
	}

	// shared helper: registerAndLogin
	/**
	 * Registers a fresh mobile (password "123456", city 2012 青岛 picked in CityActivity) through
	 * the login screen's register link and RegisterActivity, and waits until it opens MainActivity:
	 * the user row and token are then stored. Returns the mobile.
	 */
	protected static String registerAndLogin() {
		String mobile = newMobile();
		Activity login = launch(new Intent(org.robolectric.RuntimeEnvironment.getApplication(),
				com.dalvotor.yellowpages.activity.LoginActivity.class));
		click(login, R.id.login_tv_regist);
		Activity register = launch(waitForStarted(login, com.dalvotor.yellowpages.activity.RegisterActivity.class));
		pickCityByCode(register, R.id.register_edt_city, "2012");
		type(register, R.id.register_edt_username, mobile);
		type(register, R.id.register_edt_pswd, "123456");
		type(register, R.id.register_edt_repswd, "123456");
		click(register, R.id.register_btn_next);
		waitForStarted(register, com.dalvotor.yellowpages.activity.MainActivity.class);
		return mobile;
	}

	/** Clicks the view that opens CityActivity for a result, picks the city row with the code and hands the result back. */
	protected static void pickCityByCode(Activity from, int viewId, String code) {
		click(from, viewId);
		org.robolectric.shadows.ShadowActivity.IntentForResult req = shadowOf(from).getNextStartedActivityForResult();
		Activity city = launch(req.intent);
		android.widget.ListView list = city.findViewById(R.id.city_lv_display);
		int[] row = {-1};
		waitFor("city " + code, () -> {
			android.widget.ListAdapter a = list.getAdapter();
			for (int i = 0; a != null && i < a.getCount(); i++) {
				if (code.equals(((com.dalvotor.yellowpages.entity.CityEntity) a.getItem(i)).getCode())) {
					row[0] = i;
					return true;
				}
			}
			return false;
		});
		list.performItemClick(null, row[0], list.getAdapter().getItemId(row[0]));
		shadowOf(from).receiveResult(req.intent, shadowOf(city).getResultCode(), shadowOf(city).getResultIntent());
	}

	// shared helper: latestToast
	/** Text of the latest toast; ToastUtil shows it in its own view (toast_tv_content). */
	protected static String latestToast() {
		android.widget.Toast t = ShadowToast.getLatestToast();
		View v = t == null || t.getView() == null ? null : t.getView().findViewById(R.id.toast_tv_content);
		return v != null ? ((TextView) v).getText().toString() : ShadowToast.getTextOfLatestToast();
	}
}
