/*
 * Checks the home tab's industry and history panels, an industry's paged company list and the
 * actions on its rows, all against the fake server. `home` opens the main screen with the extra
 * the register or login screen would pass and waits for its six industry rows; `panel` reaches the
 * views of the home fragment's child fragments by tag. `openIndustry` taps an industry row, takes
 * the intent it started and builds the company list, whose rows are read through its
 * `CompanyListAdapter`. Loads and writes run on background threads and the `AsyncTask` serial
 * executor, so every step that depends on them goes through `waitFor` or `waitForBackgroundWork`.
 * Several helpers change the stored `sp_user_token` to make the server refuse a request.
 */
package com.dalvotor.yellowpages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvotor.yellowpages.activity.CompanyListActivity;
import com.dalvotor.yellowpages.activity.MainActivity;
import com.dalvotor.yellowpages.adapter.CompanyListAdapter;
import com.dalvotor.yellowpages.entity.CompanyListEntity;
import com.dalvotor.yellowpages.entity.IndustryEntity;
import com.dalvotor.yellowpages.service.DataService;
import com.dalvotor.yellowpages.utils.SharedPreferenceUtil;
import com.lidroid.xutils.db.sqlite.Selector;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Jobs: the home tab (industries, browsing history, data update), an industry's company list and its row actions. */
public class BrowseTest extends AppTestBase {

