/*
 * Drives the service chat screen end to end under Robolectric against the test server, after
 * logging in through registerAndLogin. One test checks that server messages arrive a page at a
 * time, that pulling down adds the older ones, and that a reopened chat reads only from the local
 * database. The other test covers sending text and pictures, a failed send and its resend, the
 * picture pager and the full-text dialog. The helpers read the list through its inner adapter, so
 * positions count messages only and never the list's header or footer rows.
 */
package com.dalvotor.yellowpages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalvotor.yellowpages.activity.ChatActivity;
import com.dalvotor.yellowpages.activity.ImagePagerActivity;
import com.dalvotor.yellowpages.activity.MainActivity;
import com.dalvotor.yellowpages.constants.Constants;
import com.dalvotor.yellowpages.entity.ChatEntity;
import com.dalvotor.yellowpages.utils.SharedPreferenceUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Job: the service chat opened from the personal center's feedback entry. */
public class ChatTest extends AppTestBase {

	@Test
	public void messagesLoadFromServerOlderOnPullThenFromDatabase() {
		// The returned mobile is the account the test server files the posted service messages
		// under.
		String mobile = registerAndLogin();
		// Twenty-five messages, so the first page of 20 leaves exactly 5 for the pull.
		for (int i = 1; i <= 25; i++) {
			server.postServiceMessage(mobile, "消息" + i);
		}
		FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The chat is reached as a user reaches it, and the intent MainActivity starts is kept and
		// reused for the second launch.
		openPersonalCenter(main).findViewById(R.id.personal_layout_suggestion).performClick();
		Intent toChat = waitForStarted(main, ChatActivity.class);
		// A controller is kept, unlike launch, so this screen can later be taken through pause,
		// stop and destroy.
		ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, toChat).setup();
		ChatActivity chat = controller.get();

		// the newest 20 first; pulling down at the top prepends the older 5
		waitFor("first page", () -> count(chat) == 20);
		// With 25 messages and a page of 20, positions 0 to 19 hold messages 6 to 25, oldest at
		// the top.
		assertEquals("消息6", message(chat, 0).getContent());
		assertEquals("消息25", message(chat, 19).getContent());
		pullDown(chat.getListView());
		waitFor("older messages", () -> count(chat) == 25);
		assertEquals("消息1", message(chat, 0).getContent());
		// stored() counts ChatEntity rows in the database, so this waits until every message has
		// been written.
		waitFor("stored", () -> stored() == 25);

