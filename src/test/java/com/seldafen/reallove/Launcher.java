/*
 * Builds the launcher screen as it appears at startup and waits out the server search, reporting
 * to standard output instead of asserting.
 */
package com.seldafen.reallove;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host here (not a test): `mvn test -Dtest=Launcher`. Robolectric builds the manifest's
 * launcher activity with Wi-Fi pointing at loopback, and this prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void start() throws InterruptedException {
		Network.pointAtLoopback("loopback");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("Screen: MainActivity, title \"" + activity.getTitle() + "\"");

		// Sleeps past the search window so the search thread has posted its result. The idle call
		// then runs it and records any startActivity.
		Thread.sleep(2 * Integer.parseInt(Constant.CONNECTION_TIMEOUT_DEFAULT));
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(activity).getNextStartedActivity();
		// next is null when no server answered, because nothing was started.
		System.out.println("Next screen: " + ((next == null) ? "none (no server answered the search)"
				: next.getComponent().getShortClassName() + ", address " + next.getStringExtra("address")
						+ ", port " + next.getIntExtra("port", 0)));
	}
}
