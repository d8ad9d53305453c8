/*
 * Drives the app's account screens end to end under Robolectric: password reset by SMS code,
 * password change, city choice and logout. Each test starts from an account made by
 * registerAndLogin or from a trial user, opens screens with launch and waitForStarted, and checks
 * the outcomes through toasts, shared preferences, DataManager and the server object. Toasts are
 * matched with clickForToast, so only the toast a given click produces counts.
 */
package com.dalvotor.yellowpages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvotor.yellowpages.activity.AltPasswordActivity;
import com.dalvotor.yellowpages.activity.ChatActivity;
import com.dalvotor.yellowpages.activity.CityActivity;
import com.dalvotor.yellowpages.activity.GetPasswordActivity;
import com.dalvotor.yellowpages.activity.LoginActivity;
import com.dalvotor.yellowpages.activity.MainActivity;
import com.dalvotor.yellowpages.activity.PayActivity;
import com.dalvotor.yellowpages.entity.ChatEntity;
import com.dalvotor.yellowpages.entity.CityEntity;
import com.dalvotor.yellowpages.entity.DataCityEntity;
import com.dalvotor.yellowpages.manager.DataManager;
import com.dalvotor.yellowpages.utils.SharedPreferenceUtil;
import com.dalvotor.yellowpages.view.MyLetterListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Jobs: reset a forgotten password, change the password, choose a city, log out. */
public class AccountSettingsTest extends AppTestBase {

	/** Clicks and waits for the toast the click brings (earlier toasts don't count). */
	private static void clickForToast(Activity a, int id, String text) {
		// Clearing the toast record first means an identical toast left by an earlier click cannot
		// satisfy the wait.
		ShadowToast.reset();
		click(a, id);
		waitForToast(text);
	}

	/** MainActivity with the personal-center tab shown. */
	private static Activity personalCenter() {
		Activity main = launch(new Intent(app(), MainActivity.class));
		openPersonalCenter(main);
		return main;
	}

	/**
	 * Leaves the reset form with the phone number and a matching new password "654321" filled but
	 * no code, so callers can add or break one field at a time.
	 */
	private static GetPasswordActivity getPasswordScreen(String mobile) {
		Activity login = loginScreen();
		click(login, R.id.login_tv_getpassword);
		GetPasswordActivity get = launch(waitForStarted(login, GetPasswordActivity.class));
		type(get, R.id.getpassword_edt_phone, mobile);
		type(get, R.id.getpassword_edt_newpwd, "654321");
		type(get, R.id.getpassword_edt_repwd, "654321");
		return get;
	}

	@Test
	public void forgottenPasswordIsResetWithTheSmsCode() {
		String mobile = registerAndLogin();
		GetPasswordActivity get = getPasswordScreen(mobile);
		Button getCode = (Button) get.findViewById(R.id.getpassword_btn_getcode);
		clickForToast(get, R.id.getpassword_btn_getcode, "验证码已发送，请注意查收");
		// After one second of the countdown, the button is disabled and shows the remaining
		// seconds, which must be in the fifties, e.g. "59秒".
		idleFor(1000);
		assertFalse(getCode.isEnabled());
		assertTrue(getCode.getText().toString().matches("5\\d秒"));
		// A further 60 seconds outlasts the countdown, so the button is enabled again with its
		// retry label.
		idleFor(60000);
		assertTrue(getCode.isEnabled());
		assertEquals("重新获取", getCode.getText().toString());

		// The made-up code "12345" is rejected; the real code comes from server.smsCode for this
		// number.
		type(get, R.id.getpassword_edt_code, "12345");
		clickForToast(get, R.id.getpassword_btn_next, "验证码无效");
		type(get, R.id.getpassword_edt_code, server.smsCode(mobile));
		clickForToast(get, R.id.getpassword_btn_next, "密码重置成功，请登录");
		waitForStarted(get, LoginActivity.class);

		// Logging in with "654321" proves that the reset reached the server.
		logIn(mobile, "654321");
	}

