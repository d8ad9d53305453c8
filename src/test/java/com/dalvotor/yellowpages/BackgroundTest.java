/*
 * Drives the app's background work under Robolectric: push broadcasts into the message receiver,
 * version notices and the apk download, the data service and the reminder service. Each test logs
 * in through the shared base helpers and steers a fake server whose app and data versions it
 * changes. Robolectric never runs a requested service by itself, so `nextService` takes the start
 * intent the app queued and `runService` builds that service, calls `onStartCommand` and polls
 * until it stops itself. Notifications, started activities and alarms are read back through
 * shadows, and `@After` puts the server's versions back for the next test.
 */
package com.dalvotor.yellowpages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;
import com.dalvotor.yellowpages.activity.ChatActivity;
import com.dalvotor.yellowpages.activity.CompanyDetailActivity;
import com.dalvotor.yellowpages.activity.LoginActivity;
import com.dalvotor.yellowpages.activity.MainActivity;
import com.dalvotor.yellowpages.entity.ChatEntity;
import com.dalvotor.yellowpages.entity.IndustryEntity;
import com.dalvotor.yellowpages.entity.RemindEntity;
import com.dalvotor.yellowpages.service.DataService;
import com.dalvotor.yellowpages.service.RemindService;
import com.dalvotor.yellowpages.service.VersionUpdateService;
import com.dalvotor.yellowpages.utils.SharedPreferenceUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lidroid.xutils.db.sqlite.Selector;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

/** Jobs: push messages; version checks, apk download, data and reminder services. */
public class BackgroundTest extends AppTestBase {

	/**
	 * Tests here call `server.setVersion` with other values, so the seed ("1.1", data version 1)
	 * is restored after each test; later tests expect the update dialog this seed produces.
	 */
	@After
	public void restoreSeedVersion() {
		server.setVersion("1.1", 1);
	}

