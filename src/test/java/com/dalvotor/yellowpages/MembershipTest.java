/*
 * Drives the membership flows through Robolectric against the test server inherited from
 * AppTestBase: paying through the pay screen and its Alipay web page, redeeming an activation
 * code, being routed by account state, and editing the personal center. Each test registers a
 * fresh user through register(), which keeps the new mobile in a field so later logins in the same
 * test can reuse it with password "123456". Results are read back from the DataManager singleton,
 * shared preferences and the server itself, so the assertions cover both what the screens show and
 * what was stored. The check and touch helpers end with a short idle so that posted UI work has
 * run before anything is asserted.
 */
package com.dalvotor.yellowpages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvotor.yellowpages.activity.AboutUsActivity;
import com.dalvotor.yellowpages.activity.AlipayActivity;
import com.dalvotor.yellowpages.activity.MainActivity;
import com.dalvotor.yellowpages.activity.PayActivity;
import com.dalvotor.yellowpages.activity.RegisterActivity;
import com.dalvotor.yellowpages.constants.InterfaceConstants;
import com.dalvotor.yellowpages.entity.UserEntity;
import com.dalvotor.yellowpages.manager.DataManager;
import com.dalvotor.yellowpages.utils.SharedPreferenceUtil;

import java.net.URLDecoder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Jobs: membership by payment or activation code, and the personal center. */
public class MembershipTest extends AppTestBase {

	/**
	 * Set by register(); logIn calls and server.markPaid read it, so it only holds the right
	 * account after register() has run in the current test.
	 */
	private String mobile;