	@Test
	public void resetFormChecksEntriesAndCodesAreLimited() {
		String mobile = registerAndLogin();
		GetPasswordActivity get = getPasswordScreen(mobile);
		// The checks fire in a fixed order: mismatch, then length, then missing code, then phone
		// format. Each step corrects the last input and breaks the next one.
		type(get, R.id.getpassword_edt_repwd, "654322");
		clickForToast(get, R.id.getpassword_btn_next, "两次密码输入不一致");
		type(get, R.id.getpassword_edt_newpwd, "12345");
		type(get, R.id.getpassword_edt_repwd, "12345");
		clickForToast(get, R.id.getpassword_btn_next, "密码不能少于6位");
		type(get, R.id.getpassword_edt_newpwd, "654321");
		type(get, R.id.getpassword_edt_repwd, "654321");
		clickForToast(get, R.id.getpassword_btn_next, "请输入验证码");
		type(get, R.id.getpassword_edt_phone, "1390000");
		type(get, R.id.getpassword_edt_code, "123456");
		clickForToast(get, R.id.getpassword_btn_next, "请输入正确的手机号");

		// three codes a day; unknown numbers get none
		type(get, R.id.getpassword_edt_phone, mobile);
		// Each send is followed by 61 seconds, so the countdown ends and the button can be clicked
		// for the next request.
		for (int i = 0; i < 3; i++) {
			clickForToast(get, R.id.getpassword_btn_getcode, "验证码已发送，请注意查收");
			idleFor(61000);
		}
		// The fourth request of the day is refused; no countdown starts, so the button stays
		// enabled.
		clickForToast(get, R.id.getpassword_btn_getcode, "抱歉，您今天已获取三次验证码");
		assertTrue(get.findViewById(R.id.getpassword_btn_getcode).isEnabled());

		// A number that was never registered is refused both when asking for a code and when
		// submitting.
		type(get, R.id.getpassword_edt_phone, newMobile());
		clickForToast(get, R.id.getpassword_btn_getcode, "该账号未注册");
		clickForToast(get, R.id.getpassword_btn_next, "该账号未注册");
	}

	@Test
	public void passwordIsChangedFromThePersonalCenter() {
		String mobile = registerAndLogin();
		Activity main = personalCenter();
		click(main, R.id.personal_layout_altpwd);
		Activity alt = launch(waitForStarted(main, AltPasswordActivity.class));
		// The order here is length, then equality of the two new entries, then the old password,
		// which only the server can check. The screen stays open after each failure.
		type(alt, R.id.altpassword_edt_oldpwd, "999999");
		type(alt, R.id.altpassword_edt_newpwd, "abcde");
		type(alt, R.id.altpassword_edt_repwd, "abcde");
		clickForToast(alt, R.id.altpassword_btn_save, "密码不能少于6位");
		type(alt, R.id.altpassword_edt_newpwd, "abcdef");
		clickForToast(alt, R.id.altpassword_btn_save, "两次输入的新密码不一样");
		type(alt, R.id.altpassword_edt_repwd, "abcdef");
		clickForToast(alt, R.id.altpassword_btn_save, "原密码错误");
		assertFalse(alt.isFinishing());

		// "123456" is the password registerAndLogin sets; success closes the screen, and the new
		// password then works at login.
		type(alt, R.id.altpassword_edt_oldpwd, "123456");
		clickForToast(alt, R.id.altpassword_btn_save, "修改成功");
		assertTrue(alt.isFinishing());
		logIn(mobile, "abcdef");
	}

	@Test
	public void trialUserHasNoPasswordChange() {
		tryWithoutAccount();
		Activity main = personalCenter();
		// A trial user has no password to change, so the row is hidden.
		assertEquals(View.GONE, main.findViewById(R.id.personal_layout_altpwd).getVisibility());
	}

