/*
 * Exercises the feedback screen, the reminder screen with its date-time picker dialog, and the
 * share dialog on the company list and detail screens. Each test launches its screen through the
 * base class helpers and checks toasts, view state, shared preferences and the feedback the test
 * server recorded. Two helpers carry the repeated dialog steps. share opens the share dialog, taps
 * one target and returns the toast it caused. pickTime sets a time in the picker and returns the
 * time the picker opened on, so a test can check both the new choice and what had been stored.
 */
package com.dalvotor.yellowpages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvotor.yellowpages.activity.CompanyDetailActivity;
import com.dalvotor.yellowpages.activity.CompanyListActivity;
import com.dalvotor.yellowpages.activity.MainActivity;
import com.dalvotor.yellowpages.activity.RemindActivity;
import com.dalvotor.yellowpages.activity.SuggestionActivity;
import com.dalvotor.yellowpages.utils.SharedPreferenceUtil;
import com.dalvotor.yellowpages.view.DateTimePickerDialog;
import com.example.pickerlibrary.DatePicker;
import com.example.pickerlibrary.TimePicker;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs: the feedback form, the reminder settings, sharing from the company list and detail. */
public class SettingsTest extends AppTestBase {

	@Test
	public void feedbackRefusesEmptyTextCountsDownAndSends() {
		String mobile = registerAndLogin();
		SuggestionActivity a = launch(new Intent(app(), SuggestionActivity.class));
		TextView counter = (TextView) a.findViewById(R.id.suggestion_length_text);
		// The character counter stays hidden until something is typed.
		assertEquals(View.GONE, counter.getVisibility());

		type(a, R.id.suggestion_edt_content, "   ");
		assertEquals(View.VISIBLE, counter.getVisibility());
		// Three spaces leave 297 of a 300-character limit. Spaces count toward the length, yet the
		// submit still rejects the text as empty.
		assertEquals("297", counter.getText().toString());
		click(a, R.id.suggestion_btn_commit);
		assertEquals("请输入您的宝贵意见", latestToast());
		// 310 characters are typed, and the counter shows 0 rather than going negative.
		type(a, R.id.suggestion_edt_content, new String(new char[310]).replace('\0', '多'));
		assertEquals("0", counter.getText().toString());
		// Tapping the counter clears the text and hides the counter again.
		click(a, R.id.suggestion_length_text);
		assertEquals("", text(a, R.id.suggestion_edt_content));
		assertEquals(View.GONE, counter.getVisibility());

		// emoji are filtered before sending: an emoji alone reaches the server empty and is refused
		type(a, R.id.suggestion_edt_content, "\uD83D\uDE00");
		click(a, R.id.suggestion_btn_commit);
		waitForToast("提交失败");
		// A refused submit leaves the screen open; a successful one closes it.
		assertFalse(a.isFinishing());
		type(a, R.id.suggestion_edt_content, "希望增加导出功能\uD83D\uDE00");
		click(a, R.id.suggestion_btn_commit);
		waitForToast("提交成功");
		assertTrue(a.isFinishing());
		// The server records feedback as the mobile, a version tag and the text joined by "|",
		// with the emoji removed from the text.
		assertTrue(server.feedbacks().contains(mobile + "|ANDROID_V1.0|希望增加导出功能"));
	}

	@Test
	public void remindSettingsAreStoredAndShownAgain() {
		RemindActivity a = launch(new Intent(app(), RemindActivity.class));
		// With nothing stored yet, reminders, sound and vibration all start on, and both times
		// read 未设定.
		assertTrue(a.findViewById(R.id.remind_iv_on).isSelected());
		assertTrue(a.findViewById(R.id.remind_iv_voice).isSelected());
		assertTrue(a.findViewById(R.id.remind_iv_vibrate).isSelected());
		assertEquals("未设定", text(a, R.id.remind_tv_time_start));
		assertEquals("未设定", text(a, R.id.remind_tv_time_end));

		click(a, R.id.remind_layout_voice);
		click(a, R.id.remind_layout_vibrate);
		// The current year is read here because pickTime sets only month, day, hour and minute, so
		// the picker keeps the year it opened on.
		int year = Calendar.getInstance().get(Calendar.YEAR);
		pickTime(a, R.id.remind_layout_time_start, 3, 5, 8, 30, R.id.dialog_dtp_btn_ok);
		pickTime(a, R.id.remind_layout_time_end, 3, 5, 18, 0, R.id.dialog_dtp_btn_ok);
		String start = year + "-03-05 08:30";
		assertEquals(start, text(a, R.id.remind_tv_time_start));
		assertEquals(year + "-03-05 18:00", text(a, R.id.remind_tv_time_end));
		// the picker opens on the stored time; cancelling keeps it
		assertEquals(start, pickTime(a, R.id.remind_layout_time_start, 4, 1, 9, 0, R.id.dialog_dtp_btn_cancel));
		assertEquals(start, text(a, R.id.remind_tv_time_start));
		// Turning reminders off hides the setting rows.
		click(a, R.id.remind_layout_on);
		assertEquals(View.GONE, a.findViewById(R.id.remind_layout_setting).getVisibility());

		// A second launch must restore every value from storage, including the off switch and the
		// hidden rows.
		RemindActivity again = launch(new Intent(app(), RemindActivity.class));
		assertFalse(again.findViewById(R.id.remind_iv_on).isSelected());
		assertEquals(View.GONE, again.findViewById(R.id.remind_layout_setting).getVisibility());
		assertFalse(again.findViewById(R.id.remind_iv_voice).isSelected());
		assertFalse(again.findViewById(R.id.remind_iv_vibrate).isSelected());
		assertEquals(start, text(again, R.id.remind_tv_time_start));
		assertEquals(year + "-03-05 18:00", text(again, R.id.remind_tv_time_end));
		click(again, R.id.remind_layout_on);
		assertEquals(View.VISIBLE, again.findViewById(R.id.remind_layout_setting).getVisibility());
		// The read's default is false, so only a value actually written as true passes.
		assertTrue(SharedPreferenceUtil.getSharedBooleanData(app(), "sp_remind_on", false));
	}

