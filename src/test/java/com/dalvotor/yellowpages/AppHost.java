/*
 * Launches the app from its launcher intent and follows up to five screens, printing each one's
 * class and title and idling 2.5 seconds so it can open the next. main sets the "apphost" property
 * before running the test through JUnitCore, prints failure traces, stops the server and exits
 * with 1 on failure. Without that property, run returns at once, so ordinary test runs skip it.
 */
package com.dalvotor.yellowpages;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * Starts the app in its host: Robolectric launches the manifest's launcher activity against the
 * stand-in server and follows the screens it opens. Run through main(), not as a test.
 */
public class AppHost extends AppTestBase {

	public static void main(String[] args) {
		System.setProperty("apphost", "true");
		Result r = JUnitCore.runClasses(AppHost.class);
		r.getFailures().forEach(f -> System.out.println(f.getTrace()));
		server.stop();
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() {
		if (System.getProperty("apphost") == null) {
			return;
		}
		Intent next = app().getPackageManager()
				.getLaunchIntentForPackage("com.dalvotor.yellowpages");
		for (int i = 0; next != null && i < 5; i++) {
			Activity a = launch(next);
			System.out.println("screen: " + a.getClass().getSimpleName() + " - " + a.getTitle());
			idleFor(2500);
			next = shadowOf(a).getNextStartedActivity();
		}
	}
}
