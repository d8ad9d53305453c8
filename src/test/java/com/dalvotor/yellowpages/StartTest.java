/*
 * Checks where a launch leads. The launcher intent opens the splash screen, which waits about two
 * seconds before moving on. On a first launch it opens the guide, whose start button stores
 * sp_guide as false and opens the login, and a second splash then goes straight to the login. For
 * a registered user whose guide is already marked as seen, the splash opens the main screen
 * instead.
 */
package com.dalvotor.yellowpages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;

import com.dalvotor.yellowpages.activity.GuideActivity;
import com.dalvotor.yellowpages.activity.LoginActivity;
import com.dalvotor.yellowpages.activity.MainActivity;
import com.dalvotor.yellowpages.activity.SplashActivity;
import com.dalvotor.yellowpages.utils.SharedPreferenceUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job: the app's start routes from the launcher through the guide to the login, or with a stored token to the main screen. */
public class StartTest extends AppTestBase {

	@Test
	public void firstLaunchShowsGuideThenLogin() {
		Intent launcher = app().getPackageManager()
				.getLaunchIntentForPackage("com.dalvotor.yellowpages");
		Activity splash = launch(launcher);
		assertEquals(SplashActivity.class, splash.getClass());
		// At 1900 ms the splash must still be open; 200 ms more passes the two-second mark, and
		// the guide is started.
		idleFor(1900);
		assertFalse(splash.isFinishing());
		idleFor(200);
		Activity guide = launch(waitForStarted(splash, GuideActivity.class));
		click(guide, R.id.guide_btn_start);
		waitForStarted(guide, LoginActivity.class);
		assertFalse(SharedPreferenceUtil.getSharedBooleanData(guide, "sp_guide", true));

		// sp_guide is now false, so a new splash skips the guide and opens the login directly.
		Activity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
		idleFor(2000);
		waitForStarted(again, LoginActivity.class);
	}

	@Test
	public void laterLaunchWithStoredTokenOpensMain() {
		registerAndLogin();
		// Marks the guide as seen, so the splash routing depends only on the login that
		// registerAndLogin stored.
		SharedPreferenceUtil.setSharedBooleanData(app(), "sp_guide", false);
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		idleFor(2000);
		Activity main = launch(waitForStarted(splash, MainActivity.class));
		assertFalse(main.isFinishing());
	}
}