	@Test
	public void pushStoresIdsSavesChatAndAnnouncesVersion() throws Exception {
		// A successful bind stores the user and channel ids; the bind just after carries only an
		// error code, and the two asserts below prove it leaves the stored ids alone.
		push(new Intent(FrontiaPushMessageReceiver.ACTION_RECEIVE).putExtra("method", "method_bind")
				.putExtra("user_id", "u-1").putExtra("channel_id", "c-1"));
		push(new Intent(FrontiaPushMessageReceiver.ACTION_RECEIVE).putExtra("method", "method_bind")
				.putExtra("error_msg", 30607));
		assertEquals("u-1", SharedPreferenceUtil.getSharedStringData(app(), "userId"));
		assertEquals("c-1", SharedPreferenceUtil.getSharedStringData(app(), "channelId"));

		// The server reports the version the app shows as current ("当前版本 1.0" below), so launching
		// the main screen offers no update.
		server.setVersion("1.0", 1);
		String mobile = registerAndLogin();
		MainActivity main = launch(new Intent(app(), MainActivity.class));
		openPersonalCenter(main);
		View badge = main.findViewById(R.id.tv_unread);
		assertEquals(View.GONE, badge.getVisibility());

		String payload = server.postServiceMessage(mobile, "您好，请问有什么可以帮您？");
		// The same payload with another uid is a message for someone else and must raise no
		// notification; plain text and an empty string below must not either.
		JsonObject other = JsonParser.parseString(payload).getAsJsonObject();
		other.addProperty("uid", "someone-else");
		pushMessage(other.toString());
		assertNull(notification(1000));
		pushMessage("你好");
		pushMessage("");
		assertNull(notification(1000));
		pushMessage(payload);
		// Notifications are looked up by id: 1000 holds chat messages, while version notices use
		// the `R.string.app_name` value as their id.
		assertEquals("您好，请问有什么可以帮您？", text(notification(1000)));
		assertEquals(View.VISIBLE, badge.getVisibility());
		pushMessage(server.postServiceMessage(mobile, "第二条"));
		// A second unread message replaces the text with a count, and `unread_num` counts both.
		assertEquals("您有2条未读消息", text(notification(1000)));
		assertEquals(2, SharedPreferenceUtil.getSharedIntData(app(), "unread_num", 0));

		click(main, R.id.personal_layout_suggestion);
		ChatActivity chat = launch(waitForStarted(main, ChatActivity.class));
		// Opening the chat clears the message notification, and while the chat is in front a new
		// push lands in its list instead of notifying.
		assertNull(notification(1000));
		pushMessage(server.postServiceMessage(mobile, "第三条"));
		assertNull(notification(1000));
		ListView list = (ListView) chat.findViewById(R.id.lv_chat);
		waitFor("chat shows the pushed message", () -> IntStream.range(0, list.getAdapter().getCount())
				.mapToObj(list.getAdapter()::getItem)
				.anyMatch(o -> o instanceof ChatEntity && "第三条".equals(((ChatEntity) o).getContent())));
		// Three pushed messages for this user were stored; the one for another uid was not.
		assertEquals(3, BaseApplication.getDbUtils().findAll(ChatEntity.class).size());

		// version notices: an older one is ignored; with the chat in front the tap hands the
		// version to the main screen; with the main screen in front its version line changes
		pushMessage("{\"type\":8,\"version\":\"0.9\",\"url\":\"x\",\"remark\":\"旧\"}");
		assertNull(notification(R.string.app_name));
		// The remark's '|' is shown as a line break in the dialog, as the expected "推送说明\n第二行"
		// shows.
		pushMessage("{\"type\":8,\"version\":\"1.2\",\"url\":\"" + server.url() + "download/a.apk\",\"remark\":\"推送说明|第二行\"}");
		assertEquals("1.2", SharedPreferenceUtil.getSharedStringData(app(), "sp_new_version"));
		// The notification's content intent is a PendingIntent; its saved Intent is launched to
		// play the user's tap.
		Intent tap = shadowOf(notification(R.string.app_name).contentIntent).getSavedIntent();
		launch(tap);
		assertNotNull(versionDialog("推送说明\n第二行"));

		// the main screen is now in front
		TextView version = (TextView) main.findViewById(R.id.personal_tv_version);
		assertEquals("当前版本 1.0", version.getText().toString());
		pushMessage("{\"type\":8,\"version\":\"1.3\",\"url\":\"x\",\"remark\":\"\"}");
		// The version line changes while the main screen is in front, without a dialog; the
		// expected text keeps its trailing space.
		assertEquals("发现新版本，立即更新！ ", version.getText().toString());
	}

	@Test
	public void versionChecksOfferUpdateAndDownloadApk() throws Exception {
		registerAndLogin();
		MainActivity main = launch(new Intent(app(), MainActivity.class));
		// The seed version 1.1 is newer than the installed one, so launching shows the update
		// dialog with the server's notes, one per line.
		waitFor("update dialog", () -> versionDialog("更新内容：\n新增城市数据\n修复已知问题") != null);
		assertEquals("1.1", SharedPreferenceUtil.getSharedStringData(app(), "sp_new_version"));
		Dialog dialog = versionDialog("新增城市数据");
		dialog.findViewById(R.id.dialog_version_bn_confirm).performClick();
		assertFalse(dialog.isShowing());
		Intent start = nextService(VersionUpdateService.class);
		assertEquals("1.1", start.getStringExtra("version_name"));

		VersionUpdateService service = Robolectric.buildService(VersionUpdateService.class, start).create().get();
		service.onStartCommand(start, 0, 1);
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		List<String> texts = new ArrayList<String>();
		long end = System.currentTimeMillis() + 15000;
		// The download reports progress on the main looper; running one task at a time and reading
		// notification 0 after each keeps every progress text, which idling the looper at once
		// would skip. When the looper is idle the download thread is still working, so the loop
		// sleeps, with a 15 second deadline.
		while (!shadowOf(service).isStoppedBySelf()) {
			assertTrue("download timed out", System.currentTimeMillis() < end);
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(Looper.getMainLooper()).runOneTask();
				Notification n = shadowOf(nm).getNotification(0);
				if (n != null) {
					texts.add(text(n));
				}
			} else {
				Thread.sleep(20);
			}
		}
		assertTrue(texts.toString(), texts.contains("下载：100%"));
		// After the download the progress notification is cancelled and an install activity is
		// started for the saved file.
		assertNull(shadowOf(nm).getNotification(0));
		Intent install = shadowOf(app()).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		assertEquals("yellowpages_1.1.apk", apk.getName());
		// An apk is a zip archive, so it must begin with "PK"; ISO-8859-1 maps each byte to one
		// char so the first two bytes compare exactly.
		assertEquals("PK", new String(Files.readAllBytes(apk.toPath()), 0, 2, "ISO-8859-1"));

