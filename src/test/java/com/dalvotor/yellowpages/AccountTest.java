/*
 * Tests login, trial use without an account and registration, each through the real screens.
 * Inputs are fed in the order the screens validate them, and results are read back from
 * DataManager and the "sp_" preferences. The located city comes from the LocationClient.PROP_CITY
 * system property, which clearLocation removes after each test so it cannot leak into the next
 * one.
 */
package com.dalvotor.yellowpages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.ListAdapter;

import com.baidu.location.LocationClient;
import com.dalvotor.yellowpages.activity.MainActivity;
import com.dalvotor.yellowpages.activity.RegisterActivity;
import com.dalvotor.yellowpages.entity.AccountEntity;
import com.dalvotor.yellowpages.entity.DataCityEntity;
import com.dalvotor.yellowpages.entity.UserEntity;
import com.dalvotor.yellowpages.manager.DataManager;
import com.dalvotor.yellowpages.utils.SharedPreferenceUtil;
import com.dalvotor.yellowpages.view.DeleteEditText;

import org.junit.After;
import org.junit.Test;

/** Jobs: log in, try without an account, register. */
public class AccountTest extends AppTestBase {

	@After
	public void clearLocation() {
		System.clearProperty(LocationClient.PROP_CITY);
	}

	private static String pref(String key) {
		return SharedPreferenceUtil.getSharedStringData(app(), key);
	}

	/** Clicks the button and checks the toast it shows at once. */
	private static void expectToast(Activity a, int button, String text) {
		// These validations answer synchronously, so the toast is read straight after the click
		// without waiting.
		click(a, button);
		assertEquals(text, latestToast());
	}

	/** A fresh install: no prefs, empty database (the server keeps its accounts). */
	private void freshInstall() throws Exception {
		// Clears the preferences and drops the user and account tables, while the server still
		// keeps the account just registered.
		app().getSharedPreferences("yellowpages_config", 0).edit().clear().commit();
		BaseApplication.getDbUtils().dropTable(UserEntity.class);
		BaseApplication.getDbUtils().dropTable(AccountEntity.class);
	}

	@Test
	public void loginChecksInputThenLogsInAndRemembersUser() throws Exception {
		String mobile = registerAndLogin();
		// The account made by registerAndLogin still exists on the server, so the login below must
		// succeed from a blank local state.
		freshInstall();

		Activity a = loginScreen();
		expectToast(a, R.id.login_btn_login, "请输入用户名");
		type(a, R.id.login_edt_username, "12345");
		expectToast(a, R.id.login_btn_login, "请输入密码");
		// Spaces around "12345" do not count, so the seven-character entry is still reported as
		// too short.
		type(a, R.id.login_edt_pswd, " 12345 ");
		expectToast(a, R.id.login_btn_login, "密码不能少于6位");
		type(a, R.id.login_edt_pswd, "123456");
		// With a valid password, the username "12345" fails the mobile-number check.
		expectToast(a, R.id.login_btn_login, "用户名为手机号格式");
		type(a, R.id.login_edt_username, mobile);
		// The server rejects the wrong password, and no token is stored.
		type(a, R.id.login_edt_pswd, "654321");
		click(a, R.id.login_btn_login);
		waitForToast("账号或密码错误");
		assertEquals("", DataManager.getInstance().getToken());

		type(a, R.id.login_edt_pswd, "123456");
		click(a, R.id.login_btn_login);
		Intent main = waitForStarted(a, MainActivity.class);
		assertEquals("登录成功", latestToast());
		// On a fresh install the login counts as a new account. Type "1" and city 2012/青岛 come
		// from the registered user.
		assertTrue(main.getBooleanExtra("new_account", false));
		assertFalse(DataManager.getInstance().getToken().isEmpty());
		UserEntity user = DataManager.getInstance().getUser();
		assertEquals(mobile, user.getUserName());
		assertEquals("1", user.getType());
		assertEquals("2012", pref("sp_city_code_current"));
		assertEquals("青岛", pref("sp_city_name_current"));
		assertEquals(mobile, pref("sp_last_login_user"));

		// next time the number is filled in and offered as a suggestion
		DeleteEditText name = loginScreen().findViewById(R.id.login_edt_username);
		assertEquals(mobile, name.getText().toString());
		ListAdapter suggestions = name.getAdapter();
		assertEquals(1, suggestions.getCount());
		assertEquals(mobile, suggestions.getItem(0));
	}