	@Test
	public void pickerShowsTheYearItGivesAndKeepsDaysInTheMonth() {
		RemindActivity a = launch(new Intent(app(), RemindActivity.class));
		int year = Calendar.getInstance().get(Calendar.YEAR);
		// The date starts on 1 February so that one step down on the day wheel has to wrap.
		pickTime(a, R.id.remind_layout_time_start, 2, 1, 8, 30, R.id.dialog_dtp_btn_ok);
		click(a, R.id.remind_layout_time_start);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Child 1 of the year wheel holds the year the picker shows, and it must match the year
		// the dialog produced.
		assertEquals(year + "", text(((ViewGroup) dialog.findViewById(R.id.numberpicker_year)).getChildAt(1)));
		// one step down from the 1st wraps to the month's last day
		((ViewGroup) dialog.findViewById(R.id.numberpicker_day)).getChildAt(2).performClick();
		dialog.findViewById(R.id.dialog_dtp_btn_ok).performClick();
		// The expected last day comes from Calendar: 29 in a leap year, 28 otherwise.
		Calendar feb = Calendar.getInstance();
		feb.set(year, Calendar.FEBRUARY, 1);
		assertEquals(year + "-02-" + feb.getActualMaximum(Calendar.DAY_OF_MONTH) + " 08:30", text(a, R.id.remind_tv_time_start));
	}

	@Test
	public void shareTargetsTellTheyAreNotAvailable() {
		registerAndLogin();
		MainActivity main = launch(new Intent(app(), MainActivity.class));
		CompanyListActivity list = openCompanyList(main);
		// None of the share apps exist under Robolectric, so every target answers with a toast; QQ
		// Zone gives only a plain failure message.
		assertEquals("亲，您目前的微信版本过低或者还没有安装微信暂不能分享！",
				share(list, R.id.company_list_share_layout, R.id.share_layout_wechat));
		assertEquals("亲，您目前的微信版本过低或者还没有安装微信暂不能分享到朋友圈哦！",
				share(list, R.id.company_list_share_layout, R.id.share_layout_wechat_circle));
		assertEquals("分享失败", share(list, R.id.company_list_share_layout, R.id.share_layout_QQZone));
		assertEquals("您还没有安装微博客户端，暂不能分享到微博",
				share(list, R.id.company_list_share_layout, R.id.share_layout_sina));

		CompanyDetailActivity detail = openFirstCompany(list);
		assertEquals("分享失败", share(detail, R.id.actionbar_layout_right, R.id.share_layout_QQZone));
		assertEquals("您还没有安装微博客户端，暂不能分享到微博",
				share(detail, R.id.actionbar_layout_right, R.id.share_layout_sina));
	}

	// ---- helpers

	/** Opens the share dialog, taps the target and returns what the user was told; the dialog closes. */
	private static String share(Activity a, int shareButton, int target) {
		click(a, shareButton);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The earlier toast is kept so assertNotSame can prove the tap produced a new toast and
		// did not simply leave an older one with the same text.
		Toast before = ShadowToast.getLatestToast();
		dialog.findViewById(target).performClick();
		assertFalse(dialog.isShowing());
		assertNotSame("nothing said", before, ShadowToast.getLatestToast());
		return latestToast();
	}

	/**
	 * Opens the date-time picker from the row, sets month, day, hour and minute and presses the
	 * button. Returns the time the picker opened on.
	 */
	private static String pickTime(Activity a, int row, int month, int day, int hour, int minute, int button) {
		click(a, row);
		DateTimePickerDialog dialog = (DateTimePickerDialog) ShadowDialog.getLatestDialog();
		// Read before any wheel moves, so this is what the dialog opened on: the stored time or
		// its default.
		String opened = dialog.getDateAndTime();
		DatePicker date = (DatePicker) dialog.findViewById(R.id.dialog_dtp_picker_date);
		TimePicker time = (TimePicker) dialog.findViewById(R.id.dialog_dtp_picker_time);
		// The year is never set, so the picker keeps the year it opened on.
		date.setValue(DatePicker.MONTH, month);
		date.setValue(DatePicker.DAY, day);
		time.setValue(TimePicker.HOUR, hour);
		time.setValue(TimePicker.MINUTE, minute);
		dialog.findViewById(button).performClick();
		// Both OK and cancel must close the dialog.
		assertFalse(dialog.isShowing());
		return opened;
	}
}