	/** Job 1: industries with the company count, the history panel fed from the server, deleting a history row, the data-update dialog. */
	@Test
	public void homeShowsIndustriesAndServerHistory() throws Exception {
		String a = registerAndLogin();
		ActivityController<MainActivity> main = home(true);
		// The seed gives the industry title a company count of 230.
		assertEquals("青岛掘金企业共:230家", text(panel(main, "IndustriesFragment", R.id.tv_title)));
		// `is_new_accout` turns false once the server's history has been applied to the database.
		waitFor("history applied", () -> !SharedPreferenceUtil.getSharedBooleanData(app(), "is_new_accout", true));
		assertEquals(View.VISIBLE, panel(main, "HistoriesFragment", R.id.tv_tip).getVisibility());
		// browsing page 1 of 机械设备 is recorded by the server
		ActivityController<CompanyListActivity> list = openIndustry(main, 0);
		// Pages hold 20 companies.
		waitFor("page 1", () -> rows(list.get()) == 20);

		// another account on this device, then the first one again: a new account gets its history from the server
		list.pause().stop().destroy();
		main.pause().stop().destroy();
		registerAndLogin();
		// A second account on the device marks the next login as a new account, so the first
		// account's history has to come from the server, not from local rows.
		logIn(a, "123456");
		main = home(true);
		ListView history = panel(main, "HistoriesFragment", R.id.lv_history);
		waitFor("server history", () -> history.getAdapter().getCount() == 1
				&& !SharedPreferenceUtil.getSharedBooleanData(app(), "is_new_accout", true));
		// The history and industry panels reload from the database on their own; waiting here
		// keeps such a reload from replacing the adapter after the row is read.
		waitForBackgroundWork(); // the screens' own database reloads finish before the row is touched
		assertEquals(1, history.getAdapter().getCount());
		View row = history.getAdapter().getView(0, null, history);
		assertEquals("机械设备", text(row.findViewById(R.id.tv_history_name)));
		assertEquals("1/5", text(row.findViewById(R.id.tv_history_page)));

		// a failed delete puts the row back
		String token = SharedPreferenceUtil.getSharedStringData(app(), "sp_user_token");
		SharedPreferenceUtil.setSharedStringData(app(), "sp_user_token", "expired");
		row.findViewById(R.id.iv_del).performClick();
		row.findViewById(R.id.tv_history_del).performClick();
		assertEquals(0, history.getAdapter().getCount());
		waitForToast("删除失败");
		assertEquals(1, history.getAdapter().getCount());
		SharedPreferenceUtil.setSharedStringData(app(), "sp_user_token", token);
		// The row view is bound again, because the adapter's items changed when the row was put
		// back.
		row = history.getAdapter().getView(0, null, history);
		row.findViewById(R.id.iv_del).performClick();
		row.findViewById(R.id.tv_history_del).performClick();
		// A delete the server accepts clears the industry's tag in the database.
		waitFor("untagged", () -> industry("101").getTag() == 0);
		// the server no longer has it: reloading the history keeps the panel empty
		SharedPreferenceUtil.setSharedBooleanData(app(), "is_new_accout", true);
		main.get().sendBroadcast(new Intent("com.dalvotor.yellowpages.GetHistoryReceiver.Get"));
		waitFor("history reloaded", () -> !SharedPreferenceUtil.getSharedBooleanData(app(), "is_new_accout", true));
		waitForBackgroundWork();
		assertEquals(0, history.getAdapter().getCount());

		// two deletes before the replies: the refused one comes back in its place, the other stays deleted
		for (String trade : new String[] { "101", "102", "103", "104" }) {
			IndustryEntity e = industry(trade);
			e.setTag(1);
			e.setTime("" + (2000 - Integer.parseInt(trade)));
			BaseApplication.getDbUtils().update(e, "tag", "time");
		}
		main.pause().resume();
		waitFor("four rows", () -> history.getAdapter().getCount() == 4);
		waitForBackgroundWork();
		// Row 3 (104) is refused and row 0 (101) is accepted while both replies are pending; 104
		// comes back at its place and 101 stays gone, which gives [102, 103, 104]. In the next
		// pair, row 0 is 102 (refused), and once it is taken out row 0 is 103 (accepted), which
		// gives [102, 104].
		deleteHistoryRow(history, 3, "expired");
		deleteHistoryRow(history, 0, token);
		waitForBackgroundWork();
		assertEquals("[102, 103, 104]", trades(history));
		assertEquals(0, industry("101").getTag());
		deleteHistoryRow(history, 0, "expired");
		deleteHistoryRow(history, 0, token);
		waitForBackgroundWork();
		assertEquals("[102, 104]", trades(history));
		assertEquals(0, industry("103").getTag());

		// the next time the industries come from the database
		main.pause().resume();
		// Once loaded, the industries come from the database with the same count.
		assertEquals("青岛掘金企业共:230家", text(panel(main, "IndustriesFragment", R.id.tv_title)));

		// older local data: the data service reports the increase in a dialog
		IndustryEntity old = industry("101");
		old.setTotal("80");
		BaseApplication.getDbUtils().update(old, "total");
		SharedPreferenceUtil.setSharedIntData(app(), "sp_data_version", 0);
		Robolectric.buildService(DataService.class, new Intent().putExtra("version", 1)).create().startCommand(0, 1);
		waitFor("update dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.dialog_data_update_lv) != null);
		ListView lines = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_data_update_lv);
		assertEquals(1, lines.getAdapter().getCount());
		assertEquals("机械设备  新增6家", lines.getAdapter().getItem(0));
	}

	/** Job 1: while the industries and the history reload from the server the lists hear of every change, and a refused reload closes its loading dialog. */
	@Test
	public void homeListsFollowServerReloads() throws Exception {
		registerAndLogin();
		ActivityController<MainActivity> main = home(true);
		// Opening and closing an industry records a history row to check against.
		openIndustry(main, 0).pause().stop().destroy();
		main.pause().resume();
		ListView industries = industryList(main), history = panel(main, "HistoriesFragment", R.id.lv_history);
		waitFor("history row", () -> history.getAdapter().getCount() == 1);
		waitForBackgroundWork();

		// This task takes the single thread of `SERIAL_EXECUTOR`, so the database writes queued
		// after it wait for the latch. Meanwhile the test can see that both lists were emptied and
		// their ListViews were told so, before any rows come back.
		CountDownLatch hold = new CountDownLatch(1); // the lists are looked at before the background writes run
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		SharedPreferenceUtil.setSharedBooleanData(app(), "is_new_accout", true);
		main.get().sendBroadcast(new Intent("com.dalvotor.yellows.DataUpdateReceiver.Complete"));
		main.get().sendBroadcast(new Intent("com.dalvotor.yellowpages.GetHistoryReceiver.Get"));
		waitFor("lists emptied", () -> industries.getAdapter().getCount() == 0 && history.getAdapter().getCount() == 0);
		// `ListView.getCount` only matches the adapter after the adapter has announced the change,
		// so these prove the lists were refreshed.
		assertEquals(0, industries.getCount());
		assertEquals(0, history.getCount());
		hold.countDown();
		waitForBackgroundWork();
		assertEquals(6, industries.getAdapter().getCount());

		// A failing industry reload must still close the fragment's loading dialog after its error
		// toast.
		server.failing.add("industry/list");
		SharedPreferenceUtil.setSharedBooleanData(app(), "is_new_accout", true);
		main.get().sendBroadcast(new Intent("com.dalvotor.yellows.DataUpdateReceiver.Complete"));
		waitForToast("暂无数据");
		Fragment home = main.get().getSupportFragmentManager().findFragmentByTag("home");
		assertFalse(((BaseFragment) home.getChildFragmentManager().findFragmentByTag("IndustriesFragment")).mLoadingDialog.isShowing());
	}

