/*
 * Drives company search, company detail, reminders and the clients tab under Robolectric against
 * the test server, with the JVM's default zone set to GMT+8 for each test and restored afterwards.
 * Each test logs in first, builds its screens directly or through controllers, and polls the UI or
 * the local database until the server's answers have arrived. Helpers open a detail and wait for
 * its loaded companyInfo, fill and confirm dialogs, and read list rows through the inner adapters.
 * post writes data straight to the server, so the clients-tab lists can start with more than a
 * page of rows.
 */
package com.dalvotor.yellowpages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvotor.yellowpages.activity.CompanyDetailActivity;
import com.dalvotor.yellowpages.activity.CompanyListActivity;
import com.dalvotor.yellowpages.activity.MainActivity;
import com.dalvotor.yellowpages.activity.SearchActivity;
import com.dalvotor.yellowpages.entity.CompanyInfoLink;
import com.dalvotor.yellowpages.entity.CompanyListEntity;
import com.dalvotor.yellowpages.entity.KeywordEntity;
import com.dalvotor.yellowpages.entity.RemindEntity;
import com.dalvotor.yellowpages.entity.SearchEntity;
import com.dalvotor.yellowpages.fragment.CollectCompanyFragment;
import com.dalvotor.yellowpages.fragment.LinkedCompanyFragment;
import com.dalvotor.yellowpages.fragment.ToLinkCompangyFragment;
import com.dalvotor.yellowpages.thridparty.ShareDialog;
import com.dalvotor.yellowpages.utils.SharedPreferenceUtil;
import com.dalvotor.yellowpages.view.AddLinkDialog;
import com.dalvotor.yellowpages.view.AddRemarkDialog;
import com.dalvotor.yellowpages.view.BrowserDialog;
import com.dalvotor.yellowpages.view.BtnDialog;
import com.dalvotor.yellowpages.view.LinkmanDialog;
import com.dalvotor.yellowpages.view.RemindDialog;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Jobs: search, company detail, reminders and the clients tab. */
public class CompanyTest extends AppTestBase {

	/**
	 * Holds the zone in force before the test; TimeZone.setDefault is JVM-wide and would otherwise
	 * leak into later tests.
	 */
	private TimeZone mZone;

	/** The phone runs in the app's home zone, the one its reminder times are written in. */
	@Before
	public void chinaTime() {
		mZone = TimeZone.getDefault();
		// Reminder times are compared as wall-clock minutes, so the phone's zone must be the one
		// the app writes them in.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(mZone);
	}