	@Test
	public void payingOpensAlipayPageWhichLeavesUserUnpaid() {
		Activity main = register().get();
		openPersonalCenter(main).findViewById(R.id.personal_layout_tovip).performClick();
		Activity pay = launch(waitForStarted(main, PayActivity.class));
		// A newly registered user's pay screen opens on 青岛 with the 365元 default total.
		assertEquals("青岛", text(pay, R.id.pay_tv_city));
		assertEquals("365元", text(pay, R.id.tv_total));

		// months from the popup, then one more person with the plus button
		click(pay, R.id.rl_month);
		ListView months = (ListView) shadowOf(app()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.lv_month);
		// Position 1 of the month list is the 3-month option, as the next assertion confirms.
		months.performItemClick(null, 1, 1);
		assertEquals("3个月", text(pay, R.id.tv_month));
		touch(pay.findViewById(R.id.iv_people_plus));
		assertEquals("2", text(pay, R.id.et_people));
		// The total is 2 people at 120 each for 3 months, so 240; the Alipay URL below carries the
		// same numbers as price=120, quantity=2, total=240.
		assertEquals("240元", text(pay, R.id.tv_total));

		check(pay, R.id.pay_rb_wechat);
		click(pay, R.id.pay_btn_topay);
		// No WeChat app is installed in the test environment, so this payment choice ends in a
		// toast and the pay screen stays put.
		assertEquals("未安装微信，暂不能使用微信支付，请选择支付宝支付", latestToast());

		check(pay, R.id.pay_rb_alipay);
		click(pay, R.id.pay_btn_topay);
		// The intent is kept so it can relaunch the Alipay page later and act as the request when
		// the result is fed back.
		Intent toAlipay = waitForStarted(pay, AlipayActivity.class);
		Activity alipay = launch(toAlipay);
		WebView web = (WebView) alipay.findViewById(R.id.alipay_view);
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.contains("city=2012&price=120&quantity=2&total=240"));
		// the page's 返回 link leads to pay_return/stop, which closes the screen unpaid
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, InterfaceConstants.URL_ROOT + "pay_return/stop");
		assertTrue(alipay.isFinishing());
		// Robolectric does not deliver the finished screen's result on its own, so the cancelled
		// result is handed to the pay screen by hand. The pay screen must stay open and the user
		// must remain type "1".
		shadowOf(pay).receiveResult(toAlipay, Activity.RESULT_CANCELED, null);
		assertFalse(pay.isFinishing());
		assertEquals("1", DataManager.getInstance().getUser().getType());

		// back on the pay page closes it as well
		Activity again = launch(toAlipay);
		again.onBackPressed();
		assertTrue(again.isFinishing());
	}

	@Test
	public void trialUserIsSentToRegisterAndExpiredMemberToPay() {
		// tryWithoutAccount() gives a main-screen intent for a user with no account. The upgrade
		// row then refuses with a toast and opens registration instead of the pay screen.
		Activity main = launch(tryWithoutAccount());
		openPersonalCenter(main).findViewById(R.id.personal_layout_tovip).performClick();
		assertEquals("您还是试用用户，请先注册", latestToast());
		waitForStarted(main, RegisterActivity.class);

		// register() replaces the trial user with a real account and sets mobile for the login
		// below.
		register();
		// markPaid gives the account a paid period whose end lies in the past. The next login
		// therefore reports type "3", and the upgrade row leads back to the pay screen rather than
		// to registration.
		server.markPaid(mobile, "2012", "2000-01-31");
		main = launch(logIn(mobile, "123456"));
		assertEquals("3", DataManager.getInstance().getUser().getType());
		openPersonalCenter(main).findViewById(R.id.personal_layout_tovip).performClick();
		waitForStarted(main, PayActivity.class);
	}

	@Test
	public void activationCodeMakesMemberAndOpensPagesPastFour() {
		ActivityController<MainActivity> controller = register();
		MainActivity main = controller.get();
		openPersonalCenter(main).findViewById(R.id.personal_layout_tovip).performClick();
		Activity pay = launch(waitForStarted(main, PayActivity.class));
		// The main screen is paused and stopped as Android would do while the pay screen covers
		// it; further down it is restarted and resumed before the personal center is read again.
		controller.pause().stop();
		check(pay, R.id.pay_rb_verify);
		// With the activation-code option chosen and no code typed yet, the verify button stays
		// disabled.
		assertFalse(pay.findViewById(R.id.bn_verify).isEnabled());

		type(pay, R.id.et_verify, "2012999999");
		click(pay, R.id.bn_verify);
		waitForToast("该激活码不存在或已被使用");
		// An unknown code leaves the user unpaid at type "1".
		assertEquals("1", DataManager.getInstance().getUser().getType());

		// The surrounding spaces must be trimmed for this code to be accepted.
		type(pay, R.id.et_verify, " 2012000002 ");
		click(pay, R.id.bn_verify);
		waitForToast("验证成功，您已成为会员");
		UserEntity user = DataManager.getInstance().getUser();
		// Success makes the user type "2". It also stores city 2012, which both typed codes begin
		// with, as the user's first data city and as the current city in shared preferences.
		assertEquals("2", user.getType());
		assertEquals("2012", user.getDataCities().get(0).getLocalcity());
		assertEquals("2012", SharedPreferenceUtil.getSharedStringData(pay, "sp_city_code_current"));

		// a used code is refused
		click(pay, R.id.bn_verify);
		waitForToast("该激活码不存在或已被使用");

		// back in the personal center, the member's period shows
		pay.finish();
		controller.restart().resume();
		View personal = openPersonalCenter(main);
		assertEquals(View.VISIBLE, personal.findViewById(R.id.personal_layout_isvip).getVisibility());
		// The period shows as two yyyy-MM-dd dates joined by " 至 ".
		assertTrue(text(personal.findViewById(R.id.personal_tv_viptime)).matches("\\d{4}-\\d\\d-\\d\\d 至 \\d{4}-\\d\\d-\\d\\d"));

		// industry 101 in 青岛 has 5 pages; a member jumps to page 5
		check(main, R.id.main_tab_home);
		Activity list = openCompanyList(main);
		// The list loads in the background, so waitFor polls the page text until it reads "1/5",
		// page 1 of 5.
		waitFor("page 1", () -> "1/5".equals(text(list, R.id.activity_company_list_page_text)));
		click(list, R.id.activity_company_list_page_text);
		type(list, R.id.activity_company_list_current_page_et, "5");
		click(list, R.id.activity_company_list_change_page_btn);
		waitFor("page 5", () -> "5/5".equals(text(list, R.id.activity_company_list_page_text)));
	}

	@Test
	public void personalCenterSavesEditsOnPauseAndOffersSettings() {
		ActivityController<MainActivity> controller = register();
		MainActivity main = controller.get();
		View personal = openPersonalCenter(main);
		TextView name = (TextView) personal.findViewById(R.id.personal_edt_name);
		TextView company = (TextView) personal.findViewById(R.id.personal_edt_company);
		// A new unpaid user sees the upgrade row and not the member row.
		assertEquals(View.VISIBLE, personal.findViewById(R.id.personal_layout_tovip).getVisibility());
		assertEquals(View.GONE, personal.findViewById(R.id.personal_layout_isvip).getVisibility());

		// Six characters break the five-character limit. A toast appears and the text is cut back
		// to its first five, 张三丰先生.
		name.setText("张三丰先生好");
		assertEquals("名字不能超过5个字", latestToast());
		assertEquals("张三丰先生", name.getText().toString());
		company.setText("青岛恒通100%+");
		// Edits are sent only on pause, and the save finishes in the background, so the stored
		// name is polled until it appears. Stored values are in URL-encoded form, so they are
		// decoded first; that is how % and + in the company name survive.
		controller.pause();
		waitFor("saved", () -> "张三丰先生".equals(URLDecoder.decode(DataManager.getInstance().getUser().getRealName())));
		assertEquals("青岛恒通100%+", URLDecoder.decode(DataManager.getInstance().getUser().getCompanyName()));
		controller.resume();
		assertEquals("青岛恒通100%+", company.getText().toString());
		company.setText("青岛恒通机械有限公司");
		controller.pause();
		waitFor("saved", () -> "青岛恒通机械有限公司".equals(URLDecoder.decode(DataManager.getInstance().getUser().getCompanyName())));
		controller.resume();

		// Twenty-six characters break the 25-character limit. On pause a toast appears and the
		// last saved company name is put back instead of the long one.
		company.setText("一二三四五六七八九十一二三四五六七八九十一二三四五六");
		controller.pause();
		assertEquals("最多25个字", latestToast());
		assertEquals("青岛恒通机械有限公司", company.getText().toString());
		controller.resume();

		// the server kept the edits: a fresh login shows them
		View shown = openPersonalCenter(launch(logIn(mobile, "123456")));
		assertEquals("张三丰先生", text(shown.findViewById(R.id.personal_edt_name)));
		assertEquals("青岛恒通机械有限公司", text(shown.findViewById(R.id.personal_edt_company)));

		View remark = personal.findViewById(R.id.personal_iv_remark);
		assertTrue(remark.isSelected());
		remark.performClick();
		assertFalse(remark.isSelected());
		// The read passes true as its default, so a missing key would fail this check; only a
		// stored false passes.
		assertFalse(SharedPreferenceUtil.getSharedBooleanData(main, "sp_remark", true));

		personal.findViewById(R.id.personal_layout_hotline).performClick();
		// The hotline row starts a dial intent rather than placing a call, and that intent is read
		// as the next started activity.
		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:000-00000000", dial.getDataString());

		personal.findViewById(R.id.personal_layout_about_us).performClick();
		launch(waitForStarted(main, AboutUsActivity.class));
	}

	/** A save answered after the logout has cleared the user, refused or done, is let go. */
	@Test
	public void saveAnsweredAfterLogoutIsLetGo() {
		ActivityController<MainActivity> controller = register();
		// Runs twice: first with the save endpoint failing, then with the failure cleared and the
		// user logged in again, so that it succeeds.
		for (boolean refused : new boolean[] { true, false }) {
			if (refused) {
				server.failing.add("user/alt_info");
			} else {
				server.failing.clear();
				// The first round left the user cleared, so the second round needs a new login and
				// a new main screen.
				controller = Robolectric.buildActivity(MainActivity.class, logIn(mobile, "123456")).setup();
			}
			((TextView) openPersonalCenter(controller.get()).findViewById(R.id.personal_edt_name)).setText("李四");
			synchronized (server) { // the server answers the save only after the logout reply has cleared the user
				controller.pause();
				DataManager.getInstance().clear();
			}
			// Once the held answer arrives, neither outcome may bring the user back; DataManager's
			// user must still be null.
			waitForBackgroundWork();
			assertNull(DataManager.getInstance().getUser());
		}
	}

	/** A fresh registered, logged-in user (the shared helper) on the main screen. */
	private ActivityController<MainActivity> register() {
		// The returned controller has already gone through setup(), so the main screen is created,
		// started and resumed.
		mobile = registerAndLogin();
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** Taps a radio button (it has no click listener of its own). */
	private static void check(Activity a, int id) {
		a.findViewById(id).performClick();
		// Gives the UI 100 ms of idle time so the new checked state and its effects are in place
		// before the caller asserts.
		idleFor(100);
	}

	/** A short press and release on the view. */
	private static void touch(View v) {
		// Both events share one down time, and the release comes 50 ms later, which keeps it a
		// short tap. The trailing idle lets any posted reaction run.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		idleFor(100);
	}
}