	/** Job 2: paging through an industry's companies, the non-member lock past page 4, resuming, the guide, a member's page 5. */
	@Test
	public void companyListPagesAndLocksPastFourForNonMembers() {
		String mobile = registerAndLogin();
		ActivityController<MainActivity> main = home(true);
		ActivityController<CompanyListActivity> ctl = openIndustry(main, 0);
		CompanyListActivity list = ctl.get();
		assertEquals("机械设备", text(list.findViewById(R.id.company_list_title_tv)));
		// Page 1 of 5: four pages of 20 and a last page of 6 (26 rows once the member loads page 5
		// below).
		waitFor("page 1", () -> rows(list) == 20);
		assertEquals("1/5", text(list.findViewById(R.id.activity_company_list_page_text)));
		// the guide overlay shows until tapped
		assertEquals(View.VISIBLE, list.findViewById(R.id.company_list_guide_image).getVisibility());
		click(list, R.id.company_list_guide_image);
		assertEquals(View.GONE, list.findViewById(R.id.company_list_guide_image).getVisibility());

		// Loading more appends the next page, so the list holds 40 rows.
		list.onLoadingMore();
		waitFor("page 2 appended", () -> rows(list) == 40);
		assertEquals("2/5", text(list.findViewById(R.id.activity_company_list_page_text)));
		String firstOfPage3 = jumpTo(list, "3");
		// A jump replaces the rows with one page; the first company has to differ so the old page
		// 1 does not pass as page 3.
		waitFor("page 3", () -> rows(list) == 20 && !row(list, 0).getmCompanyName().equals(firstOfPage3));
		String top = row(list, 0).getmCompanyName();
		// pull down puts page 2 above
		list.onDownPullRefresh();
		waitFor("page 2 prepended", () -> rows(list) == 40);
		// Pulling down puts page 2 in front, so the old first row of page 3 moves to index 20.
		assertEquals(top, row(list, 20).getmCompanyName());
		list.onLoadingMore();
		waitFor("page 4", () -> rows(list) == 60);
		assertEquals("4/5", text(list.findViewById(R.id.activity_company_list_page_text)));
		// While the company list path fails, the jump to page 1 shows the failure toast and the
		// list stays on 4/5.
		server.failPath = "company/list"; // a failed jump keeps the pages shown
		jumpTo(list, "1");
		waitForToast("加载数据失败");
		server.failPath = null;
		assertEquals("4/5", text(list.findViewById(R.id.activity_company_list_page_text)));

		// page 5: a registered non-member is asked to pay and gets no page
		list.onLoadingMore();
		// Loading page 5 as a registered non-member raises the member dialog and adds no rows, and
		// so does the jump to 5. Page 0 is rejected with a range toast, and the 60 rows stay.
		assertLocked(list, "您还不是会员，开通会员后可查看全部信息");
		jumpTo(list, "5");
		assertLocked(list, "您还不是会员，开通会员后可查看全部信息");
		jumpTo(list, "0");
		waitForToast("页码超出范围");
		assertEquals(60, rows(list));

		// back saves page 4; reopening resumes there without the guide
		list.onBackPressed();
		assertTrue(list.isFinishing());
		main.pause().resume();
		// Leaving saves the page in the industry's `current` column; the reopened list starts at
		// 4/5 with that single page and no guide.
		waitFor("resume page", () -> "4".equals(industry("101").getCurrent()));
		CompanyListActivity again = openIndustry(main, 0).get();
		assertEquals("4/5", text(again.findViewById(R.id.activity_company_list_page_text)));
		assertEquals(View.GONE, again.findViewById(R.id.company_list_guide_image).getVisibility());
		assertEquals(20, rows(again));

		// an expired member is asked to renew; a member opens page 5
		server.markPaid(mobile, "2012", "2000-01-01");
		logIn(mobile, "123456");
		CompanyListActivity expired = openIndustry(main, 0).get();
		expired.onLoadingMore();
		assertLocked(expired, "您的会员已到期，请续费");
		server.markPaid(mobile, "2012");
		logIn(mobile, "123456");
		CompanyListActivity member = openIndustry(main, 0).get();
		member.onLoadingMore();
		waitFor("page 5", () -> rows(member) == 26);
		assertEquals("5/5", text(member.findViewById(R.id.activity_company_list_page_text)));
	}