		// reopened, the chat comes from the database (a newer server message is not fetched)
		server.postServiceMessage(mobile, "消息26");
		// The first screen is torn down completely, so the next launch starts again from onCreate
		// with the same intent.
		controller.pause().stop().destroy();
		ChatActivity again = launch(toChat);
		// Exactly 25, not 26: message 26 exists only on the server, so this count shows the list
		// was built from the 25 stored rows.
		waitFor("from database", () -> count(again) == 25);
	}

	@Test
	public void sendsTextAndPicturesResendsFailedAndShowsThem() throws Exception {
		registerAndLogin();
		// MediaScanner is registered under the media store authority so the camera path's provider
		// call gets an answer.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		ChatActivity chat = launch(new Intent(BaseApplication.getInstance(), ChatActivity.class));
		// iv_tip shows only while the chat is empty, so the counts below start from zero.
		waitFor("empty chat", () -> chat.findViewById(R.id.iv_tip).getVisibility() == View.VISIBLE);

		// Text of spaces only is refused with a toast and adds no row, which is why the next send
		// expects a count of exactly 1.
		send(chat, "   ");
		assertEquals("内容不能为空", latestToast());
		// Text made only of surrogate pairs is refused; text that mixes them with other characters
		// is sent with the pairs dropped, as the content check shows.
		send(chat, "\uD83D\uDE00\uD83D\uDE00");
		assertEquals("暂不支持发送表情", latestToast());
		send(chat, "你好\uD83D\uDE00");
		// A sendState of 1 marks a sent message and 2 a failed one, as the resend below shows; an
		// id above 0 shows the row was saved.
		waitFor("text sent", () -> count(chat) == 1 && message(chat, 0).getSendState() == 1);
		assertEquals("你好", message(chat, 0).getContent());
		assertTrue(message(chat, 0).getId() > 0);

		// a large photo from the camera is compressed to at most 100 KB before upload
		Intent camera = chooseImage(chat, R.id.dialog_image_bn_camera);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// Random pixels hardly compress, so a 400 by 400 PNG holds about 400*400*3 = 480000 bytes,
		// well over 100 KB, and the compression path runs.
		writeImage(photo, 400);
		// The result has no data intent because the camera writes to the EXTRA_OUTPUT file, which
		// the screen reads from there.
		shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
		// The compressed copy goes into Constants.LOCAL_TEMP_PATH under the photo's own name; it
		// must exist before the upload ends and be gone after it.
		File compressed = new File(Constants.LOCAL_TEMP_PATH, photo.getName());
		assertTrue(compressed.exists() && compressed.length() <= 100 * 1024);
		waitFor("photo sent", () -> count(chat) == 2 && message(chat, 1).getSendState() == 1);
		// Once uploaded, the message content becomes the server's address of the stored picture.
		assertTrue(message(chat, 1).getContent().startsWith(server.url() + "chat_image/"));
		assertFalse(compressed.exists());

		// a small picture from the gallery goes as it is
		Intent gallery = chooseImage(chat, R.id.dialog_image_bn_gallery);
		File picked = new File(chat.getCacheDir(), "picked.png");
		// A 40 by 40 image is at most about 40*40*3 = 4800 bytes, far under 100 KB, so the message
		// keeps this very file.
		writeImage(picked, 40);
		shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		waitFor("picture sent", () -> count(chat) == 3 && message(chat, 2).getSendState() == 1);
		assertEquals(picked, message(chat, 2).getFile());

		// a message the server rejects (no valid session) fails; with the session back it can be resent
		String token = SharedPreferenceUtil.getSharedStringData(chat, "sp_user_token");
		SharedPreferenceUtil.setSharedStringData(chat, "sp_user_token", "expired");
		send(chat, "在吗");
		// a rejected session is reported after a short delay, so the clock moves on while waiting
		waitFor("failed", () -> {
			// Each poll moves the clock on by 100 ms so the delayed report of the rejected session
			// gets to run.
			idleFor(100);
			return count(chat) == 4 && message(chat, 3).getSendState() == 2;
		});
		View failed = row(chat, 3);
		assertEquals(View.VISIBLE, failed.findViewById(R.id.img_state).getVisibility());
		// With the session restored, tapping the failed mark resends in place: the count stays 4
		// and row 3 turns to state 1.
		SharedPreferenceUtil.setSharedStringData(chat, "sp_user_token", token);
		failed.findViewById(R.id.img_state).performClick();
		waitFor("resent", () -> count(chat) == 4 && message(chat, 3).getSendState() == 1);
		assertEquals("在吗", message(chat, 3).getContent());

		// tapping the second picture opens the picture pager at it
		row(chat, 2).findViewById(R.id.layout_image).performClick();
		ImagePagerActivity pager = launch(waitForStarted(chat, ImagePagerActivity.class));
		ViewPager vp = (ViewPager) pager.findViewById(R.id.image_pager_vp);
		assertEquals(2, vp.getAdapter().getCount());
		assertEquals(1, vp.getCurrentItem());

		// a double tap on a text shows it whole
		View text = row(chat, 0).findViewById(R.id.layout_word);
		// Two clicks in a row make the double tap.
		text.performClick();
		text.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The dialog's content view holds a ScrollView that wraps a single TextView.
		ScrollView content = (ScrollView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		TextView whole = (TextView) content.getChildAt(0);
		assertEquals("你好", whole.getText().toString());
	}

	/** The chat adapter behind the list's header and footer. */
	private static ListAdapter adapter(ChatActivity chat) {
		// The list's own adapter wraps this one together with the header and footer, so unwrap is
		// needed for message positions.
		return unwrap(chat.getListView());
	}

	private static int count(ChatActivity chat) {
		return adapter(chat).getCount();
	}

	private static ChatEntity message(ChatActivity chat, int i) {
		return (ChatEntity) adapter(chat).getItem(i);
	}

	private static View row(ChatActivity chat, int i) {
		// The row is built fresh with no view to recycle, so it always reflects the message's
		// current state.
		return adapter(chat).getView(i, null, chat.getListView());
	}

	private static long stored() {
		try {
			return BaseApplication.getDbUtils().findAll(ChatEntity.class).size();
		} catch (Exception e) {
			// Returning -1 on a database error lets a waitFor keep polling instead of failing.
			return -1;
		}
	}

	private static void send(ChatActivity chat, String text) {
		type(chat, R.id.et_chat, text);
		click(chat, R.id.bn_send);
		// Idling 50 ms lets the posted work, such as a toast, run before the caller asserts.
		idleFor(50);
	}

	/** Taps the picture button, then the dialog's camera or gallery button; returns the request it starts. */
	private static Intent chooseImage(ChatActivity chat, int button) {
		click(chat, R.id.iv_image);
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		// Robolectric's next-started-for-result call takes the earliest pending request off the
		// queue.
		return shadowOf(chat).getNextStartedActivityForResult().intent;
	}

	/** Writes a PNG of random pixels (so it does not shrink), size x size. */
	private static void writeImage(File file, int size) throws Exception {
		// The camera's output folder may not exist yet, so it is created first.
		file.getParentFile().mkdirs();
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		// The fixed seed gives the same pixels every run, so file sizes, and the path taken, are
		// repeatable.
		Random r = new Random(1);
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				// The bound 0x1000000 covers every 24-bit RGB value.
				img.setRGB(x, y, r.nextInt(0x1000000));
			}
		}
		ImageIO.write(img, "png", file);
	}

	/** A finger drag downward at the top of the list, as a pull to refresh. */
	private static void pullDown(ListView lv) {
		// The list is scrolled to its top and idled first, so the drag counts as a pull rather
		// than a scroll.
		lv.setSelection(0);
		idleFor(100);
		long t = SystemClock.uptimeMillis();
		// Every event shares down time t; ten moves step 60 px from y 60 to 600, each timed y ms
		// after t, and the lift comes at 700 ms.
		lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		for (int y = 60; y <= 600; y += 60) {
			lv.onTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 10, y, 0));
		}
		lv.onTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 10, 600, 0));
	}

	/**
	 * The phone's media provider, which the camera intent asks to scan its output file (absent under
	 * Robolectric); it answers with the file's uri.
	 */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