	@Test
	public void tryWithoutAccountCreatesTrialUserInLocatedCityOrQingdao() {
		// the phone's device id, which keys the trial account
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000017");
		registerAndLogin();
		// after a real account, the trial counts as a new account in 青岛 and forgets the last user
		assertTrue(tryWithoutAccount().getBooleanExtra("new_account", false));
		assertTrialUser("2012", "青岛");
		assertEquals("2012", pref("sp_city_code_current"));
		assertEquals("青岛", pref("sp_city_name_current"));
		assertEquals("", pref("sp_last_login_user"));

		// With a located city set, the trial user takes that city, 济南 with code 2001, instead of
		// 青岛.
		System.setProperty(LocationClient.PROP_CITY, "济南市");
		assertTrue(tryWithoutAccount().getBooleanExtra("to_home_page", false));
		assertTrialUser("2001", "济南");
	}

	/**
	 * Checks the trial user: type "0", named by the device id set above, exactly one data city
	 * with the given code and name, and a non-empty token.
	 */
	private static void assertTrialUser(String code, String cityName) {
		UserEntity user = DataManager.getInstance().getUser();
		assertEquals("0", user.getType());
		assertEquals("860000000000017", user.getUserName());
		assertEquals(1, user.getDataCities().size());
		DataCityEntity city = user.getDataCities().get(0);
		assertEquals(code, city.getLocalcity());
		assertEquals(cityName, city.getCityName());
		assertFalse(DataManager.getInstance().getToken().isEmpty());
	}

	@Test
	public void registerChecksInputInOrderThenRegistersWithPickedCity() {
		Activity login = loginScreen();
		click(login, R.id.login_tv_regist);
		Activity a = launch(waitForStarted(login, RegisterActivity.class));
		// Without the location property, the city field starts with the location-failure text.
		assertEquals("定位失败", text(a, R.id.register_edt_city));
		// Each click corrects the last input and exposes the next check: empty name, number
		// format, empty password, missing confirmation, mismatch, length, then missing city.
		// "12345" typed twice passes the mismatch check but fails the length check.
		expectToast(a, R.id.register_btn_next, "用户名不能为空");
		type(a, R.id.register_edt_username, "1390000");
		expectToast(a, R.id.register_btn_next, "手机号输入有误");
		String mobile = newMobile();
		type(a, R.id.register_edt_username, mobile);
		expectToast(a, R.id.register_btn_next, "密码不能为空");
		type(a, R.id.register_edt_pswd, "12345");
		expectToast(a, R.id.register_btn_next, "请确认密码");
		type(a, R.id.register_edt_repswd, "123456");
		expectToast(a, R.id.register_btn_next, "两次输入的密码不一致");
		type(a, R.id.register_edt_repswd, "12345");
		expectToast(a, R.id.register_btn_next, "密码不能少于6位");
		type(a, R.id.register_edt_pswd, "123456");
		type(a, R.id.register_edt_repswd, "123456");
		expectToast(a, R.id.register_btn_next, "请选择城市");

		// Picking 2001 fills the field with 济南, and that code becomes the user's first data city
		// and current city.
		pickCityByCode(a, R.id.register_edt_city, "2001");
		assertEquals("济南", text(a, R.id.register_edt_city));
		click(a, R.id.register_btn_next);
		Intent main = waitForStarted(a, MainActivity.class);
		assertEquals("注册成功", latestToast());
		assertTrue(main.getBooleanExtra("new_account", false));
		assertFalse(DataManager.getInstance().getToken().isEmpty());
		UserEntity user = DataManager.getInstance().getUser();
		assertEquals(mobile, user.getUserName());
		assertEquals("2001", user.getDataCities().get(0).getLocalcity());
		assertEquals("2001", pref("sp_city_code_current"));
		assertEquals("济南", pref("sp_city_name_current"));
		assertEquals(mobile, pref("sp_last_login_user"));
	}

	@Test
	public void registerTakesLocatedCityAndRejectsTakenNumber() {
		System.setProperty(LocationClient.PROP_CITY, "烟台市");
		String mobile = newMobile();
		// The same number is registered twice. The first run succeeds with the located city
		// 烟台/2013; the second is refused by the server and starts no activity.
		for (int i = 0; i < 2; i++) {
			Activity a = launch(new Intent(app(), RegisterActivity.class));
			assertEquals("烟台", text(a, R.id.register_edt_city));
			type(a, R.id.register_edt_username, mobile);
			type(a, R.id.register_edt_pswd, "123456");
			type(a, R.id.register_edt_repswd, "123456");
			click(a, R.id.register_btn_next);
			if (i == 0) {
				waitForStarted(a, MainActivity.class);
				assertEquals("2013", pref("sp_city_code_current"));
			} else {
				waitForToast("该手机号已存在，请使用其他号码");
				assertEquals(null, shadowOf(a).getNextStartedActivity());
			}
		}
	}
}