		// manual check from the personal center while the app is current
		server.setVersion("1.0", 1);
		openPersonalCenter(main);
		click(main, R.id.personal_layout_update);
		waitForToast("当前为最新版本");
	}

	@Test
	public void versionWithTwoDigitPartCountsAsNewer() throws Exception {
		// Compared part by part as numbers, 1.10 is newer than 1.9 because 10 > 9; as strings
		// "1.10" would sort below "1.9". The dialog and the stored 1.10, then 1.11, prove the
		// numeric reading.
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = "1.9";
		server.setVersion("1.10", 1);
		registerAndLogin();
		launch(new Intent(app(), MainActivity.class));
		waitFor("update dialog", () -> versionDialog("新增城市数据") != null);
		assertEquals("1.10", SharedPreferenceUtil.getSharedStringData(app(), "sp_new_version"));
		pushMessage("{\"type\":8,\"version\":\"1.11\",\"url\":\"x\",\"remark\":\"\"}");
		assertEquals("1.11", SharedPreferenceUtil.getSharedStringData(app(), "sp_new_version"));
		assertNotNull(notification(R.string.app_name));
	}

	@Test
	public void dataServiceRefreshesIndustriesWhenDataVersionGrows() throws Exception {
		registerAndLogin();
		MainActivity main = launch(new Intent(app(), MainActivity.class));
		// `is_new_accout` turns false once the first-login industry load has finished, which also
		// stores the data version.
		waitFor("industries", () -> !SharedPreferenceUtil.getSharedBooleanData(app(), "is_new_accout"));
		assertEquals(1, SharedPreferenceUtil.getSharedIntData(app(), "sp_data_version", 0));
		Selector trade = Selector.from(IndustryEntity.class).where("trade", "=", "101");
		Intent same = nextService(DataService.class);
		// The app asks for the data version it already holds, so the service stops at once without
		// writing.
		assertEquals(1, same.getIntExtra("version", 0));
		DataService idle = Robolectric.buildService(DataService.class, same).create().get();
		idle.onStartCommand(same, 0, 1);
		assertTrue(shadowOf(idle).isStoppedBySelf());
		// restarted by the system after its process was killed: no intent, nothing to do
		DataService restarted = Robolectric.buildService(DataService.class).create().get();
		restarted.onStartCommand(null, 0, 2);
		assertTrue(shadowOf(restarted).isStoppedBySelf());
		// Neither start wrote anything: industry 101 still has no time.
		assertNull(((IndustryEntity) BaseApplication.getDbUtils().findFirst(trade)).getTime());

		server.setVersion("1.1", 2);
		openPersonalCenter(main);
		click(main, R.id.personal_layout_update);
		// A higher data version on the server makes the manual check start `DataService` with 2;
		// running it stores the version and fills trade 101's time and page count.
		assertEquals(2, runService(DataService.class).getIntExtra("version", 0));
		assertEquals(2, SharedPreferenceUtil.getSharedIntData(app(), "sp_data_version", 0));
		IndustryEntity refreshed = (IndustryEntity) BaseApplication.getDbUtils().findFirst(trade);
		assertNotNull(refreshed.getTime());
		assertEquals("5", refreshed.getPages());
	}

	@Test
	public void remindServiceRecreatesAlarmsAfterLoginAgain() throws Exception {
		String mobile = registerAndLogin();
		MainActivity main = launch(new Intent(app(), MainActivity.class));
		runService(RemindService.class);
		// Read with a default of true, so false proves the service cleared the flag.
		assertFalse(SharedPreferenceUtil.getSharedBooleanData(app(), "reset_alarm", true));

		// a reminder for tomorrow 10:00 (GMT+8) on the first company of trade 101
		CompanyDetailActivity detail = openFirstCompany(openCompanyList(main));
		click(detail, R.id.tv_remind);
		Calendar at = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
		at.add(Calendar.DAY_OF_MONTH, 1);
		// Seconds and milliseconds are zeroed so the alarm's trigger time can be compared exactly
		// with `at`.
		at.set(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH), 10, 0, 0);
		at.set(Calendar.MILLISECOND, 0);
		setReminder(ShadowDialog.getLatestDialog(), at, "回访");
		assertEquals(1, reminderAlarms().size());

		// logging out drops the alarm; logging in again re-creates it from the server
		openPersonalCenter(main);
		click(main, R.id.personal_layout_logout);
		waitForStarted(main, LoginActivity.class);
		// Only broadcast alarms are counted, so the daily service alarms set elsewhere do not
		// affect this check.
		assertTrue(reminderAlarms().isEmpty());
		launch(logIn(mobile, "123456"));
		runService(RemindService.class);
		List<ScheduledAlarm> alarms = reminderAlarms();
		assertEquals(1, alarms.size());
		// The re-created alarm fires at the same instant, and the local row gets the company name
		// and remark back from the server.
		assertEquals(at.getTimeInMillis(), alarms.get(0).triggerAtTime);
		RemindEntity stored = BaseApplication.getDbUtils().findFirst(RemindEntity.class);
		assertEquals(detail.getIntent().getStringExtra("name"), stored.getName());
		assertEquals("回访", stored.getRemark());
	}

	// ---- helpers

	private void push(Intent intent) {
		// Idling the main looper runs the receiver before the caller asserts on its effects.
		app().sendBroadcast(intent);
		idleMain();
	}

	private void pushMessage(String message) {
		push(new Intent(FrontiaPushMessageReceiver.ACTION_MESSAGE).putExtra("message", message));
	}

	private static void idleMain() {
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
	}

	private Notification notification(int id) {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	private static String text(Notification n) {
		// `String.valueOf` turns a missing text into "null" instead of throwing.
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	/** The shown update dialog whose content contains the text, or null. */
	private static Dialog versionDialog(String text) {
		// Dialogs without the version content view, or no longer showing, are passed over, so
		// earlier dialogs from the same test do not match.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView content = (TextView) d.findViewById(R.id.dialog_version_tv_content);
			if (d.isShowing() && content != null && content.getText().toString().contains(text)) {
				return d;
			}
		}
		return null;
	}

	/** Waits for a start request for the service class (other services' requests are skipped). */
	private Intent nextService(Class<? extends Service> cls) {
		// A one-slot array, because a lambda can only capture a final variable.
		Intent[] found = { null };
		waitFor(cls.getSimpleName() + " started", () -> {
			// Drains the queued start intents until one is for the class; intents for other
			// services taken on the way are dropped from the queue.
			for (Intent i; found[0] == null && (i = shadowOf(app()).getNextStartedService()) != null;) {
				found[0] = cls.getName().equals(i.getComponent().getClassName()) ? i : null;
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Runs the service the app asked to start, as the system would, until it stops itself. */
	private Intent runService(Class<? extends Service> cls) {
		Intent intent = nextService(cls);
		Service s = Robolectric.buildService(cls, intent).create().get();
		s.onStartCommand(intent, 0, 1);
		// The service works on other threads, so its end is awaited until it calls `stopSelf`.
		waitFor(cls.getSimpleName() + " done", () -> shadowOf(s).isStoppedBySelf());
		return intent;
	}

	/** Alarms that fire a broadcast (reminders; the daily services are service alarms). */
	private List<ScheduledAlarm> reminderAlarms() {
		// Reminders go out as broadcast PendingIntents; alarms with no PendingIntent or a
		// non-broadcast one are left out.
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().stream()
				.filter(a -> a.operation != null && a.operation.isBroadcast()).collect(Collectors.toList());
	}
}