	/** Rows of the city list as "letter:name". */
	private static List<String> rows(ListView list) {
		// Strings such as "Q:青岛" let a whole list be compared in one assertEquals.
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			CityEntity c = (CityEntity) list.getAdapter().getItem(i);
			rows.add(c.getLetter() + ":" + c.getName());
		}
		return rows;
	}

	@Test
	public void cityListPutsHotCitiesFirstAndLetterBarJumps() {
		Activity city = launch(new Intent(app(), CityActivity.class));
		ListView list = city.findViewById(R.id.city_lv_display);
		waitFor("city list", () -> list.getAdapter().getCount() > 0);
		// Hot cities come first under "#", followed by every city under its letter, so a hot city
		// such as 青岛 appears twice.
		assertEquals("[#:青岛, #:北京, #:上海, B:北京, G:广州, J:济南, Q:青岛, S:上海, Y:烟台]", rows(list).toString());

		MyLetterListView bar = city.findViewById(R.id.city_mllv_letter);
		// The bar is treated as 27 equal bands. A touch at 10.5 bands falls mid-band 10, which is
		// "J", and selects row 5, J:济南.
		float letter = bar.getHeight() / 27f; // "#", "A".."Z"
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, letter * 10.5f, 0)); // J
		assertEquals(5, list.getSelectedItemPosition());
		// Band 1 is "A", which has no city, so the selection stays where it was.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, letter * 1.5f, 0)); // A: no row
		assertEquals(5, list.getSelectedItemPosition());

		// With city JSON already stored in preferences, the screen builds its list from it: 青岛,
		// with is_hot 1, is listed under "#" and under Q, while 烟台 appears only under Y.
		SharedPreferenceUtil.setSharedStringData(app(), "sp_all_city_json",
				"{\"data\":[{\"name\":\"烟台\",\"code\":\"2013\",\"letter\":\"Y\",\"is_hot\":0,\"price\":200},"
						+ "{\"name\":\"青岛\",\"code\":\"2012\",\"letter\":\"Q\",\"is_hot\":1,\"price\":365}]}");
		Activity stored = launch(new Intent(app(), CityActivity.class));
		assertEquals("[#:青岛, Q:青岛, Y:烟台]", rows((ListView) stored.findViewById(R.id.city_lv_display)).toString());

		// leaving by back takes the letter overlay away with the screen
		ShadowWindowManagerImpl wm = Shadow.extract(stored.getWindowManager());
		// Snapshots the windows present before a second CityActivity is built, so only windows
		// that screen adds and leaves behind are counted.
		List<View> before = new ArrayList<View>(wm.getViews());
		ActivityController<CityActivity> back = Robolectric.buildActivity(CityActivity.class).setup();
		back.get().onBackPressed();
		back.pause().stop().destroy();
		List<View> left = new ArrayList<View>(wm.getViews());
		left.removeAll(before);
		// Zero means every window the screen added, including the letter overlay, was removed on
		// back and destroy.
		assertEquals(0, left.size());
	}

	/** Opens CityActivity from the personal center's city row and waits for its list. */
	private static ListView settingsCityList(Activity main) {
		click(main, R.id.personal_layout_change_city);
		// The city screen is started for a result, and its intent must carry from=setting.
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals("setting", pick.getStringExtra("from"));
		while (shadowOf(main).getNextStartedActivity() != null) {
			// started-activity records are shared: drop the ones already handled
		}
		// waitForStarted only looks at the oldest started record, so a leftover CityActivity entry
		// would make a later wait on main time out.
		ListView list = launch(pick).findViewById(R.id.city_lv_display);
		waitFor("city list", () -> list.getAdapter().getCount() > 0);
		return list;
	}

	@Test
	public void chosenCityReturnsToPayAndFromSettingsBecomesCurrent() {
		String mobile = registerAndLogin();
		Activity main = personalCenter();
		click(main, R.id.personal_layout_tovip);
		Activity pay = launch(waitForStarted(main, PayActivity.class));
		// Picking 北京 from the pay screen changes only the pay screen; the current-city preference
		// keeps 2012.
		pickCityByCode(pay, R.id.pay_layout_city, "1001");
		assertEquals("北京", text(pay, R.id.pay_tv_city));
		assertEquals("2012", SharedPreferenceUtil.getSharedStringData(app(), "sp_city_code_current"));

		// the current city (#:青岛) only closes the screen
		ListView list = settingsCityList(main);
		Activity city = (Activity) list.getContext();
		// Row 0 is the hot entry for the current city; choosing it closes the screen and starts
		// nothing.
		list.performItemClick(null, 0, 0);
		assertTrue(city.isFinishing());
		assertNull(shadowOf(city).getNextStartedActivity());

		list = settingsCityList(main);
		city = (Activity) list.getContext();
		// Choosing a different city restarts MainActivity as a new account and stores 1001 and 北京
		// as the current city.
		list.performItemClick(null, 1, 1); // #:北京
		Intent reopened = waitForStarted(city, MainActivity.class);
		assertTrue(reopened.getBooleanExtra("new_account", false));
		assertTrue(city.isFinishing());
		assertEquals("1001", SharedPreferenceUtil.getSharedStringData(app(), "sp_city_code_current"));
		assertEquals("北京", SharedPreferenceUtil.getSharedStringData(app(), "sp_city_name_current"));
		Activity again = launch(reopened);
		openPersonalCenter(again);
		assertEquals("当前城市：北京", text(again, R.id.personal_layout_current_city_text));

		// reported (the report is not awaited by the app): the server now lists 北京 among the user's cities
		waitForBackgroundWork();
		// Logging in again reloads the user's cities from the server, so 1001 being among them
		// shows the report arrived.
		logIn(mobile, "123456");
		List<String> codes = new ArrayList<String>();
		for (DataCityEntity c : DataManager.getInstance().getAllDataCity()) {
			codes.add(c.getLocalcity());
		}
		assertTrue(codes.toString(), codes.contains("1001"));
	}

	@Test
	public void logoutEndsTheSessionAndClearsLocalData() throws Exception {
		String mobile = registerAndLogin();
		// The token is kept so it can be put back after logout, to check that the server no longer
		// accepts it.
		String token = DataManager.getInstance().getToken();
		// A service message makes ChatActivity store at least one chat row, giving logout local
		// data to clear.
		server.postServiceMessage(mobile, "您好");

		Activity main = personalCenter();
		click(main, R.id.personal_layout_suggestion);
		launch(waitForStarted(main, ChatActivity.class));
		// The table may not exist yet, so it is checked before findAll. Checked exceptions are
		// rethrown unchecked because the lambda cannot throw them.
		waitFor("chat rows", () -> {
			try {
				return BaseApplication.getDbUtils().tableIsExist(ChatEntity.class)
						&& BaseApplication.getDbUtils().findAll(ChatEntity.class).size() > 0;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// Logout must clear the user, empty the token and drop the chat table.
		clickForToast(main, R.id.personal_layout_logout, "注销成功");
		waitForStarted(main, LoginActivity.class);
		assertNull(DataManager.getInstance().getUser());
		assertEquals("", DataManager.getInstance().getToken());
		assertFalse(BaseApplication.getDbUtils().tableIsExist(ChatEntity.class));

		// the server no longer accepts the old token
		SharedPreferenceUtil.setSharedStringData(app(), "sp_user_token", token);
		Activity again = launch(new Intent(app(), MainActivity.class));
		again.findViewById(R.id.main_tab_client).performClick();
		// waitFor's own idling only runs tasks already due, so each poll also advances the clock
		// by 100 ms to reach the delayed prompt.
		waitFor("login dialog", () -> {
			idleFor(100); // the login prompt is posted with a delay
			Dialog d = ShadowDialog.getLatestDialog();
			View text = d == null || !d.isShowing() ? null : d.findViewById(R.id.dialog_btn_tv_text);
			return text != null && "您的登录已失效，请重新登录".equals(((TextView) text).getText().toString());
		});
	}
}