	@Test
	public void searchSuggestsOpensAndKeepsHistory() throws Exception {
		registerAndLogin();
		Activity main = launch(new Intent(app(), MainActivity.class));
		click(main, R.id.main_iv_search);
		SearchActivity search = launch(waitForStarted(main, SearchActivity.class));
		ListView suggest = search.findViewById(R.id.lv_search);
		ListView history = search.findViewById(R.id.lv_keyword);
		EditText box = search.findViewById(R.id.et_search);

		// under two characters, and the place names / generic words of the filter, are not searched
		box.setText("x");
		idleFor(500);
		assertEquals(View.GONE, suggest.getVisibility());
		// A two-character word the filter rejects: long enough, yet still not searched.
		box.setText("\u6709\u9650");
		idleFor(500);
		assertEquals(View.GONE, suggest.getVisibility());
		// Started activities are cleared first, so the null check below proves the search icon
		// started nothing.
		shadowOf(app()).clearNextStartedActivities();
		click(search, R.id.iv_search_icon);
		assertEquals(search.getString(R.string.error_search_filter), latestToast());
		assertNull(shadowOf(search).getNextStartedActivity());

		// suggestions: the query itself, then the matching companies; a company opens its detail
		search(search, "恒通");
		// Item 1 is the first company, since item 0 is the query itself.
		SearchEntity first = (SearchEntity) suggest.getAdapter().getItem(1);
		assertTrue(first.getName().contains("恒通"));
		// The view argument is null; position and id are both 1.
		suggest.performItemClick(null, 1, 1);
		Intent detail = waitForStarted(search, CompanyDetailActivity.class);
		assertEquals(first.getId(), detail.getStringExtra("cid"));
		// emptying the box shows the history again, also while a search is under way
		box.setText("");
		assertEquals(View.VISIBLE, history.getVisibility());
		assertEquals(View.GONE, suggest.getVisibility());
		// The box is emptied before the answer for the new text arrives; once that late answer has
		// come in, the suggestions must stay hidden.
		box.setText("华盛");
		box.setText("");
		waitForBackgroundWork();
		assertEquals(View.GONE, suggest.getVisibility());
		assertEquals(View.GONE, search.findViewById(R.id.iv_del).getVisibility());

		// row 0 opens the company list for the keyword; history keeps the newest 4
		for (String k : new String[] { "华盛", "鑫源", "海川", "机械" }) {
			search(search, k);
			suggest.performItemClick(null, 0, 0);
			assertEquals(k, waitForStarted(search, CompanyListActivity.class).getStringExtra("keyword"));
		}
		// iv_del empties the box, which brings the history back.
		click(search, R.id.iv_del);
		assertEquals(View.VISIBLE, history.getVisibility());
		assertEquals("[机械, 海川, 鑫源, 华盛]", keywords(history));
		// Position 2 in newest-first order is the third-newest keyword.
		history.performItemClick(null, 2, 0);
		assertEquals("鑫源", waitForStarted(search, CompanyListActivity.class).getStringExtra("keyword"));

		// delete one row, then clear all through the footer
		click(history.getAdapter().getView(0, null, history), R.id.item_keyword_iv_del);
		assertEquals("[海川, 鑫源, 华盛]", keywords(history));
		assertEquals(3, BaseApplication.getDbUtils().findAll(KeywordEntity.class).size());
		// With three rows left, position 3 is the footer, which clears all: the list hides and the
		// table empties.
		history.performItemClick(null, 3, 0);
		assertEquals(View.GONE, history.getVisibility());
		assertTrue(BaseApplication.getDbUtils().findAll(KeywordEntity.class).isEmpty());
	}

	private static void search(SearchActivity search, String key) {
		ListView suggest = search.findViewById(R.id.lv_search);
		((EditText) search.findViewById(R.id.et_search)).setText(key);
		// Row 0 must equal this key, so rows left over from the previous query are not taken for
		// its answer, and the progress bar must be gone.
		waitFor("suggestions for " + key, () -> suggest.getAdapter().getCount() > 1
				&& key.equals(((SearchEntity) suggest.getAdapter().getItem(0)).getName())
				&& search.findViewById(R.id.pb_searching).getVisibility() == View.GONE);
	}

	private static String keywords(ListView history) {
		// Rows are read through unwrap so header and footer rows are skipped; List.toString gives
		// the bracketed form the asserts compare.
		return IntStream.range(0, unwrap(history).getCount())
				.mapToObj(i -> ((KeywordEntity) unwrap(history).getItem(i)).getName()).collect(Collectors.toList()).toString();
	}

	private static void click(View row, int id) {
		// performClick returns true only when the view has a click listener, so a dead button
		// fails here.
		assertTrue(row.findViewById(id).performClick());
	}

	/** Opens a company's detail as search does, and waits until it is loaded. */
	private static ActivityController<CompanyDetailActivity> openDetail(int cid) {
		// The id and name travel as string extras, the form this screen reads.
		Intent i = new Intent(app(), CompanyDetailActivity.class).putExtra("cid", "" + cid).putExtra("name", "c" + cid);
		ActivityController<CompanyDetailActivity> c = Robolectric.buildActivity(CompanyDetailActivity.class, i).setup();
		// The wait ends only when companyInfo holds this id, i.e. the server's answer has been
		// applied.
		waitFor("detail " + cid, () -> c.get().companyInfo.getCompID() == cid);
		return c;
	}

