/*
 * Provides the shared base for the app's Robolectric tests: one StubServer per JVM, with its URL
 * published in the yellowpages.server property. Before each test it resets the server's failure
 * settings, the database and the DataManager statics. Helpers drive screens the way a user would
 * (launch, type, click) and then block in waitFor, which alternates running the main looper with
 * short sleeps so server threads can answer. Flow helpers such as registerAndLogin, logIn and
 * pickCityByCode chain these steps.
 */
package com.dalvotor.yellowpages;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvotor.yellowpages.activity.CompanyDetailActivity;
import com.dalvotor.yellowpages.activity.CompanyListActivity;
import com.dalvotor.yellowpages.activity.LoginActivity;
import com.dalvotor.yellowpages.activity.MainActivity;
import com.dalvotor.yellowpages.activity.RegisterActivity;
import com.dalvotor.yellowpages.entity.CityEntity;
import com.dalvotor.yellowpages.entity.IndustryEntity;
import com.dalvotor.yellowpages.manager.DataManager;
import com.lidroid.xutils.HttpUtils;
import com.yingnet.widget.wheel.WheelView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.Collection;
import java.util.Random;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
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
			// A static initializer cannot throw checked exceptions, so a failed start is wrapped.
			// The property is set here so it exists before any test starts app code.
			server = StubServer.start(0);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		System.setProperty("yellowpages.server", server.url());
	}

	@Before
	public void resetAppState() throws Exception {
		// Clears the server's failing set and failPath left by a previous test.
		server.failing.clear();
		server.failPath = null;
		// Nulling the cached instance makes getDbUtils create a new one, which DataManager is then
		// given below so both use the same instance.
		BaseApplication.dbUtils = null;
		BaseApplication.getDbUtils();
		// Reflection resets DataManager's private statics, so each test gets a new singleton bound
		// to the new database.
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
		// "139" plus eight zero-padded digits makes 11 digits, e.g. 42 gives 13900000042. Random
		// draws make a clash between tests unlikely.
		return "139" + String.format("%08d", new Random().nextInt(100000000));
	}

	/** Runs the main looper (and lets server calls finish) until the condition holds. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		// The 15-second limit is wall-clock time because the server answers on real threads; the
		// 20 ms sleep gives them that time.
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
		// One more pass after the condition holds runs anything its callback posted.
		ShadowLooper.idleMainLooper();
	}

	protected static void waitForToast(String text) {
		waitFor("toast " + text, () -> text.equals(latestToast()));
	}

	/** Waits until the activity starts another one and returns that intent. */
	protected static Intent waitForStarted(Activity activity, Class<? extends Activity> cls) {
		waitFor(cls.getSimpleName(), () -> {
			// peek leaves the record in place while polling, and only the oldest record is
			// examined, so an unrelated start queued first makes this wait time out.
			Intent next = shadowOf(activity).peekNextStartedActivity();
			return next != null && cls.getName().equals(next.getComponent().getClassName());
		});
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Starts the activity the intent names, as the system would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T launch(Intent intent) {
		try {
			// The class comes from the intent's component, so the intent must name an explicit
			// class; setup takes the activity through create, start and resume.
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	protected static void idleFor(long ms) {
		// Advances the main looper's clock and runs delayed tasks that fall due within the span,
		// which waitFor alone does not do.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	protected static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	protected static void click(Activity a, int id) {
		View v = a.findViewById(id);
		// performClick returns false when no click listener is attached, so a view without a
		// handler fails here.
		assertTrue("view not clickable", v.performClick());
	}

	/**
	 * Registers a fresh mobile (password "123456", city 2012 青岛 picked in CityActivity) through
	 * the login screen's register link and RegisterActivity, and waits until it opens MainActivity:
	 * the user row and token are then stored. Returns the mobile.
	 */
	protected static String registerAndLogin() {
		String mobile = newMobile();
		Activity login = loginScreen();
		click(login, R.id.login_tv_regist);
		Activity register = launch(waitForStarted(login, RegisterActivity.class));
		pickCityByCode(register, R.id.register_edt_city, "2012");
		type(register, R.id.register_edt_username, mobile);
		type(register, R.id.register_edt_pswd, "123456");
		type(register, R.id.register_edt_repswd, "123456");
		click(register, R.id.register_btn_next);
		waitForStarted(register, MainActivity.class);
		return mobile;
	}

	/** Clicks the view that opens CityActivity for a result, picks the city row with the code and hands the result back. */
	protected static void pickCityByCode(Activity from, int viewId, String code) {
		click(from, viewId);
		// The request is taken before the city screen runs, so the same intent can be passed back
		// to receiveResult.
		ShadowActivity.IntentForResult req = shadowOf(from).getNextStartedActivityForResult();
		Activity city = launch(req.intent);
		ListView list = city.findViewById(R.id.city_lv_display);
		// A one-element array lets the lambda record the row it found.
		int[] row = {-1};
		waitFor("city " + code, () -> {
			ListAdapter a = list.getAdapter();
			for (int i = 0; a != null && i < a.getCount(); i++) {
				if (code.equals(((CityEntity) a.getItem(i)).getCode())) {
					row[0] = i;
					return true;
				}
			}
			return false;
		});
		// The click makes CityActivity set its result; receiveResult then delivers that code and
		// intent to from, as onActivityResult would.
		list.performItemClick(null, row[0], list.getAdapter().getItemId(row[0]));
		shadowOf(from).receiveResult(req.intent, shadowOf(city).getResultCode(), shadowOf(city).getResultIntent());
	}

	/** Text of the latest toast; ToastUtil shows it in its own view (toast_tv_content). */
	protected static String latestToast() {
		android.widget.Toast t = ShadowToast.getLatestToast();
		// Falls back to the plain toast text when there is no custom view with toast_tv_content.
		View v = t == null || t.getView() == null ? null : t.getView().findViewById(R.id.toast_tv_content);
		return v != null ? ((TextView) v).getText().toString() : ShadowToast.getTextOfLatestToast();
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	protected static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	protected static String text(Activity a, int id) {
		return text(a.findViewById(id));
	}

	/** The list's own adapter, behind any header and footer. */
	protected static ListAdapter unwrap(ListView lv) {
		ListAdapter a = lv.getAdapter();
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	protected static Activity loginScreen() {
		return launch(new Intent(app(), LoginActivity.class));
	}

	/** Logs in through LoginActivity; returns the MainActivity intent it starts. */
	protected static Intent logIn(String mobile, String password) {
		Activity login = loginScreen();
		type(login, R.id.login_edt_username, mobile);
		type(login, R.id.login_edt_pswd, password);
		click(login, R.id.login_btn_login);
		return waitForStarted(login, MainActivity.class);
	}

	/** Taps the login screen's try-without-account button; returns the MainActivity intent it starts. */
	protected static Intent tryWithoutAccount() {
		Activity login = loginScreen();
		click(login, R.id.login_btn_try);
		return waitForStarted(login, MainActivity.class);
	}

	/** Shows the main screen's personal-center tab and returns its view. */
	protected static View openPersonalCenter(Activity main) {
		main.findViewById(R.id.main_tab_personal).performClick();
		// Gives the tab's fragment transaction 100 ms of looper time to commit before the fragment
		// is looked up by the tag "personal".
		idleFor(100);
		return ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("personal").getView();
	}

	/** Home -> the industry 101 -> its company list, loaded. */
	protected static CompanyListActivity openCompanyList(Activity main) {
		ListView industries = (ListView) main.findViewById(R.id.lv_industry);
		waitFor("industries", () -> industries.getAdapter() != null && industries.getAdapter().getCount() > 0);
		// Finds the row whose trade is "101"; getAsInt throws if there is none.
		int row = IntStream.range(0, industries.getAdapter().getCount())
				.filter(i -> "101".equals(((IndustryEntity) industries.getAdapter().getItem(i)).getTrade())).findFirst().getAsInt();
		// Clicks the row view built by the adapter's getView rather than calling performItemClick
		// on the list.
		industries.getAdapter().getView(row, null, industries).performClick();
		CompanyListActivity list = launch(waitForStarted(main, CompanyListActivity.class));
		ListView lv = (ListView) list.findViewById(R.id.acitivty_company_listview);
		waitFor("companies", () -> lv.getAdapter() != null && lv.getAdapter().getCount() > 2);
		return list;
	}

	/** Company list -> the first company's detail, loaded. */
	protected static CompanyDetailActivity openFirstCompany(CompanyListActivity list) {
		ListView lv = (ListView) list.findViewById(R.id.acitivty_company_listview);
		lv.performItemClick(null, 1, 0);
		CompanyDetailActivity detail = launch(waitForStarted(list, CompanyDetailActivity.class));
		waitFor("detail", () -> ((TextView) detail.findViewById(R.id.company_detail_address)).getText().length() > 0);
		return detail;
	}

	/** Sets the reminder dialog's wheels to the time, enters the text, presses OK and waits for the server's OK. */
	protected static void setReminder(Dialog dialog, Calendar at, String text) {
		((WheelView) dialog.findViewById(R.id.wheel_month)).setCurrentItem(at.get(Calendar.MONTH));
		((WheelView) dialog.findViewById(R.id.wheel_day)).setCurrentItem(at.get(Calendar.DAY_OF_MONTH) - 1);
		((WheelView) dialog.findViewById(R.id.wheel_hour)).setCurrentItem(at.get(Calendar.HOUR_OF_DAY));
		((WheelView) dialog.findViewById(R.id.wheel_minute)).setCurrentItem(at.get(Calendar.MINUTE));
		((TextView) dialog.findViewById(R.id.et_content)).setText(text);
		// The wheels above take zero-based indexes: Calendar months already start at 0, the day is
		// shifted by one (the 5th is index 4), and hours and minutes are used as they are.
		assertTrue(dialog.findViewById(R.id.bn_ok).performClick());
		waitForToast("设置提醒成功");
	}

	/**
	 * Waits until the app's AsyncTasks and server calls have all finished and the main thread has run
	 * what they handed back (quiet for three polls in a row, as one callback may start the next).
	 */
	protected static void waitForBackgroundWork() {
		// The serial executor's private mActive and mTasks are read by reflection under the
		// executor's own lock.
		Object serial = AsyncTask.SERIAL_EXECUTOR;
		ThreadPoolExecutor http = (ThreadPoolExecutor) field(HttpUtils.class, null, "POOL");
		int[] quiet = {0};
		waitFor("background work", () -> {
			ShadowLooper.idleMainLooper();
			boolean idle;
			synchronized (serial) {
				idle = field(serial.getClass(), serial, "mActive") == null
						&& ((Collection<?>) field(serial.getClass(), serial, "mTasks")).isEmpty();
			}
			// Idle also requires the HTTP pool to have completed every task it was given and the
			// main looper to have nothing queued.
			idle = idle && http.getCompletedTaskCount() == http.getTaskCount() && shadowOf(Looper.getMainLooper()).isIdle();
			// Any busy poll resets the count, e.g. idle, idle, busy starts over from 0.
			quiet[0] = idle ? quiet[0] + 1 : 0;
			return quiet[0] == 3;
		});
	}

	/**
	 * Reads a possibly private field by reflection, with owner null for statics. Reflection
	 * failures become unchecked so that lambdas can call it.
	 */
	private static Object field(Class<?> cls, Object owner, String name) {
		try {
			Field f = cls.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