	/** Job 2: past page 4 a trial user is asked to register. */
	@Test
	public void trialUserIsAskedToRegisterPastPageFour() {
		// a device of its own, so the trial account is a fresh one
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("86" + newMobile());
		tryWithoutAccount();
		CompanyListActivity trial = openIndustry(home(false), 0).get();
		waitFor("page 1", () -> rows(trial) == 20);
		jumpTo(trial, "5");
		assertLocked(trial, "您还是体验用户，请先注册");
	}

	/** Job 3: favourite, contact, remark, called mark and a call with the remark prompt, each reaching the server. */
	@Test
	public void rowActionsReachServerAndBroadcast() {
		registerAndLogin();
		ActivityController<MainActivity> main = home(true);
		// the client tab's favourites and called-today lists, which follow the rows by broadcast
		for (int tab : new int[] { R.id.main_tab_client, R.id.fragment_client_raido_linked, R.id.fragment_client_raido_collect }) {
			main.get().findViewById(tab).performClick();
			idleFor(10);
		}
		waitFor("client lists", () -> main.get().findViewById(R.id.company_collect_list_no_data_iamge).getVisibility() == View.VISIBLE
				&& main.get().findViewById(R.id.linked_today_no_data_iamge).getVisibility() == View.VISIBLE);
		ListAdapter favs = unwrap(main.get().findViewById(R.id.save_company_list));
		ListAdapter today = unwrap(main.get().findViewById(R.id.lv_linked_today));
		ActivityController<CompanyListActivity> ctl = openIndustry(main, 0);
		CompanyListActivity list = ctl.get();
		waitFor("page 1", () -> rows(list) == 20);

		// favourite on, then off, then on again
		for (int fav : new int[] { 1, 0, 1 }) {
			rowView(list, 0).findViewById(R.id.item_company_list_collect).performClick();
			waitFor("favourite " + fav, () -> row(list, 0).getmIsFavorite() == fav);
			assertEquals(fav, favs.getCount());
		}
		// a contact: name and mobile are checked first
		rowView(list, 0).findViewById(R.id.item_company_list_slide_add_people).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.dialog_link_bn_ok).performClick();
		assertEquals("联系人姓名不能为空", latestToast());
		((TextView) dialog.findViewById(R.id.dialog_link_et_name)).setText("测试人");
		((TextView) dialog.findViewById(R.id.dialog_link_et_mobile)).setText("12345");
		dialog.findViewById(R.id.dialog_link_bn_ok).performClick();
		assertEquals("手机号输入有误", latestToast());
		((TextView) dialog.findViewById(R.id.dialog_link_et_mobile)).setText("13800138000");
		dialog.findViewById(R.id.dialog_link_bn_ok).performClick();
		waitForToast("添加联系人成功");
		// a remark: empty content is refused
		rowView(list, 0).findViewById(R.id.item_company_list_slide_add_remark).performClick();
		dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.dialog_remark_bn_ok).performClick();
		assertEquals("备注内容不能为空", latestToast());
		((TextView) dialog.findViewById(R.id.dialog_remark_et_content)).setText("下周再联系");
		dialog.findViewById(R.id.dialog_remark_bn_ok).performClick();
		waitForToast("添加备注成功");
		// mark row 1 as called
		rowView(list, 1).findViewById(R.id.item_company_list_slide_call_remark).performClick();
		waitFor("row 1 called", () -> row(list, 1).getmIsLinked() == 1);

		// call a contact of row 2; on return it is marked called and the remark prompt opens
		rowView(list, 2).findViewById(R.id.item_company_list_call_layout).performClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_linkman_lv)).performItemClick(null, 0, 0);
		Intent dial = shadowOf(list).getNextStartedActivity();
		// Picking the first contact of the row's dialog starts the dialer with that number.
		assertEquals(Intent.ACTION_DIAL + " tel:" + row(list, 2).getmAllTelList().get(0).getmTel(), dial.getAction() + " " + dial.getDataString());
		// Pausing and resuming plays the return from the dialer, which marks the row as called and
		// opens the remark prompt.
		ctl.pause().resume();
		waitFor("row 2 called", () -> row(list, 2).getmIsLinked() == 1);
		dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// "don't ask again", then cancel: the next call gets no prompt
		dialog.findViewById(R.id.dialog_remark_cb_check).performClick();
		dialog.findViewById(R.id.dialog_remark_bn_cancel).performClick();
		idleFor(100);
		rowView(list, 3).findViewById(R.id.item_company_list_call_layout).performClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_linkman_lv)).performItemClick(null, 0, 0);
		Dialog call = ShadowDialog.getLatestDialog();
		ctl.pause().resume();
		waitFor("row 3 called", () -> row(list, 3).getmIsLinked() == 1);
		assertEquals(call, ShadowDialog.getLatestDialog());

		// the other lists got every change
		CompanyListEntity fav = (CompanyListEntity) favs.getItem(0);
		assertEquals(row(list, 0).getmCompanyName(), fav.getmCompanyName());
		assertEquals("下周再联系", fav.getmLastRemark());
		assertEquals("13800138000", fav.getmPersonalTelList().get(0).getmTel());
		// Rows 1, 2 and 3 were marked called today; row 1 was marked first and is item 2, so the
		// newest entry comes first.
		assertEquals(3, today.getCount());
		assertEquals(row(list, 1).getCompanyId(), ((CompanyListEntity) today.getItem(2)).getCompanyId());

		// reloading page 1 from the server shows all of it
		CompanyListEntity shown = row(list, 0);
		list.onDownPullRefresh();
		// A reload builds new entities from the server, so the check waits for another object in
		// row 0, not for equal content.
		waitFor("reloaded", () -> rows(list) == 20 && row(list, 0) != shown);
		CompanyListEntity first = row(list, 0);
		assertEquals(1, first.getmIsFavorite());
		assertEquals("下周再联系", first.getmLastRemark());
		assertEquals("13800138000", first.getmPersonalTelList().get(0).getmTel());
		// Row 0 was never called; rows 1 to 3 were, so the server's flags read 0, 1, 1, 1.
		assertEquals("0111", "" + first.getmIsLinked() + row(list, 1).getmIsLinked() + row(list, 2).getmIsLinked() + row(list, 3).getmIsLinked());
	}

	// ---- helpers

	/** MainActivity as the register or login screen opens it, once its industries are shown. */
	private static ActivityController<MainActivity> home(boolean newAccount) {
		// "new_account" makes the home tab load as on a first login; "to_home_page" opens it as
		// for a returning or trial user.
		Intent intent = new Intent(app(), MainActivity.class).putExtra(newAccount ? "new_account" : "to_home_page", true);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
		waitFor("industries", () -> industryList(main).getAdapter().getCount() == 6);
		return main;
	}

	/** A view of the home tab's industries ("IndustriesFragment") or history ("HistoriesFragment") panel. */
	private static <V extends View> V panel(ActivityController<MainActivity> main, String tag, int id) {
		Fragment home = main.get().getSupportFragmentManager().findFragmentByTag("home");
		// The generic return type lets callers assign the view without a cast; a wrong tag or id
		// shows up only at the assignment.
		return home.getChildFragmentManager().findFragmentByTag(tag).getView().findViewById(id);
	}

	private static ListView industryList(ActivityController<MainActivity> main) {
		return panel(main, "IndustriesFragment", R.id.lv_industry);
	}

	/** Deletes the history row, the request carrying the token. */
	private static void deleteHistoryRow(ListView history, int i, String token) {
		// The token is set before the taps, so each delete request carries its own token even when
		// several are pending.
		SharedPreferenceUtil.setSharedStringData(app(), "sp_user_token", token);
		// A fresh view is bound for the row, so the taps go to the adapter's current item at that
		// index.
		View row = history.getAdapter().getView(i, null, history);
		row.findViewById(R.id.iv_del).performClick();
		row.findViewById(R.id.tv_history_del).performClick();
	}

	private static String trades(ListView history) {
		List<String> trades = new ArrayList<String>();
		for (int i = 0; i < history.getAdapter().getCount(); i++) {
			trades.add(((IndustryEntity) history.getAdapter().getItem(i)).getTrade());
		}
		return trades.toString();
	}

	private static IndustryEntity industry(String trade) {
		try {
			// `findFirst` throws a checked exception, wrapped here so the helper can be used
			// inside lambdas.
			return BaseApplication.getDbUtils().findFirst(Selector.from(IndustryEntity.class).where("trade", "=", trade));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Taps the industry row on the home tab and runs the company list it opens. */
	private static ActivityController<CompanyListActivity> openIndustry(ActivityController<MainActivity> main, int position) {
		ListView lv = industryList(main);
		waitFor("industry rows", () -> lv.getAdapter().getCount() > position);
		// the rows are reread from the database on resume; wait for the page saved last
		IndustryEntity saved = industry(((IndustryEntity) lv.getAdapter().getItem(position)).getTrade());
		waitFor("saved page", () -> saved.getCurrent().equals(((IndustryEntity) lv.getAdapter().getItem(position)).getCurrent()));
		lv.getAdapter().getView(position, null, lv).performClick();
		Intent intent = waitForStarted(main.get(), CompanyListActivity.class);
		// The tap only asks for the activity; building it from the started intent runs it as the
		// system would.
		return Robolectric.buildActivity(CompanyListActivity.class, intent).setup();
	}

	private static CompanyListAdapter adapter(Activity list) {
		return (CompanyListAdapter) unwrap(list.findViewById(R.id.acitivty_company_listview));
	}

	private static int rows(Activity list) {
		return adapter(list).getCount();
	}

	private static CompanyListEntity row(Activity list, int i) {
		return (CompanyListEntity) adapter(list).getItem(i);
	}

	/** A freshly bound row of the company list, with the adapter's listeners. */
	private static View rowView(Activity list, int i) {
		return adapter(list).getView(i, null, list.findViewById(R.id.acitivty_company_listview));
	}

	/** Types the page into the page editor and taps 跳转; returns the first company shown before. */
	private static String jumpTo(Activity list, String page) {
		// Read before the jump, so the caller can tell when the first row has changed.
		String before = row(list, 0).getmCompanyName();
		click(list, R.id.activity_company_list_page_text);
		type(list, R.id.activity_company_list_current_page_et, page);
		click(list, R.id.activity_company_list_change_page_btn);
		return before;
	}

	/** The register/pay/renew dialog is up with the text, and no page was added. */
	private static void assertLocked(Activity list, String text) {
		int before = rows(list);
		// The dialog is raised after background work; 600 ms of idling gives it time before the
		// checks.
		idleFor(600);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals(text, text(d.findViewById(R.id.dialog_btn_tv_text)));
		d.findViewById(R.id.dialog_btn_bn_cancel).performClick();
		// After cancelling, pending loads finish, and the unchanged row count proves no page was
		// added.
		waitForBackgroundWork();
		assertEquals(before, rows(list));
	}
}