	private static int visibility(Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	private static Dialog latestDialog(Class<?> cls) {
		Dialog d = ShadowDialog.getLatestDialog();
		// Fails unless the newest dialog is both of the given class and showing.
		assertTrue("expected " + cls.getSimpleName() + " got " + d, cls.isInstance(d) && d.isShowing());
		return d;
	}

	/**
	 * Ids and texts pair by index, so texts needs at least as many entries as ids; idling
	 * afterwards runs the work the OK button posts.
	 */
	private static void fillAndOk(Dialog d, int okId, int[] ids, String... texts) {
		for (int i = 0; i < ids.length; i++) {
			((TextView) d.findViewById(ids[i])).setText(texts[i]);
		}
		assertTrue(d.findViewById(okId).performClick());
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void detailShowsCompanyAndKeepsContactsAndRemarks() {
		registerAndLogin();
		// cid 1004 has neither site nor intro: those rows are hidden / replaced
		CompanyDetailActivity bare = openDetail(1004).get();
		assertEquals(View.VISIBLE, visibility(bare, R.id.company_detail_address_layout));
		assertEquals(View.VISIBLE, visibility(bare, R.id.company_detail_email_layout));
		assertEquals(View.GONE, visibility(bare, R.id.company_detail_net_layout));
		assertTrue(text(bare, R.id.company_detail_introduce).startsWith("暂无"));

		ActivityController<CompanyDetailActivity> c = openDetail(1001);
		CompanyDetailActivity d = c.get();
		assertEquals("info1001@example.com", text(d, R.id.company_detail_email));
		assertTrue(text(d, R.id.company_detail_introduce).contains("成立于"));
		// The first click uses the site exactly as the server gave it, which also opens a
		// BrowserDialog.
		click(d, R.id.company_detail_net);
		latestDialog(BrowserDialog.class);
		// The loaded companyInfo is changed in place, so the next click uses the new address
		// unchanged; the WebView is the first child of the dialog's content.
		d.companyInfo.setComNet("https://www.example.com/c1001"); // a secure site opens as it is
		click(d, R.id.company_detail_net);
		ViewGroup page = latestDialog(BrowserDialog.class).findViewById(android.R.id.content);
		assertEquals("https://www.example.com/c1001", shadowOf((WebView) page.getChildAt(0)).getLastLoadedUrl());

		// add a contact (checked input), then delete it
		int links = d.companyInfo.getLinks().size();
		click(d, R.id.company_detail_link_right);
		Dialog add = latestDialog(AddLinkDialog.class);
		int[] linkIds = { R.id.dialog_link_et_name, R.id.dialog_link_et_mobile };
		// A five-digit mobile is refused with a toast and the dialog stays open, so it is filled
		// again.
		fillAndOk(add, R.id.dialog_link_bn_ok, linkIds, "李四", "12345");
		assertEquals("手机号输入有误", latestToast());
		String mobile = newMobile();
		fillAndOk(add, R.id.dialog_link_bn_ok, linkIds, "李四", mobile);
		waitFor("contact added", () -> d.companyInfo.getLinks().size() == links + 1);
		// The newly added contact is at index 0.
		CompanyInfoLink mine = d.companyInfo.getLinks().get(0);
		assertEquals(mobile, mine.getTel());
		ListView linkList = (ListView) d.findViewById(R.id.company_detail_listview_link);
		// server.failing names paths the test server refuses; with this one the delete fails and
		// the number must still be among all the company's phones.
		server.failing.add("client/mobile"); // a delete the server refuses keeps the contact
		// A delete takes two taps on the same row: the delete mark, then its confirm button.
		click(linkList.getAdapter().getView(0, null, linkList), R.id.item_company_detail_del);
		click(linkList.getAdapter().getView(0, null, linkList), R.id.item_company_detail_del_sure);
		waitForBackgroundWork();
		assertTrue(d.companyListEntity.getmAllTelList().stream().anyMatch(t -> mobile.equals(t.getmTel())));
		server.failing.clear();
		click(linkList.getAdapter().getView(0, null, linkList), R.id.item_company_detail_del);
		click(linkList.getAdapter().getView(0, null, linkList), R.id.item_company_detail_del_sure);
		waitFor("contact deleted", () -> !d.companyInfo.getLinks().contains(mine));
		// A fresh detail reads zero user-added contacts, which shows the delete reached the
		// server.
		assertEquals(0, openDetail(1001).get().companyInfo.getUserLinkCount());

		// call a company contact: the dialler opens; on return the call is reported and a remark asked
		CompanyInfoLink called = d.companyInfo.getLinks().get(0);
		click(linkList.getAdapter().getView(0, null, linkList), R.id.item_company_detail_tell);
		assertEquals("tel:" + called.getTel(), shadowOf(d).getNextStartedActivity().getDataString());
		// Stopping and restarting the screen stands for the return from the dialler; that return
		// reports the call and opens the remark prompt.
		c.pause().stop().restart().start().resume();
		waitFor("call reported", () -> !called.getFormatTime().isEmpty());
		Dialog prompt = latestDialog(AddRemarkDialog.class);
		// After a call the prompt shows its checkbox.
		assertEquals(View.VISIBLE, prompt.findViewById(R.id.dialog_remark_cb_check).getVisibility());
		fillAndOk(prompt, R.id.dialog_remark_bn_ok, new int[] { R.id.dialog_remark_et_content }, "约了下周面谈");
		waitFor("remark 1", () -> d.companyInfo.getRemarks().size() == 1);
		// A second pause and resume must add no dialog, so a call is reported only once.
		int dialogs = ShadowDialog.getShownDialogs().size();
		c.pause().resume();
		assertEquals("reported once", dialogs, ShadowDialog.getShownDialogs().size());

		// more remarks: two shown, show-more opens all, again folds back to two
		for (String r : new String[] { "已寄样品", "报价已发" }) {
			click(d, R.id.company_detail_remark_right);
			fillAndOk(latestDialog(AddRemarkDialog.class), R.id.dialog_remark_bn_ok,
					new int[] { R.id.dialog_remark_et_content }, r);
			// The newest remark sits at index 0, which is how each add is detected.
			waitFor("remark " + r, () -> r.equals(d.companyInfo.getRemarks().get(0).getRemark()));
		}
		ListView remarks = (ListView) d.findViewById(R.id.company_detail_remark);
		// Three remarks: the list folds to 2, the show-more button appears, and each tap toggles
		// between 3 and 2.
		assertEquals(View.VISIBLE, visibility(d, R.id.iv_showmore));
		assertEquals(2, remarks.getAdapter().getCount());
		click(d, R.id.iv_showmore);
		assertEquals(3, remarks.getAdapter().getCount());
		click(d, R.id.iv_showmore);
		assertEquals(2, remarks.getAdapter().getCount());
		// A fresh detail loaded from the server holds all three remarks.
		assertEquals(3, openDetail(1001).get().companyInfo.getRemarks().size());

		// favourite toggle, web search, map (or the browser when no map app), share
		click(d, R.id.tv_favor);
		waitForToast("收藏成功");
		assertEquals("取消", text(d, R.id.tv_favor));
		// A fresh detail reads the favourite flag as 1 from the server.
		assertEquals(1, openDetail(1001).get().companyInfo.getComIsFav());
		click(d, R.id.tv_favor);
		waitForToast("已取消收藏");
		assertEquals("收藏", text(d, R.id.tv_favor));
		click(d, R.id.tv_search);
		latestDialog(BrowserDialog.class);
		click(d, R.id.tv_position);
		// Activity checking is off at this point, so the geo intent is recorded even though no map
		// app is installed.
		assertTrue(shadowOf(d).getNextStartedActivity().getDataString().startsWith("geo:0,0?q="));
		// With checking on, starting an intent that no app handles fails, so the screen falls back
		// to the browser dialog with a toast.
		shadowOf(app()).checkActivities(true);
		click(d, R.id.tv_position);
		assertEquals("手机中暂无地图应用，为您跳转至浏览器", latestToast());
		latestDialog(BrowserDialog.class);
		// Checking is switched off again so later starts are not refused.
		shadowOf(app()).checkActivities(false);
		click(d, R.id.actionbar_layout_right);
		latestDialog(ShareDialog.class);
	}

	@Test
	public void detailClosesForUnknownCompanyAndStaysWhenLoginExpired() {
		registerAndLogin();
		// The server knows no company 99999, so the screen toasts a failure and finishes itself.
		Intent unknown = new Intent(app(), CompanyDetailActivity.class).putExtra("cid", "99999").putExtra("name", "x");
		CompanyDetailActivity gone = Robolectric.buildActivity(CompanyDetailActivity.class, unknown).setup().get();
		waitForToast("获取失败,请重新获取");
		assertTrue(gone.isFinishing());

		// With an invalid token the load fails, yet the screen stays open and a login dialog
		// appears.
		SharedPreferenceUtil.setSharedStringData(app(), "sp_user_token", "expired");
		Intent known = new Intent(app(), CompanyDetailActivity.class).putExtra("cid", "1001").putExtra("name", "x");
		CompanyDetailActivity stays = Robolectric.buildActivity(CompanyDetailActivity.class, known).setup().get();
		// the login answer reaches the screen after the callback's 500 ms delay
		waitFor("expired login", () -> {
			// Each poll moves the clock on by 100 ms, so the 500 ms delay passes after five polls.
			idleFor(100);
			return latestToast() != null && latestToast().endsWith("详细信息失败");
		});
		assertFalse(stays.isFinishing());
		waitFor("login dialog", () -> ShadowDialog.getLatestDialog() instanceof BtnDialog);
		assertEquals("您的登录已失效，请重新登录", text(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_tv_text)));
	}

	@Test
	public void reminderIsStoredAlarmedAndNotifies() throws Exception {
		registerAndLogin();
		CompanyDetailActivity d = openDetail(1001).get();
		click(d, R.id.tv_remind);
		Dialog dialog = latestDialog(RemindDialog.class);
		// the wheels start at the current minute, which is already past
		assertTrue(dialog.findViewById(R.id.bn_ok).performClick());
		assertEquals("不能选择之前的时间", latestToast());
		assertTrue(dialog.isShowing());

		// The chosen time is five minutes from now, and the helper waits for the server's reply.
		Calendar at = remindIn5Minutes(dialog, "带上样品");

		// stored locally under the server's id, and an alarm set for that minute
		List<RemindEntity> saved = reminds();
		assertEquals(1, saved.size());
		// The stored reminder carries an id above 0 and the typed text.
		assertTrue(saved.get(0).getId() > 0 && "带上样品".equals(saved.get(0).getRemark()));
		AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		// The first RTC_WAKEUP alarm is taken as the reminder's.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getScheduledAlarms().stream()
				.filter(a -> a.getType() == AlarmManager.RTC_WAKEUP).findFirst().get();
		// Seconds and milliseconds are zeroed because the alarm is set for the start of its
		// minute: 10:03:27.512 plus 5 minutes gives 10:08:00.000.
		at.set(Calendar.SECOND, 0);
		at.set(Calendar.MILLISECOND, 0);
		assertEquals(at.getTimeInMillis(), alarm.getTriggerAtMs());

		// the alarm fires: the open detail shows the text, and a notification opens the detail
		alarm.operation.send();
		ShadowLooper.idleMainLooper();
		BtnDialog shown = (BtnDialog) latestDialog(BtnDialog.class);
		assertEquals("带上样品", text(shown.findViewById(R.id.dialog_btn_tv_text)));
		shown.dismiss();
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up with the company id, 1001, as its id.
		android.app.Notification n = shadowOf(nm).getNotification(1001);
		assertEquals("带上样品", shadowOf(n).getContentText().toString());
		// Once the reminder has fired, its stored row is gone.
		assertTrue(reminds().isEmpty());
		// The notification's saved intent opens a new detail, which shows the reminder text again
		// in a dialog of its own.
		CompanyDetailActivity opened = launch(shadowOf(n.contentIntent).getSavedIntent());
		waitFor("detail from notification", () -> opened.companyInfo.getCompID() == 1001);
		BtnDialog again = (BtnDialog) latestDialog(BtnDialog.class);
		assertTrue(again != shown);
		assertEquals("带上样品", text(again.findViewById(R.id.dialog_btn_tv_text)));
	}

	private static List<RemindEntity> reminds() {
		try {
			return BaseApplication.getDbUtils().findAll(RemindEntity.class);
		} catch (Exception e) {
			// Database errors are rethrown unchecked, so callers need no try block.
			throw new RuntimeException(e);
		}
	}

	/** Sets the reminder five minutes ahead, with the text, and waits for the server's OK. */
	private static Calendar remindIn5Minutes(Dialog dialog, String text) {
		Calendar at = Calendar.getInstance();
		at.add(Calendar.MINUTE, 5);
		setReminder(dialog, at, text);
		return at;
	}

	private static <T> T child(Fragment parent, Class<T> cls) {
		for (Fragment f : parent.getChildFragmentManager().getFragments()) {
			if (cls.isInstance(f)) {
				return cls.cast(f);
			}
		}
		// A missing child fragment fails the test with the class name.
		throw new AssertionError("no " + cls.getSimpleName());
	}

	private static int cidAt(ListAdapter a, int i) {
		// Positions past the end give 0, so waits can poll before rows arrive without throwing.
		return a.getCount() <= i ? 0 : ((CompanyListEntity) a.getItem(i)).getCompanyId();
	}

	@Test
	public void clientTabPagesListsAndFollowsOtherScreens() throws Exception {
		registerAndLogin();
		// 21 favourites: the stars of the 20 companies a keyword lists, and one from a detail
		Activity companies = launch(new Intent(app(), CompanyListActivity.class).putExtra("keyword", "机械"));
		ListView lv = (ListView) companies.findViewById(R.id.acitivty_company_listview);
		// The keyword list shows its first page of 20 companies.
		waitFor("company rows", () -> unwrap(lv).getCount() == 20);
		for (int i = 0; i < 20; i++) {
			click(unwrap(lv).getView(i, null, lv), R.id.item_company_list_collect);
		}
		waitFor("20 stars", () -> IntStream.range(0, 20)
				.allMatch(i -> ((CompanyListEntity) unwrap(lv).getItem(i)).getmIsFavorite() == 1));
		// Company 1087, starred from its detail, makes 21 favourites, one past a page of 20.
		click(openDetail(1087).get(), R.id.tv_favor);
		waitForToast("收藏成功");

		ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = mc.get();
		main.findViewById(R.id.main_tab_client).performClick();
		ShadowLooper.idleMainLooper();
		Fragment client = main.getSupportFragmentManager().findFragmentByTag("client");
		CollectCompanyFragment collect = child(client, CollectCompanyFragment.class);
		waitFor("favourites page 1", () -> collect.getAdapter().getCount() == 20);
		// The newest favourite comes first, so 1087 leads page 1.
		assertEquals(1087, cidAt(collect.getAdapter(), 0));
		// Loading more adds the 21st row from page 2; a pull refresh then goes back to page 1
		// alone, 20 rows.
		collect.onLoadingMore();
		waitFor("favourites page 2", () -> collect.getAdapter().getCount() == 21);
		collect.onDownPullRefresh();
		waitFor("favourites refreshed", () -> collect.getAdapter().getCount() == 20);

		// the other two tabs load from the server (nothing called or due yet)
		main.findViewById(R.id.fragment_client_raido_to_link).performClick();
		main.findViewById(R.id.fragment_client_raido_linked).performClick();
		ShadowLooper.idleMainLooper();
		ToLinkCompangyFragment toLink = child(client, ToLinkCompangyFragment.class);
		LinkedCompanyFragment linked = child(client, LinkedCompanyFragment.class);
		// Five empty-state images: due today and tomorrow, called today, yesterday and this week.
		for (int id : new int[] { R.id.tolink_today_no_data_iamge, R.id.tolink_tomorrow_no_data_iamge,
				R.id.linked_today_no_data_iamge, R.id.linked_yestoday_no_data_iamge, R.id.linked_week_no_data_iamge }) {
			waitFor("empty list " + id, () -> main.findViewById(id).getVisibility() == View.VISIBLE);
		}

		// a detail opened from the favourites: unfavourite, call and a reminder reach the lists
		((ListView) collect.getView().findViewById(R.id.save_company_list)).performItemClick(null, 1, 0);
		Intent open = waitForStarted(main, CompanyDetailActivity.class);
		ActivityController<CompanyDetailActivity> dc = Robolectric.buildActivity(CompanyDetailActivity.class, open).setup();
		CompanyDetailActivity d = dc.get();
		waitFor("detail", () -> d.companyInfo.getCompID() == 1087);
		click(d, R.id.tv_favor);
		waitForToast("已取消收藏");
		// Unfavouring on the detail takes the row out of the open favourites list without a
		// refresh: 19 rows, with 1087 no longer first.
		waitFor("unfavourited", () -> collect.getAdapter().getCount() == 19 && cidAt(collect.getAdapter(), 0) != 1087);
		ListView links = (ListView) d.findViewById(R.id.company_detail_listview_link);
		click(links.getAdapter().getView(0, null, links), R.id.item_company_detail_tell);
		// A pause and resume stands for the return from the dialler; the reported call puts 1087
		// first in the linked list.
		dc.pause().resume();
		waitFor("called today", () -> cidAt(linked.getAdapter(), 0) == 1087);
		// The remark prompt opened by that call is dismissed.
		ShadowDialog.getLatestDialog().dismiss();
		click(d, R.id.tv_remind);
		Calendar at = remindIn5Minutes(latestDialog(RemindDialog.class), "回访");
		// The rest is skipped when five minutes from now falls on the next day, since the to-link
		// today list would not hold the reminder.
		assumeTrue("reminder falls today", at.get(Calendar.DAY_OF_YEAR) == Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
		waitFor("to link today", () -> cidAt(toLink.getAdapter(), 0) == 1087);

		// both lists refresh from the server with the same company
		linked.onDownPullRefresh();
		toLink.onDownPullRefresh();
		// After both refreshes each list holds one row, and the called row carries a last-link
		// time from the server.
		waitFor("server lists", () -> linked.getAdapter().getCount() == 1 && toLink.getAdapter().getCount() == 1
				&& !((CompanyListEntity) linked.getAdapter().getItem(0)).getmLastLinkTime().isEmpty());

		// calling from the linked list: on return the call is marked and a remark asked for
		dc.pause().stop().destroy();
		ListView today = (ListView) linked.getView().findViewById(R.id.lv_linked_today);
		click(linked.getAdapter().getView(0, null, today), R.id.item_company_list_call_layout);
		ListView tels = (ListView) latestDialog(LinkmanDialog.class).findViewById(R.id.dialog_linkman_lv);
		// The first number in the contact dialog starts the dial intent.
		tels.performItemClick(null, 0, 0);
		assertEquals(Intent.ACTION_DIAL, shadowOf(main).getNextStartedActivity().getAction());
		// Resuming the main screen reports the call and asks for a remark, which becomes row 0's
		// last remark.
		mc.pause().resume();
		fillAndOk(latestDialog(AddRemarkDialog.class), R.id.dialog_remark_bn_ok,
				new int[] { R.id.dialog_remark_et_content }, "下周再联系");
		waitForToast("添加备注成功");
		assertEquals("下周再联系", ((CompanyListEntity) linked.getAdapter().getItem(0)).getmLastRemark());
	}

	/** Two pages of called, due and favourite companies: a new day reloads page 1 alone, refused refreshes and a rebuilt screen keep the lists in step. */
	@Test
	public void clientListsReloadOnNewDayAndStayInStep() throws Exception {
		registerAndLogin();
		String token = SharedPreferenceUtil.getSharedStringData(app(), "sp_user_token");
		// The time is formatted in the GMT+8 default set by chinaTime, so these reminders fall due
		// today.
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		// Companies 1001 to 1021 are seeded, 21 rows, one past a page of 20 in each list.
		for (int cid = 1001; cid <= 1021; cid++) {
			post("client/called", "token", token, "cid", "" + cid);
			post("client/remind", "token", token, "cid", "" + cid, "alertTime", now, "remark", "回访");
			post("client/collect", "token", token, "cid", "" + cid, "act", "add");
		}
		ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = mc.get();
		main.findViewById(R.id.main_tab_client).performClick();
		ShadowLooper.idleMainLooper();
		main.findViewById(R.id.fragment_client_raido_to_link).performClick();
		ShadowLooper.idleMainLooper();
		main.findViewById(R.id.fragment_client_raido_linked).performClick();
		ShadowLooper.idleMainLooper();
		Fragment client = main.getSupportFragmentManager().findFragmentByTag("client");
		CollectCompanyFragment collect = child(client, CollectCompanyFragment.class);
		ToLinkCompangyFragment toLink = child(client, ToLinkCompangyFragment.class);
		LinkedCompanyFragment linked = child(client, LinkedCompanyFragment.class);
		waitFor("page 1", () -> collect.getAdapter().getCount() == 20 && toLink.getAdapter().getCount() == 20
				&& linked.getAdapter().getCount() == 20);
		toLink.onLoadingMore();
		linked.onLoadingMore();
		// Page 2 brings each list to 21, so a reload from page 1 shows up as a drop to 20.
		waitFor("page 2", () -> toLink.getAdapter().getCount() == 21 && linked.getAdapter().getCount() == 21);

		// back on the next day: the due and called lists reload from page 1
		mc.pause();
		// Setting the last resume date one day back makes the next resume count as a new day.
		SharedPreferenceUtil.setSharedlongData(app(), "client_last_resume_date", System.currentTimeMillis() - 86400000L);
		mc.resume();
		waitForBackgroundWork();
		assertEquals(20, toLink.getAdapter().getCount());
		assertEquals(20, linked.getAdapter().getCount());

		// a first page the server refuses: each list view hears of the rows it lost
		server.failing.add("client/favorite_list");
		server.failing.add("client/to_link_list");
		collect.onDownPullRefresh();
		toLink.onDownPullRefresh();
		waitForBackgroundWork();
		for (ListView lv : new ListView[] { collect.getView().findViewById(R.id.save_company_list),
				toLink.getView().findViewById(R.id.lv_tolink_today) }) {
			assertEquals(lv.getAdapter().getCount(), lv.getCount());
		}

		// the screen rebuilt (turned or restored): each list is there once
		mc.recreate();
		ShadowLooper.idleMainLooper();
		client = mc.get().getSupportFragmentManager().findFragmentByTag("client");
		assertEquals(3, client.getChildFragmentManager().getFragments().stream().filter(f -> f != null).count());
	}

	private static void post(String path, String... params) throws Exception {
		RequestParams p = new RequestParams();
		// Params are name/value pairs; an odd count throws on the missing value.
		for (int i = 0; i < params.length; i += 2) {
			p.addBodyParameter(params[i], params[i + 1]);
		}
		// The request is sent synchronously with a 15000 ms timeout; its reply is not checked, and
		// failures surface as exceptions.
		new HttpUtils(15000).sendSync(HttpRequest.HttpMethod.POST, server.url() + path, p);
	}

}
