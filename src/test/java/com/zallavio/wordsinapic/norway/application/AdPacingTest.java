/*
 * Robolectric test of the app's ad pacing. shouldShowSplash is called twice with no stored time,
 * then with lastSplash set inside and past the interval that comes with the stub server's ad
 * settings. Those settings load in the background and reach the app through the main looper.
 */
package com.zallavio.wordsinapic.norway.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Ad pacing: shouldShowSplash against the interval of the server's ad settings. */
@RunWith(RobolectricTestRunner.class)
public class AdPacingTest {

	private WordsInAPic app;
	private SharedPreferences settings;

	@BeforeClass
	public static void startServer() {
		StubServer.start();
	}

	@Before
	public void start() {
		app = (WordsInAPic) RuntimeEnvironment.getApplication();
		settings = app.getSharedPreferences("WordsInAPicSettingsFile", Context.MODE_PRIVATE);
	}

	@Test
	public void notOnTheFirstCallThenByTheSettingsInterval() throws Exception {
		assertFalse(app.shouldShowSplash());
		assertFalse(app.shouldShowSplash());
		// The second call fetched the settings (interval 6 minutes, vungle_percentage 40).
		for (int i = 0; i < 200 && app.getVunglePercentage() != 40; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(40, app.getVunglePercentage());

		long now = System.currentTimeMillis();
		settings.edit().putLong("lastSplash", now - 5 * 60 * 1000).commit();
		// Five minutes ago is within the six-minute interval, so no ad.
		assertFalse(app.shouldShowSplash());
		settings.edit().putLong("lastSplash", now - 7 * 60 * 1000).commit();
		// Seven minutes ago is past the interval, so this returns true. The false that follows
		// shows that this call reset the pacing.
		assertTrue(app.shouldShowSplash());
		assertFalse(app.shouldShowSplash());
	}
}
